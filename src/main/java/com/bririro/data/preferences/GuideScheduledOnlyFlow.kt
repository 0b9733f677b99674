/*
 * Reads the scheduled-only guide setting, stored as an integer, as a Boolean for each upstream
 * snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideScheduledOnlyFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key counts as 0, and any value other than 1 reads as false.
        upstream.collect { prefs ->
            collector.emit((prefs[PreferencesRepository.PreferencesKeys.GUIDE_SCHEDULED_ONLY] ?: 0) == 1)
        }
    }
}
