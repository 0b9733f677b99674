/*
 * Writes the chosen player surface mode into mutable DataStore preferences as its enum constant
 * name.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.PlayerSurfaceMode

internal fun MutablePreferences.applyPlayerSurfaceMode(mode: PlayerSurfaceMode) {
    this[PreferencesKeys.PLAYER_SURFACE_MODE] = mode.name
}
