/*
 * Exposes the decoded observations map as a Flow: each collect call starts a separate collection
 * of the Preferences upstream and wraps the caller's collector in
 * LiveVariantObservationsCollector, handing over the same repository for decoding.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.LiveChannelObservedQuality
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveVariantObservationsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<Map<Long, LiveChannelObservedQuality>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, LiveChannelObservedQuality>>) {
        upstream.collect(LiveVariantObservationsCollector(collector, repository))
    }
}
