/*
 * Turns stored live channel rows into domain channels and categories, reacting to the preference
 * flows for numbering, variant grouping, hidden channels, decorative rows and parental level.
 * Browse and search flows pass through hiddenIdsFlow, which reruns the DAO query when the hidden
 * ids change. They then pass through observeChannels, which filters rows and hands the survivors
 * to buildChannelsForRequestedIds. That method folds variants sharing a logical group id into one
 * row when grouping is on, showing the user's pick or else bestVariant's choice. Writes such as
 * category locks and error counters go straight to the DAOs.
 */
package com.bririro.data.repository

import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.FavoriteDao
import com.bririro.data.local.entity.CategoryCount
import com.bririro.data.local.entity.ChannelBrowseEntity
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.util.commonName
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelNumberingMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.GroupedChannelLabelMode
import com.bririro.domain.model.LiveChannelGroupingMode
import com.bririro.domain.model.LiveChannelObservedQuality
import com.bririro.domain.model.LiveVariantPreferenceMode
import com.bririro.domain.model.Result
import com.bririro.domain.model.StreamInfo
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Live channels and categories of the stored catalog, shaped by the live TV and parental preferences. */
@OptIn(ExperimentalCoroutinesApi::class)
@Suppress("UNCHECKED_CAST")
class ChannelRepositoryImpl(
    internal val channelDao: ChannelDao,
    internal val categoryDao: CategoryDao,
    internal val favoriteDao: FavoriteDao,
    internal val preferencesRepository: PreferencesRepository,
) {
    /**
     * A snapshot of every preference that changes how live channels are labelled and grouped,
     * rebuilt whenever any of them emits.
     */
    data class ChannelPresentationSettings(
        val numberingMode: ChannelNumberingMode,
        val groupingMode: LiveChannelGroupingMode,
        val groupedLabelMode: GroupedChannelLabelMode,
        val variantPreferenceMode: LiveVariantPreferenceMode,
        /** Logical group id to the raw id of the variant the user picked. */
        val preferredVariants: Map<String, Long>,
        val observedQualities: Map<Long, LiveChannelObservedQuality>,
    )

    /**
     * The four mode flows are combined first, and that result is joined with the variant
     * selections and observations. The outer combine emits a new snapshot whenever any of the six
     * inputs changes.
     */
    fun currentPresentationSettingsFlow(): Flow<ChannelPresentationSettings> = combine(
        combine(
            preferencesRepository.channelNumberingMode,
            preferencesRepository.liveChannelGroupingMode,
            preferencesRepository.groupedChannelLabelMode,
            preferencesRepository.liveVariantPreferenceMode,
        ) { numbering, grouping, label, variant -> presentationSettingsArray(numbering, grouping, label, variant) },
        preferencesRepository.liveVariantSelections,
        preferencesRepository.liveVariantObservations,
    ) { settings, selections, observations -> toChannelPresentationSettings(settings, selections, observations) }

    /** From level 3 up, adult and user-protected rows are left out unless their category is unlocked. */
    fun applyVisibilityFilter(
        entities: List<ChannelBrowseEntity>,
        effectiveLevel: Int,
        unlockedCats: Set<Long>,
        hideDecorativeLiveRows: Boolean,
    ): List<ChannelBrowseEntity> = entities.filter { entity ->
        !(hideDecorativeLiveRows && entity.isDecorative) &&
            (effectiveLevel < 3 || !(entity.isAdult || entity.isUserProtected) || entity.categoryId in unlockedCats)
    }

    /**
     * One channel per requested id, in request order. When grouped, the variants of a logical group
     * (found in [entityPool]) make one row, shown by the picked variant or else the best one.
     */
    fun buildChannelsForRequestedIds(
        requestedIds: List<Long>,
        requestedEntities: List<ChannelBrowseEntity>,
        entityPool: List<ChannelBrowseEntity>,
        presentationSettings: ChannelPresentationSettings,
    ): List<Channel> {
        // Only requested entities can start a row; an id with no entity in this list is dropped by
        // mapNotNull.
        val byId = requestedEntities.associateBy { it.id }
        // Rows with a blank logical group id never join a group, so they always show as
        // themselves.
        val groups = entityPool.filter { it.logicalGroupId.isNotBlank() }.groupBy { it.logicalGroupId }
        // Groups already emitted. The first requested member of a group takes the row, and later
        // members of the same group yield nothing.
        val shownGroups = HashSet<String>()
        return requestedIds.mapNotNull { id ->
            val entity = byId[id] ?: return@mapNotNull null
            val variants = groups[entity.logicalGroupId]
            when {
                // In ungrouped mode, or when the entity's group is absent from the pool, each
                // entity maps one to one.
                presentationSettings.groupingMode != LiveChannelGroupingMode.GROUPED || variants == null -> entity.toChannel()
                // add returns false for a group already seen, so that member is skipped. Example:
                // requested ids 5, 9, 7, with 5 and 7 in group g, give two rows: g's row in 5's
                // place, then 9.
                !shownGroups.add(entity.logicalGroupId) -> null
                else -> {
                    // The user's picked variant wins while it is still in the pool. A missing
                    // pick, or one no longer in the pool (for example a hidden variant), falls
                    // back to bestVariant.
                    val shown = variants.firstOrNull { it.id == presentationSettings.preferredVariants[entity.logicalGroupId] }
                        ?: bestVariant(variants, presentationSettings)
                    // A group with a single variant keeps the raw name; only rows of several
                    // variants get the grouped label.
                    val label = if (variants.size > 1) shown.groupedLabel(presentationSettings.groupedLabelMode) else shown.name
                    // The channel carries the raw ids of the other variants, with the shown one
                    // removed.
                    shown.toChannel(variants.map { it.id } - shown.id, label)
                }
            }
        }
    }

    /**
     * The variants come from groupBy, so the list is never empty and minWith cannot throw. Ties
     * keep the earlier variant in pool order.
     */
    private fun bestVariant(variants: List<ChannelBrowseEntity>, settings: ChannelPresentationSettings): ChannelBrowseEntity {
        // A variant never observed counts as height 0, so it ranks as the lowest picture.
        val height = { entity: ChannelBrowseEntity -> settings.observedQualities[entity.id]?.videoHeight ?: 0 }
        // Highest observed height first, with fewer errors breaking ties.
        val byQuality = compareByDescending(height).thenBy { it.errorCount }
        // Fewest errors first, with a higher height breaking ties.
        val byStability = compareBy<ChannelBrowseEntity> { it.errorCount }.thenByDescending(height)
        // In BALANCED mode the score uses integer division. A 1080 variant with 2 errors scores
        // 1080 / 3 = 360 and loses to a 720 variant with no errors, which scores 720.
        return variants.minWith(
            when (settings.variantPreferenceMode) {
                LiveVariantPreferenceMode.BEST_QUALITY -> byQuality
                // A variant the player has seen working comes before any it has not.
                LiveVariantPreferenceMode.OBSERVED_ONLY -> compareBy<ChannelBrowseEntity> { it.id !in settings.observedQualities }.then(byStability)
                LiveVariantPreferenceMode.STABILITY_FIRST -> byStability
                // The picture a variant was seen at is worth less with each error it had.
                LiveVariantPreferenceMode.BALANCED -> compareByDescending<ChannelBrowseEntity> { height(it) / (it.errorCount + 1) }.then(byStability)
            },
        )
    }

    /** The name of a row of several variants, as "Grouped channel names" says. */
    private fun ChannelBrowseEntity.groupedLabel(mode: GroupedChannelLabelMode): String {
        // commonName is applied to the shown variant's own name, and its result is the prefix that
        // HYBRID removes.
        val common = commonName(name)
        return when (mode) {
            GroupedChannelLabelMode.CANONICAL -> common
            // HYBRID appends whatever follows the common part after a middle dot; if common were
            // "News" and the name "News HD", the label is "News · HD". When nothing is left, the
            // common name stands alone.
            GroupedChannelLabelMode.HYBRID -> name.trim().removePrefix(common).trim().let { variant -> if (variant.isEmpty()) common else "$common · $variant" }
            GroupedChannelLabelMode.ORIGINAL -> name
        }
    }

    /**
     * The defaults describe an ungrouped channel: no other variants and the raw name.
     */
    private fun ChannelBrowseEntity.toChannel(variantRawIds: List<Long> = emptyList(), label: String = name) = Channel(
        id = id,
        name = label,
        streamUrl = streamUrl,
        number = number,
        providerId = providerId,
        categoryId = categoryId,
        epgChannelId = epgChannelId,
        streamId = streamId,
        logicalGroupId = logicalGroupId,
        variantRawIds = variantRawIds,
        isAdult = isAdult,
        isUserProtected = isUserProtected,
        errorCount = errorCount,
    )

    suspend fun sortChannelsByNumber(entities: List<ChannelBrowseEntity>): List<Channel> {
        // Sorts by number ascending, with id breaking ties, so channels with equal numbers keep a
        // fixed order.
        val sorted = entities.sortedWith(compareBy({ it.number }, { it.id }))
        // The sorted list serves as request order, entity list and pool. The settings are read
        // once with first, so the result does not follow later preference changes.
        return buildChannelsForRequestedIds(sorted.map { it.id }, sorted, sorted, currentPresentationSettingsFlow().first())
    }

    /** In the order of [ids], favorites marked. */
    fun getChannelsByIds(ids: List<Long>): Flow<List<Channel>> =
        channelDao.getByIds(ids).flatMapLatest(ChannelsByIdsFlatMapLatest(this, ids))
            .combine(favoriteDao.getAllOfType(ContentType.LIVE), ::markFavoriteChannels)

    /** The first [page] rows of a category (or of all channels), without hidden channels. */
    fun getChannelsByCategoryPage(providerId: Long, categoryId: Long, page: Int): Flow<List<Channel>> =
        observeChannels(hiddenIdsFlow { hidden -> channelDao.getByCategoryPage(providerId, categoryId.takeIf { it != ALL_CHANNELS_ID }, hidden, page) })

    /** Full-text search by name, falling back to a plain substring match; best matches first. */
    fun searchChannelsByCategoryPaged(providerId: Long, categoryId: Long, query: String, page: Int): Flow<List<Channel>> {
        // The All Channels sentinel is passed to the DAO as null rather than as its own value.
        val category = categoryId.takeIf { it != ALL_CHANNELS_ID }
        // Builds a prefix query: each space-separated word is stripped to letters and digits,
        // empty words are dropped and each remaining word gets a trailing *. For example, "bbc
        // one-hd" becomes "bbc* onehd*", and a query of symbols alone becomes an empty string.
        val match = query.split(' ').map { word -> word.filter(Char::isLetterOrDigit) }.filter(String::isNotEmpty)
            .joinToString(" ") { "$it*" }
        // safeSearchFlow receives the FTS flow, the raw query and the LIKE fallback; the fallback
        // gets the untouched query, not the prefix form.
        val entities = hiddenIdsFlow { hidden ->
            safeSearchFlow(channelDao.searchFts(providerId, category, match, hidden, page), query) {
                channelDao.searchLike(providerId, category, query, hidden, page)
            }
        }
        // Each list built by observeChannels passes through SearchChannelsCollector, together with
        // the query, before it reaches this flow's collector.
        return flow { observeChannels(entities).collect(SearchChannelsCollector(this, query)) }
    }

    /**
     * distinctUntilChanged keeps a repeated hidden set from restarting the DAO query, and
     * flatMapLatest cancels the running query when the set does change.
     */
    private fun hiddenIdsFlow(query: (List<Long>) -> Flow<List<ChannelBrowseEntity>>) =
        preferencesRepository.hiddenLiveChannelIds.distinctUntilChanged().flatMapLatest { query(it.toList()) }

    /**
     * Any emission of the entities or of one of the preference flows below rebuilds the whole
     * list.
     */
    private fun observeChannels(entities: Flow<List<ChannelBrowseEntity>>): Flow<List<Channel>> = combine(
        entities,
        preferencesRepository.parentalControlLevel,
        flowOf(emptySet()),
        currentPresentationSettingsFlow(),
        preferencesRepository.hiddenLiveChannelIds,
        ObserveChannelsCombiner(),
    ).combine(preferencesRepository.hideDecorativeLiveRows) { values, hideDecorativeRows ->
        val hiddenIds = values[4] as Set<Long>
        // The unlocked set is the flowOf(emptySet()) input, so from level 3 up no category counts
        // as unlocked on this path. Hidden ids are removed again here, on top of the DAO query.
        val visible = applyVisibilityFilter(values[0] as List<ChannelBrowseEntity>, values[1] as Int, values[2] as Set<Long>, hideDecorativeRows)
            .filterNot { it.id in hiddenIds }
        // The visible rows also serve as the variant pool, so a group's filtered or hidden
        // variants can be neither shown nor listed as alternatives.
        buildChannelsForRequestedIds(visible.map { it.id }, visible, visible, values[3] as ChannelPresentationSettings)
    }

    /** "All Channels" first, then the provider's live categories with their counts. */
    fun getCategories(providerId: Long): Flow<List<Category>> = combine(
        categoryDao.getByProviderAndType(providerId, ContentType.LIVE),
        combine(preferencesRepository.liveChannelGroupingMode, preferencesRepository.hideDecorativeLiveRows) { grouping, hide ->
            groupingWithDecorativeFlag(grouping, hide)
        }.flatMapLatest { flow<Any?> { emitDecorativeAwareCategoryCounts(this, providerId, it) } as Flow<List<CategoryCount>> },
        preferencesRepository.parentalControlLevel,
    ) { categories, counts, level -> categoriesWithCounts(categories, counts, level, emptySet()) }

    /**
     * The count restarts whenever hideDecorativeLiveRows changes. The cast of the untyped flow to
     * Flow<Int> assumes emitChannelCount emits Int values.
     */
    fun getChannelCount(providerId: Long): Flow<Int> = preferencesRepository.hideDecorativeLiveRows
        .flatMapLatest { hide -> flow<Any?> { emitChannelCount(this, providerId, hide) } as Flow<Int> }

    /** Each variant of [channel]'s row as its own channel, under the provider's name. */
    fun getVariants(channel: Channel): Flow<List<Channel>> =
        channelDao.getByIds(channel.allVariantRawIds()).map { entities -> entities.map { it.toChannel() } }

    /**
     * Only a blank address is rejected; any other stored URL is returned as it is, with no network
     * check.
     */
    suspend fun getStreamInfo(channel: Channel): Result<StreamInfo> =
        if (channel.streamUrl.isBlank()) Result.error("${channel.name} has no stream address") else Result.success(StreamInfo(channel.streamUrl))

    /** The category's channels take its lock, so they are locked wherever they are listed or opened. */
    suspend fun setCategoryProtected(providerId: Long, categoryId: Long, protected: Boolean) {
        // Both the category flag and the flag of each channel in the category are set. This keeps
        // the row-level isUserProtected, which applyVisibilityFilter reads, in step with the
        // category's lock.
        categoryDao.setUserProtected(providerId, ContentType.LIVE, categoryId, protected)
        channelDao.setUserProtectedByCategory(providerId, categoryId, protected)
    }

    /**
     * Result.success wraps whatever the DAO returns; an exception from the DAO propagates instead
     * of becoming an error Result.
     */
    suspend fun resetChannelErrorCount(channelId: Long): Result<Unit> = Result.success(channelDao.resetErrorCount(channelId))

    suspend fun incrementChannelErrorCount(channelId: Long): Result<Unit> = Result.success(channelDao.incrementErrorCount(channelId))

    companion object {
        // Compared against categoryId in the page and search queries and replaced there by null.
        const val ALL_CHANNELS_ID = -1000000L
    }
}
