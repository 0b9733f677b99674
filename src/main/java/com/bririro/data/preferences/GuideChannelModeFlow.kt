/*
 * Wraps a Preferences flow so each collect starts a new upstream collection and forwards only the
 * guide channel mode through GuideChannelModeCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GuideChannelModeFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(GuideChannelModeCollector(collector))
    }
}
