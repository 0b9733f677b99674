package com.bririro.app.ui.model

import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode

/** Drops the hidden categories and sorts the rest; DEFAULT keeps the provider's order. */
fun List<Category>.applyProviderCategoryDisplayPreferences(
    hiddenCategoryIds: Set<Long>,
    sortMode: CategorySortMode,
): List<Category> {
    val visible = filterNot { it.id in hiddenCategoryIds }
    return when (sortMode) {
        CategorySortMode.DEFAULT -> visible
        CategorySortMode.AZ -> visible.sortedBy { it.name.lowercase() }
        CategorySortMode.ZA -> visible.sortedByDescending { it.name.lowercase() }
        CategorySortMode.MOST_ITEMS -> visible.sortedByDescending { it.count }
        CategorySortMode.LEAST_ITEMS -> visible.sortedBy { it.count }
    }
}
