/*
 * Turns each emitted list of favorites into their content ids, sorted by FavoritePositionOrder
 * and, when the model has a combined source filter provider id, limited to that provider.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Favorite
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class ObserveCombinedLiveFilteredIdsCollector<T>(
    private val downstream: FlowCollector<Any?>,
    private val model: PlayerViewModel,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val list = value as List<Favorite>
        list.sortedWith(FavoritePositionOrder()).let { sorted ->
            val currentCombinedSourceFilterProviderId = model.currentCombinedSourceFilterProviderId
            val result = if (currentCombinedSourceFilterProviderId != null) {
                // The double negation keeps only favorites whose providerId equals the filter.
                sorted.filterNot { it.providerId != currentCombinedSourceFilterProviderId }
            } else {
                sorted
            }
            downstream.emit(result.map { it.contentId })
        }
    }
}
