/*
 * Decodes the stored top-level destinations value from each preferences snapshot through the
 * repository and emits the resulting list to the downstream collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppTopLevelDestination
import kotlinx.coroutines.flow.FlowCollector

internal class TopLevelDestinationsCollector(
    private val collector: FlowCollector<List<AppTopLevelDestination>>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {
    /**
     * A missing key reaches the decoder as null, since no default is applied at this step.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            repository.decodeAppTopLevelDestinations(
                value[PreferencesKeys.APP_TOP_LEVEL_DESTINATIONS],
            ),
        )
    }
}
