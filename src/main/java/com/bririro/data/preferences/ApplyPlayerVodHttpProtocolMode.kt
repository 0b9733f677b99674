/*
 * Saves the VOD HTTP protocol mode by enum name and drops the legacy movie key.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.VodHttpProtocolMode

internal fun MutablePreferences.applyPlayerVodHttpProtocolMode(mode: VodHttpProtocolMode) {
    this[PreferencesKeys.PLAYER_VOD_HTTP_PROTOCOL_MODE] = mode.name
    // Afterwards only the new key holds a protocol mode.
    remove(PreferencesKeys.LEGACY_PLAYER_MOVIE_HTTP_PROTOCOL_MODE)
}
