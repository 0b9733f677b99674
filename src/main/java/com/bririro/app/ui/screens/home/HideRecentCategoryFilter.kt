package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.RECENT_ID

/** Filter: removes the special Recent category (id -998) when [showRecent] is false. */
internal class HideRecentCategoryFilter : suspend (CategorySelectionContext, Boolean) -> CategorySelectionContext {
    override suspend fun invoke(
        ctx: CategorySelectionContext,
        showRecent: Boolean,
    ): CategorySelectionContext {
        // When shown, nothing is copied; otherwise every -998 entry is dropped, order kept.
        if (showRecent) return ctx
        return ctx.copy(
            categories = ctx.categories.filterNot { it.id == RECENT_ID },
        )
    }
}
