/*
 * Passes the hide-decorative-live-rows flag from each Preferences snapshot on to the wrapped
 * collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HideDecorativeLiveRowsCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is absent, true is emitted.
        collector.emit(value[PreferencesRepository.PreferencesKeys.HIDE_DECORATIVE_LIVE_ROWS] ?: true)
    }
}
