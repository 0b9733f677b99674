/*
 * Exposes the after-recording padding as a cold flow: each collect runs upstream through a new
 * RecordingPaddingAfterCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecordingPaddingAfterFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(RecordingPaddingAfterCollector(collector))
    }
}
