/*
 * Watches the saved groups of the live, movie and series content types for a set of providers and
 * emits them together as one SavedGroupsSnapshot.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.VirtualGroup
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal class ObserveGroupsTransform(
    private val viewModel: FavoritesViewModel
) {
    suspend fun invoke(
        collector: FlowCollector<SavedGroupsSnapshot>,
        providerIds: List<Long>
    ) {
        // combine emits nothing until each of the three flows has produced a value. After that, a
        // change in any one of them yields a fresh snapshot built from the latest value of all
        // three.
        val groups = combine(
            viewModel.favoriteRepository.getGroups(providerIds, ContentType.LIVE),
            viewModel.favoriteRepository.getGroups(providerIds, ContentType.MOVIE),
            viewModel.favoriteRepository.getGroups(providerIds, ContentType.SERIES),
            ObserveGroupsTransform.AllGroupsCombiner()
        )
        collector.emitAll(
            groups
        )
    }

    /**
     * Named adapter with the three-argument suspend shape that combine accepts. It only places
     * each list into the matching snapshot field.
     */
    private class AllGroupsCombiner : suspend (List<VirtualGroup>, List<VirtualGroup>, List<VirtualGroup>) -> SavedGroupsSnapshot {
        override suspend fun invoke(
            live: List<VirtualGroup>,
            movies: List<VirtualGroup>,
            series: List<VirtualGroup>
        ): SavedGroupsSnapshot {
            return SavedGroupsSnapshot(
                live = live,
                movies = movies,
                series = series
            )
        }
    }
}
