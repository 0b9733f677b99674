/*
 * Tracks the active provider and builds the movies screen's state from it. For each provider,
 * collectLatest opens a coroutineScope that runs launchContinueWatching, a lens-preview flow, the
 * merged custom and provider category list, and a catalog pipeline in which each
 * MovieCatalogParams is turned into PreviewLoadResult emissions. A provider change cancels all of
 * these jobs before new ones start. Opening a category either pages it from movieRepository or
 * reuses a row already in grouped. Favourites, groups and reordering write through
 * favoriteRepository and then patch _uiState. A group's category id is the negation of the groupId
 * stored on its favourites, which is why customRows, openOptions and createGroup each negate ids.
 */
package com.bririro.app.ui.screens.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.R
import com.bririro.app.ui.screens.vod.favoritesWithGroupMembers
import com.bririro.app.ui.screens.vod.setVodFavorite
import com.bririro.app.ui.screens.vod.updateVodGroupMembership
import com.bririro.app.ui.screens.vod.vodGroupNameError
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.MovieRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Movie
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.usecase.GetContinueWatchingUseCase
import com.bririro.domain.usecase.GetCustomCategoriesUseCase
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Immutable screen state, replaced through copy on every update. grouped holds only non-empty
 * rows. categoryNames and categoryCounts can also list provider categories whose rows have not
 * loaded. isLoading starts true.
 */
data class MoviesUiState(
    val isLoading: Boolean = true,
    val categories: List<Category> = emptyList(),
    val providerCategories: List<Category> = emptyList(),
    val grouped: Map<String, List<Movie>> = emptyMap(),
    val categoryNames: List<String> = emptyList(),
    val categoryCounts: Map<String, Int> = emptyMap(),
    val libraryCount: Int = 0,
    val isLoadingPreviewRows: Boolean = false,
    val hasMorePreviewRows: Boolean = false,
    val libraryLensPreviews: Map<MovieLibraryLens, List<Movie>> = emptyMap(),
    val selectedCategory: String? = null,
    val fullLibraryCategoryName: String? = null,
    val selectedCategoryItems: List<Movie> = emptyList(),
    val selectedCategoryLoadedCount: Int = 0,
    val selectedCategoryTotalCount: Int = 0,
    val canLoadMoreSelectedCategory: Boolean = false,
    val selectedVodItem: Movie? = null,
    val currentVodGroupMembership: List<Long> = emptyList(),
    val isReorderMode: Boolean = false,
    val reorderCategory: Category? = null,
    val filteredMovies: List<Movie> = emptyList(),
)

/**
 * Keys of MoviesUiState.libraryLensPreviews.
 */
enum class MovieLibraryLens { FAVORITES, CONTINUE, TOP_RATED, FRESH }

/**
 * Holds the same catalog inputs as MovieCatalogParams, but without providerId and query.
 */
data class MovieCatalogDependencies(
    val favorites: List<Favorite>,
    val customCategories: List<Category>,
    val providerCategories: List<Category>,
    val categoryItemCounts: Map<Long, Int>,
    val libraryCount: Int,
    val hiddenCategoryIds: Set<Long>,
    val categorySortMode: CategorySortMode,
)

/**
 * Input to fullLibraryPreviewLoadFlow and catalogSnapshot. categoryItemCounts is keyed by category
 * id, and libraryCount is passed through unchanged.
 */
data class MovieCatalogParams(
    val providerId: Long,
    val allFavorites: List<Favorite>,
    val customCategories: List<Category>,
    val providerCategories: List<Category>,
    val categoryItemCounts: Map<Long, Int>,
    val libraryCount: Int,
    val query: String,
    val hiddenCategoryIds: Set<Long>,
    val categorySortMode: CategorySortMode,
)

/**
 * Catalog output. grouped and categoryNames are both in row order: custom rows first, then
 * provider categories.
 */
data class MovieCatalogSnapshot(
    val grouped: Map<String, List<Movie>>,
    val categoryNames: List<String>,
    val categoryCounts: Map<String, Int>,
    val libraryCount: Int,
    val providerCategories: List<Category>,
)

/**
 * Emitted by the lens flow in init and passed to updateMovieLibraryLens.
 */
data class MovieLibraryLensDependencies(
    val providerId: Long,
    val allFavorites: List<Favorite>,
    val history: List<PlaybackHistory>,
    val topRated: List<Movie>,
    val fresh: List<Movie>,
)

