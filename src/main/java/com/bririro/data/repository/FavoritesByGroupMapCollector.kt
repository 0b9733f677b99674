/*
 * Turns each list of favorite rows from the by-group query into domain favorites in the same order
 * and passes it on; the next upstream list waits until that emit returns.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Favorite

import kotlinx.coroutines.flow.FlowCollector

class FavoritesByGroupMapCollector(private val downstream: FlowCollector<List<Favorite>>) : FlowCollector<List<FavoriteEntity>> {
    override suspend fun emit(value: List<FavoriteEntity>) {
        val list = value.map { it.toDomain() }
        downstream.emit(list)
    }
}
