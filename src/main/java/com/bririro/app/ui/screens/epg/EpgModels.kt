/*
 * Holds the guide's state and data shapes: the screen state, the state of the guide-source
 * override dialog, and the snapshots, requests and page results passed between guide loading
 * steps. A locked action wraps what the user asked for until the PIN is given.
 * isGuideCategoryLocked returns false at levels 0 and 3 whatever the category is. guideKey turns
 * an epgChannelId of " news.hd " into "news.hd", and a null or blank one into the stream id as
 * text, such as "1042"; two channels with the same trimmed id therefore share one schedule. Apart
 * from defaults and these two functions, the types here hold no logic.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.data.local.dao.EpgOverrideCandidate
import com.bririro.data.local.entity.ChannelEpgMappingEntity
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingRequest

/**
 * The screen state starts at ALL for this setting and at COMFORTABLE for density.
 */
enum class GuideChannelMode { ALL, ANCHORED, ARCHIVE }

enum class GuideDensity { COMPACT, COMFORTABLE, CINEMATIC }

/**
 * Starts with isLoading true and no provider, so the guide shows its loading text until the first
 * channels arrive. The default category is the all-channels id. The default parental level of 1
 * already asks for the PIN on adult or protected categories.
 */
data class EpgUiState(
    val providerId: Long? = null,
    val providerName: String = "",
    val providerSourceLabel: String = "",
    val providerArchiveSummary: String = "",
    val selectedProfileId: Long? = null,
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: Long = ChannelRepositoryImpl.ALL_CHANNELS_ID,
    val channels: List<Channel> = emptyList(),
    /** Keyed by the channel's guide lookup key (see [guideKey]). */
    val programsByChannel: Map<String, List<Program>> = emptyMap(),
    val isLoading: Boolean = true,
    val isLoadingCategories: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingGuideWindow: Boolean = false,
    val errorMessage: String? = null,
    val totalChannelCount: Int = 0,
    val channelsWithSchedule: Int = 0,
    val channelsWithoutSchedule: Int = 0,
    val failedScheduleCount: Int = 0,
    val footerHint: String? = null,
    val lastUpdatedAt: Long = 0L,
    val isGuideStale: Boolean = false,
    val guideAnchorTime: Long = 0L,
    val guideWindowStart: Long = 0L,
    val guideWindowEnd: Long = 0L,
    val searchQuery: String = "",
    val scheduledOnly: Boolean = false,
    val channelMode: GuideChannelMode = GuideChannelMode.ALL,
    val density: GuideDensity = GuideDensity.COMFORTABLE,
    val parentalControlLevel: Int = 1,
    val showFavoritesOnly: Boolean = false,
    val favoriteChannelIds: Set<Long> = emptySet(),
    val hasMoreChannels: Boolean = false,
    val previewChannelId: Long? = null,
    val previewPlaybackTransient: Boolean = false,
    val previewErrorMessage: String? = null,
    val statusMessage: String? = null,
    val recordingConflictInfo: RecordingConflictInfo? = null,
    /** Whether a reminder is set for the programme whose details are open. */
    val isReminderScheduled: Boolean = false,
)

/**
 * The screen shows the override dialog while channel is non-null, and disables its buttons while
 * isSaving is set.
 */
data class EpgOverrideUiState(
    val channel: Channel? = null,
    val currentMapping: ChannelEpgMappingEntity? = null,
    val query: String = "",
    val candidates: List<EpgOverrideCandidate> = emptyList(),
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
)

/**
 * GuidePresentationState pairs this snapshot with the search query, schedule filter, channel mode
 * and density.
 */
