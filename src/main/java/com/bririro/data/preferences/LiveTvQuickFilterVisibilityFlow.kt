/*
 * Exposes the live TV quick filter visibility setting as a flow by reading one key from each
 * Preferences snapshot that the upstream flow emits.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveTvQuickFilterVisibilityFlow(internal val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits once for every snapshot, even when the value is unchanged; an unset key is passed
        // on as null rather than replaced with a default.
        upstream.collect { value ->
                collector.emit(value[PreferencesKeys.LIVE_TV_QUICK_FILTER_VISIBILITY])
        }
    }
}
