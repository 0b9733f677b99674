/*
 * Loads the series library of the active provider into one SeriesUiState that the screen reads.
 * For each active provider, init starts parallel jobs: continue watching, library lenses, the
 * merged custom and provider category list, and a pipeline that turns the provider into catalog
 * params, the params into preview results, and the results into state. collectLatest cancels all
 * of these jobs when the provider changes. User actions update the state flows directly or launch
 * work in viewModelScope. A custom group's category id is the negation of its favorite group id,
 * and the favorites category holds favorites with a null group.
 */
package com.bririro.app.ui.screens.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.R
import com.bririro.app.ui.screens.movies.CATEGORY_PAGE_SIZE
import com.bririro.app.ui.screens.movies.PREVIEW_CATEGORY_BATCH
import com.bririro.app.ui.screens.movies.PREVIEW_ROW_LIMIT
import com.bririro.app.ui.screens.vod.favoritesWithGroupMembers
import com.bririro.app.ui.screens.vod.setVodFavorite
import com.bririro.app.ui.screens.vod.updateVodGroupMembership
import com.bririro.app.ui.screens.vod.vodGroupNameError
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.data.repository.SeriesRepositoryImpl
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Provider
import com.bririro.domain.model.Series
import com.bririro.domain.usecase.GetContinueWatchingUseCase
import com.bririro.domain.usecase.GetCustomCategoriesUseCase
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The whole screen state, replaced only through copy in _uiState.update. isLoadingCategoryBrowse
 * starts true. series being non-null opens the options dialog, and filteredSeries holds the
 * working order while isReorderMode is set.
 */
data class SeriesUiState(
    val isLoadingCategoryBrowse: Boolean = true,
    val categories: List<Category> = emptyList(),
    val providerCategories: List<Category> = emptyList(),
    val seriesGroups: Map<String, List<Series>> = emptyMap(),
    val categoryNames: List<String> = emptyList(),
    val categoryCounts: Map<String, Int> = emptyMap(),
    val libraryCount: Int = 0,
    val isLoadingPreviewRows: Boolean = false,
    val hasMorePreviewRows: Boolean = false,
    val seriesLibraryLensPreviews: Map<SeriesLibraryLens, List<Series>> = emptyMap(),
    val selectedCategory: String? = null,
    val fullLibraryCategoryName: String? = null,
    val selectedCategoryItems: List<Series> = emptyList(),
    val selectedCategoryLoadedCount: Int = 0,
    val selectedCategoryTotalCount: Int = 0,
    val canLoadMoreSelectedCategory: Boolean = false,
    val series: Series? = null,
    val memberships: List<Long> = emptyList(),
    val isReorderMode: Boolean = false,
    val reorderCategory: Category? = null,
    val filteredSeries: List<Series> = emptyList(),
)

/**
 * The screen's lensTitles map must hold a title for each entry.
 */
enum class SeriesLibraryLens { FAVORITES, CONTINUE, TOP_RATED, FRESH }

/**
 * Inputs that any change to favorites, categories, counts, hidden ids or sort mode should rebuild
 * the catalog from.
 */
data class SeriesCatalogDependencies(
    val allFavorites: List<Favorite>,
    val customCategories: List<Category>,
    val providerCategories: List<Category>,
    val seriesCategoryCounts: Map<Long, Int>,
    val fullLibraryCount: Int,
    val hiddenCategoryIds: Set<Long>,
    val categorySortMode: CategorySortMode,
)

/**
 * The same inputs as SeriesCatalogDependencies plus the provider id and the query; a non-blank
 * query switches SearchPreviewTransform to search output.
 */
data class SeriesCatalogParams(
    val providerId: Long,
    val query: String,
    val allFavorites: List<Favorite>,
    val customCategories: List<Category>,
    val providerCategories: List<Category>,
    val seriesCategoryCounts: Map<Long, Int>,
    val fullLibraryCount: Int,
    val hiddenCategoryIds: Set<Long>,
    val categorySortMode: CategorySortMode,
)

/**
 * grouped holds rows keyed by display name, categoryNames gives their listed order, and
 * categoryCounts is keyed by the same names.
 */
data class SeriesCatalogSnapshot(
    val grouped: Map<String, List<Series>>,
    val categoryNames: List<String>,
    val categoryCounts: Map<String, Int>,
    val libraryCount: Int,
    val providerCategories: List<Category>,
)

/**
 * Inputs for the lens rows: favorites, watch history, top-rated and fresh series of one provider.
 */
