/*
 * Strips the Favorites entry, matched by FAVORITES_ID, from a category selection context's list
 * when favorites are hidden, keeping the remaining categories in their order.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.FAVORITES_ID

/** Filter: removes the special Favorites category (id -999) when [showFavorites] is false. */
internal class HideFavoritesCategoryFilter : suspend (CategorySelectionContext, Boolean) -> CategorySelectionContext {
    override suspend fun invoke(
        ctx: CategorySelectionContext,
        showFavorites: Boolean,
    ): CategorySelectionContext {
        if (showFavorites) return ctx
        // copy keeps every other context field.
        return ctx.copy(
            categories = ctx.categories.filterNot { it.id == FAVORITES_ID },
        )
    }
}
