/*
 * Wraps a Preferences flow as an AppLandingDestination flow; each collect call collects the source
 * through a fresh AppLandingDestinationCollector, so every source emission yields one mapped
 * value.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.AppLandingDestination
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppLandingDestinationFlow(
    private val source: Flow<Preferences>
) : Flow<AppLandingDestination> {
    override suspend fun collect(collector: FlowCollector<AppLandingDestination>) {
        source.collect(AppLandingDestinationCollector(collector))
    }
}
