/*
 * Wraps one repository call that ensures a provider's category has series loaded, up to the
 * per-category preview limit.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.CategoryEntity

internal class CategoryPreviewLoader(
    private val impl: SeriesRepositoryImpl,
    private val providerId: Long,
    private val category: CategoryEntity,
    private val limitPerCategory: Int
) {
    suspend fun load() {
        impl.ensureXtreamCategoryLoaded(
            providerId,
            category.categoryId,
            limitPerCategory,
            false,
            false
        )
    }
}
