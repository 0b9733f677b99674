/*
 * Builds the movies library by mapping the view model's state and two preference flows onto the
 * shared VOD library screen. It then overlays the group dialog for the movie whose options are
 * open. Lens preview rows are passed only in modern mode with an empty search, and reorder items
 * are passed only in reorder mode. Every user action is a view-model method reference or the
 * caller's open callback, so the shared screen stays stateless and all changes come back through
 * uiState.
 */
package com.bririro.app.ui.screens.movies

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.dialogs.AddToGroupDialog
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.screens.vod.VodLibraryActions
import com.bririro.app.ui.screens.vod.VodLibraryContent
import com.bririro.app.ui.screens.vod.VodLibraryScreen
import com.bririro.domain.model.Movie
import com.bririro.domain.usecase.GetCustomCategoriesUseCase

@Composable
fun MoviesScreen(viewModel: MoviesViewModel, onOpenMovie: (Movie) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    // The initial null is not "CLASSIC", so modern mode is assumed until the preference emits.
    // Only that exact string selects classic.
    val modern = viewModel.preferencesRepository.vodViewMode.collectAsState(null).value != "CLASSIC"
    // Infinite scroll counts as on until the preference emits.
    val infiniteScroll by viewModel.preferencesRepository.vodInfiniteScroll.collectAsState(true)
    // getValue below throws for a lens with no entry here, so every lens that can appear in the
    // previews needs a title in this map.
    val lensTitles = mapOf(
        MovieLibraryLens.FAVORITES to stringResource(R.string.library_lens_favorites),
        MovieLibraryLens.CONTINUE to stringResource(R.string.library_lens_continue),
        MovieLibraryLens.TOP_RATED to stringResource(R.string.library_lens_top_rated),
        MovieLibraryLens.FRESH to stringResource(R.string.library_lens_fresh_movies),
    )
    // Virtual categories are the custom ones. The same list feeds the screen and, minus favorites,
    // the dialog's group choices.
    val customCategories = state.categories.filter { it.isVirtual }
    VodLibraryScreen(
        content = VodLibraryContent(
            searchQuery = query,
            lensRows = if (query.isBlank() && modern) state.libraryLensPreviews.map { (lens, movies) -> lensTitles.getValue(lens) to movies } else emptyList(),
            customCategories = customCategories,
            categoryNames = state.categoryNames,
            categoryCounts = state.categoryCounts,
            libraryCount = state.libraryCount,
            grouped = state.grouped,
            selectedCategory = state.selectedCategory,
            selectedItems = state.selectedCategoryItems,
            canLoadMoreSelected = state.canLoadMoreSelectedCategory,
            isLoading = state.isLoading,
            isLoadingPreviewRows = state.isLoadingPreviewRows,
            hasMorePreviewRows = state.hasMorePreviewRows,
            reorderItems = state.filteredMovies.takeIf { state.isReorderMode },
        ),
        actions = VodLibraryActions(
            title = Movie::name,
            isFavorite = Movie::isFavorite,
            onSearchQueryChanged = viewModel::onSearchQueryChanged,
            onSelectCategory = viewModel::selectCategory,
            onLoadMoreSelected = viewModel::loadMoreSelectedCategory,
            onLoadMorePreviewRows = viewModel::loadMorePreviewRows,
            onOpen = onOpenMovie,
            onOptions = viewModel::openOptions,
            onEnterReorder = viewModel::enterReorder,
            onMove = viewModel::moveItem,
            onSaveReorder = viewModel::saveReorder,
            onCancelReorder = viewModel::cancelReorder,
        ),
        searchPlaceholder = stringResource(R.string.movies_search_placeholder),
        infiniteScroll = infiniteScroll,
        rowLoader = MoviesScreenPlaceholders.rowLoader,
        gridLoader = MoviesScreenPlaceholders.gridLoader,
        emptyGrid = MoviesScreenPlaceholders.emptyGrid,
        sortActions = { TvButton(onClick = viewModel::sortSelectedCategoryByName) { Text(stringResource(R.string.library_sort_az)) } },
    )
    // The context is read here so the create-group toast can use it from the dialog callback.
    val context = LocalContext.current
    val selected = state.selectedVodItem
    // The dialog stays up while the state holds a selected item, and dismissal is left to
    // dismissOptions.
    if (selected != null) {
        // Favorites is removed from the groups because it has its own toggle through isFavorite.
        // Whatever createGroup returns is shown as the toast text, so it must be a string or a
        // string resource id that makeText accepts.
        AddToGroupDialog(
            contentTitle = selected.name,
            groups = customCategories.filter { it.id != GetCustomCategoriesUseCase.FAVORITES_CATEGORY_ID },
            isFavorite = selected.isFavorite,
            memberOfGroups = state.currentVodGroupMembership,
            onDismiss = viewModel::dismissOptions,
            onToggleFavorite = { viewModel.toggleFavorite(selected) },
            onAddToGroup = { viewModel.addToGroup(selected, it) },
            onRemoveFromGroup = { viewModel.removeFromGroup(selected, it) },
            onCreateGroup = { Toast.makeText(context, viewModel.createGroup(selected, it), Toast.LENGTH_SHORT).show() },
        )
    }
}
