/*
 * Stores a live translation endpoint in the edited preferences, trimming surrounding whitespace
 * before it is saved.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal class SetPlayerLiveTranslationEndpoint(
    private val endpoint: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Trimming comes first, so whitespace-only input counts as blank and removes the key,
        // while " host " is stored as "host".
        val normalized = endpoint.trim()
        // A blank endpoint clears the stored value
        if (normalized.isBlank()) {
            preferences.remove(PreferencesKeys.PLAYER_LIVE_TRANSLATION_ENDPOINT)
        } else {
            preferences[PreferencesKeys.PLAYER_LIVE_TRANSLATION_ENDPOINT] = normalized
        }
    }
}
