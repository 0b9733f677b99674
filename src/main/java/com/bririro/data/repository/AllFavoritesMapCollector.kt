package com.bririro.data.repository

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Favorite

import kotlinx.coroutines.flow.FlowCollector

class AllFavoritesMapCollector(private val downstream: FlowCollector<List<Favorite>>) : FlowCollector<List<FavoriteEntity>> {
    override suspend fun emit(value: List<FavoriteEntity>) {
        // An empty list is still forwarded downstream as an empty list.
        val list = value.map { it.toDomain() }
        downstream.emit(list)
    }
}
