/*
 * Builds the stream of movie catalog parameters for one provider. It records the provider as
 * active on the model, combines seven repository and preference flows into a dependency bundle,
 * and removes provider-wide categories for Stalker portals. It then joins the bundle with the
 * browse search query and drops repeated parameter sets before forwarding them, so downstream
 * preview loading does not rerun for identical input.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.app.ui.model.applyProviderCategoryDisplayPreferences
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<MovieCatalogParams>.collectProviderCatalog(
    provider: Provider,
    model: MoviesViewModel
) {
    // Set before any flow is collected, so readers of activeProviderId see the new provider even
    // before the first catalog emission.
    model.activeProviderId = provider.id
    // combine waits until every source has emitted once and then emits on any change. Values
    // arrive in the order the flows are listed, so the indices below must follow that order.
    val dependenciesFlow = combine(
        model.favoriteRepository.getAllFavorites(provider.id, ContentType.MOVIE),
        model.getCustomCategories(provider.id, ContentType.MOVIE),
        model.movieRepository.getCategories(provider.id),
        model.movieRepository.getCategoryItemCounts(provider.id),
        model.movieRepository.getLibraryCount(provider.id),
        model.preferencesRepository.getHiddenCategoryIds(provider.id, ContentType.MOVIE),
        model.preferencesRepository.getCategorySortMode(provider.id, ContentType.MOVIE)
    ) { values: Array<Any?> ->
        val favorites = values[0] as List<Favorite>
        // These casts are unchecked. A mismatched index surfaces as a ClassCastException here or
        // later, when the elements are used.
        val customCategories = values[1] as List<Category>
        val providerCategories = values[2] as List<Category>
        val categoryItemCounts = values[3] as Map<Long, Int>
        val libraryCount = values[4] as Int
        val hiddenCategoryIds = values[5] as Set<Long>
        val categorySortMode = values[6] as CategorySortMode
        // Hiding and sorting run before the Stalker filter, so hidden categories never reach that
        // check.
        val displayedProviderCategories = providerCategories.applyProviderCategoryDisplayPreferences(
            hiddenCategoryIds = hiddenCategoryIds,
            sortMode = categorySortMode
        )
        // Example: for a Stalker portal, a category judged provider-wide by the model is dropped,
        // while every other provider type keeps the full displayed list.
        val sanitizedProviderCategories = if (provider.type == ProviderType.STALKER_PORTAL) {
            displayedProviderCategories.filterNot(model::isLikelyProviderWideStalkerCategory)
        } else {
            displayedProviderCategories
        }
        MovieCatalogDependencies(
            favorites = favorites,
            customCategories = customCategories,
            providerCategories = sanitizedProviderCategories,
            categoryItemCounts = categoryItemCounts,
            libraryCount = libraryCount,
            hiddenCategoryIds = hiddenCategoryIds,
            categorySortMode = categorySortMode
        )
    }
    // The distinct key compares every dependency, so only an unchanged set emits nothing new.
    val previewFlow = dependenciesFlow.combine(
        model.searchQueryForBrowse
    ) { dependencies, query ->
        MovieCatalogParams(
            providerId = provider.id,
            allFavorites = dependencies.favorites,
            customCategories = dependencies.customCategories,
            providerCategories = dependencies.providerCategories,
            categoryItemCounts = dependencies.categoryItemCounts,
            libraryCount = dependencies.libraryCount,
            query = query,
            hiddenCategoryIds = dependencies.hiddenCategoryIds,
            categorySortMode = dependencies.categorySortMode
        )
    }.distinctUntilChangedBy { params ->
        listOf(
            params.providerId,
            params.query,
            params.allFavorites,
            params.customCategories,
            params.providerCategories,
            params.categoryItemCounts,
            params.libraryCount,
            params.hiddenCategoryIds,
            params.categorySortMode
        )
    }
    emitAll(previewFlow)
}
