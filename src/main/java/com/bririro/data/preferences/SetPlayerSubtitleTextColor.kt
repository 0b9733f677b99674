/*
 * Writes the subtitle text color into the edited preferences as a packed ARGB Int.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerSubtitleTextColor(
    private val colorArgb: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The value is stored exactly as passed, with no validation.
        preferences[PreferencesKeys.PLAYER_SUBTITLE_TEXT_COLOR] = colorArgb
    }
}
