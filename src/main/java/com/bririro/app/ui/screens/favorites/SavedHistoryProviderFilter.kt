/*
 * Collector wrapper that drops history entries whose provider id is not in the set and passes
 * every filtered list downstream, including empty ones.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.FlowCollector

internal class SavedHistoryProviderFilter(
    private val collector: FlowCollector<List<PlaybackHistory>>,
    private val providerIds: Set<Long>
) : FlowCollector<List<PlaybackHistory>> {
    override suspend fun emit(value: List<PlaybackHistory>) {
        collector.emit(value.filter { it.providerId in providerIds })
    }
}
