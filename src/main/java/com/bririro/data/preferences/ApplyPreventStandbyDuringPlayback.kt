/*
 * Saves whether standby is prevented during playback as a boolean DataStore preference.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun MutablePreferences.applyPreventStandbyDuringPlayback(prevent: Boolean) {
    this[PreferencesKeys.PREVENT_STANDBY_DURING_PLAYBACK] = prevent
}
