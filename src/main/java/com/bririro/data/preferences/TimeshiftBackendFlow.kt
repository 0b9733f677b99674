/*
 * Cold Flow exposing the timeshift backend choice: collecting it collects the Preferences source,
 * and TimeshiftBackendCollector converts each snapshot before it reaches the caller.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.TimeshiftBackendPreference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TimeshiftBackendFlow(
    private val source: Flow<Preferences>,
) : Flow<TimeshiftBackendPreference> {
    override suspend fun collect(collector: FlowCollector<TimeshiftBackendPreference>) {
        source.collect(TimeshiftBackendCollector(collector))
    }
}
