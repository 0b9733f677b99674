/*
 * Maps each preferences snapshot to whether the live source switcher should show, emitting false
 * whenever the key has never been stored.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

internal class LiveSourceSwitcherCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesKeys.SHOW_LIVE_SOURCE_SWITCHER] ?: false)
    }
}
