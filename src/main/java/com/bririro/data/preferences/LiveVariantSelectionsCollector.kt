/*
 * Maps each Preferences snapshot to a String-to-Long selection map by letting the repository
 * decode the stored selections value, which is null if it was never written, and then emits that
 * map downstream.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class LiveVariantSelectionsCollector(
    private val downstream: FlowCollector<Map<String, Long>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(repository.decodeLiveVariantSelections(value[PreferencesKeys.LIVE_VARIANT_SELECTIONS]))
    }
}
