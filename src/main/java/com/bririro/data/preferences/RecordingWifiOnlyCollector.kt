/*
 * Emits the Wi-Fi-only recording flag from each preferences snapshot to the wrapped collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class RecordingWifiOnlyCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * An unset key emits false, so downstream never receives null.
     */
    override suspend fun emit(value: Preferences) = collector.emit(
        value[PreferencesKeys.RECORDING_WIFI_ONLY] ?: false
    )
}
