/*
 * Adapts the upstream Preferences flow into PlaybackBufferMode values. collect wraps the
 * downstream collector so that each snapshot is converted as it arrives.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.PlaybackBufferMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps playback buffer mode preferences to the domain model. */
class PlaybackBufferModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<PlaybackBufferMode> {
    override suspend fun collect(collector: FlowCollector<PlaybackBufferMode>) {
        upstream.collect(PlaybackBufferModeCollector(collector))
    }
}

class PlaybackBufferModeCollector(
    private val collector: FlowCollector<PlaybackBufferMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw value is null when the key was never written and is passed unchanged to
        // parsePlaybackBufferModePreference, which chooses the mode.
        collector.emit(parsePlaybackBufferModePreference(value[PreferencesRepository.PreferencesKeys.PLAYER_PLAYBACK_BUFFER_MODE]))
    }
}
