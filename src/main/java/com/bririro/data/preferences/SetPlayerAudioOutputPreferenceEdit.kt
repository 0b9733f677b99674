/*
 * Returns a suspend edit lambda that saves the chosen audio output preference under its key, using
 * the enum constant's name as the stored string.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AudioOutputPreference

internal fun setPlayerAudioOutputPreferenceEdit(preference: AudioOutputPreference): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.PLAYER_AUDIO_OUTPUT_PREFERENCE] = preference.name
}
