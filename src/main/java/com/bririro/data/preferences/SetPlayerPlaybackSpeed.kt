/*
 * Saves playback speed as text after clamping it to the range 0.5 to 2.0.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerPlaybackSpeed(
    private val speed: Float
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The clamp runs before toString, so 3.0f is stored as "2.0" and 0.25f as "0.5".
        preferences[PreferencesKeys.PLAYER_PLAYBACK_SPEED] = speed.coerceIn(0.5f, 2.0f).toString()
    }
}
