/*
 * Maps each Preferences snapshot to an AppLandingDestination and emits it downstream, passing the
 * stored value, or null when the key is absent, to AppLandingDestination.fromStorage.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppLandingDestination
import kotlinx.coroutines.flow.FlowCollector

internal class AppLandingDestinationCollector(
    private val collector: FlowCollector<AppLandingDestination>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            AppLandingDestination.fromStorage(value[PreferencesKeys.APP_LANDING_DESTINATION])
        )
    }
}
