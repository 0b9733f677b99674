/*
 * Defines the immutable state that the live TV screen renders, along with small focus helpers for
 * that screen. HomeViewModel publishes a new HomeUiState through copy inside _uiState.update, and
 * screen code reads it through a State. The focus helpers look up a FocusRequester by id and
 * record which restore target is pending. The last function merges several providers'
 * unlocked-category flows into one flow.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.ActiveLiveSourceOption
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.CombinedCategory
import com.bririro.domain.model.CombinedM3uProfileMember
import com.bririro.domain.model.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.launch

/**
 * One snapshot of the screen. HomeViewModel never changes a field in place; it replaces the whole
 * object with copy inside _uiState.update, so collectors always see a complete state.
 */
data class HomeUiState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: Category? = null,
    val lastVisitedCategory: Category? = null,
    val isDefaultCategoryApplied: Boolean = false,
    val pinnedCategoryIds: Set<Long> = emptySet(),
    val hiddenLiveCategories: List<Category> = emptyList(),
    /** Unlocked with the PIN; compared with the absolute category id. */
    val unlockedCategoryIds: Set<Long> = emptySet(),
    val parentalControlLevel: Int = 1,
    val selectedCategoryForOptions: Category? = null,
    val savedCategoryFilters: List<String> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val filteredChannels: List<Channel> = emptyList(),
    val recentChannels: List<Channel> = emptyList(),
    val channelSearchQuery: String = "",
    val hasChannels: Boolean = false,
    val hasMoreChannels: Boolean = false,
    val isLoadingChannels: Boolean = false,
    val isSyncing: Boolean = false,
    val isLoading: Boolean = true,
    val isVodLoading: Boolean = false,
    val isSeriesLoading: Boolean = false,
    val shouldAutoFocusFirstChannelOnEntry: Boolean = true,
    val focusedCategoryId: Long? = null,
    val focusedChannel: Channel? = null,
    val lastFocusedUtilityRow: String? = null,
    val preferredHistoryFocusChannelId: Long? = null,
    val showDialog: Boolean = false,
    val selectedChannelForDialog: Channel? = null,
    /** Category ids (negative group ids) of the groups the dialog's channel is in. */
    val dialogGroupMemberships: List<Long> = emptyList(),
    val groupToRename: Category? = null,
    val showRenameGroupDialog: Boolean = false,
    /** A string resource id. */
    val renameGroupError: Int? = null,
    val groupToDelete: Category? = null,
    val showDeleteGroupDialog: Boolean = false,
    val isChannelReorderMode: Boolean = false,
    val reorderCategory: Category? = null,
    val selectedChannelIds: Set<Long> = emptySet(),
    val liveTvChannelMode: LiveTvChannelMode = LiveTvChannelMode.COMFORTABLE,
    val previewChannelId: Long? = null,
    val previewLastVisibleIndex: Long = 0L,
    val previewLastVisibleOffset: Long = 0L,
    val playerSlotCount: Int = 0,
    val playerSlotLimit: Int = 4,
    val sourceLabel: String = "",
    /** In a combined source, the member provider the list is narrowed to; null shows all members. */
    val selectedCombinedSourceProviderId: Long? = null,
    val currentProvider: Provider? = null,
    val activeSourceKey: ActiveLiveSource? = null,
    val isCombinedMode: Boolean = false,
    val combinedProviders: List<CombinedM3uProfileMember> = emptyList(),
    val providers: List<Provider> = emptyList(),
    val liveSourceOptions: List<ActiveLiveSourceOption> = emptyList(),
) {
    // Second names that other files read for the same fields.
    val provider: Provider? get() = currentProvider
    val activeLiveSource: ActiveLiveSource? get() = activeSourceKey
    // HomeViewModel.currentLiveProviderIds reads these aliases rather than the backing fields.
    // Both names therefore always return the same values.
    val isCombinedLiveSource: Boolean get() = isCombinedMode
    val currentCombinedProfileMembers: List<CombinedM3uProfileMember> get() = combinedProviders
    val allProviders: List<Provider> get() = providers
}

