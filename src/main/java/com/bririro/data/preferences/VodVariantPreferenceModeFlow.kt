/*
 * Turns a Preferences flow into a stream of variant preference modes by collecting the source
 * through VodVariantPreferenceModeCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.VodVariantPreferenceMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VodVariantPreferenceModeFlow(
    private val source: Flow<Preferences>
) : Flow<VodVariantPreferenceMode> {
    override suspend fun collect(collector: FlowCollector<VodVariantPreferenceMode>) {
        // Each collect call subscribes to source again, with no sharing between collectors.
        source.collect(VodVariantPreferenceModeCollector(collector))
    }
}
