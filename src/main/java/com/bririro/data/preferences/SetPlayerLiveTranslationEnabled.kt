/*
 * Writes the given flag into the live translation enabled preference each time it is applied as a
 * suspending edit on MutablePreferences.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerLiveTranslationEnabled(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.PLAYER_LIVE_TRANSLATION_ENABLED] = enabled
    }
}
