package com.bririro.data.repository

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Favorite

import kotlinx.coroutines.flow.FlowCollector

class FavoritesMapCollector2<T>(private val unsafeFlow: FlowCollector<List<Favorite>>) : FlowCollector<List<FavoriteEntity>> {
    override suspend fun emit(value: List<FavoriteEntity>) {
        val list = value.map { it.toDomain() }
        // This emit returns only after unsafeFlow.emit has returned, so the next upstream list
        // waits for it.
        unsafeFlow.emit(list)
    }
}
