/*
 * Exposes the center two-slot multiview layout setting as a Boolean, one value per upstream
 * Preferences snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CenterTwoSlotLayoutFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key gives false, so the layout stays off until the preference is written.
        upstream.collect { preferences: Preferences ->
            collector.emit(preferences[PreferencesKeys.MULTIVIEW_CENTER_TWO_SLOT_LAYOUT] ?: false)
        }
    }
}
