/*
 * Filters provider categories by the hidden id set, recomputes the aggregate category's count,
 * puts custom categories first, and resolves the last visited id against that merged list.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Category

internal class CategoriesFlowAdjuster :
    suspend (List<Category>, List<Category>, Long?, Set<Long>) -> Pair<List<Category>, Category?>
{
    override suspend fun invoke(
        providerCategories: List<Category>,
        customCategories: List<Category>,
        lastVisitedCategoryId: Long?,
        hiddenCategoryIds: Set<Long>
    ): Pair<List<Category>, Category?> {
        // This provider category is never hidden; its count is the sum of the visible ones beside it.
        val aggregateCategoryId = ALL_CHANNELS_CATEGORY_ID
        val list = providerCategories
            .filter { category ->
                (category.id == aggregateCategoryId || !hiddenCategoryIds.contains(category.id))
            }
            .map { cat ->
                if (cat.id == aggregateCategoryId) {
                        // For example, visible counts 5 and 7 beside a hidden 3 give 12; the
                        // aggregate's own previous count is left out.
                        val count = providerCategories
                            .filter { c -> c.id != aggregateCategoryId && !hiddenCategoryIds.contains(c.id) }
                            .sumOf { it.count }
                        cat.copy(count = count)
                } else cat }

        // Custom categories come first, so if an id appears twice the lookup below finds the
        // custom one.
        val allCategories = customCategories + list
        // A last visited id of -998 restores no category.
        val cleanedLastId = lastVisitedCategoryId?.takeIf { id -> id != RECENT_CATEGORY_ID }
        val lastVisited =
            cleanedLastId?.let { id -> (allCategories.firstOrNull { cat -> cat.id == id }) }

        return allCategories to lastVisited
    }
}
