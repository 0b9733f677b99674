/*
 * Turns each preferences snapshot into a decoded list of home dashboard shelves and passes it to
 * the wrapped downstream collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppHomeDashboardShelf
import kotlinx.coroutines.flow.FlowCollector

internal class HomeDashboardShelvesCollector(
    private val collector: FlowCollector<List<AppHomeDashboardShelf>>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored value is null when the key was never written; it reaches the repository
        // decoder unchanged, so handling of null is left to the decoder.
        collector.emit(
            repository.decodeAppHomeDashboardShelves(
                value[PreferencesKeys.APP_HOME_DASHBOARD_SHELVES],
            ),
        )
    }
}
