/*
 * Exposes decoded selection maps as a flow by collecting source through a
 * VodVariantSelectionsCollector that shares this flow's repository.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VodVariantSelectionsFlow(
    private val source: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<Map<String, Long>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Long>>) {
        // Every collect call starts a separate collection of source.
        source.collect(VodVariantSelectionsCollector(collector, repository))
    }
}
