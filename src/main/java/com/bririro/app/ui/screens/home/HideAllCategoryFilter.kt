package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.ALL_CHANNELS_ID

/** Filter: removes the special All category (id -1000000) when [showAll] is false. */
internal class HideAllCategoryFilter : suspend (CategorySelectionContext, Boolean) -> CategorySelectionContext {
    override suspend fun invoke(
        ctx: CategorySelectionContext,
        showAll: Boolean,
    ): CategorySelectionContext {
        // When shown, ctx passes through unchanged; otherwise only -1000000 entries are removed.
        if (showAll) return ctx
        return ctx.copy(
            categories = ctx.categories.filterNot { it.id == ALL_CHANNELS_ID },
        )
    }
}
