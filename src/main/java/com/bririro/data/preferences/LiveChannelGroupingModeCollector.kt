/*
 * Turns each DataStore Preferences snapshot into a LiveChannelGroupingMode and passes it to the
 * wrapped collector, one emission per snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.LiveChannelGroupingMode
import kotlinx.coroutines.flow.FlowCollector

class LiveChannelGroupingModeCollector(
    private val collector: FlowCollector<LiveChannelGroupingMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // fromStorage gets null when the key has never been written.
        collector.emit(
            LiveChannelGroupingMode.fromStorage(
                value[PreferencesRepository.PreferencesKeys.LIVE_CHANNEL_GROUPING_MODE]
            )
        )
    }
}
