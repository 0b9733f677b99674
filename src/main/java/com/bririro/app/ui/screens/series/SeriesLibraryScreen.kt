/*
 * Shows the series library by feeding the view model's state into the shared VOD library screen,
 * and opens the group dialog while a series is chosen for options. The UI state, the search query
 * and two preference flows are collected as Compose state, so any change to them recomposes the
 * screen. Every user action goes back to a SeriesViewModel method. The screen keeps no state of
 * its own; it only reads the context for the group-created message.
 */
package com.bririro.app.ui.screens.series

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.dialogs.AddToGroupDialog
import com.bririro.app.ui.components.shell.AppMessageState
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.screens.vod.VodLibraryActions
import com.bririro.app.ui.screens.vod.VodLibraryContent
import com.bririro.app.ui.screens.vod.VodLibraryScreen
import com.bririro.domain.model.Series
import com.bririro.domain.usecase.GetCustomCategoriesUseCase

@Composable
fun SeriesScreen(viewModel: SeriesViewModel, onOpenSeries: (Series) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    // collectAsState(null) gives null until the preference emits, and null is not "CLASSIC", so
    // the modern layout shows until the stored mode arrives. Only the exact value "CLASSIC"
    // switches it off.
    val modern = viewModel.preferencesRepository.vodViewMode.collectAsState(null).value != "CLASSIC"
    // Infinite scroll is on until the stored preference arrives.
    val infiniteScroll by viewModel.preferencesRepository.vodInfiniteScroll.collectAsState(true)
    // lensRows below looks titles up with getValue, which throws for a missing key, so every
    // SeriesLibraryLens entry needs a title here; all four have one.
    val lensTitles = mapOf(
        SeriesLibraryLens.FAVORITES to stringResource(R.string.library_lens_favorites),
        SeriesLibraryLens.CONTINUE to stringResource(R.string.library_lens_continue),
        SeriesLibraryLens.TOP_RATED to stringResource(R.string.library_lens_top_rated),
        SeriesLibraryLens.FRESH to stringResource(R.string.library_lens_fresh_series),
    )
    // The virtual categories feed both the library's custom rows and the groups offered in the
    // options dialog.
    val customCategories = state.categories.filter { it.isVirtual }
    // Lens rows are empty while a search is typed or in classic mode. reorderItems is non-null
    // only in reorder mode, and it carries the working order from filteredSeries.
    VodLibraryScreen(
        content = VodLibraryContent(
            searchQuery = query,
            lensRows = if (query.isBlank() && modern) state.seriesLibraryLensPreviews.map { (lens, series) -> lensTitles.getValue(lens) to series } else emptyList(),
            customCategories = customCategories,
            categoryNames = state.categoryNames,
            categoryCounts = state.categoryCounts,
            libraryCount = state.libraryCount,
            grouped = state.seriesGroups,
            selectedCategory = state.selectedCategory,
            selectedItems = state.selectedCategoryItems,
            canLoadMoreSelected = state.canLoadMoreSelectedCategory,
            isLoading = state.isLoadingCategoryBrowse,
            isLoadingPreviewRows = state.isLoadingPreviewRows,
            hasMorePreviewRows = state.hasMorePreviewRows,
            reorderItems = state.filteredSeries.takeIf { state.isReorderMode },
        ),
        actions = VodLibraryActions(
            title = Series::name,
            isFavorite = Series::isFavorite,
            onSearchQueryChanged = viewModel::onSearchQueryChanged,
            onSelectCategory = viewModel::selectCategory,
            onLoadMoreSelected = viewModel::loadMoreSelectedCategory,
            onLoadMorePreviewRows = viewModel::loadMorePreviewRows,
            onOpen = onOpenSeries,
            onOptions = viewModel::openOptions,
            onEnterReorder = viewModel::enterReorder,
            onMove = viewModel::moveItem,
            onSaveReorder = viewModel::saveReorder,
            onCancelReorder = viewModel::cancelReorder,
        ),
        searchPlaceholder = stringResource(R.string.series_search_placeholder),
        infiniteScroll = infiniteScroll,
        rowLoader = {
            Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color.White) }
        },
        gridLoader = {
            Box(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color.White) }
        },
        emptyGrid = { AppMessageState(stringResource(R.string.series_no_found), stringResource(R.string.vod_classic_empty_category)) },
        sortActions = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sorting only reorders the items already loaded for the open category; it fetches
                // nothing.
                TvButton(onClick = { viewModel.sortSelectedCategory(byWatchCount = false) }) { Text(stringResource(R.string.library_sort_az)) }
                TvButton(onClick = { viewModel.sortSelectedCategory(byWatchCount = true) }) { Text(stringResource(R.string.library_sort_watch_count)) }
            }
        },
    )
    val context = LocalContext.current
    val selected = state.series
    // The dialog is shown while state.series is set: openOptions sets it once memberships are
    // loaded, and dismissOptions clears it.
    if (selected != null) {
        // The favorites pseudo-category is left out of the groups because favoriting goes through
        // onToggleFavorite. createGroup returns a message resource id straight away, either a
        // validation error or the created message, and the toast shows it.
        AddToGroupDialog(
            contentTitle = selected.name,
            groups = customCategories.filter { it.id != GetCustomCategoriesUseCase.FAVORITES_CATEGORY_ID },
            isFavorite = selected.isFavorite,
            memberOfGroups = state.memberships,
            onDismiss = viewModel::dismissOptions,
            onToggleFavorite = { viewModel.toggleFavorite(selected) },
            onAddToGroup = { viewModel.addToGroup(selected, it) },
            onRemoveFromGroup = { viewModel.removeFromGroup(selected, it) },
            onCreateGroup = { Toast.makeText(context, viewModel.createGroup(selected, it), Toast.LENGTH_SHORT).show() },
        )
    }
}
