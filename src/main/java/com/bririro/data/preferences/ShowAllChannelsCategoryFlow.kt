/*
 * Derives the show-all-channels-category flag from each Preferences snapshot emitted upstream,
 * emitting again for every snapshot, even an unchanged one.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowAllChannelsCategoryFlow(internal val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key is emitted as true, so the category counts as shown until false is stored
        // under that key.
        upstream.collect { value ->
                collector.emit(value[PreferencesKeys.SHOW_ALL_CHANNELS_CATEGORY] ?: true)
        }
    }
}
