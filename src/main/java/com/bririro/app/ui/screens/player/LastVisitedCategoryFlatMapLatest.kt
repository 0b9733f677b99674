/*
 * Streams a profile's combined categories, custom live categories built from provider category ids
 * and last-visited category data as one combined stream.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal class LastVisitedCategoryFlatMapLatest(
    private val model: PlayerViewModel,
    private val profileId: Long
) {
    /**
     * emitAll forwards every value of the combined stream to this collector and suspends until
     * that stream completes.
     */
    suspend fun FlowCollector<Any?>.transform(providerCategoryIds: List<Pair<Long, List<Long?>>>) {
        emitAll(
            combine(
                model.combinedM3uRepository.getCombinedCategories(profileId),
                model.getCustomCategories(providerCategoryIds, ContentType.LIVE),
                lastVisitedCategoriesTransform(model)
            )
        )
    }
}
