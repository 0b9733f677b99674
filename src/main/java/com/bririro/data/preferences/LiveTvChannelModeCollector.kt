/*
 * Forwards the stored live TV channel mode from each preferences snapshot with no default applied,
 * so a missing key is emitted as null.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

internal class LiveTvChannelModeCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesKeys.LIVE_TV_CHANNEL_MODE])
    }
}
