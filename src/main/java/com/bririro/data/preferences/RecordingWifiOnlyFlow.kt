/*
 * Exposes the Wi-Fi-only recording flag as a cold flow: each collect runs upstream through a new
 * RecordingWifiOnlyCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecordingWifiOnlyFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RecordingWifiOnlyCollector(collector))
    }
}
