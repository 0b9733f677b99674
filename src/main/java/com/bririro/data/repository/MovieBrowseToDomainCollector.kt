/*
 * Flow collector that maps each emitted list of movie browse entities to domain models and
 * forwards the mapped list to the downstream collector.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain
import kotlinx.coroutines.flow.FlowCollector

class MovieBrowseToDomainCollector(private val downstream: FlowCollector<Any?>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The named argument picks the private list overload, so this call does not recurse into
        // this method.
        emit(entities = value as List<MovieBrowseEntity>)
    }

    private suspend fun emit(entities: List<MovieBrowseEntity>) {
        val list = entities.map {
            it.toDomain()
        }
        downstream.emit(list)
    }
}
