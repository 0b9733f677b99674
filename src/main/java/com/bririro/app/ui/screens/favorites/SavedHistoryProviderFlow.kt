/*
 * Flow wrapper that filters history by provider. Each collect subscribes to the upstream with a
 * fresh SavedHistoryProviderFilter around the caller's collector, so the filtering is applied per
 * collection.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedHistoryProviderFlow(
    private val upstream: Flow<List<PlaybackHistory>>,
    private val providerIds: Set<Long>
) : Flow<List<PlaybackHistory>> {
    override suspend fun collect(collector: FlowCollector<List<PlaybackHistory>>) {
        upstream.collect(SavedHistoryProviderFilter(collector, providerIds))
    }
}
