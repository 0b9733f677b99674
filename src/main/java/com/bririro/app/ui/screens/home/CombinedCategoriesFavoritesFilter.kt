/*
 * Drops the favorites category from a category selection context when favorites are hidden,
 * returning the context unchanged otherwise.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.FAVORITES_ID

internal class CombinedCategoriesFavoritesFilter {
    fun filter(
        context: CategorySelectionContext,
        showFavorites: Boolean,
    ): CategorySelectionContext {
        if (showFavorites) return context

        // Removes every entry with the favorites id; other fields are kept.
        val filteredCategories = context.categories.filterNot { it.id == FAVORITES_ID }
        return context.copy(categories = filteredCategories)
    }
}
