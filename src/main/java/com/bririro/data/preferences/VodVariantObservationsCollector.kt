/*
 * Receives Preferences snapshots and forwards, for each one, a map of observations keyed by Long
 * that the repository decodes from one stored entry.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.VodVariantObservation
import kotlinx.coroutines.flow.FlowCollector

internal class VodVariantObservationsCollector(
    private val collector: FlowCollector<Map<Long, VodVariantObservation>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields null, which goes straight to the repository's decoder.
        collector.emit(
            repository.decodeVodVariantObservations(
                value[PreferencesRepository.PreferencesKeys.VOD_VARIANT_OBSERVATIONS]
            )
        )
    }
}
