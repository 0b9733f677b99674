/*
 * Emits the before-recording padding in minutes from each preferences snapshot, defaulting to 0
 * when unset.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class RecordingPaddingBeforeCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    /**
     * A stored 45 emits 30, and a stored -5 emits 0.
     */
    override suspend fun emit(value: Preferences) = collector.emit(
        (value[PreferencesKeys.RECORDING_PADDING_BEFORE_MINUTES] ?: 0).coerceIn(0, 30)
    )
}
