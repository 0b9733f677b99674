/*
 * Receives Preferences snapshots and forwards, for each one, a String-to-Long selection map that
 * the repository decodes from one stored entry.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VodVariantSelectionsCollector(
    private val collector: FlowCollector<Map<String, Long>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives null, which the repository's decoder receives directly.
        collector.emit(
            repository.decodeVodVariantSelections(
                value[PreferencesRepository.PreferencesKeys.VOD_VARIANT_SELECTIONS]
            )
        )
    }
}
