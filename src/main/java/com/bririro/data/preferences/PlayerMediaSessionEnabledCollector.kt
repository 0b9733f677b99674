/*
 * Reads the media session flag from every Preferences snapshot and emits it to the wrapped Boolean
 * collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class PlayerMediaSessionEnabledCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key defaults to true, so the flag reads as enabled until false is stored.
        downstream.emit(value[PreferencesKeys.PLAYER_MEDIA_SESSION_ENABLED] ?: true)
    }
}
