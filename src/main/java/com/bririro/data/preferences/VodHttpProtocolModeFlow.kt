/*
 * Converts the upstream Preferences flow into VodHttpProtocolMode values, one per snapshot, by
 * wrapping the downstream collector. The mode name is read from the current key first and the
 * legacy movie key second, then matched exactly against enum constant names.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.VodHttpProtocolMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps VOD HTTP protocol preferences, reading the legacy movie key when the current one is unset. */
class VodHttpProtocolModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<VodHttpProtocolMode> {
    override suspend fun collect(collector: FlowCollector<VodHttpProtocolMode>) {
        upstream.collect(VodHttpProtocolModeCollector(collector))
    }
}

class VodHttpProtocolModeCollector(
    private val collector: FlowCollector<VodHttpProtocolMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The legacy key is read only when the current key is absent, so once the current key is
        // written it takes precedence even if the legacy key still holds a value.
        val name = value[PreferencesRepository.PreferencesKeys.PLAYER_VOD_HTTP_PROTOCOL_MODE]
            ?: value[PreferencesRepository.PreferencesKeys.LEGACY_PLAYER_MOVIE_HTTP_PROTOCOL_MODE]
        // With neither key set, or with a name that no constant has, COMPATIBILITY_HTTP1 is
        // emitted; an unmatched current-key value does not fall back to the legacy key.
        collector.emit(
            name
                ?.let { saved -> VodHttpProtocolMode.entries.firstOrNull { it.name == saved } }
                ?: VodHttpProtocolMode.COMPATIBILITY_HTTP1
        )
    }
}
