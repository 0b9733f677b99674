/*
 * Returns an edit lambda that stores the audio decoder mode by its enum constant name, so renaming
 * a DecoderMode constant changes the stored text.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.DecoderMode

internal fun setPlayerAudioDecoderModeEdit(mode: DecoderMode): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.PLAYER_AUDIO_DECODER_MODE] = mode.name
}