data class SeriesLibraryLensDependencies(
    val providerId: Long,
    val allFavorites: List<Favorite>,
    val history: List<PlaybackHistory>,
    val topRated: List<Series>,
    val fresh: List<Series>,
)

/** A search emits its hits at once; the full library loads the first [batchSize] categories' rows. */
@OptIn(ExperimentalCoroutinesApi::class)
internal class SearchPreviewTransform(
    private val params: SeriesCatalogParams,
    private val batchSize: Int,
    private val viewModel: SeriesViewModel,
) {
    /**
     * Emits results into the flow builder's collector. A search returns right after its hits;
     * otherwise this suspends while the combined preview flow keeps emitting.
     */
    suspend fun invoke(collector: FlowCollector<SeriesViewModel.PreviewLoadResult>) {
        if (params.query.isNotBlank()) {
            SearchPreviewEmitter(viewModel, params).emitSearchPreview(collector)
            return
        }
        // Only the first batchSize provider categories get preview rows. For example, with a
        // batchSize of 10 and 25 categories, 10 are shown and hasMore is true.
        val shown = params.providerCategories.take(batchSize)
        val hasMore = params.providerCategories.size > batchSize
        // Ids are deduplicated because one series can be both a favorite and a group member. An
        // empty id list emits an empty list without a query, and flatMapLatest restarts the lookup
        // whenever favorites change.
        val favoriteSeries = favoritesWithGroupMembers(params.allFavorites, params.customCategories, viewModel.favoriteRepository).flatMapLatest { favorites ->
            val ids = favorites.map { it.contentId }.distinct()
            (if (ids.isEmpty()) flowOf(emptyList()) else viewModel.seriesRepository.getSeriesByIds(ids)).map { favorites to it }
        }
        // combine emits a new snapshot whenever the preview rows or the favorite series change.
        collector.emitAll(
            combine(
                viewModel.seriesRepository.getCategoryPreviewRows(params.providerId, shown.map { it.id }, PREVIEW_ROW_LIMIT),
                favoriteSeries,
            ) { rows, (favorites, series) ->
                val previews = rows.values.flatten().groupBy(previewCategoryIdGetter)
                // Rows are flattened and regrouped by category id. params gets the live favorites,
                // so the custom rows follow changes made after params were built.
                SeriesViewModel.PreviewLoadResult(viewModel.catalogSnapshot(params.copy(allFavorites = favorites), shown, previews, series), false, hasMore)
            }.onStart {
                // The first emission has empty previews and the loading flag set, so category
                // names and counts appear before any row loads.
                emit(SeriesViewModel.PreviewLoadResult(viewModel.catalogSnapshot(params, shown, emptyMap(), emptyList()), true, hasMore))
            },
        )
    }
}

