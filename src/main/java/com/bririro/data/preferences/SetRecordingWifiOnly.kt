/*
 * Writes the given flag straight into the recording Wi-Fi-only preference key.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRecordingWifiOnly(enabled: Boolean) {
    set(PreferencesRepository.PreferencesKeys.RECORDING_WIFI_ONLY, enabled)
}
