/*
 * Decides which kind of row should get focus next and records it in pendingRestoreTarget. It does
 * nothing while reorder mode is on or any dialog, options selection or split planner is open. The
 * choice weighs the stored preference against whether the last focused channel or category is
 * still listed, then falls back to the first non-empty list. Incrementing focusRestoreNonce gives
 * a changed value even when the chosen target equals the previous one.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.updateFocusRestoreTarget(
    isReorderMode: Boolean,
    visibleCategories: List<Category>,
    uiState: State<HomeUiState>,
    showPinDialog: MutableState<Boolean>,
    showAddQuickFilterDialog: MutableState<Boolean>,
    showSplitManagerDialog: MutableState<Boolean>,
    pendingSplitPlannerChannel: MutableState<Channel?>,
    lastFocusedChannelId: MutableState<Long?>,
    lastFocusedCategoryId: MutableState<Long?>,
    preferredRestoreTarget: MutableState<String>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    focusRestoreNonce: MutableState<Int>
) {
    // Each flag counts as a modal; pendingSplitPlannerChannel and selectedCategoryForOptions count
    // when they are non-null.
    val modalOpen = uiState.value.showDialog ||
        showPinDialog.value ||
        showAddQuickFilterDialog.value ||
        uiState.value.showDeleteGroupDialog ||
        uiState.value.showRenameGroupDialog ||
        showSplitManagerDialog.value ||
        pendingSplitPlannerChannel.value != null ||
        uiState.value.selectedCategoryForOptions != null

    // Returning here leaves pendingRestoreTarget and the nonce untouched, so any earlier pending
    // target stays as it was.
    if (isReorderMode || modalOpen) {
        return
    }

    // A remembered id counts only if it is still in the current list; for example, if last channel
    // 42 has been filtered out, this is false.
    val channelRestoreAvailable = lastFocusedChannelId.value != null &&
        uiState.value.filteredChannels.any { it.id == lastFocusedChannelId.value }
    val categoryRestoreAvailable = lastFocusedCategoryId.value != null &&
        visibleCategories.any { it.id == lastFocusedCategoryId.value }
    // Unknown stored values fall back to channel focus.
    val preferredTarget = runCatching { FocusRestoreTarget.valueOf(preferredRestoreTarget.value) }
        .getOrDefault(FocusRestoreTarget.CHANNEL)

    // A CATEGORY preference wins only if that category is still visible. For example, with
    // preference CATEGORY, the last category gone and last channel 42 still listed, the result is
    // CHANNEL. With both lists empty, the result is null.
    pendingRestoreTarget.value = when {
        preferredTarget == FocusRestoreTarget.CATEGORY && categoryRestoreAvailable -> FocusRestoreTarget.CATEGORY
        channelRestoreAvailable -> FocusRestoreTarget.CHANNEL
        categoryRestoreAvailable -> FocusRestoreTarget.CATEGORY
        uiState.value.filteredChannels.isNotEmpty() -> FocusRestoreTarget.CHANNEL
        visibleCategories.isNotEmpty() -> FocusRestoreTarget.CATEGORY
        else -> null
    }

    // No bump on null, so nothing is signalled when there is nowhere to send focus.
    if (pendingRestoreTarget.value != null) {
        focusRestoreNonce.value++
    }
}