/**
 * The constructor properties are internal so that the helper transforms and tasks can reach the
 * repositories. providerRepository is used only in init.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SeriesViewModel(
    internal val seriesRepository: SeriesRepositoryImpl,
    internal val favoriteRepository: FavoriteRepositoryImpl,
    internal val playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
    internal val preferencesRepository: PreferencesRepository,
    providerRepository: ProviderRepositoryImpl,
    internal val getCustomCategories: GetCustomCategoriesUseCase,
    internal val getContinueWatching: GetContinueWatchingUseCase,
) : ViewModel() {
    /**
     * One step of the catalog pipeline: a snapshot plus the preview loading and paging flags.
     */
    data class PreviewLoadResult(
        val snapshot: SeriesCatalogSnapshot,
        val isLoadingPreviewRows: Boolean,
        val hasMorePreviewRows: Boolean,
    )

    internal val _uiState = MutableStateFlow(SeriesUiState())
    val uiState: StateFlow<SeriesUiState> = _uiState
    internal val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    /**
     * Re-emits the search query trimmed. The flow carries only Strings, so TrimmingCollector's
     * cast holds.
     */
    internal val searchQueryForBrowse: Flow<String> = flow<String> { _searchQuery.collect(TrimmingCollector<String>(this)) }
    /**
     * Grows by PREVIEW_CATEGORY_BATCH on each loadMorePreviewRows.
     */
    internal val _previewBatchSize = MutableStateFlow(PREVIEW_CATEGORY_BATCH)
    /**
     * Paging and sorting return early while this is null.
     */
    internal var activeProviderId: Long? = null
    internal val _continueWatching = MutableStateFlow<List<PlaybackHistory>>(emptyList())
    val continueWatching: StateFlow<List<PlaybackHistory>> = _continueWatching
    /**
     * Cancelled at the start of each page load, so a stale query can't overwrite a newer one.
     */
    private var categoryJob: Job? = null

    init {
        viewModelScope.launch {
            // filterNotNull skips emissions with no provider. collectLatest cancels the whole
            // coroutineScope below when another provider arrives.
            providerRepository.getActiveProvider().filterNotNull().collectLatest { provider ->
                coroutineScope {
                    launchSeriesContinueWatching(this, provider)
                    // The lens flow's own builder fills SeriesLibraryLensDependencies, and each
                    // value is applied to the state.
                    launch { flow<SeriesLibraryLensDependencies> { transformSeriesLibraryFlow(this, provider) }.collect { applySeriesLibraryLens(it) } }
                    launch {
                        // Custom categories come first, then the provider's own. Both sources stay
                        // collected, so a change in either one re-emits the list.
                        getCustomCategories(provider.id, ContentType.SERIES).combine(seriesRepository.getCategories(provider.id)) { custom, own ->
                            custom + own
                        }.collect { categories -> _uiState.update { it.copy(categories = categories) } }
                    }
                    // transformLatest cancels an in-flight search transform when new params
                    // arrive. Null results are dropped before PreviewResultStateUpdater writes to
                    // the state.
                    flowOf(provider)
                        .transformLatest<Provider, SeriesCatalogParams> { with(ProviderCatalogTransform(this@SeriesViewModel)) { transformProvider(it) } }
                        .transformLatest<SeriesCatalogParams, PreviewLoadResult?> { with(SearchCatalogTransform(this@SeriesViewModel)) { transformSearch(it) } }
                        .filterNotNull()
                        .collect(PreviewResultStateUpdater(this@SeriesViewModel))
                }
            }
        }
    }

    internal fun isLikelyProviderWideStalkerCategory(category: Category): Boolean =
        category.name == "*" || category.name.equals("All Series", ignoreCase = true)

    /** The library shows the chosen version of a title, so its own id is the raw one. */
    internal fun selectedRawSeriesId(series: Series): Long = series.id

    /**
     * The output follows the order of ids; ids with no match are dropped. For example, list [A(1),
     * B(2)] and ids [2, 3, 1] give [B, A].
     */
    internal fun orderByIds(list: List<Series>, ids: List<Long>): List<Series> {
        val byId = list.associateBy { it.id }
        return ids.mapNotNull { byId[it] }
    }

    /**
     * Overwrites isFavorite on every item, clearing it for ids not in the set.
     */
    internal fun markSeriesFavorites(series: List<Series>, favoriteIds: Set<Long>): List<Series> =
        series.map { it.copy(isFavorite = it.id in favoriteIds) }

    /**
     * Hits in hidden categories are dropped first. Custom rows come before one row per category
     * name, empty rows are removed, and libraryCount is the number of visible hits.
     */
    internal fun buildSearchCatalog(
        series: List<Series>,
        allFavorites: List<Favorite>,
        customCategories: List<Category>,
        providerCategories: List<Category>,
        hiddenCategoryIds: Set<Long>,
    ): SeriesCatalogSnapshot {
        val visible = series.filter { SearchCategoryIdGetter(it) !in hiddenCategoryIds }
        val rows = (customRows(customCategories, allFavorites, visible) + visible.groupBy { SearchCategoryNameGetter(it).orEmpty() }.toList())
            .filter { it.second.isNotEmpty() }
        return SeriesCatalogSnapshot(rows.toMap(), rows.map { it.first }, rows.associate { it.first to it.second.size }, visible.size, providerCategories)
    }

    internal fun catalogSnapshot(
        params: SeriesCatalogParams,
        shown: List<Category>,
        previews: Map<Long?, List<Series>>,
        favoriteSeries: List<Series>,
    ): SeriesCatalogSnapshot {
        // Only favorites without a group count for the favorite mark.
        val favoriteIds = params.allFavorites.filter { it.groupId == null }.map { it.contentId }.toSet()
        val custom = customRows(params.customCategories, params.allFavorites, favoriteSeries)
        // Preview rows are looked up by category id and may be missing for categories whose rows
        // have not loaded.
        val rows = custom + shown.map { it.name to markSeriesFavorites(previews[it.id].orEmpty(), favoriteIds) }
        // grouped drops empty rows, but categoryNames and categoryCounts list every provider
        // category, not only the shown batch. Custom names appear only when their row has items,
        // and a provider category with no stored count gets 0.
        return SeriesCatalogSnapshot(
            grouped = rows.filter { it.second.isNotEmpty() }.toMap(),
            categoryNames = custom.filter { it.second.isNotEmpty() }.map { it.first } + params.providerCategories.map { it.name },
            categoryCounts = custom.associate { it.first to it.second.size } +
                params.providerCategories.associate { it.name to (params.seriesCategoryCounts[it.id] ?: 0) },
            libraryCount = params.fullLibraryCount,
            providerCategories = params.providerCategories,
        )
    }

    /**
     * The favorites category lists favorites with a null group; any other category lists favorites
     * whose group is the negated category id, ordered by position. For example, group 7 fills
     * category -7.
     */
    private fun customRows(customCategories: List<Category>, favorites: List<Favorite>, series: List<Series>): List<Pair<String, List<Series>>> {
        val favoriteIds = favorites.filter { it.groupId == null }.map { it.contentId }.toSet()
        return customCategories.map { category ->
            val groupId = if (category.id == GetCustomCategoriesUseCase.FAVORITES_CATEGORY_ID) null else -category.id
            val ids = favorites.filter { it.groupId == groupId }.sortedBy { it.position }.map { it.contentId }
            category.name to markSeriesFavorites(orderByIds(series, ids), favoriteIds)
        }
    }

    /**
     * Sets the raw text; searchQueryForBrowse emits the trimmed copy.
     */
    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }

    /**
     * Widens the shown category batch; the pipeline reacts to _previewBatchSize elsewhere.
     */
    fun loadMorePreviewRows() {
        _previewBatchSize.update { it + PREVIEW_CATEGORY_BATCH }
    }

    /**
     * Clears the old items first, then loads the first page. A null name leaves
     * loadSelectedCategory with nothing to load.
     */
    fun selectCategory(name: String?) {
        _uiState.update { it.copy(selectedCategory = name, selectedCategoryItems = emptyList(), selectedCategoryLoadedCount = 0) }
        loadSelectedCategory(CATEGORY_PAGE_SIZE)
    }

    fun loadMoreSelectedCategory() = loadSelectedCategory(_uiState.value.selectedCategoryLoadedCount + CATEGORY_PAGE_SIZE)

    /**
     * Each call queries from the start with a larger limit. With pages of size P, the limits go P,
     * 2P, 3P, and so on, and loading stops once the loaded count reaches the category's total.
     */
    private fun loadSelectedCategory(limit: Int) {
        categoryJob?.cancel()
        val state = _uiState.value
        val name = state.selectedCategory ?: return
        val providerId = activeProviderId ?: return
        val category = state.providerCategories.find { it.name == name }
        // Custom rows and search results are already complete in seriesGroups, so they are shown
        // as they are and no further paging is offered.
        if (category == null || _searchQuery.value.isNotBlank()) {
            val items = state.seriesGroups[name].orEmpty()
            _uiState.update {
                it.copy(selectedCategoryItems = items, selectedCategoryLoadedCount = items.size, selectedCategoryTotalCount = items.size, canLoadMoreSelectedCategory = false)
            }
            return
        }
        // The total comes from the count shown in the category list, or 0 when the category has
        // none.
        val total = state.categoryCounts[name] ?: 0
        categoryJob = viewModelScope.launch {
            seriesRepository.getSeriesPage(providerId, category.id, limit).collect { series ->
                _uiState.update {
                    it.copy(
                        selectedCategoryItems = series,
                        selectedCategoryLoadedCount = series.size,
                        selectedCategoryTotalCount = total,
                        canLoadMoreSelectedCategory = series.size < total,
                    )
                }
            }
        }
    }

    /** Sorts the open category by name, or by how many of its episodes were watched. */
    fun sortSelectedCategory(byWatchCount: Boolean) {
        // Without an active provider nothing is sorted.
        val providerId = activeProviderId ?: return
        viewModelScope.launch {
            val comparator = if (byWatchCount) {
                // Takes one snapshot of the whole watch history for the provider. The sort applies
                // to the loaded items only, and any later page emission replaces them in
                // repository order.
                val history = playbackHistoryRepository.getRecentlyWatchedByProvider(providerId, Int.MAX_VALUE).first()
                SeriesWatchCountComparator(PlaybackHistoryKeyGrouping(history).eachCount())
            } else {
                SeriesNameComparator()
            }
            _uiState.update { it.copy(selectedCategoryItems = it.selectedCategoryItems.sortedWith(comparator)) }
        }
    }

    /**
     * Group ids are negated to match category ids. The dialog opens only after this lookup
     * returns.
     */
    fun openOptions(series: Series) {
        viewModelScope.launch {
            val memberships = favoriteRepository.getGroupMemberships(selectedRawSeriesId(series), ContentType.SERIES).map { -it }
            _uiState.update { it.copy(series = series, memberships = memberships) }
        }
    }

    fun dismissOptions() {
        _uiState.update { it.copy(series = null, memberships = emptyList()) }
    }

    /**
     * On removal, the open dialog's copy is updated only if it still shows the same series. Adding
     * is handled by addSeriesFavorite.
     */
    fun toggleFavorite(series: Series) {
        viewModelScope.launch {
            if (series.isFavorite) {
                setVodFavorite(series.providerId, selectedRawSeriesId(series), ContentType.SERIES, false, favoriteRepository)
                _uiState.update { if (it.series?.id != series.id) it else it.copy(series = series.copy(isFavorite = false)) }
            } else {
                addSeriesFavorite(series)
            }
        }
    }

    /**
     * The work runs in AddSeriesToGroupTask within viewModelScope.
     */
    fun addToGroup(series: Series, group: Category) {
        viewModelScope.launch { AddSeriesToGroupTask(series, this@SeriesViewModel, group)() }
    }

    /** Creates a group from the options and puts [series] in it; returns the message to show. */
    fun createGroup(series: Series, name: String): Int {
        // The name is trimmed before it is checked and stored. A non-null error id is returned and
        // no group is created. Otherwise the created message is returned at once, before the
        // insert finishes.
        val trimmed = name.trim()
        vodGroupNameError(trimmed, _uiState.value.categories, R.string.series_group_name_invalid, R.string.series_group_name_reserved, R.string.series_group_name_duplicate)
            ?.let { return it }
        viewModelScope.launch {
            val groupId = favoriteRepository.createGroup(series.providerId, trimmed, ContentType.SERIES)
            // The new group's id is negated into its category id form.
            val memberships = updateVodGroupMembership(series.providerId, selectedRawSeriesId(series), -groupId, ContentType.SERIES, true, favoriteRepository)
            _uiState.update { it.copy(memberships = memberships) }
        }
        return R.string.series_group_created
    }

    fun removeFromGroup(series: Series, group: Category) {
        viewModelScope.launch {
            // group.id is already in category form, so it is passed unchanged.
            val memberships = updateVodGroupMembership(series.providerId, selectedRawSeriesId(series), group.id, ContentType.SERIES, false, favoriteRepository)
            _uiState.update { it.copy(memberships = memberships) }
        }
    }


    /**
     * Starts from the category's currently grouped rows, deduplicated by reorderSeriesIdGetter.
     */
    fun enterReorder(category: Category) {
        val series = _uiState.value.seriesGroups[category.name].orEmpty()
        _uiState.update { it.copy(isReorderMode = true, reorderCategory = category, filteredSeries = series.distinctBy(reorderSeriesIdGetter)) }
    }

    /**
     * Removes the item, then inserts it. For example, [A, B, C] with move(0, 2) becomes [B, C] and
     * then [B, C, A]. A target outside the list leaves the state unchanged.
     */
    fun moveItem(from: Int, to: Int) {
        _uiState.update { state ->
            if (to !in state.filteredSeries.indices) return@update state
            state.copy(filteredSeries = state.filteredSeries.toMutableList().apply { add(to, removeAt(from)) })
        }
    }

    /**
     * The order is captured before the launch. After SaveReorderTask completes, reorder mode ends
     * and the row takes the new order locally without a reload.
     */
    fun saveReorder() {
        val state = _uiState.value
        val category = state.reorderCategory ?: return
        viewModelScope.launch {
            SaveReorderTask(this@SeriesViewModel, category, state.filteredSeries)()
            _uiState.update {
                it.copy(isReorderMode = false, reorderCategory = null, filteredSeries = emptyList(), seriesGroups = it.seriesGroups + (category.name to state.filteredSeries))
            }
        }
    }

    /**
     * Discards the working order; seriesGroups is left as it was.
     */
    fun cancelReorder() {
        _uiState.update { it.copy(isReorderMode = false, reorderCategory = null, filteredSeries = emptyList()) }
    }
}
