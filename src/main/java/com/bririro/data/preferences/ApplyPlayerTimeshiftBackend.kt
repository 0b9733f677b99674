/*
 * Stores the timeshift backend in DataStore preferences as its enum name; renaming a constant
 * changes the stored string.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.TimeshiftBackendPreference

internal fun MutablePreferences.applyPlayerTimeshiftBackend(backend: TimeshiftBackendPreference) {
    this[PreferencesKeys.PLAYER_TIMESHIFT_BACKEND] = backend.name
}
