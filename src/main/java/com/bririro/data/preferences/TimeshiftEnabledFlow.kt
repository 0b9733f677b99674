/*
 * Cold Flow of the timeshift on/off flag, built by collecting the Preferences source through a
 * TimeshiftEnabledCollector on each collect call.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TimeshiftEnabledFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TimeshiftEnabledCollector(collector))
    }
}
