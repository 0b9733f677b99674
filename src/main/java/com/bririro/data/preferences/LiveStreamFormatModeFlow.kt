/*
 * Turns each Preferences snapshot from the upstream flow into a LiveStreamFormatMode. It does this
 * by wrapping the downstream collector in LiveStreamFormatModeCollector, so mapping happens once
 * per emission and the upstream is only collected while this flow is collected.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.LiveStreamFormatMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps live stream format preferences, falling back to AUTO for missing or invalid persisted values. */
class LiveStreamFormatModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<LiveStreamFormatMode> {
    override suspend fun collect(collector: FlowCollector<LiveStreamFormatMode>) {
        upstream.collect(LiveStreamFormatModeCollector(collector))
    }
}

class LiveStreamFormatModeCollector(
    private val collector: FlowCollector<LiveStreamFormatMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val name = value[PreferencesRepository.PreferencesKeys.PLAYER_LIVE_STREAM_FORMAT_MODE]
        // An absent key and a stored string that matches no constant name exactly (matching is
        // case-sensitive) both emit AUTO.
        collector.emit(
            name
                ?.let { saved -> LiveStreamFormatMode.entries.firstOrNull { it.name == saved } }
                ?: LiveStreamFormatMode.AUTO
        )
    }
}
