/*
 * Returns an edit lambda that saves the PIN hash and its Base64 salt, then deletes the legacy PIN
 * key in that same edit, so both formats never remain side by side.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun setParentalPinEdit(hash: String, saltBase64: String): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.PARENTAL_PIN_HASH] = hash
    preferences[PreferencesKeys.PARENTAL_PIN_SALT] = saltBase64
    preferences.remove(PreferencesKeys.LEGACY_PARENTAL_PIN)
}
