/*
 * Writes the captured muted flag into the player muted preference whenever this edit runs against
 * MutablePreferences.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerMuted(
    private val muted: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.PLAYER_MUTED] = muted
    }
}
