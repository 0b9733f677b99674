/*
 * Splits the stored category-filter text from each Preferences snapshot into a list and runs it
 * through the repository's normalizeLiveTvCategoryFilters before passing it on.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LiveTvCategoryFiltersCollector(
    private val collector: FlowCollector<List<String>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    /**
     * An absent key gives an empty list before normalization, while a stored empty string splits
     * into one empty element, [""].
     */
    override suspend fun emit(value: Preferences) {
        // Filters are stored as one newline-separated string
        collector.emit(
            repository.normalizeLiveTvCategoryFilters(
                value[PreferencesRepository.PreferencesKeys.LIVE_TV_CATEGORY_FILTERS]?.split('\n') ?: emptyList()
            )
        )
    }
}
