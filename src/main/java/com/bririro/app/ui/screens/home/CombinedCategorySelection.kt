/*
 * Builds the category list shown for combined sources: favorites if present, Recent, the other
 * custom categories, All Channels, then each combined category in input order. As a side effect it
 * replaces the view model's lookup of combined categories by category id. The returned context has
 * no target, provider or observed ids.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.ALL_CHANNELS_ID
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.FAVORITES_ID
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.RECENT_ID
import com.bririro.domain.model.Category
import com.bririro.domain.model.CombinedCategory
import com.bririro.domain.model.ContentType

internal class CombinedCategorySelection(
    private val viewModel: HomeViewModel,
) {
    fun build(
        combinedCategories: List<CombinedCategory>,
        customCats: List<Category>,
    ): CategorySelectionContext {
        // associateBy keeps the last entry when two combined categories share an id.
        viewModel.combinedCategoriesById = combinedCategories.associateBy { it.category.id }

        // The count is the current number of recent channels in the UI state.
        val recentCategory = Category(
            RECENT_ID,
            0L,
            "Recent",
            null,
            ContentType.LIVE,
            true,
            viewModel._uiState.value.recentChannels.size,
        )
        // The count totals the combined categories, so counts 10 and 5 give 15.
        val allChannelsCategory = Category(
            id = ALL_CHANNELS_ID,
            name = "All Channels",
            type = ContentType.LIVE,
            count = combinedCategories.sumOf { it.category.count },
        )

        val displayCategories = mutableListOf<Category>()
        // Favorites is added only when the custom categories contain it.
        customCats.find { it.id == FAVORITES_ID }?.let(displayCategories::add)
        displayCategories += recentCategory

        // Append user-defined custom categories, excluding favorites (already added above)
        displayCategories += customCats.filterNot { it.id == FAVORITES_ID }
        displayCategories += allChannelsCategory
        displayCategories += combinedCategories.map { it.category }

        return CategorySelectionContext(
            categories = displayCategories,
            targetCategory = null,
            selectedProviderId = null,
            observedProviderIds = emptySet(),
            combinedCategories = emptyList(),
        )
    }
}
