/*
 * Exposes a Preferences flow as a Flow of ChannelNumberingMode: each collect call collects the
 * source flow again, mapping every snapshot through a new ChannelNumberingModeCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.ChannelNumberingMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelNumberingModeFlow(
    private val flow: Flow<Preferences>
) : Flow<ChannelNumberingMode> {
    override suspend fun collect(collector: FlowCollector<ChannelNumberingMode>) {
        flow.collect(ChannelNumberingModeCollector(collector))
    }
}
