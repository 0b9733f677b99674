/*
 * Writes the given flag into the media session enabled preference whenever this suspending edit is
 * applied to MutablePreferences.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerMediaSessionEnabled(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.PLAYER_MEDIA_SESSION_ENABLED] = enabled
    }
}
