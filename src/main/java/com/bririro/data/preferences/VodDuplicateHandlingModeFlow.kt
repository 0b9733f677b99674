/*
 * Turns a Preferences flow into a stream of duplicate-handling modes by collecting the source
 * through VodDuplicateHandlingModeCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.VodDuplicateHandlingMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VodDuplicateHandlingModeFlow(
    private val source: Flow<Preferences>
) : Flow<VodDuplicateHandlingMode> {
    override suspend fun collect(collector: FlowCollector<VodDuplicateHandlingMode>) {
        // Each collect call subscribes to source anew, so nothing is cached.
        source.collect(VodDuplicateHandlingModeCollector(collector))
    }
}
