/*
 * Saves the subtitle text scale as text after clamping it to the range 0.75 to 1.75.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerSubtitleTextScale(
    private val scale: Float
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The clamp runs before conversion, so 0.5f is stored as "0.75" and 2.0f as "1.75".
        preferences[PreferencesKeys.PLAYER_SUBTITLE_TEXT_SCALE] = scale.coerceIn(0.75f, 1.75f).toString()
    }
}
