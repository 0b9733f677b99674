/*
 * Turns the seven values of a combined catalog source into one SeriesCatalogDependencies and emits
 * it. The array is positional: favorites, custom categories, raw provider categories, per-category
 * counts, library count, hidden category ids and sort mode must sit at indexes 0 to 6 in that
 * order, because each slot is cast without a check.
 */
package com.bririro.app.ui.screens.series

import com.bririro.app.ui.model.applyProviderCategoryDisplayPreferences
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogDependenciesCombiner(
    private val provider: Provider,
    private val viewModel: SeriesViewModel
) {
    /**
     * Runs as an extension on the collector so emit goes straight downstream; a value of the wrong
     * type at any index throws a ClassCastException here.
     */
    suspend fun FlowCollector<SeriesCatalogDependencies>.emitDependencies(values: Array<Any>) {
        @Suppress("UNCHECKED_CAST")
        val favorites = values[0] as List<Favorite>
        @Suppress("UNCHECKED_CAST")
        val customCategories = values[1] as List<Category>
        @Suppress("UNCHECKED_CAST")
        val rawProviderCategories = values[2] as List<Category>
        @Suppress("UNCHECKED_CAST")
        val seriesCategoryCounts = values[3] as Map<Long, Int>
        val fullLibraryCount = values[4] as Int

        @Suppress("UNCHECKED_CAST")
        val hiddenCategoryIds = values[5] as Set<Long>

        // Hidden ids and sort mode are applied first; on Stalker portals the categories flagged by
        // isLikelyProviderWideStalkerCategory are then removed from the sorted result.
        val normalizedProviderCategories = rawProviderCategories
            .applyProviderCategoryDisplayPreferences(
                hiddenCategoryIds = hiddenCategoryIds,
                sortMode = values[6] as CategorySortMode
            )
            .let { categories ->
                if (provider.type == ProviderType.STALKER_PORTAL) {
                    categories.filterNot(viewModel::isLikelyProviderWideStalkerCategory)
                } else {
                    categories
                }
            }

        // Only providerCategories is reshaped; every other field, including the hidden ids and
        // sort mode, is passed on as received.
        val dependencies = SeriesCatalogDependencies(
            allFavorites = favorites,
            customCategories = customCategories,
            providerCategories = normalizedProviderCategories,
            seriesCategoryCounts = seriesCategoryCounts,
            fullLibraryCount = fullLibraryCount,
            hiddenCategoryIds = hiddenCategoryIds,
            categorySortMode = values[6] as CategorySortMode
        )
        emit(dependencies)
    }
}