/**
 * Bundles a category list with the preferences that decide which category is shown.
 * HomeViewModel's combined-source loader uses copy on it to replace only the categories,
 * overwriting the All Channels count.
 */
data class CategorySelectionContext(
    val categories: List<Category>,
    val defaultCategoryId: Long? = null,
    val lastVisitedCategoryId: Long? = null,
    val pinnedCategoryIds: Set<Long> = emptySet(),
    val hiddenLiveCategories: List<Category> = emptyList(),
    val targetCategory: Category? = null,
    val selectedProviderId: Long? = null,
    val observedProviderIds: Set<Long> = emptySet(),
    val combinedCategories: List<CombinedCategory> = emptyList(),
)

/**
 * requestChannelFocusFromCategory stores the name of a constant as a String in
 * preferredRestoreTarget. It stores the constant itself in pendingRestoreTarget.
 */
enum class FocusRestoreTarget { CHANNEL, CATEGORY }

sealed class FocusedRemoteShortcutTarget {
    data class ChannelTarget(val channel: Channel) : FocusedRemoteShortcutTarget()
    data class CategoryTarget(val category: Category) : FocusedRemoteShortcutTarget()
}

/**
 * requestFocus returns Unit, so the comparison is true whenever a requester is registered for the
 * id. A null or unknown id gives false. runCatching turns any exception from requestFocus, such as
 * a requester not yet attached to a node, into false.
 */
internal fun requestChannelFocus(requesters: Map<Long, FocusRequester>, channelId: Long?): Boolean =
    runCatching { requesters[channelId]?.requestFocus() != null }.getOrDefault(false)

/**
 * Same lookup as requestChannelFocus, but keyed by category id.
 */
internal fun requestCategoryFocus(requesters: Map<Long, FocusRequester>, categoryId: Long?): Boolean =
    runCatching { requesters[categoryId]?.requestFocus() != null }.getOrDefault(false)

/** Focuses the last focused channel if it is still listed, else the first one, through the restore effect. */
internal fun requestChannelFocusFromCategory(
    scope: CoroutineScope,
    uiState: State<HomeUiState>,
    lastFocusedChannelId: MutableState<Long?>,
    preferredRestoreTarget: MutableState<String>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    focusRestoreNonce: MutableState<Int>,
    channelFocusRequesters: MutableMap<Long, FocusRequester>,
): Boolean {
    // Reads the list after search and display rules, so the target is always a row that is on
    // screen.
    val channels = uiState.value.filteredChannels
    // Example: last focused id 42 is still listed, so the target is 42. If 42 was filtered out,
    // the target is the first row's id. If the list is empty, the function returns false before
    // any state is written.
    val targetId = lastFocusedChannelId.value?.takeIf { id -> channels.any { it.id == id } }
        ?: channels.firstOrNull()?.id ?: return false
    // All four writes happen before the launch, so the restore effect already sees the target when
    // the first attempt fails. Raising the nonce changes a value even when the target and id are
    // unchanged, so anything keyed on the nonce runs again.
    lastFocusedChannelId.value = targetId
    preferredRestoreTarget.value = FocusRestoreTarget.CHANNEL.name
    pendingRestoreTarget.value = FocusRestoreTarget.CHANNEL
    focusRestoreNonce.value += 1
    // The row may not be composed yet; the restore effect tries again after its delay.
    scope.launch { requestChannelFocus(channelFocusRequesters, targetId) }
    // Returns true once a target was chosen, even if the immediate focus attempt found no
    // requester.
    return true
}

/** Combines the unlocked category ids of several providers into one set. */
internal fun unionOfUnlockedCategories(flows: Array<Flow<Set<String>>>): Flow<Set<String>> =
    combineTransform(*flows, transform = CombinedCategoriesTransform()::invoke)
