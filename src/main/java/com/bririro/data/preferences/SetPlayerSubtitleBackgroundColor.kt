/*
 * Writes the subtitle background color into the edited preferences as a raw packed ARGB Int.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerSubtitleBackgroundColor(
    private val colorArgb: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Any Int is accepted unchanged, with no range or alpha check.
        preferences[PreferencesKeys.PLAYER_SUBTITLE_BACKGROUND_COLOR] = colorArgb
    }
}
