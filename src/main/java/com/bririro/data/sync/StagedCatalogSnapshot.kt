/*
 * Carries an optional session id, accepted count and optional fallback categories.
 */
package com.bririro.data.sync

import com.bririro.data.local.entity.CategoryEntity

internal data class StagedCatalogSnapshot(
    val sessionId: Long?,
    val acceptedCount: Int,
    val fallbackCategories: List<CategoryEntity>?
)
