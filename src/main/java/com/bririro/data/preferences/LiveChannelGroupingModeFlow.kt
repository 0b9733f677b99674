/*
 * Exposes a Preferences flow as a Flow of LiveChannelGroupingMode: each collect call collects the
 * source flow again, mapping every snapshot through a new LiveChannelGroupingModeCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.LiveChannelGroupingMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveChannelGroupingModeFlow(
    private val flow: Flow<Preferences>
) : Flow<LiveChannelGroupingMode> {
    override suspend fun collect(collector: FlowCollector<LiveChannelGroupingMode>) {
        flow.collect(LiveChannelGroupingModeCollector(collector))
    }
}
