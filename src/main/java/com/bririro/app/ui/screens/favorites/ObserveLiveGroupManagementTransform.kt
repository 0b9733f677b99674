/*
 * Builds the rows of the live group management screen for the given providers. Each row pairs a
 * live group with its favorite count and whether its id is among the promoted ids. Groups and
 * counts come from the favorite repository and promoted ids from the preferences repository.
 * combine rebuilds the whole list whenever any of the three sources changes.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.VirtualGroup
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal class ObserveLiveGroupManagementTransform(
    private val viewModel: FavoritesViewModel
) {
    suspend fun invoke(
        collector: FlowCollector<List<SavedGroupManagementUiModel>>,
        providerIds: List<Long>
    ) {
        val groups = combine(
            viewModel.favoriteRepository.getGroups(providerIds, ContentType.LIVE),
            viewModel.favoriteRepository.getGroupFavoriteCounts(providerIds, ContentType.LIVE),
            viewModel.preferencesRepository.getPromotedLiveGroupIds(),
            ObserveLiveGroupManagementTransform.LiveGroupManagementCombiner()
        )
        collector.emitAll(
            groups
        )
    }

    private class LiveGroupManagementCombiner : suspend (List<VirtualGroup>, Map<Long, Int>, Set<Long>) -> List<SavedGroupManagementUiModel> {
        override suspend fun invoke(
            groups: List<VirtualGroup>,
            counts: Map<Long, Int>,
            promoted: Set<Long>
        ): List<SavedGroupManagementUiModel> {
            val collection = mutableListOf<SavedGroupManagementUiModel>()
            for (item in groups) {
                // A group with no entry in the count map shows 0 favorites. For example, counts {7
                // to 3} gives group 7 a count of 3 and group 8 a count of 0.
                val count = counts[item.id] ?: 0
                collection.add(
                    SavedGroupManagementUiModel(
                        group = item,
                        favoriteCount = count,
                        isPromoted = promoted.contains(item.id)
                    )
                )
            }
            return collection
        }
    }
}
