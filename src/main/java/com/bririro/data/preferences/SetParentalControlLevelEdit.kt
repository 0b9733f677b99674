/*
 * Returns an edit lambda that stores the parental control level and, in the same edit, sets
 * PARENTAL_V2_MIGRATED to true whatever level is given.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun setParentalControlLevelEdit(level: Int): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.PARENTAL_CONTROL_LEVEL] = level
    preferences[PreferencesKeys.PARENTAL_V2_MIGRATED] = true
}
