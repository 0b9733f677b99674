/*
 * Persists a PlaybackBufferMode as its enum constant name in the edited preferences.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.PlaybackBufferMode

internal class SetPlayerPlaybackBufferMode(
    private val mode: PlaybackBufferMode
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Only the constant's name is stored, so renaming an enum constant changes the stored
        // string.
        preferences[PreferencesKeys.PLAYER_PLAYBACK_BUFFER_MODE] = mode.name
    }
}
