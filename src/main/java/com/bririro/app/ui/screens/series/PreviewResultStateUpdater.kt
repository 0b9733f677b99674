/*
 * Applies a finished preview load to the series screen state by copying the snapshot's groups,
 * category names, counts and provider categories into the view model's UI state. Before writing,
 * it decides whether the current category selection still holds; if it does not, the selection and
 * its paging fields are reset in the same update.
 */
package com.bririro.app.ui.screens.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PreviewResultStateUpdater(
    private val viewModel: SeriesViewModel
) : FlowCollector<SeriesViewModel.PreviewLoadResult> {
    override suspend fun emit(value: SeriesViewModel.PreviewLoadResult) {
        val snapshot = value.snapshot
        val isReordering = viewModel._uiState.value.isReorderMode
        val currentSelectedCategory = viewModel._uiState.value.selectedCategory
        // While the search query is non-blank, any existing selection is kept without checking the
        // lists below.
        val preserveSelectedCategory = currentSelectedCategory != null && viewModel._searchQuery.value.isNotBlank()
        // With a blank query, the name must equal the full library name or appear in the
        // snapshot's names, the snapshot's provider categories or the categories already in state.
        // For example, a selection of "Drama" found in none of them becomes null.
        val safeSelectedCategory = currentSelectedCategory?.takeIf { selectedName ->
            preserveSelectedCategory ||
                selectedName == viewModel._uiState.value.fullLibraryCategoryName ||
                selectedName in snapshot.categoryNames ||
                selectedName in snapshot.providerCategories.map { it.name } ||
                selectedName in viewModel._uiState.value.categories.map { it.name }
        }
        
        viewModel._uiState.update { state ->
            state.copy(
                seriesGroups = snapshot.grouped,
                categoryNames = snapshot.categoryNames,
                categoryCounts = snapshot.categoryCounts,
                libraryCount = snapshot.libraryCount,
                providerCategories = snapshot.providerCategories,
                selectedCategory = safeSelectedCategory,
                selectedCategoryItems = if (safeSelectedCategory == null) emptyList() else state.selectedCategoryItems,
                selectedCategoryLoadedCount = if (safeSelectedCategory == null) 0 else state.selectedCategoryLoadedCount,
                selectedCategoryTotalCount = if (safeSelectedCategory == null) 0 else state.selectedCategoryTotalCount,
                canLoadMoreSelectedCategory = if (safeSelectedCategory == null) false else state.canLoadMoreSelectedCategory,
                isLoadingCategoryBrowse = false,
                isLoadingPreviewRows = value.isLoadingPreviewRows,
                hasMorePreviewRows = value.hasMorePreviewRows,
                filteredSeries = if (isReordering) state.filteredSeries else emptyList()
            )
        }
    }
}
