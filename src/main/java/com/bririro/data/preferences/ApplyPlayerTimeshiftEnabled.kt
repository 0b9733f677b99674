/*
 * Saves whether timeshift is enabled as a boolean in mutable DataStore preferences, overwriting
 * any earlier value.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun MutablePreferences.applyPlayerTimeshiftEnabled(enabled: Boolean) {
    this[PreferencesKeys.PLAYER_TIMESHIFT_ENABLED] = enabled
}
