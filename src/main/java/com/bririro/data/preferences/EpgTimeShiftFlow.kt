/*
 * Turns each upstream Preferences snapshot into a provider-to-shift map by handing the raw stored
 * value to the repository's decoder.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EpgTimeShiftFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<Map<Long, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Int>>) {
        // One map is emitted per upstream snapshot, even when the stored value did not change.
        upstream.collect { prefs ->
            collector.emit(repository.decodeEpgTimeShifts(prefs[PreferencesRepository.PreferencesKeys.EPG_TIME_SHIFT_BY_PROVIDER]))
        }
    }
}
