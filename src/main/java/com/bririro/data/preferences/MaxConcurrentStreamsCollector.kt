/*
 * Emits a stream count from each preferences snapshot, defaulting to 2 when unset.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class MaxConcurrentStreamsCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    /**
     * A stored 7 emits 4, and a stored 0 emits 1.
     */
    override suspend fun emit(value: Preferences) = collector.emit(
        (value[PreferencesKeys.MAX_CONCURRENT_STREAMS] ?: 2).coerceIn(1, 4)
    )
}
