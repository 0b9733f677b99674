package com.bririro.data.repository

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Favorite

import kotlinx.coroutines.flow.FlowCollector

class FavoritesMapCollector(private val downstream: FlowCollector<List<Favorite>>) : FlowCollector<List<FavoriteEntity>> {
    override suspend fun emit(value: List<FavoriteEntity>) {
        // Entity order is kept, and an empty upstream list becomes an empty list that is still
        // forwarded.
        val list = value.map { it.toDomain() }
        // This emit returns only after downstream.emit has returned, so the next upstream list
        // waits for it.
        downstream.emit(list)
    }
}
