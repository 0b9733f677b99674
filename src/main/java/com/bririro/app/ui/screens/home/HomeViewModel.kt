/*
 * Builds and keeps the live TV screen state as a single StateFlow fed by coroutines started in
 * init. Those coroutines handle source options, active-source changes, channel mode, multiview
 * slots, parental unlocks, preferences and now-playing EPG. The central pipeline merges
 * _localChannels with favorites and programmes, then applies display rules and the search query to
 * produce channels and filteredChannels. Selecting a category resets both page limits and restarts
 * channelsJob, which fills _localChannels; loadMoreChannels raises whichever limit is in use. The
 * category, channel and recent loaders each cancel their previous job before starting a new one.
 * The top-level helpers at the end turn playback history into recent channel ids.
 */
package com.bririro.app.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.R
import com.bririro.app.player.LivePreviewHandoffManager
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.app.ui.screens.multiview.MultiViewManager
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.data.repository.CombinedM3uRepository
import com.bririro.data.repository.EpgRepositoryImpl
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.domain.manager.ParentalControlManager
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.ActiveLiveSourceOption
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.CombinedCategory
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Program
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The live TV screen: the active source's categories (Favorites, Recent, groups, All Channels and
 * the provider's own), the selected category's channels loaded page by page, and the options,
 * parental unlocks and preview around them.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(
    internal val channelRepository: ChannelRepositoryImpl,
    internal val favoriteRepository: FavoriteRepositoryImpl,
    internal val providerRepository: ProviderRepositoryImpl,
    internal val combinedM3uRepository: CombinedM3uRepository,
    internal val parentalControlManager: ParentalControlManager,
    internal val preferencesRepository: PreferencesRepository,
    private val playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
    private val multiViewManager: MultiViewManager,
    private val livePreviewHandoffManager: LivePreviewHandoffManager,
    private val epgRepository: EpgRepositoryImpl,
) : ViewModel() {
    /**
     * Internal so the helper classes constructed with this view model can update it. Outside code
     * only sees the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    internal val _preferredInitialCategoryId = MutableStateFlow<Long?>(null)
    /**
     * Raw rows of the selected category before favorite marking, display rules and search. Cleared
     * on every category change, and reordered directly by moveChannel.
     */
    internal val _localChannels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Browse and search keep separate limits, so searching never changes how far the plain list
     * was paged. Both start at 60 and grow by 60 per loadMoreChannels call.
     */
    internal val _channelBrowseLimit = MutableStateFlow(CHANNEL_PAGE_SIZE)
    internal val _channelSearchLimit = MutableStateFlow(CHANNEL_PAGE_SIZE)
    /**
     * pagedChannels uses this map to find which member provider owns a combined category.
     */
    internal var combinedCategoriesById: Map<Long, CombinedCategory> = emptyMap()
    internal var recentChannelsJob: Job? = null
    private var categoriesJob: Job? = null
    internal var channelsJob: Job? = null

    // Now-playing by EPG channel id for the rows; stays empty until the rows carry programmes.
    private val epgPrograms = MutableStateFlow<Map<String, Program>>(emptyMap())

    /**
     * Provider ids are deduplicated, so favorites are resubscribed only when the source's
     * providers change. flatMapLatest drops the old subscription at that point. Eagerly starts
     * collecting at once, and the value is an empty list until the first emission.
     */
    private val liveFavorites: StateFlow<List<Favorite>> =
        flow { _uiState.collect(CurrentLiveFavoritesCollector<List<Long>>(this, this@HomeViewModel)) }
            .distinctUntilChanged()
            .flatMapLatest { providerIds -> flow { emitLiveFavorites(this@HomeViewModel, providerIds) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // The options list has one entry per provider followed by one per combined profile.
        // Example: 2 providers and 1 profile give 3 options in that order.
        viewModelScope.launch {
            // The options are filtered by the providers of the state, so those are stored first.
            combine(providerRepository.getProviders(), combinedM3uRepository.profiles) { providers, profiles ->
                providers to providers.map { ActiveLiveSourceOption(ActiveLiveSource.ProviderSource(it.id)) } +
                    profiles.map { ActiveLiveSourceOption(ActiveLiveSource.CombinedM3uSource(it.id)) }
            }.collect { (providers, options) ->
                LiveSourceOptionsUpdater(this@HomeViewModel).emit(providers)
                filterM3uSourceOptions(options)
            }
        }
        viewModelScope.launch {
            // A sync that rewrites the active provider's row does not reload the screen.
            combine(combinedM3uRepository.activeLiveSource, providerRepository.getActiveProvider(), ::resolveActiveSource)
                .distinctUntilChangedBy { (source, provider) -> source to provider?.id }
                .collect { handleActiveSourceChange(it) }
        }
        viewModelScope.launch {
            flow<Any?> { preferencesRepository.liveTvChannelMode.collect(LiveTvModeMapper(this, LiveTvChannelMode)) }
                .collect { LiveTvModeUpdater(this@HomeViewModel)(it as LiveTvChannelMode) }
        }
        // Recomputed whenever either the multiview channels or the center-two-slot preference
        // changes.
        viewModelScope.launch {
            combine(multiViewManager.channels, preferencesRepository.multiViewCenterTwoSlotLayout) { slots, centered ->
                slots.countSlotsAndLimit(centered)
            }.collect(SlotCountCollector(this@HomeViewModel))
        }
        // The unlocked ids arrive as strings and are parsed with toLongOrNull, and entries that do
        // not parse are dropped. Example: {"12", "x"} becomes {12}. Each emission replaces the
        // whole set.
        viewModelScope.launch {
            flow { _uiState.collect(ProviderIdsMapper(this)) }
                .distinctUntilChanged()
                .flatMapLatest { providerIds -> flow { ParentalUnlockedFlatMap(this@HomeViewModel)(this, providerIds) } }
                .collect { ids -> _uiState.update { it.copy(unlockedCategoryIds = ids.mapNotNull(String::toLongOrNull).toSet()) } }
        }
        // Level and filters come from one combine, so both fields are written in the same update.
        viewModelScope.launch {
            combine(preferencesRepository.parentalControlLevel, preferencesRepository.liveTvCategoryFilters, ::Pair)
                .collect { (level, filters) -> _uiState.update { it.copy(parentalControlLevel = level, savedCategoryFilters = filters) } }
        }
        // The programme now on each listed channel, whose start gives the row's progress.
        viewModelScope.launch {
            // Groups EPG ids by provider and skips rows with a null or blank id. Example:
            // A(p1,"e1"), B(p1,null), C(p2,"e2") gives {p1:[e1], p2:[e2]}. With no ids, the empty
            // case yields one empty map instead of combining zero flows. In the fold, a later
            // provider's entry replaces an earlier one with the same key.
            _localChannels.map { channels -> channels.filter { !it.epgChannelId.isNullOrBlank() }.groupBy({ it.providerId }, { it.epgChannelId!! }) }
                .distinctUntilChanged()
                .flatMapLatest { byProvider ->
                    if (byProvider.isEmpty()) flowOf(emptyMap())
                    else combine(byProvider.map { (providerId, ids) -> epgRepository.getNowPlayingForChannels(providerId, ids) }) { maps ->
                        maps.fold(emptyMap<String, Program>()) { all, map -> all + map }
                    }
                }
                .collect { epgPrograms.value = it }
        }
        // Any change to rows, favorites, programmes, numbering mode, source provider, parental
        // level, category or query reruns this whole block. The nested combine is used because
        // combine with a destructured lambda takes at most five flows.
        viewModelScope.launch {
            combine(
                combine(_localChannels, liveFavorites, epgPrograms, ::combineHomeInputs),
                preferencesRepository.channelNumberingMode,
                flow { _uiState.collect(ChannelsForCategorySourceIdCollector(this)) }.distinctUntilChanged(),
                flow { _uiState.collect(ChannelsForCategoryParentalLevelCollector(this)) }.distinctUntilChanged(),
                _uiState.map { it.selectedCategory to it.channelSearchQuery }.distinctUntilChanged(),
            ) { (channels, favorites, programs), numbering, sourceProviderId, level, (category, query) ->
                val favoriteIds = favorites.map { it.contentId }.toSet()
                // A row counts as a favorite when any of its variant raw ids is a favorite. If the
                // EPG map has no entry for the row, its own programme start is kept.
                val marked = channels.map { channel ->
                    channel.copy(
                        isFavorite = channel.allVariantRawIds().any { it in favoriteIds },
                        programStartUtcMillis = programs[channel.epgChannelId]?.startTime ?: channel.programStartUtcMillis,
                    )
                }
                // With no selected category, the display rules are skipped and the marked rows
                // pass through unchanged.
                val displayed = category?.let { ChannelDisplayRules(it).apply(marked, numbering, sourceProviderId, level) } ?: marked
                // channels keeps every marked row. filteredChannels additionally has the display
                // rules and the search query applied.
                marked to ChannelSearchFilter().filter(displayed, query)
            }.collect { (channels, filtered) -> _uiState.update { it.copy(channels = channels, filteredChannels = filtered) } }
        }
    }

    // Sources

    fun switchLiveSource(source: ActiveLiveSource) {
        // Only writes the repository. The active-source collector in init then reacts to the
        // change.
        viewModelScope.launch { combinedM3uRepository.setActiveLiveSource(source) }
    }

    /**
     * Reads enabled members straight from state without checking whether the source is combined.
     * In combined mode it matches currentLiveProviderIds.
     */
    internal fun currentCombinedProviderIds(): List<Long> =
        _uiState.value.combinedProviders.filter { it.enabled }.map { it.providerId }

    /** The providers whose channels the screen shows: the enabled members of a combined source, else the provider. */
    internal fun currentLiveProviderIds(state: HomeUiState = _uiState.value): List<Long> =
        if (state.isCombinedLiveSource) state.currentCombinedProfileMembers.filter { it.enabled }.map { it.providerId }
        else listOfNotNull(state.provider?.id)

    /**
     * Seven per-provider flows feed one combineTransform. The default category id is the only
     * global preference among them; last visited, hidden, sort and pinned are all keyed by
     * providerId. The three show toggles are applied after that, in order.
     */
    internal fun loadCategoriesAndChannels(providerId: Long) {
        categoriesJob?.cancel()
        categoriesJob = viewModelScope.launch {
            combineTransform(
                channelRepository.getCategories(providerId),
                customCategories(listOf(providerId)),
                preferencesRepository.defaultCategoryId,
                preferencesRepository.getLastLiveCategoryId(providerId),
                preferencesRepository.getHiddenCategoryIds(providerId, ContentType.LIVE),
                preferencesRepository.getCategorySortMode(providerId, ContentType.LIVE),
                preferencesRepository.getPinnedLiveCategoryIds(providerId),
                transform = CategorySelectionCombiner(this@HomeViewModel),
            )
                .combine(preferencesRepository.showFavoritesCategory, HideFavoritesCategoryFilter())
                .combine(preferencesRepository.showRecentChannelsCategory, HideRecentCategoryFilter())
                .combine(preferencesRepository.showAllChannelsCategory, HideAllCategoryFilter())
                .collect(CategorySelectionCollector(this@HomeViewModel))
        }
    }

    /**
     * A profile id that is no longer listed yields an empty member list.
     */
    internal fun loadCombinedCategoriesAndChannels(profileId: Long) {
        categoriesJob?.cancel()
        categoriesJob = viewModelScope.launch {
            // The members are read again as they change, so the rows follow the profile as its counts do.
            combinedM3uRepository.profiles.map { all -> all.firstOrNull { it.id == profileId }?.members.orEmpty() }
                .distinctUntilChanged()
                .onEach { members ->
                    if (members == _uiState.value.combinedProviders) return@onEach
                    // The state is written before the next lines run, because both the recent
                    // loader and the flatMapLatest below read the member ids back from _uiState
                    // through currentCombinedProviderIds.
                    _uiState.update { it.copy(combinedProviders = members) }
                    observeCombinedRecentChannels(currentCombinedProviderIds())
                    // Reselecting the current category reloads its rows for the new member set and
                    // resets paging.
                    _uiState.value.selectedCategory?.let(::selectCategory)
                }
                .flatMapLatest {
                    // Example: if the categories sum to 900 channels and the profile holds 1000,
                    // All Channels shows 1000.
                    combine(
                        combinedM3uRepository.getCombinedCategories(profileId),
                        customCategories(currentCombinedProviderIds()),
                        combinedM3uRepository.getCombinedChannelCount(profileId),
                    ) { combined, custom, total ->
                        // The categories' sum leaves out the channels in none, which All Channels lists too.
                        CombinedCategorySelection(this@HomeViewModel).build(combined, custom).let { context ->
                            context.copy(categories = context.categories.map { if (it.id == ChannelRepositoryImpl.ALL_CHANNELS_ID) it.copy(count = total) else it })
                        }
                    }
                }
                .combine(preferencesRepository.showFavoritesCategory) { context, show -> CombinedCategoriesFavoritesFilter().filter(context, show) }
                .combine(preferencesRepository.showRecentChannelsCategory) { context, show -> context.excludeRecentCategory(show) }
                .combine(preferencesRepository.showAllChannelsCategory) { context, show -> context.excludeAllCategory(show) }
                .collect(CombinedCategorySelectionCollector(this@HomeViewModel))
        }
    }

    /** Favorites (-999) and the user's groups (minus the group id), with their counts. */
    private fun customCategories(providerIds: List<Long>): Flow<List<Category>> = combine(
        observeLiveFavorites(providerIds),
        favoriteRepository.getGroups(providerIds, ContentType.LIVE),
        favoriteRepository.getGroupFavoriteCounts(providerIds, ContentType.LIVE),
    ) { favorites, groups, counts ->
        listOf(Category(id = FAVORITES_ID, name = "Favorites", isVirtual = true, count = favorites.size)) +
            groups.map { Category(id = -it.id, name = it.name, isVirtual = true, count = counts[it.id] ?: 0) }
    }

    /**
     * Keeps only LIVE favorites; favorites of other content types are dropped.
     */
    internal fun observeLiveFavorites(providerIds: List<Long>): Flow<List<Favorite>> =
        favoriteRepository.getFavorites(providerIds).map { favorites -> favorites.filter { it.contentType == ContentType.LIVE } }

    /**
     * A null or empty id list emits one empty list without querying the repository.
     */
    internal fun loadChannelsByOrderedIds(ids: List<Long>?): Flow<List<Channel>> =
        if (ids.isNullOrEmpty()) flowOf(emptyList())
        else flow { channelRepository.getChannelsByIds(ids).collect(ChannelsByOrderedIdsCollector(this, ids)) }

    // Categories

    fun selectCategory(category: Category) {
        // Paging restarts at 60 rows for each category.
        _channelBrowseLimit.value = CHANNEL_PAGE_SIZE
        _channelSearchLimit.value = CHANNEL_PAGE_SIZE
        _uiState.update { it.copy(selectedCategory = category, isLoadingChannels = true) }
        // Recent is never restored as the last visited category.
        val providerId = _uiState.value.currentProvider?.id
        if (providerId != null && category.id != RECENT_ID) {
            viewModelScope.launch { preferencesRepository.setLastLiveCategoryId(providerId, category.id) }
        }
        loadChannelsForCategory(category)
    }

    /**
     * Opens a category whose PIN was just accepted. It shows as unlocked before it is selected, so
     * the screen never sees it selected and still locked and steps past it.
     */
    fun onCategorySelected(category: Category) {
        // Group category ids are negative, so abs makes the id match the absolute-id rule on
        // unlockedCategoryIds. Example: -7 is stored as 7.
        _uiState.update { it.copy(unlockedCategoryIds = it.unlockedCategoryIds + abs(category.id)) }
        selectCategory(category)
    }

    /**
     * The branch order matters. Favorites (-999) and Recent (-998) are also negative, so they must
     * be matched before the general negative branch. ALL_CHANNELS_ID is excluded there so it falls
     * through to paging. Example: category -7 reads the favorites of group 7.
     */
    private fun loadChannelsForCategory(category: Category) {
        channelsJob?.cancel()
        // Clears the previous category's rows so they never appear under the new one while it
        // loads.
        _localChannels.value = emptyList()
        channelsJob = viewModelScope.launch {
            val channels: Flow<List<Channel>> = when {
                category.id == FAVORITES_ID -> observeLiveFavorites(currentLiveProviderIds()).map { list -> list.map { it.contentId } }
                    .distinctUntilChanged().flatMapLatest { ids -> flow { FavoriteChannelsFlatMap(this@HomeViewModel).transform(this, ids) } }
                // Follows state.recentChannels, so rows reload whenever the recent list's ids
                // change.
                category.id == RECENT_ID -> _uiState.map { state -> state.recentChannels.map { it.id } }
                    .distinctUntilChanged().flatMapLatest { ids -> flow { RecentChannelsFlatMap(this@HomeViewModel).transform(this, ids) } }
                category.id < 0 && category.id != ALL_CHANNELS_ID -> favoriteRepository.getFavoritesByGroup(-category.id)
                    .map { list -> list.map { it.contentId } }
                    .distinctUntilChanged().flatMapLatest { ids -> flow { GroupChannelsFlatMap(this@HomeViewModel).transform(this, ids) } }
                else -> pagedChannels(category)
            }
            channels.collect(LocalChannelsCollector(this@HomeViewModel))
        }
    }

    /** Provider categories load a page at a time; a query of two or more characters searches instead. */
    @Suppress("UNCHECKED_CAST")
    private fun pagedChannels(category: Category): Flow<List<Channel>> {
        // Example: a combined category owned by provider 3 is queried on provider 3 only. Any
        // other category is queried on every live provider id.
        val categoryProviderId = combinedCategoriesById[category.id]?.category?.providerId
        val providerIds = if (categoryProviderId != null) listOf(categoryProviderId) else currentLiveProviderIds()
        // The query is trimmed and compared with distinctUntilChanged, so "ab" and " ab " do not
        // restart loading. "a" browses, and "ab" searches. transformLatest cancels an in-flight
        // page load when the limit grows.
        val perProvider = providerIds.map { providerId ->
            _uiState.map { it.channelSearchQuery.trim() }.distinctUntilChanged().flatMapLatest { query ->
                if (query.length >= 2) {
                    _channelSearchLimit.transformLatest<Int, Any?> { page ->
                        with(ChannelsBySearchTransform(this@HomeViewModel, providerId, category, query)) { invoke(page) }
                    }
                } else {
                    _channelBrowseLimit.transformLatest<Int, Any?> { page ->
                        with(ChannelsByCategoryPageTransform(this@HomeViewModel, providerId, category)) { invoke(page) }
                    }
                }
            } as Flow<List<Channel>>
        }
        // With no providers, the flow emits one empty list.
        if (perProvider.isEmpty()) return flowOf(emptyList())
        return combineTransform(*perProvider.toTypedArray()) { lists -> CombinedChannelsFlattener().flatten(this, lists) }
    }

    /**
     * Uses the same two-character rule as pagedChannels, so the limit it raises is the one the
     * active flow follows. Example: browsing goes 60 → 120 → 180.
     */
    fun loadMoreChannels() {
        val searching = _uiState.value.channelSearchQuery.trim().length >= 2
        (if (searching) _channelSearchLimit else _channelBrowseLimit).update { it + CHANNEL_PAGE_SIZE }
    }

    /**
     * Only the search limit resets; the browse position survives a search.
     */
    fun updateChannelSearchQuery(query: String) {
        _channelSearchLimit.value = CHANNEL_PAGE_SIZE
        _uiState.update { it.copy(channelSearchQuery = query) }
    }

    fun showCategoryOptions(category: Category) = _uiState.update { it.copy(selectedCategoryForOptions = category) }

    fun dismissCategoryOptions() = _uiState.update { it.copy(selectedCategoryForOptions = null) }

    fun setDefaultCategory(category: Category) {
        viewModelScope.launch { preferencesRepository.setDefaultCategoryId(category.id) }
    }

    /**
     * Uses the category's provider unless that is 0, otherwise the current provider. With neither,
     * the function returns before dismissing the options. The pinned set is read once with first()
     * and written back with the id removed if present, or added if absent.
     */
    fun toggleCategoryPinned(category: Category) {
        val providerId = category.providerId.takeIf { it != 0L } ?: _uiState.value.currentProvider?.id ?: return
        viewModelScope.launch {
            val pinned = preferencesRepository.getPinnedLiveCategoryIds(providerId).first()
            preferencesRepository.setPinnedLiveCategoryIds(providerId, if (category.id in pinned) pinned - category.id else pinned + category.id)
        }
        dismissCategoryOptions()
    }

    fun hideCategory(category: Category) {
        val providerId = category.providerId.takeIf { it != 0L } ?: _uiState.value.currentProvider?.id ?: return
        viewModelScope.launch {
            val hidden = preferencesRepository.getHiddenCategoryIds(providerId, ContentType.LIVE).first()
            preferencesRepository.setHiddenCategoryIds(providerId, ContentType.LIVE, hidden + category.id)
        }
        dismissCategoryOptions()
    }

    /** Called after the PIN was accepted: a provider category gains or loses the user's protection. */
    fun toggleCategoryLocked(category: Category) {
        // Categories whose provider id is 0 cannot be locked. Otherwise the stored flag becomes
        // the opposite of isUserProtected.
        val providerId = category.providerId.takeIf { it != 0L } ?: return
        viewModelScope.launch { channelRepository.setCategoryProtected(providerId, category.id, !category.isUserProtected) }
    }

    fun unlockCategory(category: Category) {
        // Falls back to the first live provider, and passes the absolute id in the same way as
        // onCategorySelected.
        val providerId = category.providerId.takeIf { it != 0L } ?: currentLiveProviderIds().firstOrNull() ?: return
        parentalControlManager.unlockCategory(providerId, abs(category.id))
    }

    suspend fun validatePin(pin: String): Boolean = parentalControlManager.verifyPin(pin)

    fun setShowFavoritesCategory(show: Boolean) { viewModelScope.launch { preferencesRepository.setShowFavoritesCategory(show) } }

    fun setShowRecentChannelsCategory(show: Boolean) { viewModelScope.launch { preferencesRepository.setShowRecentChannelsCategory(show) } }

    fun setShowAllChannelsCategory(show: Boolean) { viewModelScope.launch { preferencesRepository.setShowAllChannelsCategory(show) } }

    fun addLiveTvCategoryFilter(filter: String) {
        viewModelScope.launch { preferencesRepository.addLiveTvCategoryFilter(filter) }
    }

    /**
     * Only the Recent entry's count changes; if there is no Recent entry, the list stays the same.
     */
    fun updateRecentCategoryCount(count: Int) = _uiState.update { state ->
        state.copy(categories = state.categories.map { if (it.id == RECENT_ID) it.copy(count = count) else it })
    }

    // Groups

    fun requestRenameGroup(category: Category) = _uiState.update {
        // Clearing selectedCategoryForOptions closes the options sheet as the dialog opens.
        it.copy(groupToRename = category, showRenameGroupDialog = true, renameGroupError = null, selectedCategoryForOptions = null)
    }

    fun cancelRenameGroup() = _uiState.update { it.copy(groupToRename = null, showRenameGroupDialog = false, renameGroupError = null) }

    /**
     * An invalid name leaves the dialog open and shows the string resource. A valid name is stored
     * trimmed, under the repository group id, which is the negated category id.
     */
    fun confirmRenameGroup(name: String) {
        val group = _uiState.value.groupToRename ?: return
        val trimmed = name.trim()
        val error = groupNameError(trimmed, group.id)
        if (error != null) {
            _uiState.update { it.copy(renameGroupError = error) }
            return
        }
        viewModelScope.launch { favoriteRepository.renameGroup(-group.id, trimmed) }
        cancelRenameGroup()
    }

    /**
     * Checks run in order: blank, then a reserved name (ignoring case), then a clash with any
     * other virtual category. Renaming passes its own id, so "Sports" can become "sports".
     * createCustomGroup passes null, so any virtual name clashes.
     */
    private fun groupNameError(name: String, groupCategoryId: Long? = null): Int? = when {
        name.isBlank() -> R.string.home_group_name_invalid
        RESERVED_NAMES.any { it.equals(name, ignoreCase = true) } -> R.string.home_group_name_reserved
        _uiState.value.categories.any { it.isVirtual && it.id != groupCategoryId && it.name.equals(name, ignoreCase = true) } ->
            R.string.home_group_name_duplicate
        else -> null
    }

    fun requestDeleteGroup(category: Category) = _uiState.update {
        it.copy(groupToDelete = category, showDeleteGroupDialog = true, selectedCategoryForOptions = null)
    }

    fun cancelDeleteGroup() = _uiState.update { it.copy(groupToDelete = null, showDeleteGroupDialog = false) }

    fun confirmDeleteGroup() {
        val group = _uiState.value.groupToDelete ?: return
        viewModelScope.launch { favoriteRepository.deleteGroup(-group.id) }
        cancelDeleteGroup()
    }

    /** Creates a group for the dialog's channel's provider and puts the channel in it. */
    fun createCustomGroup(name: String) {
        val trimmed = name.trim()
        if (groupNameError(trimmed) != null) return
        val channel = _uiState.value.selectedChannelForDialog
        val providerId = channel?.providerId ?: currentLiveProviderIds().firstOrNull() ?: return
        viewModelScope.launch {
            val groupId = favoriteRepository.createGroup(providerId, trimmed, ContentType.LIVE)
            if (channel != null) {
                favoriteRepository.addFavorite(channel.providerId, channel.id, ContentType.LIVE, groupId)
                refreshDialogMemberships(channel)
            }
        }
    }

    /**
     * The repository takes the positive group id, so the category id is negated. Memberships are
     * refreshed after the write.
     */
    fun addToGroup(channel: Channel, group: Category) {
        viewModelScope.launch {
            favoriteRepository.addFavorite(channel.providerId, channel.id, ContentType.LIVE, -group.id)
            refreshDialogMemberships(channel)
        }
    }

    fun removeFromGroup(channel: Channel, group: Category) {
        viewModelScope.launch {
            favoriteRepository.removeFavorite(channel.providerId, channel.id, ContentType.LIVE, -group.id)
            refreshDialogMemberships(channel)
        }
    }

    /**
     * Repository group ids are turned back into category ids. Example: 7 becomes -7.
     */
    private suspend fun refreshDialogMemberships(channel: Channel) {
        val groupIds = favoriteRepository.getGroupMemberships(channel.id, ContentType.LIVE)
        _uiState.update { it.copy(dialogGroupMemberships = groupIds.map { id -> -id }) }
    }

    // Channels

    fun onShowDialog(channel: Channel) {
        // Memberships are emptied first so the previous channel's groups never show while the new
        // ones load.
        _uiState.update { it.copy(showDialog = true, selectedChannelForDialog = channel, dialogGroupMemberships = emptyList()) }
        viewModelScope.launch { refreshDialogMemberships(channel) }
    }

    fun onDismissDialog() = _uiState.update { it.copy(showDialog = false, selectedChannelForDialog = null) }

    fun addFavorite(channel: Channel) = setFavorite(channel, true)

    fun removeFavorite(channel: Channel) = setFavorite(channel, false)

    /**
     * The repository write runs in the background, and rows pick up the change through
     * liveFavorites. The dialog copy changes only when it shows the same channel.
     */
    private fun setFavorite(channel: Channel, favorite: Boolean) {
        viewModelScope.launch {
            if (favorite) favoriteRepository.addFavorite(channel.providerId, channel.id, ContentType.LIVE)
            else favoriteRepository.removeFavorite(channel.providerId, channel.id, ContentType.LIVE)
        }
        // The open dialog shows the new state at once.
        _uiState.update { state ->
            state.copy(selectedChannelForDialog = state.selectedChannelForDialog?.takeIf { it.id == channel.id }?.copy(isFavorite = favorite)
                ?: state.selectedChannelForDialog)
        }
    }

    /** Hidden everywhere; the channel leaves every list at once. */
    fun hideChannel(channel: Channel) {
        viewModelScope.launch { preferencesRepository.hideLiveChannel(channel.id) }
        onDismissDialog()
    }

    fun removeChannelFromRecent(channel: Channel) {
        viewModelScope.launch { playbackHistoryRepository.removeFromHistory(channel.providerId, ContentType.LIVE, channel.id) }
    }

    fun clearRecentChannels() {
        // The ids are captured before launching, so the clear applies to the source active at call
        // time.
        val providerIds = currentLiveProviderIds()
        viewModelScope.launch { providerIds.forEach { playbackHistoryRepository.clearHistory(it, ContentType.LIVE) } }
    }

    fun consumeInitialChannelFocusRequest() = _uiState.update { it.copy(shouldAutoFocusFirstChannelOnEntry = false) }

    fun updateVisibleChannelWindow(visibleChannelIds: List<Long>, focusedChannelId: Long?) {
        // If the focused id is not in filteredChannels, focusedChannel becomes null.
        _uiState.update { state -> state.copy(focusedChannel = state.filteredChannels.firstOrNull { it.id == focusedChannelId }) }
    }

    // Preview (PRO mode)

    fun previewChannel(channel: Channel) {
        _uiState.update { it.copy(previewChannelId = channel.id) }
        viewModelScope.launch {
            val started = livePreviewHandoffManager.startPreview(channel) { channelRepository.getStreamInfo(it) }
            // The id is set before starting and cleared on failure only if it still names this
            // channel, so a newer preview is not wiped.
            if (!started) _uiState.update { state -> if (state.previewChannelId == channel.id) state.copy(previewChannelId = null) else state }
        }
    }

    /** Hands the playing preview to the player so it does not start over; false when nothing is previewed. */
    fun beginPreviewHandoff(channel: Channel): Boolean {
        val handedOff = livePreviewHandoffManager.beginHandoff(channel.id)
        if (handedOff) _uiState.update { it.copy(previewChannelId = null) }
        return handedOff
    }

    fun clearPreview() {
        livePreviewHandoffManager.stopPreview()
        _uiState.update { it.copy(previewChannelId = null) }
    }

    val previewEngine get() = livePreviewHandoffManager.previewEngine

    // Reorder

    fun enterChannelReorderMode(category: Category) {
        // A different category is selected first, which reloads its rows, before reorder mode
        // starts.
        if (_uiState.value.selectedCategory?.id != category.id) selectCategory(category)
        _uiState.update { it.copy(isChannelReorderMode = true, reorderCategory = category, selectedCategoryForOptions = null) }
    }

    fun exitChannelReorderMode() = _uiState.update { it.copy(isChannelReorderMode = false, reorderCategory = null, selectedChannelIds = emptySet()) }

    fun moveChannelUp(channel: Channel) = moveChannel(channel, -1)

    fun moveChannelDown(channel: Channel) = moveChannel(channel, 1)

    /**
     * Works only in reorder mode. Example: [A,B,C] with B moved up gives [B,A,C]. C moved down
     * gives index 3, which is outside the list, so nothing happens. An unlisted channel gives from
     * = -1 and is also ignored. The new order shows at once and is stored through
     * moveChannelFavorites.
     */
    private fun moveChannel(channel: Channel, offset: Int) {
        val category = _uiState.value.reorderCategory ?: return
        val list = _localChannels.value.toMutableList()
        val from = list.indexOfFirst { it.id == channel.id }
        val to = from + offset
        if (from < 0 || to !in list.indices) return
        list.add(to, list.removeAt(from))
        _localChannels.value = list
        viewModelScope.launch { moveChannelFavorites(this@HomeViewModel, category, list) }
    }

    // Recent channels

    internal fun toRecentLiveContentIds(history: List<PlaybackHistory>): List<Long> = history
        .filter(::isRecentLiveCandidate)
        .sortedByDescending { it.lastWatchedAt }
        .distinctBy(::recentLiveDistinctKey)
        .map(::recentLiveIdOf)

    /**
     * Reads up to 200 history entries to gather up to 30 recent channels.
     */
    internal fun observeRecentChannels(providerId: Long) {
        recentChannelsJob?.cancel()
        recentChannelsJob = viewModelScope.launch {
            flow<List<Long>> {
                playbackHistoryRepository.getRecentlyWatchedByProvider(providerId, RECENT_HISTORY_WINDOW)
                    .collect(RecentLiveIdsCollector(this, this@HomeViewModel, RECENT_CHANNEL_LIMIT))
            }.recentChannels().collect(RecentChannelsCollector(this@HomeViewModel))
        }
    }

    internal fun observeCombinedRecentChannels(providerIds: List<Long>) {
        // The old job is cancelled before the empty check, so an empty list leaves no recent
        // loader running.
        recentChannelsJob?.cancel()
        if (providerIds.isEmpty()) return
        recentChannelsJob = viewModelScope.launch {
            // One history flow per provider; all of them must emit before combineTransform
            // produces a result.
            combineTransform(*providerIds.map { playbackHistoryRepository.getRecentlyWatchedByProvider(it, RECENT_HISTORY_WINDOW) }.toTypedArray()) { history ->
                with(RecentLiveIdsCombiner(RECENT_CHANNEL_LIMIT)) { combineRecentLiveIds(history) }
            }.recentChannels().collect(RecentChannelsCollector(this@HomeViewModel))
        }
    }

    /**
     * Repeated id lists are skipped, and a new list cancels the previous channel load. The
     * parental filter reruns whenever the level preference changes.
     */
    private fun Flow<List<Long>>.recentChannels(): Flow<List<Channel>> = distinctUntilChanged()
        .flatMapLatest { ids -> flow { with(RecentChannelsTransform(this@HomeViewModel)) { transformChannels(ids) } } }
        .combine(preferencesRepository.parentalControlLevel) { channels, level -> RecentChannelsFilter.filter(channels, level) }

    companion object {
        /**
         * These reserved ids are negative, just like group category ids, which are negated group
         * ids.
         */
        const val FAVORITES_ID = -999L
        const val RECENT_ID = -998L
        const val ALL_CHANNELS_ID = -1000000L
        const val CHANNEL_PAGE_SIZE = 60
        const val RECENT_CHANNEL_LIMIT = 30
        /**
         * Larger than RECENT_CHANNEL_LIMIT because repeated plays of one channel collapse to a
         * single entry.
         */
        private const val RECENT_HISTORY_WINDOW = 200
        /**
         * Compared ignoring case in groupNameError.
         */
        private val RESERVED_NAMES = listOf("Favorites", "Recent", "All Channels")
    }
}

/**
 * Used by toRecentLiveContentIds, which keeps LIVE entries, sorts newest first, keeps the first
 * entry per key and maps each to its content id. Example: (p1,5,t3), (p1,5,t1), (p2,9,t2) gives
 * [5, 9].
 */
internal fun isRecentLiveCandidate(entry: PlaybackHistory): Boolean = entry.contentType == ContentType.LIVE

/**
 * The key pairs provider and content id, so the same content id from two providers counts twice.
 */
internal fun recentLiveDistinctKey(entry: PlaybackHistory): Any = entry.providerId to entry.contentId

internal fun recentLiveIdOf(entry: PlaybackHistory): Long = entry.contentId
