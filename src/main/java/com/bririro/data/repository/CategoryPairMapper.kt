/*
 * Adapts a flow of browse entities for one category into (category id, domain series) pairs,
 * filtering by level and forwarding each result to the wrapped collector.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Series

import kotlinx.coroutines.flow.FlowCollector

internal class CategoryPairMapper(
    private val collector: FlowCollector<Pair<Long, List<Series>>>,
    private val level: Int,
    private val category: CategoryEntity
) : FlowCollector<List<SeriesBrowseEntity>> {
    override suspend fun emit(
        value: List<SeriesBrowseEntity>
    ) {
        // From level 3 upward, user-protected series are left out of the preview
        val filtered = if (level >= 3) {
            value.filterNot { it.isUserProtected }
        } else {
            value
        }
        // Every list, even an empty one, is tagged with this category's id so a downstream
        // combiner can key previews by category.
        collector.emit(category.categoryId to filtered.map { it.toDomain() })
    }
}
