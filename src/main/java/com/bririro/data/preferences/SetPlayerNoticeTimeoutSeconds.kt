/*
 * Saves the notice timeout in seconds, clamped into the range 2 to 60.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerNoticeTimeoutSeconds(
    private val seconds: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Out-of-range values are stored at the bound, so 0 is saved as 2 and 90 as 60.
        preferences[PreferencesKeys.PLAYER_NOTICE_TIMEOUT_SECONDS] = seconds.coerceIn(2, 60)
    }
}
