/*
 * Exposes the stored guide anchor time as a flow that emits once per upstream Preferences
 * snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideAnchorTimeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Emits null while the key is unset, with no default substituted.
        upstream.collect { prefs ->
            collector.emit(prefs[PreferencesRepository.PreferencesKeys.GUIDE_ANCHOR_TIME])
        }
    }
}
