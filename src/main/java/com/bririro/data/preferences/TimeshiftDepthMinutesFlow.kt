/*
 * Cold Flow of the timeshift depth: each collect runs the Preferences source through
 * TimeshiftDepthMinutesCollector, so the caller only sees 15, 30 or 60.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TimeshiftDepthMinutesFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(TimeshiftDepthMinutesCollector(collector))
    }
}
