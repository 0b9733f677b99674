/*
 * Saves the video decoder mode in mutable DataStore preferences as its enum constant name string.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.DecoderMode

internal fun MutablePreferences.applyPlayerVideoDecoderMode(mode: DecoderMode) {
    this[PreferencesKeys.PLAYER_VIDEO_DECODER_MODE] = mode.name
}
