/*
 * Turns each Preferences snapshot from upstream into an audio DecoderMode. It hands
 * parseDecoderModePreference both the audio-specific key and the shared decoder key. It keeps no
 * state of its own.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.DecoderMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AudioDecoderModeFlow(private val upstream: Flow<Preferences>) : Flow<DecoderMode> {
    override suspend fun collect(collector: FlowCollector<DecoderMode>) {
        // Either key can be missing, so the parser may get nulls. One value is emitted per
        // snapshot, repeats included.
        upstream.collect { preferences: Preferences ->
            collector.emit(
                parseDecoderModePreference(
                    preferences[PreferencesKeys.PLAYER_AUDIO_DECODER_MODE],
                    preferences[PreferencesKeys.PLAYER_DECODER_MODE]
                )
            )
        }
    }
}
