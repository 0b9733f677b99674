/*
 * Drives the TV guide screen: it works out which live source is active, loads that source's
 * categories and channels, and publishes a guide snapshot one page of channels at a time, with
 * programmes for a time window. The init coroutine reads the stored guide choices once, builds
 * selectionRequests from the category, anchor time, favourites, refresh tick, parental level and
 * unlocked categories, and then follows the active source through dispatchGuideBase. The
 * single-provider and combined observers join their categories with selectionRequests, favourites
 * and guide mappings, and on every change resolve a request, load channels and publish.
 * publishGuideSnapshot writes baseGuideSnapshot, and a separate collector filters it through
 * search, scheduled-only, channel mode and density without reloading anything. Preview playback
 * uses previewVersion so that collectors from an older session stop writing once a newer session
 * starts, a handoff happens or the preview is cleared.
 */
package com.bririro.app.ui.screens.epg

import android.content.Context
import com.bririro.app.R
import com.bririro.app.player.LivePreviewHandoffManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.reminder.ProgramReminderManager
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.recording.RecordingManager
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.data.repository.CombinedM3uRepository
import com.bririro.data.local.dao.EpgOverrideCandidate
import com.bririro.data.repository.EpgRepositoryImpl
import com.bririro.data.repository.EpgSourceRepositoryImpl
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Program
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.Result
import com.bririro.domain.repository.LiveStreamProgramRequest
import com.bririro.domain.manager.ParentalControlManager
import com.bririro.domain.usecase.ScheduleRecordingUseCase
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Number of channels per page: the first snapshot shows the first 60 channels, and each prefetch
 * takes the next 60.
 */
internal const val GUIDE_PAGE_SIZE = 60
/**
 * One hour in milliseconds, 3,600,000, used for the guide window and for window shifts.
 */
internal const val HOUR_MS = 60 * 60 * 1000L

/**
 * The TV guide of the active live source: its categories, a page of channels at a time with their
 * programmes in a window around the anchor time, and the actions on a programme.
 */
