/*
 * Turns each Preferences snapshot into a map of observed live channel qualities keyed by Long,
 * leaving the decoding of the stored value to the repository and forwarding the result.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.LiveChannelObservedQuality
import kotlinx.coroutines.flow.FlowCollector

class LiveVariantObservationsCollector(
    private val downstream: FlowCollector<Map<Long, LiveChannelObservedQuality>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw stored value is null when the key was never written, and the repository's
        // decoder receives it unchanged.
        downstream.emit(repository.decodeLiveVariantObservations(value[PreferencesKeys.LIVE_VARIANT_OBSERVATIONS]))
    }
}
