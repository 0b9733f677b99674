/*
 * Passes the stored multiview performance mode string through, one value per upstream Preferences
 * snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PerformanceModeFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // There is no default here: a missing key is emitted as null, and collectors must handle
        // that case.
        upstream.collect { preferences: Preferences ->
            collector.emit(preferences[PreferencesKeys.MULTIVIEW_PERFORMANCE_MODE])
        }
    }
}
