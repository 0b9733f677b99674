/*
 * Saves or clears the Wi-Fi maximum video height preference.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun MutablePreferences.applyPlayerWifiMaxVideoHeight(height: Int?) {
    // Null, 0 or -1 all become null and remove the key, while 720 is stored.
    val normalized = height?.takeIf { it > 0 }
    if (normalized == null) {
        remove(PreferencesKeys.PLAYER_WIFI_MAX_VIDEO_HEIGHT)
    } else {
        this[PreferencesKeys.PLAYER_WIFI_MAX_VIDEO_HEIGHT] = normalized
    }
}