/** Categories whose preview rows load at first, and again with each load-more. */
internal const val PREVIEW_CATEGORY_BATCH = 6
/**
 * Most movies requested for each provider category's preview row.
 */
internal const val PREVIEW_ROW_LIMIT = 12
/**
 * Step size for a category grid. Each load-more asks for the loaded count plus 60, for example 60,
 * then 120.
 */
internal const val CATEGORY_PAGE_SIZE = 60

/** Favourites, the user's groups and then the first [limit] provider categories with their preview rows. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun fullLibraryPreviewLoadFlow(params: MovieCatalogParams, limit: Int, model: MoviesViewModel): Flow<MoviesViewModel.PreviewLoadResult> {
    // With 14 provider categories and limit 6, six rows load and hasMore is true. At limit 18, all
    // 14 load and hasMore is false.
    val shown = params.providerCategories.take(limit)
    val hasMore = params.providerCategories.size > limit
    // Group members come from each group, as the provider's favourites hold only the ungrouped ones.
    val favoriteMovies = favoritesWithGroupMembers(params.allFavorites, params.customCategories, model.favoriteRepository).flatMapLatest { favorites ->
        val ids = favorites.map { it.contentId }.distinct()
        (if (ids.isEmpty()) flowOf(emptyList()) else model.movieRepository.getMoviesByIds(ids)).map { favorites to it }
    }
    // combine waits until both the preview rows and the favourite movies have emitted. It then
    // re-emits whenever either one changes.
    return combine(
        model.movieRepository.getCategoryPreviewRows(params.providerId, shown.map { it.id }, PREVIEW_ROW_LIMIT),
        favoriteMovies,
    ) { rows, (favorites, movies) ->
        val previews = rows.values.flatten().groupBy(previewCategoryIdSelector)
        // Passes the favourites that include group members, so customRows can fill the group rows
        // as well as Favourites.
        MoviesViewModel.PreviewLoadResult(model.catalogSnapshot(params.copy(allFavorites = favorites), shown, previews, movies), false, hasMore)
    }.onStart {
        // Emits first, before any rows arrive, with empty previews and isLoadingPreviewRows true.
        // The screen can then show names and counts while the rows load.
        emit(MoviesViewModel.PreviewLoadResult(model.catalogSnapshot(params, shown, emptyMap(), emptyList()), true, hasMore))
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
class MoviesViewModel(
    internal val movieRepository: MovieRepositoryImpl,
    internal val favoriteRepository: FavoriteRepositoryImpl,
    internal val playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
    internal val preferencesRepository: PreferencesRepository,
    providerRepository: ProviderRepositoryImpl,
    internal val getCustomCategories: GetCustomCategoriesUseCase,
    internal val getContinueWatching: GetContinueWatchingUseCase,
) : ViewModel() {
    /**
     * One emission of the preview pipeline: a catalog snapshot plus its two loading flags.
     */
    data class PreviewLoadResult(
        val snapshot: MovieCatalogSnapshot,
        val isLoadingPreviewRows: Boolean,
        val hasMorePreviewRows: Boolean,
    )

    /**
     * Internal so the package-level helpers can read and update the screen state directly.
     */
    internal val _uiState = MutableStateFlow(MoviesUiState())
    val uiState: StateFlow<MoviesUiState> = _uiState
    internal val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    /**
     * Cold flow: each collector reads _searchQuery and gets every value trimmed by
     * TrimmingCollector.
     */
    internal val searchQueryForBrowse: Flow<String> = flow { _searchQuery.collect(TrimmingCollector(this)) }
    /**
     * Number of provider categories whose preview rows are wanted. It starts at 6 and grows by 6
     * with each loadMorePreviewRows.
     */
    internal val _previewBatchSize = MutableStateFlow(PREVIEW_CATEGORY_BATCH)
    /**
     * loadSelectedCategory does nothing while this is null.
     */
    internal var activeProviderId: Long? = null
    private val _continueWatching = MutableStateFlow<List<PlaybackHistory>>(emptyList())
    val continueWatching: StateFlow<List<PlaybackHistory>> = _continueWatching
    /**
     * The running page query for the open category. It is cancelled before each new load, so only
     * one collector writes selectedCategoryItems.
     */
    private var categoryJob: Job? = null

    init {
        viewModelScope.launch {
            // filterNotNull ignores the no-provider state. collectLatest cancels the previous
            // provider's whole scope when a new provider arrives.
            providerRepository.getActiveProvider().filterNotNull().collectLatest { provider ->
                coroutineScope {
                    launchContinueWatching(this@MoviesViewModel, provider)
                    launch {
                        flow<MovieLibraryLensDependencies> { emitMovieLibraryLens(this@MoviesViewModel, provider) }.collect { updateMovieLibraryLens(it) }
                    }
                    launch {
                        // Custom categories come first, then the provider's own. combine rebuilds
                        // the list when either source changes.
                        getCustomCategories(provider.id, ContentType.MOVIE).combine(movieRepository.getCategories(provider.id)) { custom, own ->
                            custom + own
                        }.collect { categories -> _uiState.update { it.copy(categories = categories) } }
                    }
                    // flatMapLatest drops the preview flow for outdated params, so a stale batch
                    // cannot overwrite a newer catalog.
                    flow<MovieCatalogParams> { collectProviderCatalog(provider, this@MoviesViewModel) }
                        .flatMapLatest { params -> flow<PreviewLoadResult> { collectPreviewBatches(params, this@MoviesViewModel) } }
                        .collect(MoviesViewModelPreviewCollector(this@MoviesViewModel))
                }
            }
        }
    }

    /**
     * Lets the continue-watching job publish its entries.
     */
    internal fun updateContinueWatching(entries: List<PlaybackHistory>) {
        _continueWatching.value = entries
    }

    /** Stalker portals list their whole library once more as a catch-all category. */
    internal fun isLikelyProviderWideStalkerCategory(category: Category): Boolean =
        category.name == "*" || category.name.equals("All Movies", ignoreCase = true)

    /**
     * Returns the movie's id unchanged; the favourite and group calls use it as the content id.
     */
    internal fun Movie.selectedRawMovieId(): Long = id

    /**
     * The result follows the order of ids, and ids with no movie are skipped. For list [A(1),
     * B(2)] and ids [2, 3, 1], the result is [B, A].
     */
    internal fun orderByIds(list: List<Movie>, ids: List<Long>): List<Movie> {
        val byId = list.associateBy { it.id }
        return ids.mapNotNull { byId[it] }
    }

    /**
     * Rewrites every movie's flag: true only for ids in the set, false for all others.
     */
    internal fun markMovieFavorites(movies: List<Movie>, favoriteIds: Set<Long>): List<Movie> =
        movies.map { it.copy(isFavorite = it.id in favoriteIds) }

    /** Search hits grouped by their category, after Favourites and the groups that hold some. */
    internal fun buildSearchCatalog(
        moviesList: List<Movie>,
        favorites: List<Favorite>,
        customCategories: List<Category>,
        providerCategories: List<Category>,
        hiddenCategoryIds: Set<Long>,
    ): MovieCatalogSnapshot {
        // Drops hits whose category id, as given by searchCategoryIdSelector, is hidden.
        val visible = moviesList.filter { searchCategoryIdSelector(it) !in hiddenCategoryIds }
        // Hits with no category name are grouped under an empty-string key.
        val byCategory = visible.groupBy { searchCategoryNameSelector(it).orEmpty() }
        // Custom rows come first, so Favourites and groups precede provider categories in the
        // insertion-ordered map. A provider name equal to a custom name keeps the first position
        // but takes the later value.
        val rows = customRows(customCategories, favorites, visible) + byCategory.toList()
        return MovieCatalogSnapshot(
            grouped = rows.filter { it.second.isNotEmpty() }.toMap(),
            categoryNames = rows.filter { it.second.isNotEmpty() }.map { it.first },
            categoryCounts = rows.associate { it.first to it.second.size },
            libraryCount = visible.size,
            providerCategories = providerCategories,
        )
    }

    internal fun catalogSnapshot(
        params: MovieCatalogParams,
        shown: List<Category>,
        previews: Map<Long?, List<Movie>>,
        favoriteMovies: List<Movie>,
    ): MovieCatalogSnapshot {
        // Only ungrouped favourites set isFavorite. A movie that is only in a group shows as not
        // favourite.
        val favoriteIds = params.allFavorites.filter { it.groupId == null }.map { it.contentId }.toSet()
        val custom = customRows(params.customCategories, params.allFavorites, favoriteMovies)
        // Looks up each shown category's preview by id. A missing preview gives an empty row,
        // which grouped then drops.
        val rows = custom + shown.map { it.name to markMovieFavorites(previews[it.id].orEmpty(), favoriteIds) }
        return MovieCatalogSnapshot(
            grouped = rows.filter { it.second.isNotEmpty() }.toMap(),
            categoryNames = custom.filter { it.second.isNotEmpty() }.map { it.first } + params.providerCategories.map { it.name },
            categoryCounts = custom.associate { it.first to it.second.size } +
                params.providerCategories.associate { it.name to (params.categoryItemCounts[it.id] ?: 0) },
            libraryCount = params.libraryCount,
            providerCategories = params.providerCategories,
        )
    }

    // Favourites (-999) holds the ungrouped favourites, a group the favourites carrying its id, in their stored order.
    private fun customRows(customCategories: List<Category>, favorites: List<Favorite>, movies: List<Movie>): List<Pair<String, List<Movie>>> {
        val favoriteIds = favorites.filter { it.groupId == null }.map { it.contentId }.toSet()
        return customCategories.map { category ->
            val groupId = if (category.id == GetCustomCategoriesUseCase.FAVORITES_CATEGORY_ID) null else -category.id
            // Sorting by position keeps the user's stored order.
            val ids = favorites.filter { it.groupId == groupId }.sortedBy { it.position }.map { it.contentId }
            // orderByIds drops favourites whose movie is not in the movies list.
            category.name to markMovieFavorites(orderByIds(movies, ids), favoriteIds)
        }
    }

    /**
     * Stores the raw text; trimming happens in searchQueryForBrowse.
     */
    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }

    /**
     * Grows the batch 6, 12, 18 and so on, with one more batch of categories each time.
     */
    fun loadMorePreviewRows() {
        _previewBatchSize.update { it + PREVIEW_CATEGORY_BATCH }
    }

    /** Opens a category as a grid: a provider category pages from the library, a custom one shows its row. */
    fun selectCategory(name: String?) {
        // Clears the previous grid and resets loadedCount to 0, so the first load asks for exactly
        // one page. A null name only cancels the running page query.
        _uiState.update { it.copy(selectedCategory = name, selectedCategoryItems = emptyList(), selectedCategoryLoadedCount = 0) }
        loadSelectedCategory(CATEGORY_PAGE_SIZE)
    }

    /**
     * Reloads the whole prefix with a larger limit instead of appending. With 60 loaded, this asks
     * for 120.
     */
    fun loadMoreSelectedCategory() = loadSelectedCategory(_uiState.value.selectedCategoryLoadedCount + CATEGORY_PAGE_SIZE)

    private fun loadSelectedCategory(limit: Int) {
        // Cancels first, so a previous category's collector cannot overwrite the new selection.
        categoryJob?.cancel()
        val state = _uiState.value
        val name = state.selectedCategory ?: return
        val providerId = activeProviderId ?: return
        val category = state.providerCategories.find { it.name == name }
        // A custom row, or any row during a search, is shown from grouped as it stands. It has no
        // further pages.
        if (category == null || _searchQuery.value.isNotBlank()) {
            val items = state.grouped[name].orEmpty()
            _uiState.update {
                it.copy(selectedCategoryItems = items, selectedCategoryLoadedCount = items.size, selectedCategoryTotalCount = items.size, canLoadMoreSelectedCategory = false)
            }
            return
        }
        // Missing counts give 0, which makes canLoadMoreSelectedCategory false.
        val total = state.categoryCounts[name] ?: 0
        categoryJob = viewModelScope.launch {
            // Keeps collecting, so repository changes refresh the grid. With 60 movies and a total
            // of 145, load-more stays enabled.
            movieRepository.getMoviesPage(providerId, category.id, limit).collect { movies ->
                _uiState.update {
                    it.copy(
                        selectedCategoryItems = movies,
                        selectedCategoryLoadedCount = movies.size,
                        selectedCategoryTotalCount = total,
                        canLoadMoreSelectedCategory = movies.size < total,
                    )
                }
            }
        }
    }

    fun sortSelectedCategoryByName() {
        // Sorts in memory only. The next page emission from categoryJob replaces the list in
        // repository order.
        _uiState.update { it.copy(selectedCategoryItems = it.selectedCategoryItems.sortedWith(LocalBrowseNameComparator())) }
    }

    fun openOptions(movie: Movie) {
        viewModelScope.launch {
            // Stored group ids are negated into category ids, matching the ids used in categories
            // and customRows.
            val memberships = favoriteRepository.getGroupMemberships(movie.selectedRawMovieId(), ContentType.MOVIE).map { -it }
            _uiState.update { it.copy(selectedVodItem = movie, currentVodGroupMembership = memberships) }
        }
    }

    fun dismissOptions() {
        _uiState.update { it.copy(selectedVodItem = null, currentVodGroupMembership = emptyList()) }
    }

    fun toggleFavorite(movie: Movie) {
        viewModelScope.launch {
            if (movie.isFavorite) {
                setVodFavorite(movie.providerId, movie.selectedRawMovieId(), ContentType.MOVIE, false, favoriteRepository)
                // Patches the open options item only when it is the same movie, so its favourite
                // toggle updates at once.
                _uiState.update { if (it.selectedVodItem?.id != movie.id) it else it.copy(selectedVodItem = movie.copy(isFavorite = false)) }
            } else {
                completeAddFavorite(movie)
            }
        }
    }

    fun addToGroup(movie: Movie, group: Category) {
        viewModelScope.launch { runAddToGroup(movie, group) }
    }

    /** Creates a group from the options and puts [movie] in it; returns the message to show. */
    fun createGroup(movie: Movie, name: String): Int {
        // Validates the trimmed name synchronously against the current categories. An error
        // resource id is returned and nothing is written.
        val trimmed = name.trim()
        vodGroupNameError(trimmed, _uiState.value.categories, R.string.movies_group_name_invalid, R.string.movies_group_name_reserved, R.string.movies_group_name_duplicate)
            ?.let { return it }
        viewModelScope.launch {
            val groupId = favoriteRepository.createGroup(movie.providerId, trimmed, ContentType.MOVIE)
            // The new stored group id is negated into its category-id form. removeFromGroup passes
            // group.id directly because that is already in that form.
            val memberships = updateVodGroupMembership(movie.providerId, movie.selectedRawMovieId(), -groupId, ContentType.MOVIE, true, favoriteRepository)
            _uiState.update { it.copy(currentVodGroupMembership = memberships) }
        }
        // Returned as soon as the write is launched, before the group exists.
        return R.string.movies_group_created
    }

    fun removeFromGroup(movie: Movie, group: Category) {
        viewModelScope.launch {
            val memberships = updateVodGroupMembership(movie.providerId, movie.selectedRawMovieId(), group.id, ContentType.MOVIE, false, favoriteRepository)
            _uiState.update { it.copy(currentVodGroupMembership = memberships) }
        }
    }


    /** Reordering works on Favourites and the user's groups, whose order is stored. */
    fun enterReorder(category: Category) {
        // Works on a copy of the row taken from grouped. distinctBy on reorderMovieIdSelector
        // keeps each movie once.
        val movies = _uiState.value.grouped[category.name].orEmpty()
        _uiState.update { it.copy(isReorderMode = true, reorderCategory = category, filteredMovies = movies.distinctBy(reorderMovieIdSelector)) }
    }

    fun moveItem(from: Int, to: Int) {
        _uiState.update { state ->
            if (to !in state.filteredMovies.indices) return@update state
            // Removes first, then inserts into the shortened list. [A, B, C] moved from 0 to 2
            // gives [B, C, A].
            state.copy(filteredMovies = state.filteredMovies.toMutableList().apply { add(to, removeAt(from)) })
        }
    }

    fun saveReorder() {
        // Captures the order now, so moves made after save are not part of this write.
        val state = _uiState.value
        val category = state.reorderCategory ?: return
        viewModelScope.launch {
            runSaveReorder(category, state.filteredMovies)
            _uiState.update {
                // Patches grouped locally once runSaveReorder returns, so the row shows the new
                // order without waiting for the catalog to emit again.
                it.copy(isReorderMode = false, reorderCategory = null, filteredMovies = emptyList(), grouped = it.grouped + (category.name to state.filteredMovies))
            }
        }
    }

    fun cancelReorder() {
        // Leaves grouped as it was, so the stored order stays in place.
        _uiState.update { it.copy(isReorderMode = false, reorderCategory = null, filteredMovies = emptyList()) }
    }
}
