/*
 * Each collect runs the upstream preferences flow through LiveTvChannelModeCollector, yielding the
 * raw nullable mode string for every snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LiveTvChannelModeFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(LiveTvChannelModeCollector(collector))
    }
}
