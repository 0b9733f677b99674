/*
 * Applies each preview load result to the movies screen state. It reads the current selection,
 * search query and reorder flag from the model's state flows, decides whether the selected
 * category survives, and then writes the snapshot into the UI state in a single update. When the
 * selection is dropped, all selected-category paging fields are reset together, so no stale items
 * or counts remain.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Category
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MoviesViewModelPreviewCollector(
    private val model: MoviesViewModel
) : FlowCollector<MoviesViewModel.PreviewLoadResult> {
    override suspend fun emit(value: MoviesViewModel.PreviewLoadResult) {
        val snapshot = value.snapshot
        // Read before the update so that filtered movies are kept only while reordering and are
        // cleared in every other case.
        val isReordering = model._uiState.value.isReorderMode
        val currentSelectedCategory = model._uiState.value.selectedCategory
        // A non-blank search keeps any existing selection, even one that appears in neither the
        // snapshot nor the current category list.
        val preserveSelectedCategory = currentSelectedCategory != null &&
            model._searchQuery.value.isNotBlank()
        // The selection survives only while it still exists somewhere or a search is active.
        val resolvedSelectedCategory = currentSelectedCategory?.takeIf { selected ->
            val uiCategoryNames = model._uiState.value.categories.map(Category::name).toSet()
            // Example: a selected "Drama" that is missing from the new snapshot but still present
            // in the previous UI categories is kept.
            val snapshotCategoryNames = snapshot.providerCategories.map(Category::name).toSet()
            // fullLibraryCategoryName is read here, before the update below sets it to null, so a
            // selection equal to it still counts as present.
            selected == model._uiState.value.fullLibraryCategoryName ||
                selected in snapshot.categoryNames ||
                selected in snapshotCategoryNames ||
                selected in uiCategoryNames ||
                preserveSelectedCategory
        }
        // MutableStateFlow.update may rerun its lambda on contention, so the lambda relies only on
        // values computed above and the state it receives.
        model._uiState.update { state ->
            state.copy(
                grouped = snapshot.grouped,
                categoryNames = snapshot.categoryNames,
                fullLibraryCategoryName = null,
                categoryCounts = snapshot.categoryCounts,
                libraryCount = snapshot.libraryCount,
                selectedCategory = resolvedSelectedCategory,
                selectedCategoryItems = if (resolvedSelectedCategory == null) emptyList() else state.selectedCategoryItems,
                selectedCategoryLoadedCount = if (resolvedSelectedCategory == null) 0 else state.selectedCategoryLoadedCount,
                selectedCategoryTotalCount = if (resolvedSelectedCategory == null) 0 else state.selectedCategoryTotalCount,
                canLoadMoreSelectedCategory = if (resolvedSelectedCategory == null) false else state.canLoadMoreSelectedCategory,
                filteredMovies = if (isReordering) state.filteredMovies else emptyList(),
                isLoading = false,
                isLoadingPreviewRows = value.isLoadingPreviewRows,
                hasMorePreviewRows = value.hasMorePreviewRows,
                providerCategories = snapshot.providerCategories
            )
        }
    }
}
