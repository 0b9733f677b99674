/*
 * Turns each list of movie browse rows for one category into a pair of that category's id and its
 * domain movies, then passes the pair to the wrapped collector.
 */
package com.bririro.data.repository

import com.bririro.data.mapper.toDomain
import kotlinx.coroutines.flow.FlowCollector

class CategoryPreviewMapCollector<T>(
    private val collector: FlowCollector<Pair<Long, List<com.bririro.domain.model.Movie>>>,
    private val level: Int,
    private val cat: com.bririro.data.local.entity.CategoryEntity
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val entities = value as List<com.bririro.data.local.entity.MovieBrowseEntity>
        // From level 3 on, user-protected entries are left out
        val movies = if (level >= 3) entities.filterNot { it.isUserProtected } else entities
        // Every emission carries the same cat.categoryId, so downstream gets one pair per upstream
        // list.
        val pair = cat.categoryId to movies.map(com.bririro.data.local.entity.MovieBrowseEntity::toDomain)
        collector.emit(pair)
    }
}
