package com.bririro.data.repository

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Favorite

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each entity list to domain favorites in order; an empty list is still emitted downstream.
 */
class AllFavoritesMapCollector1<T>(private val unsafeFlow: FlowCollector<List<Favorite>>) : FlowCollector<List<FavoriteEntity>> {
    override suspend fun emit(value: List<FavoriteEntity>) {
        val list = value.map { it.toDomain() }
        unsafeFlow.emit(list)
    }
}
