/*
 * Reads the show-recent-channels-category flag from each Preferences snapshot the upstream flow
 * emits, re-emitting even when the value has not changed.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowRecentChannelsCategoryFlow(internal val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // When the key is unset, true is emitted, so recent channels are shown until false is
        // stored.
        upstream.collect { value ->
                collector.emit(value[PreferencesKeys.SHOW_RECENT_CHANNELS_CATEGORY] ?: true)
        }
    }
}
