/*
 * Builds the category list shown for a provider. It attaches item counts to the mapped domain
 * categories, hides adult and user-protected categories when level is 3 or higher, and unlocks the
 * categories in unlockedCats when level is below 3. It then prepends a synthetic All Channels
 * entry.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.CategoryCount
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType

internal suspend fun ChannelRepositoryImpl.categoriesWithCounts(
    categories: List<CategoryEntity>,
    categoryCounts: List<CategoryCount>,
    level: Int,
    unlockedCats: Set<Long>
): List<Category> {
    // If categoryId repeats in categoryCounts, the last count wins; categories missing from the
    // map get 0 below.
    val countMap = categoryCounts.associate { it.categoryId to it.item_count }

    val mappedCategories = categories.map { entity ->
        val count = countMap[entity.categoryId] ?: 0
        entity.toDomain().copy(count = count)
    }

    val visibleCategories = if (level >= 3) {
        mappedCategories.filterNot { it.isAdult || it.isUserProtected }
    } else {
        mappedCategories
    }
    // Unlocking only happens below level 3, so at level 3 or higher isLocked keeps its mapped
    // value.
    val unlockedCategories = visibleCategories.map { category ->
        if (level < 3 && category.id in unlockedCats) category.copy(isLocked = false) else category
    }

    // Synthetic first entry aggregating the counts of all listed categories and of the channels
    // without one
    return listOf(
        Category(
            id = ChannelRepositoryImpl.ALL_CHANNELS_ID,
            name = "All Channels",
            type = ContentType.LIVE,
            count = unlockedCategories.sumOf { it.count } + (countMap[ChannelRepositoryImpl.ALL_CHANNELS_ID] ?: 0)
        )
    ) + unlockedCategories
}
