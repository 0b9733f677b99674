/*
 * Receives each merged category snapshot, writes it into the view model's UI state, and then
 * decides which category should be selected. In the first collector a pending preferred id wins.
 * Otherwise an existing selection is kept and refreshed by id. When there is no selection, or the
 * selected one has gone, it falls back to the default category, then Favorites, then the first
 * entry. The second collector does a lighter pass that ignores default and preferred ids and
 * resets reorder and multi-select state. Both read `_uiState.value` after updating it, so the
 * selection logic sees the list written by the same emission.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.FAVORITES_ID
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.RECENT_ID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CategorySelectionCollector(
        private val viewModel: HomeViewModel
    ) : FlowCollector<CategorySelectionContext> {
        override suspend fun emit(selectionContext: CategorySelectionContext) {
            val mergedCategories = selectionContext.categories
            val defaultId = selectionContext.defaultCategoryId
            val lastVisitedId = selectionContext.lastVisitedCategoryId
            // Read once, before any state change. A preferred id that is not in this list stays
            // pending for a later emission.
            val preferredCategoryId = viewModel._preferredInitialCategoryId.value
            // The "Recent" pseudo-category (-998) is never restored as the last visited one
            val lastVisitedCategory = lastVisitedId?.let { id ->
                mergedCategories.firstOrNull { it.id == id && it.id != RECENT_ID }
            }
            
            // This write comes before any selection, so everything below reads state that already
            // holds this emission's list. The first emission also ends the loading state.
            viewModel._uiState.update {
                it.copy(
                    categories = mergedCategories,
                    lastVisitedCategory = lastVisitedCategory,
                    isLoading = false,
                    pinnedCategoryIds = selectionContext.pinnedCategoryIds,
                    hiddenLiveCategories = selectionContext.hiddenLiveCategories
                )
            }

            // The copy above leaves `selectedCategory` alone, so this is still the selection from
            // before this emission.
            val currentSelected = viewModel._uiState.value.selectedCategory
            val preferredCategory = preferredCategoryId?.let { id ->
                mergedCategories.firstOrNull { it.id == id }
            }

            // The preferred id overrides both the current selection and the default. It is skipped
            // when the preferred category is already selected.
            if (preferredCategory != null && currentSelected?.id != preferredCategory.id) {
                // Cleared before selecting so that later list refreshes do not keep forcing this
                // category back after the user moves elsewhere.
                viewModel._preferredInitialCategoryId.value = null
                viewModel.selectCategory(preferredCategory)
                return
            }

            // An empty list leaves the selection null, and nothing is chosen.
            if (currentSelected == null && mergedCategories.isNotEmpty()) {
                val defaultCategory = defaultId?.let { id ->
                    mergedCategories.firstOrNull { it.id == id }
                }
                // -999 is the "Favorites" pseudo-category
                val favoritesCategory = mergedCategories.firstOrNull { it.id == FAVORITES_ID }

                if (defaultCategory != null) {
                    // The flag is set only on this path. The Favorites and first-entry fallbacks
                    // leave it as it was.
                    viewModel._uiState.update { it.copy(isDefaultCategoryApplied = true) }
                    viewModel.selectCategory(defaultCategory)
                } else if (favoritesCategory != null) {
                    viewModel.selectCategory(favoritesCategory)
                } else {
                    viewModel.selectCategory(mergedCategories.first())
                }
            } else if (currentSelected != null) {
                // Matched by id rather than by equality, so a category whose count changed still
                // counts as the same selection.
                val reselected = mergedCategories.firstOrNull { it.id == currentSelected.id }
                if (reselected != null) {
                    // The stale instance is replaced only when the fresh one differs, for example
                    // when its count went from 12 to 13.
                    if (reselected != currentSelected) {
                        viewModel._uiState.update {
                            it.copy(selectedCategory = reselected)
                        }
                    }
                } else {
                    // The selected category is missing from the new list, so the same fallback
                    // chain as an initial selection applies. If the list is empty, the old
                    // selection is left in place.
                    val defaultCategory = defaultId?.let { id ->
                        mergedCategories.firstOrNull { it.id == id }
                    }
                    val favoritesCategory = mergedCategories.firstOrNull { it.id == FAVORITES_ID }

                    if (defaultCategory != null) {
                        viewModel._uiState.update { it.copy(isDefaultCategoryApplied = true) }
                        viewModel.selectCategory(defaultCategory)
                    } else if (favoritesCategory != null) {
                        viewModel.selectCategory(favoritesCategory)
                    } else if (mergedCategories.isNotEmpty()) {
                        viewModel.selectCategory(mergedCategories.first())
                    }
                }
            }
        }
    }

/**
 * Uses only `categories` from the context. Default, last-visited, pinned and hidden data are
 * ignored here.
 */
internal class CombinedCategorySelectionCollector(private val model: HomeViewModel) : FlowCollector<CategorySelectionContext> {
        override suspend fun emit(value: CategorySelectionContext) {
            val categories = value.categories
            // Every emission leaves reorder mode and clears the selected channel ids, even when
            // the list is unchanged.
            model._uiState.update {
                it.copy(
                    categories = categories,
                    reorderCategory = null,
                    isChannelReorderMode = false,
                    selectedChannelIds = emptySet()
                )
            }
            val currentSelected = model._uiState.value.selectedCategory
            if (currentSelected == null && categories.isNotEmpty()) {
                val favoritesCat = categories.find { it.id == FAVORITES_ID }
                if (favoritesCat != null) model.selectCategory(favoritesCat)
                else model.selectCategory(categories.first())
            } else if (currentSelected != null && categories.none { it.id == currentSelected.id }) {
                val favoritesCat = categories.find { it.id == FAVORITES_ID }
                if (favoritesCat != null) model.selectCategory(favoritesCat)
                else if (categories.isNotEmpty()) model.selectCategory(categories.first())
            }
        }
    }
