/*
 * Converts each Preferences snapshot into a VodDuplicateHandlingMode and hands it to the wrapped
 * collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.VodDuplicateHandlingMode
import kotlinx.coroutines.flow.FlowCollector

internal class VodDuplicateHandlingModeCollector(
    private val collector: FlowCollector<VodDuplicateHandlingMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key gives null here, and fromStorage receives it unchanged.
        collector.emit(VodDuplicateHandlingMode.fromStorage(
            value[PreferencesRepository.PreferencesKeys.VOD_DUPLICATE_HANDLING_MODE]
        ))
    }
}
