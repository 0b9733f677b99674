/*
 * Maps every upstream Preferences snapshot to the flag for showing the favorites category,
 * emitting once per snapshot without filtering repeats.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowFavoritesCategoryFlow(internal val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Falls back to true when the key is absent, so favorites stay visible until false is
        // written.
        upstream.collect { value ->
                collector.emit(value[PreferencesKeys.SHOW_FAVORITES_CATEGORY] ?: true)
        }
    }
}