class EpgViewModel(
    internal val appContext: Context,
    internal val providerRepository: ProviderRepositoryImpl,
    private val channelRepository: ChannelRepositoryImpl,
    private val favoriteRepository: FavoriteRepositoryImpl,
    private val combinedM3uRepository: CombinedM3uRepository,
    private val epgRepository: EpgRepositoryImpl,
    private val preferencesRepository: PreferencesRepository,
    internal val recordingManager: RecordingManager,
    internal val programReminderManager: ProgramReminderManager,
    internal val scheduleRecording: ScheduleRecordingUseCase,
    private val parentalControlManager: ParentalControlManager,
    internal val epgSourceRepository: EpgSourceRepositoryImpl,
    private val livePreviewHandoffManager: LivePreviewHandoffManager,
) : ViewModel() {
    /**
     * Internal rather than private, so other code in the module can write the screen state and the
     * override dialog state.
     */
    internal val _uiState = MutableStateFlow(EpgUiState())
    val uiState: StateFlow<EpgUiState> = _uiState.asStateFlow()
    internal val _overrideUiState = MutableStateFlow(EpgOverrideUiState())
    val overrideUiState: StateFlow<EpgOverrideUiState> = _overrideUiState.asStateFlow()

    // Each preview start counts up, so the collectors of an older preview stop writing state.
    private var previewVersion = 0L
    /**
     * The coroutine of the current preview session; a new start, a handoff and clearPreview all
     * cancel it.
     */
    private var previewJob: Job? = null
    /**
     * Set by beginPreviewHandoff and consumed exactly once by resumePreview.
     */
    private var handedOffChannelId: Long? = null
    /**
     * An engine taken back from the player; it is released when a different preview starts or the
     * preview is cleared.
     */
    private val resumedPreviewEngine = MutableStateFlow<PlayerEngine?>(null)

    /** The engine the preview plays in: the preview's own, or one the player handed back. */
    val previewEngine: Flow<PlayerEngine?> = combine(livePreviewHandoffManager.previewEngine, resumedPreviewEngine) { own, resumed -> resumed ?: own }

    /**
     * The guide before search and filters are applied; it stays null until the first publish.
     */
    internal val baseGuideSnapshot = MutableStateFlow<GuideBaseSnapshot?>(null)
    /**
     * At most one fallback enrichment runs at a time, because each new schedule cancels the
     * previous one.
     */
    internal var guideFallbackJob: Job? = null
    /**
     * The next page, loading in the background; it is cancelled on every new publish and set to
     * null when loadMoreChannels takes it.
     */
    private var prefetchedPage: Deferred<GuidePrefetchedPage?>? = null
    /** Every channel of the current selection; the snapshot shows the pages taken so far. */
    private var selectedChannels: List<Channel> = emptyList()
    /**
     * Copied from the latest selection in resolveGuideBaseRequest and written into each snapshot;
     * it is 1 until the first selection arrives.
     */
    private var parentalControlLevel = 1

    /**
     * A category chosen on screen; it starts on the virtual All Channels id.
     */
    private val requestedCategoryId = MutableStateFlow(ChannelRepositoryImpl.ALL_CHANNELS_ID)
    /**
     * The stored default category; finalizeStartupCategory sets it to null after the first load.
     */
    private val startupCategoryId = MutableStateFlow<Long?>(null)
    /**
     * A value of 0 means nothing is requested, so the anchor falls back to the stored time and
     * then to now.
     */
    private val requestedAnchorTime = MutableStateFlow(0L)
    private val favoritesOnly = MutableStateFlow(false)
    /**
     * A counter that exists only to be bumped; each bump makes the selection emit again and the
     * guide reload.
     */
    private val refreshTick = MutableStateFlow(0)
    /**
     * Categories unlocked with the PIN during this screen's life; the set only grows.
     */
    private val unlockedCategoryIds = MutableStateFlow<Set<Long>>(emptySet())
    private val searchQuery = MutableStateFlow("")
    private val scheduledOnly = MutableStateFlow(false)
    private val channelMode = MutableStateFlow(GuideChannelMode.ALL)
    private val density = MutableStateFlow(GuideDensity.COMFORTABLE)

    /**
     * Assigned inside the init coroutine before the source collection starts, so the guide
     * observers only read it after it is set; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectionRequests: Flow<GuideSelectionRequest>

    init {
        // The steps in this coroutine must run in order: preferences are read, then
        // selectionRequests is built, and only then does the source collection that depends on it
        // begin.
        viewModelScope.launch {
            // The stored choices are read once; later changes come from this screen.
            startupCategoryId.value = preferencesRepository.guideDefaultCategoryId.first()
            favoritesOnly.value = preferencesRepository.guideFavoritesOnly.first()
            scheduledOnly.value = preferencesRepository.guideScheduledOnly.first()
            channelMode.value = parseEnum(preferencesRepository.guideChannelMode.first(), GuideChannelMode.ALL)
            density.value = parseEnum(preferencesRepository.guideDensity.first(), GuideDensity.COMFORTABLE)
            // The anchor is the requested time when it is positive, else the stored time, else 0.
            // For example, requested 0 and stored null give 0, which resolveGuideBaseRequest turns
            // into the current time.
            val anchorTime = combine(preferencesRepository.guideAnchorTime, requestedAnchorTime) { stored, requested ->
                requested.takeIf { it > 0L } ?: stored ?: 0L
            }
            // Five screen inputs are combined first, then the parental level, then the unlocked
            // categories, to form one GuideSelectionRequest.
            selectionRequests = combine(requestedCategoryId, startupCategoryId, anchorTime, favoritesOnly, refreshTick, ::combineGuideSelectionSeed)
                .combine(preferencesRepository.parentalControlLevel, ::combineGuideSelectionState)
                .combine(unlockedCategoryIds, ::buildGuideSelectionRequest)
                // Leaving the startup selection alone reloads nothing.
                .distinctUntilChanged { old, new -> old.copy(startup = false) == new.copy(startup = false) }
                // Now and an override ask for the same selection again, and it reloads.
                .combine(refreshTick) { request, _ -> request }
            // Runs as a child coroutine, so filtering and density changes are applied alongside
            // the long-running source collection below, and without a new channel load.
            launch {
                combine(baseGuideSnapshot, searchQuery, scheduledOnly, channelMode, density, ::combineGuidePresentation)
                    .collect { applyGuidePresentation(it, viewModelScope) }
            }
            // The active combined source and the active provider are paired. distinctUntilChanged
            // ignores repeats of an equal pair, and collectLatest cancels the previous dispatch as
            // soon as the source changes.
            combine(combinedM3uRepository.activeLiveSource, providerRepository.getActiveProvider()) { a, b -> a to b }
                .map { it.pairActiveSource() }
                .distinctUntilChanged()
                .collectLatest { dispatchGuideBase(it) }
        }
    }

    /**
     * Matches an enum name without regard to case. For example, "anchored" gives
     * GuideChannelMode.ANCHORED, while null or an unknown name gives the default.
     */
    private inline fun <reified E : Enum<E>> parseEnum(value: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: default

    /**
     * Suspends for as long as its combined flows keep emitting; the caller's collectLatest ends it
     * when the source changes.
     */
    internal suspend fun observeSingleProviderGuide(provider: Provider) {
        // Marks the categories as loading and clears any earlier error before the first emission.
        _uiState.update { it.copy(providerId = provider.id, providerName = provider.name, isLoadingCategories = true, errorMessage = null) }
        // Combines the provider's categories, its custom favourite groups, its hidden category ids
        // and its sort mode, with the All entry switched on.
        val categories = combine(
            channelRepository.getCategories(provider.id),
            getCustomCategories(listOf(provider), ContentType.LIVE),
            preferencesRepository.getHiddenCategoryIds(provider.id, ContentType.LIVE),
            preferencesRepository.getCategorySortMode(provider.id, ContentType.LIVE),
            ::combineGuideCategories,
        ).map { it.withShowAll(true) }
        // A guide source assigned or dropped in Settings reloads the open guide.
        val mappings = epgSourceRepository.observeChannelMappings(listOf(provider.id))
        // The mappings value is ignored; it is included only so that a mapping change runs the
        // block again. collectLatest cancels a load that is still running when any input changes.
        combine(categories, selectionRequests, favoriteRepository.getAllFavorites(provider.id, ContentType.LIVE), mappings) { c, s, f, _ -> Triple(c, s, f) }
            .collectLatest { (categoryData, selection, favorites) ->
                val ordered = orderGuideCategories(categoryData)
                // Also stores the parental level that the snapshot publish reads.
                val request = resolveGuideBaseRequest(selection, ordered, categoryData.hiddenCategoryIds)
                // Categories are finished at this point, and the guide window is marked loading
                // until the publish clears it.
                _uiState.update { it.copy(isLoadingCategories = false, isLoadingGuideWindow = true) }
                val channels = loadCategoryChannels(listOf(provider.id), request.resolvedCategoryId)
                val byFavorites = selectGuideChannels(channels, favorites, request)
                // Passes the note about short guides for Xtream Codes providers only; every other
                // provider type gets an empty note.
                applyGuideChannelSelection(
                    com.bririro.app.ui.screens.epg.selectGuideChannels(byFavorites.channels, favorites, request),
                    provider,
                    request,
                    providerSourceLabel(provider),
                    if (provider.type == ProviderType.XTREAM_CODES) "Short guides are asked from the provider for channels without one." else "",
                    ordered,
                )
            }
    }

    internal suspend fun observeCombinedGuide(profileId: Long) {
        // An unknown profile returns without publishing, so the previous snapshot remains in
        // place.
        val profile = combinedM3uRepository.getProfile(profileId) ?: return
        // Only enabled members are used; members whose provider cannot be found are dropped.
        val providers = profile.members.filter { it.enabled }.mapNotNull { providerRepository.getProvider(it.providerId) }
        val providerIds = providers.map { it.id }
        // A combined profile has no hidden categories and always uses the default order.
        val categories = combine(
            combinedM3uRepository.getCombinedCategories(profileId).map { list -> list.map { it.category } },
            getCustomCategories(providers, ContentType.LIVE),
            flowOf(emptySet<Long>()),
            flowOf(CategorySortMode.DEFAULT),
            ::combineGuideCategories,
        ).map { it.withShowAll(true) }
        val mappings = epgSourceRepository.observeChannelMappings(providerIds)
        combine(categories, selectionRequests, favoriteRepository.getFavorites(providerIds), mappings) { c, s, f, _ -> Triple(c, s, f) }
            .collectLatest { (categoryData, selection, favorites) ->
                val ordered = listOf(allChannelsCategory()) + orderGuideCategories(categoryData)
                val request = resolveGuideBaseRequest(selection, ordered, categoryData.hiddenCategoryIds)
                // A null providerId marks the combined guide in the screen state.
                _uiState.update { it.copy(providerId = null, isLoadingGuideWindow = true) }
                val channels = loadCategoryChannels(providerIds, request.resolvedCategoryId)
                // Favourites are fetched for every content type here, so they are narrowed to live
                // before the channels are selected.
                publishCombinedGuide(selectGuideChannels(channels, favorites.filter { it.contentType == ContentType.LIVE }, request), profile.name, ordered, request)
            }
    }

    private fun allChannelsCategory() = Category(id = ChannelRepositoryImpl.ALL_CHANNELS_ID, name = "All Channels", isVirtual = true)

    /**
     * Provider types other than these two are shown by their enum name.
     */
    private fun providerSourceLabel(provider: Provider): String = when (provider.type) {
        ProviderType.XTREAM_CODES -> "Xtream Codes"
        ProviderType.M3U -> "M3U playlist"
        else -> provider.type.name
    }

    /** Custom groups first, then the provider's categories, hidden ones left out, in the chosen order. */
    private fun orderGuideCategories(data: GuideCategoryData): List<Category> {
        val visible = data.providerCategories.filterNot { it.id in data.hiddenCategoryIds }
        // All Channels is taken out before sorting, so no sort mode can move it.
        val (all, rest) = visible.partition { it.id == ChannelRepositoryImpl.ALL_CHANNELS_ID }
        val sorted = when (data.sortMode) {
            CategorySortMode.DEFAULT -> rest
            // Names are compared in lower case. For example, "news" and "Kids" sort as Kids, then
            // news.
            CategorySortMode.AZ -> rest.sortedBy { it.name.lowercase() }
            CategorySortMode.ZA -> rest.sortedByDescending { it.name.lowercase() }
            CategorySortMode.MOST_ITEMS -> rest.sortedByDescending { it.count }
            CategorySortMode.LEAST_ITEMS -> rest.sortedBy { it.count }
        }
        // When showAll is true the result is All Channels, then the custom groups, then the sorted
        // categories; when it is false, All Channels is left out.
        return (if (data.showAll) all else emptyList()) + data.customCategories + sorted
    }

    /** The requested category when listed (else the first), and a window of one hour back to six ahead. */
    private fun resolveGuideBaseRequest(selection: GuideSelectionRequest, categories: List<Category>, hidden: Set<Long>): GuideBaseRequest {
        // A side effect: the level is remembered for publishGuideSnapshot.
        parentalControlLevel = selection.parentalControlLevel
        // If the requested id is not in the list (for example, a hidden category), the first
        // listed category is used, or All Channels when the list is empty.
        val categoryId = categories.firstOrNull { it.id == selection.requestedCategoryId }?.id
            ?: categories.firstOrNull()?.id
            ?: ChannelRepositoryImpl.ALL_CHANNELS_ID
        val anchor = selection.anchorTime.takeIf { it > 0L } ?: System.currentTimeMillis()
        // For an anchor A, the window runs from A − 3,600,000 to A + 21,600,000 ms.
        return GuideBaseRequest(categoryId, anchor, anchor - HOUR_MS, anchor + 6 * HOUR_MS, selection.favoritesOnly, hidden)
    }

    /** A custom group's ids are its group id negated; its channels come in the group's order. */
    private suspend fun loadCategoryChannels(providerIds: List<Long>, categoryId: Long): List<Channel> =
        if (categoryId < 0L && categoryId != ChannelRepositoryImpl.ALL_CHANNELS_ID) {
            // A group id of −5 reads favourites group 5, sorted by position, and takes their
            // content ids.
            val ids = favoriteRepository.getFavoritesByGroup(-categoryId).first().sortedBy { it.position }.map { it.contentId }
            // A provider id is passed only when there is exactly one provider; otherwise null is
            // passed.
            loadGuideChannelsByOrderedIds(ids, providerIds.singleOrNull()).first()
        } else {
            // A page size of Int.MAX_VALUE loads each provider's whole category in one call, and
            // the results are joined in providerIds order.
            providerIds.flatMap { channelRepository.getChannelsByCategoryPage(it, categoryId, Int.MAX_VALUE).first() }
        }

    /**
     * Negates each group id, so group 3 becomes category −3, which is the same negation that
     * loadCategoryChannels reverses.
     */
    internal fun getCustomCategories(providers: List<Provider>, type: ContentType): Flow<List<Category>> =
        favoriteRepository.getGroups(providers.map { it.id }, type).map { groups ->
            groups.map { Category(id = -it.id, name = it.name, type = type, isVirtual = true) }
        }

    /**
     * Feeds the channels found for ids into OrderedChannelsCollector, along with the requested ids
     * and the provider id, and emits through this flow.
     */
    internal fun loadGuideChannelsByOrderedIds(ids: List<Long>, providerId: Long?): Flow<List<Channel>> = flow {
        channelRepository.getChannelsByIds(ids).collect(OrderedChannelsCollector(this, providerId, ids))
    }

    /**
     * Reads resolved programmes for the channels' ids within the window and wraps them in a
     * GuideProgramsResult.
     */
    internal suspend fun loadGuidePrograms(providerId: Long, channels: List<Channel>, windowStartMillis: Long, windowEndMillis: Long): GuideProgramsResult =
        GuideProgramsResult(epgRepository.getResolvedPrograms(providerId, channels.map { it.id }, windowStartMillis, windowEndMillis))

    /**
     * Makes one request per provider and merges the results into one map; when a key repeats,
     * associate keeps the value from the later provider group.
     */
    internal suspend fun loadCombinedGuidePrograms(channels: List<Channel>, windowStartMillis: Long, windowEndMillis: Long): GuideProgramsResult =
        GuideProgramsResult(
            channels.groupBy { it.providerId }.flatMap { (providerId, members) ->
                loadGuidePrograms(providerId, members, windowStartMillis, windowEndMillis).programsByChannel.entries
            }.associate { it.key to it.value },
        )

    /**
     * Publishes only the first page of the selection and keeps the full list in selectedChannels
     * for paging.
     */
    internal fun publishGuideSnapshot(
        providerId: Long,
        providerName: String,
        providerSourceLabel: String,
        providerArchiveSummary: String,
        categories: List<Category>,
        request: GuideBaseRequest,
        channelSelection: GuideChannelSelection,
        guideResult: GuideProgramsResult,
    ) {
        selectedChannels = channelSelection.channels
        val visible = channelSelection.channels.take(GUIDE_PAGE_SIZE)
        // Drops the prefetch that belonged to the previous snapshot, so a page from an older
        // selection cannot be appended.
        prefetchedPage?.cancel()
        prefetchedPage = null
        // For 150 selected channels this gives 60 visible channels, hasMoreChannels true and
        // nextLiveOffset 60.
        baseGuideSnapshot.value = GuideBaseSnapshot(
            providerId = providerId,
            currentProviderName = providerName,
            providerSourceLabel = providerSourceLabel,
            providerArchiveSummary = providerArchiveSummary,
            categories = categories,
            selectedCategoryId = request.resolvedCategoryId,
            parentalControlLevel = parentalControlLevel,
            showFavoritesOnly = request.favoritesOnly,
            favoriteChannelIds = channelSelection.favoriteChannelIds,
            visibleChannels = visible,
            channels = visible,
            baseProgramsByChannel = guideResult.programsByChannel,
            failedScheduleCount = guideResult.failedChannelCount,
            lastUpdatedAt = System.currentTimeMillis(),
            guideAnchorTime = request.anchorTime,
            guideWindowStart = request.windowStart,
            guideWindowEnd = request.windowEnd,
            hasMoreChannels = channelSelection.channels.size > visible.size,
            nextLiveOffset = visible.size,
        )
        // Ends the loading state that the observers set before loading channels.
        _uiState.update { it.copy(isLoadingGuideWindow = false) }
    }

    /** Channels the stored guide leaves empty get the provider's short guide, merged in when it comes. */
    internal fun scheduleGuideFallbackEnrichment(context: GuideFallbackContext, channels: List<Channel>, guidePrograms: Map<String, List<Program>>) {
        guideFallbackJob?.cancel()
        // Only channels with a positive streamId and no programmes under their guide key are asked
        // about.
        val missing = channels.filter { it.streamId > 0L && guidePrograms[it.guideKey()].isNullOrEmpty() }
        if (missing.isEmpty()) return
        guideFallbackJob = viewModelScope.launch {
            missing.groupBy { it.providerId }.forEach { (providerId, members) ->
                val results = providerRepository.getProgramsForLiveStreams(
                    providerId,
                    members.map { LiveStreamProgramRequest(it.streamId, it.epgChannelId) },
                    limit = 8,
                )
                // The provider's answer is not merged as it is: only after at least one non-empty
                // success are the stored programmes read back for these channels.
                if (results.values.none { it is Result.Success && it.data.isNotEmpty() }) return@forEach
                val loaded = loadGuidePrograms(providerId, members, context.windowStartMillis, context.windowEndMillis).programsByChannel
                // The programmes are merged only while the snapshot still has the same provider
                // and category; otherwise it is left as it is. Map + lets the loaded entries
                // replace existing keys.
                baseGuideSnapshot.update { current ->
                    if (current == null || current.providerId != context.providerId || current.selectedCategoryId != context.selectedCategoryId) {
                        current
                    } else {
                        current.copy(baseProgramsByChannel = current.baseProgramsByChannel + loaded)
                    }
                }
            }
        }
    }

    internal fun schedulePrefetchNextPage(snapshot: GuideBaseSnapshot) {
        // With 150 channels and offset 60, this takes channels 60–119 and the next offset is 120;
        // from offset 120 it takes 30 and the next offset is 150.
        val page = selectedChannels.drop(snapshot.nextLiveOffset).take(GUIDE_PAGE_SIZE)
        prefetchedPage = viewModelScope.async {
            // An empty page produces null rather than a page.
            if (page.isEmpty()) return@async null
            // A providerId of 0 takes the combined path, which groups the page's channels by
            // provider.
            val programs = if (snapshot.providerId == 0L) {
                loadCombinedGuidePrograms(page, snapshot.guideWindowStart, snapshot.guideWindowEnd)
            } else {
                loadGuidePrograms(snapshot.providerId, page, snapshot.guideWindowStart, snapshot.guideWindowEnd)
            }
            GuidePrefetchedPage(page, programs, snapshot.nextLiveOffset + page.size)
        }
    }

    /**
     * Does nothing unless there is a snapshot, a prefetch and more channels. The prefetch is set
     * to null before launching, so a second call made before the page arrives does nothing.
     */
    fun loadMoreChannels() {
        val snapshot = baseGuideSnapshot.value ?: return
        val next = prefetchedPage ?: return
        if (!snapshot.hasMoreChannels) return
        prefetchedPage = null
        viewModelScope.launch { awaitMoreChannelsPage(next, snapshot) }
    }

    /** After the first load the stored default category no longer overrides the user's choice. */
    internal fun finalizeStartupCategory(categoryId: Long) {
        // Does nothing after the first call, so only the first load turns the stored default into
        // the requested category.
        if (startupCategoryId.value == null) return
        requestedCategoryId.value = categoryId
        startupCategoryId.value = null
    }

    /**
     * Filters only the channels loaded so far; channels on pages not yet taken are not searched.
     */
    internal fun buildGuideDisplaySnapshot(
        baseSnapshot: GuideBaseSnapshot,
        searchQuery: String,
        scheduledOnly: Boolean,
        channelMode: GuideChannelMode,
    ): GuideDisplaySnapshot {
        val programs = baseSnapshot.baseProgramsByChannel
        val anchor = baseSnapshot.guideAnchorTime
        // A channel passes the search if its name or any programme title contains the query,
        // ignoring case; an empty query passes every channel.
        val channels = baseSnapshot.channels.filter { channel ->
            val schedule = programs[channel.guideKey()].orEmpty()
            (searchQuery.isEmpty() || channel.name.contains(searchQuery, ignoreCase = true) ||
                schedule.any { it.title.contains(searchQuery, ignoreCase = true) }) &&
                (!scheduledOnly || schedule.isNotEmpty()) &&
                when (channelMode) {
                    GuideChannelMode.ALL -> true
                    // The channel passes when a programme covers the anchor: it starts at or
                    // before the anchor and ends after it.
                    GuideChannelMode.ANCHORED -> schedule.any { it.startTime <= anchor && it.endTime > anchor }
                    // The channel passes when at least one of its programmes had already ended at
                    // the time of the check.
                    GuideChannelMode.ARCHIVE -> schedule.any { it.endTime <= System.currentTimeMillis() }
                }
        }
        val now = System.currentTimeMillis()
        // totalChannelCount is the count after filtering, not the number of channels selected.
        return GuideDisplaySnapshot(
            channels = channels,
            programsByChannel = programs,
            totalChannelCount = channels.size,
            channelsWithSchedule = channels.count { !programs[it.guideKey()].isNullOrEmpty() },
            // Stored programmes that all ended before now: the guide needs a new import.
            isGuideStale = programs.isNotEmpty() && programs.values.flatten().none { it.endTime > now },
        )
    }

    fun selectCategory(categoryId: Long) {
        requestedCategoryId.value = categoryId
    }

    /**
     * Shifts from the current anchor, or from now when the anchor is 0. For example, −2 moves the
     * anchor back 7,200,000 ms; Int times Long gives a Long.
     */
    fun shiftGuideWindow(hours: Int) {
        requestedAnchorTime.value = (_uiState.value.guideAnchorTime.takeIf { it > 0L } ?: System.currentTimeMillis()) + hours * HOUR_MS
    }

    /**
     * Clearing the request makes the anchor fall back to the stored time or, without one, to now.
     * The tick forces a reload even when the selection is unchanged.
     */
    fun jumpToNow() {
        requestedAnchorTime.value = 0L
        refreshTick.update { it + 1 }
    }

    fun setFavoritesOnly(enabled: Boolean) {
        favoritesOnly.value = enabled
    }

    fun setSearchQuery(query: String) {
        searchQuery.value = query
    }

    fun setScheduledOnly(enabled: Boolean) {
        scheduledOnly.value = enabled
    }

    fun setChannelMode(mode: GuideChannelMode) {
        channelMode.value = mode
    }

    fun setDensity(value: GuideDensity) {
        density.value = value
    }

    suspend fun verifyPin(pin: String): Boolean = parentalControlManager.verifyPin(pin)

    fun unlockCategory(categoryId: Long) {
        // The parental manager is told only when a single provider is shown; the local set is
        // always updated, which changes the selection and reloads the guide.
        _uiState.value.providerId?.let { parentalControlManager.unlockCategory(it, categoryId) }
        unlockedCategoryIds.update { it + categoryId }
    }

    /**
     * A category unlocked on this screen counts as open whatever its level.
     */
    fun isCategoryLocked(category: Category): Boolean =
        isGuideCategoryLocked(category, _uiState.value.parentalControlLevel) && category.id !in unlockedCategoryIds.value

    /**
     * A channel can be locked only at parental levels 1 and 2, and only if it is adult,
     * user-protected or in a locked category; unlocking its category opens it.
     */
    fun isChannelLocked(channel: Channel): Boolean {
        val category = _uiState.value.categories.firstOrNull { it.id == channel.categoryId }
        val locked = (channel.isAdult || channel.isUserProtected || category?.let { isGuideCategoryLocked(it, _uiState.value.parentalControlLevel) } == true) &&
            _uiState.value.parentalControlLevel in 1..2
        return locked && channel.categoryId !in unlockedCategoryIds.value
    }

    suspend fun loadProgramReminderState(channel: Channel, program: Program) {
        // A reminder is identified by provider, guide key, programme title and start time.
        val scheduled = programReminderManager.isReminderScheduled(channel.providerId, channel.guideKey(), program.title, program.startTime)
        _uiState.update { it.copy(isReminderScheduled = scheduled) }
    }

    fun toggleProgramReminder(channel: Channel, program: Program) {
        // Toggles from the stored flag, so loadProgramReminderState must have run for this
        // programme first.
        viewModelScope.launch { toggleReminder(_uiState.value.isReminderScheduled, channel.providerId, channel.guideKey(), channel, program) }
    }

    fun scheduleRecording(channel: Channel, program: Program, recurrence: RecordingRecurrence) {
        viewModelScope.launch { scheduleRecordingFromGuide(channel, program, recurrence) }
    }

    /** Cancels the recordings in the way and schedules the pending one. */
    fun replaceConflictingRecordings() {
        val info = _uiState.value.recordingConflictInfo ?: return
        // The dialog is cleared before the work starts, so a second call finds no conflict and
        // returns.
        _uiState.update { it.copy(recordingConflictInfo = null) }
        viewModelScope.launch {
            // The conflicting recordings are cancelled one by one before the pending request is
            // scheduled with conflicts allowed.
            info.conflictingRecordings.forEach { recordingManager.cancelRecording(it.id) }
            val result = recordingManager.scheduleRecording(info.pendingRequest, allowConflicts = true)
            _uiState.update {
                it.copy(statusMessage = if (result is Result.Error) result.message else "Recording scheduled: ${info.pendingProgramTitle}")
            }
        }
    }

    fun dismissRecordingConflict() {
        _uiState.update { it.copy(recordingConflictInfo = null) }
    }

    fun startPreview(channel: Channel) {
        // Asking to preview the channel already being previewed does nothing.
        if (_uiState.value.previewChannelId == channel.id) return
        // The new version makes every collector of an earlier session stale.
        val version = ++previewVersion
        previewJob?.cancel()
        // A resumed engine is released here because this session uses the preview manager's own
        // engine.
        resumedPreviewEngine.value?.release()
        resumedPreviewEngine.value = null
        _uiState.update { it.copy(previewChannelId = channel.id, previewPlaybackTransient = true, previewErrorMessage = null) }
        previewJob = viewModelScope.launch {
            val started = livePreviewHandoffManager.startPreview(channel) { channelRepository.getStreamInfo(it) }
            val engine = livePreviewHandoffManager.previewEngine.value
            // A failure is reported only while this session is still the active one.
            if (!started || engine == null) {
                if (isActivePreviewSession(version, channel.id)) {
                    _uiState.update { it.copy(previewPlaybackTransient = false, previewErrorMessage = appContext.getString(R.string.live_preview_failed)) }
                }
                return@launch
            }
            // Playback state is collected in a child coroutine and errors in this one; cancelling
            // previewJob stops both.
            launch { collectPreviewPlaybackState(engine, version, channel) }
            collectPreviewErrors(engine, version, channel)
        }
    }

    internal fun isActivePreviewSession(version: Long, channelId: Long): Boolean =
        version == previewVersion && _uiState.value.previewChannelId == channelId

    /** Hands the playing preview to the player; false when [channel] is not the one previewed. */
    fun beginPreviewHandoff(channel: Channel): Boolean {
        // Refuses while a resumed engine is playing or when the manager declines the handoff.
        if (resumedPreviewEngine.value != null || !livePreviewHandoffManager.beginHandoff(channel.id)) return false
        previewJob?.cancel()
        handedOffChannelId = channel.id
        _uiState.update { it.copy(previewChannelId = null, previewPlaybackTransient = false) }
        return true
    }

    /** Back from the player: an engine it did not take plays on in the preview. */
    fun resumePreview() {
        // Takes the handoff for the stored channel; with no stored channel, or nothing handed
        // back, this returns without changes.
        val session = handedOffChannelId?.let(livePreviewHandoffManager::takeHandoff) ?: return
        handedOffChannelId = null
        val version = ++previewVersion
        resumedPreviewEngine.value = session.engine
        _uiState.update { it.copy(previewChannelId = session.channelId, previewErrorMessage = null) }
        // Watches the returned engine under a new version, so callbacks from the handed-off
        // session are ignored.
        previewJob = viewModelScope.launch { watchPreviewState(session.engine, version, session) }
    }

    /** Stops the preview of the focused channel; leaving the guide calls it too. */
    fun clearPreview() {
        // Bumping the version makes late callbacks from the stopped session fail
        // isActivePreviewSession.
        previewVersion++
        previewJob?.cancel()
        livePreviewHandoffManager.stopPreview()
        resumedPreviewEngine.value?.release()
        resumedPreviewEngine.value = null
        _uiState.update { it.copy(previewChannelId = null, previewPlaybackTransient = false, previewErrorMessage = null) }
    }

    fun openEpgOverride(channel: Channel) {
        // Opens the dialog with a fresh state, then loads the first candidates with an empty
        // query.
        _overrideUiState.value = EpgOverrideUiState(channel = channel, isLoading = true)
        viewModelScope.launch { loadEpgOverrideCandidates(true, channel, "") }
    }

    fun searchOverride(query: String) {
        val channel = _overrideUiState.value.channel ?: return
        // Keeps the query in the state so the dialog shows it while the search runs.
        _overrideUiState.update { it.copy(query = query, isLoading = true) }
        viewModelScope.launch { loadEpgOverrideCandidates(false, channel, query) }
    }

    /** Pins the channel to [candidate], or with null gives it back to the automatic choice, then reloads the guide. */
    fun applyEpgOverride(candidate: EpgOverrideCandidate?) {
        val channel = _overrideUiState.value.channel ?: return
        // The dialog stays open and marked saving until the override is stored.
        _overrideUiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            epgSourceRepository.setChannelOverride(channel.providerId, channel.id, candidate)
            // Resets and closes the dialog, and the tick bump then reloads the guide with the new
            // mapping.
            _overrideUiState.value = EpgOverrideUiState()
            refreshTick.update { it + 1 }
        }
    }

    fun closeEpgOverride() {
        // Resets the dialog state without saving anything.
        _overrideUiState.value = EpgOverrideUiState()
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(statusMessage = null) }
    }
}
