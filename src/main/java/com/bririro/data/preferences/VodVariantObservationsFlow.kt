/*
 * Exposes decoded observation maps as a flow by collecting source through a
 * VodVariantObservationsCollector that shares this flow's repository.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.VodVariantObservation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VodVariantObservationsFlow(
    private val source: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<Map<Long, VodVariantObservation>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, VodVariantObservation>>) {
        // Every collect call starts its own collection of source and builds a new adapter.
        source.collect(VodVariantObservationsCollector(collector, repository))
    }
}
