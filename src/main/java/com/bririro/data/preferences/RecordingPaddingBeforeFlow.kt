/*
 * Exposes the before-recording padding as a cold flow: each collect runs every upstream snapshot
 * through a new RecordingPaddingBeforeCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecordingPaddingBeforeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(RecordingPaddingBeforeCollector(collector))
    }
}
