/*
 * Turns each Preferences snapshot into a TimeshiftBackendPreference and forwards it, with one
 * emission per snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.TimeshiftBackendPreference
import kotlinx.coroutines.flow.FlowCollector

internal class TimeshiftBackendCollector(
    private val collector: FlowCollector<TimeshiftBackendPreference>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw stored value, null when the key is absent, is passed unchanged to
        // parseTimeshiftBackendPreference.
        collector.emit(parseTimeshiftBackendPreference(value[PreferencesRepository.PreferencesKeys.PLAYER_TIMESHIFT_BACKEND]))
    }
}