data class GuideBaseSnapshot(
    val providerId: Long,
    val currentProviderName: String,
    val providerSourceLabel: String,
    val providerArchiveSummary: String,
    val categories: List<Category>,
    val selectedCategoryId: Long,
    val parentalControlLevel: Int,
    val showFavoritesOnly: Boolean,
    val favoriteChannelIds: Set<Long>,
    val visibleChannels: List<Channel>,
    val channels: List<Channel>,
    val baseProgramsByChannel: Map<String, List<Program>>,
    val failedScheduleCount: Int,
    val lastUpdatedAt: Long,
    val guideAnchorTime: Long,
    val guideWindowStart: Long,
    val guideWindowEnd: Long,
    val hasMoreChannels: Boolean,
    /** How many channels of the full selection have been taken so far. */
    val nextLiveOffset: Int,
)

data class GuideBaseRequest(
    val resolvedCategoryId: Long,
    val anchorTime: Long,
    val windowStart: Long,
    val windowEnd: Long,
    val favoritesOnly: Boolean,
    val hiddenCategoryIds: Set<Long>,
)

data class GuideChannelSelection(val channels: List<Channel>, val favoriteChannelIds: Set<Long>)

data class GuideProgramsResult(val programsByChannel: Map<String, List<Program>>, val failedChannelCount: Int = 0)

data class GuidePrefetchedPage(val channels: List<Channel>, val programs: GuideProgramsResult, val nextRawOffset: Int)

data class GuideFallbackContext(
    val providerId: Long,
    val selectedCategoryId: Long,
    val anchorTime: Long,
    val windowStartMillis: Long,
    val windowEndMillis: Long,
    val channelIds: List<Long>,
)

data class GuideCategoryData(
    val providerCategories: List<Category>,
    val customCategories: List<Category>,
    val hiddenCategoryIds: Set<Long>,
    val sortMode: CategorySortMode,
    val showAll: Boolean = false,
)

data class GuidePresentationState(
    val baseSnapshot: GuideBaseSnapshot?,
    val searchQuery: String,
    val scheduledOnly: Boolean,
    val channelMode: GuideChannelMode,
    val density: GuideDensity,
)

data class GuideDisplaySnapshot(
    val channels: List<Channel>,
    val programsByChannel: Map<String, List<Program>>,
    val totalChannelCount: Int,
    val channelsWithSchedule: Int,
    val isGuideStale: Boolean,
)

/**
 * The seed carries only the user's request; GuideSelectionRequest adds the parental level and the
 * categories already unlocked.
 */
data class GuideSelectionSeed(
    val requestedCategoryId: Long,
    val anchorTime: Long,
    val favoritesOnly: Boolean,
    val isStartupSelection: Boolean,
)

data class GuideSelectionRequest(
    val requestedCategoryId: Long,
    val anchorTime: Long,
    val favoritesOnly: Boolean,
    val parentalControlLevel: Int,
    val unlockedCategoryIds: Set<Long>,
    val startup: Boolean,
)

/**
 * Each case records what the user asked for, so it can run later, once the PIN for a locked
 * category or channel has been checked.
 */
sealed class LockedGuideAction {
    data class SelectCategory(val category: Category) : LockedGuideAction()
    data class OpenProgram(val channel: Channel, val program: Program) : LockedGuideAction()
    data class PlayChannel(val channel: Channel) : LockedGuideAction()
    data class PlayArchive(val channel: Channel, val program: Program) : LockedGuideAction()
    data class OpenOverride(val channel: Channel) : LockedGuideAction()
}

/**
 * Holds the request that met a conflict together with the recordings it conflicts with. The
 * conflict dialog shows their count and, for each one, its title and channel.
 */
data class RecordingConflictInfo(
    val conflictingRecordings: List<RecordingItem>,
    val pendingRequest: RecordingRequest,
    val pendingProgramTitle: String,
)

/** Adult or user-protected categories ask for the PIN at the two lower levels; above, they are hidden. */
internal fun isGuideCategoryLocked(category: Category, parentalControlLevel: Int): Boolean =
    (category.isAdult || category.isUserProtected) && parentalControlLevel in 1..2

/** The key programmes are stored under: the trimmed guide id, else the stream id as text. */
internal fun Channel.guideKey(): String = epgChannelId?.trim()?.takeIf { it.isNotEmpty() } ?: streamId.toString()
