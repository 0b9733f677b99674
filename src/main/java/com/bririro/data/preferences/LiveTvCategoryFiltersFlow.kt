/*
 * Exposes a Preferences flow as a Flow of filter lists: each collect call collects the source
 * through a LiveTvCategoryFiltersCollector that normalizes with the given repository.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveTvCategoryFiltersFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(LiveTvCategoryFiltersCollector(collector, repository))
    }
}
