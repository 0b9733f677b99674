/*
 * Each call to collect starts a fresh collection of the upstream preferences flow and wraps the
 * caller's collector, so every snapshot arrives decoded as a shelf list.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.AppHomeDashboardShelf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HomeDashboardShelvesFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<List<AppHomeDashboardShelf>> {
    override suspend fun collect(collector: FlowCollector<List<AppHomeDashboardShelf>>) {
        flow.collect(HomeDashboardShelvesCollector(collector, repository))
    }
}
