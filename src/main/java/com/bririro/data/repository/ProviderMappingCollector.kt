/*
 * Turns each emitted list of provider entities into domain providers through the repository's
 * mapper, keeping their order, and forwards that list to the wrapped collector.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.Provider
import kotlinx.coroutines.flow.FlowCollector

internal class ProviderMappingCollector(
    private val collector: FlowCollector<List<Provider>>,
    private val repository: ProviderRepositoryImpl
) : FlowCollector<List<ProviderEntity>> {
    override suspend fun emit(value: List<ProviderEntity>) {
        collector.emit(value.map { repository.toPublicDomain(it) })
    }
}
