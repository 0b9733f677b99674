/*
 * Exposes the clamped stream count as a cold flow: each collect wraps the downstream collector in
 * a fresh MaxConcurrentStreamsCollector on upstream.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MaxConcurrentStreamsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MaxConcurrentStreamsCollector(collector))
    }
}
