/*
 * Packs the provider and custom category lists, the hidden category IDs and the sort mode into one
 * GuideCategoryData value, passing each through unchanged.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode

internal fun combineGuideCategories(
    providerCategories: List<Category>,
    customCategories: List<Category>,
    hiddenCategoryIds: Set<Long>,
    sortMode: CategorySortMode
): GuideCategoryData {
    return GuideCategoryData(
        providerCategories = providerCategories,
        customCategories = customCategories,
        hiddenCategoryIds = hiddenCategoryIds,
        sortMode = sortMode
    )
}
