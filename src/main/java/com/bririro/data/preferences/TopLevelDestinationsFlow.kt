/*
 * Each call to collect starts collecting the upstream preferences flow and wraps the caller's
 * collector in TopLevelDestinationsCollector, so the caller receives one decoded destination list
 * per snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.AppTopLevelDestination
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TopLevelDestinationsFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<List<AppTopLevelDestination>> {
    override suspend fun collect(collector: FlowCollector<List<AppTopLevelDestination>>) {
        flow.collect(TopLevelDestinationsCollector(collector, repository))
    }
}
