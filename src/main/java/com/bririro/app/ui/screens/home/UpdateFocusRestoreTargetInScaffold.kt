/*
 * Picks the next focus target using the same priority order as updateFocusRestoreTarget. It skips
 * the reorder and dialog checks, so every call overwrites pendingRestoreTarget, even with null.
 * The nonce is bumped only when a target is chosen.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririro.domain.model.Category

internal fun ColumnScope.updateFocusRestoreTargetInScaffold(
    visibleCategories: List<Category>,
    preferredRestoreTarget: MutableState<String>,
    lastFocusedChannelId: MutableState<Long?>,
    uiState: State<HomeUiState>,
    lastFocusedCategoryId: MutableState<Long?>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    focusRestoreNonce: MutableState<Int>
) {
    // Unknown stored values fall back to channel focus.
    val preferredTarget = runCatching { FocusRestoreTarget.valueOf(preferredRestoreTarget.value) }
        .getOrDefault(FocusRestoreTarget.CHANNEL)
    // A stale remembered id, one no longer in the filtered channels or visible categories, behaves
    // the same as no id.
    val channelRestoreAvailable = lastFocusedChannelId.value != null &&
        uiState.value.filteredChannels.any { it.id == lastFocusedChannelId.value }
    val categoryRestoreAvailable = lastFocusedCategoryId.value != null &&
        visibleCategories.any { it.id == lastFocusedCategoryId.value }

    // The order is preferred category if still visible, remembered channel, remembered category,
    // first channel, first category. For example, with an unreadable preference (defaulting to
    // CHANNEL), no remembered ids, no channels and three categories, the result is CATEGORY.
    pendingRestoreTarget.value = when {
        preferredTarget == FocusRestoreTarget.CATEGORY && categoryRestoreAvailable -> FocusRestoreTarget.CATEGORY
        channelRestoreAvailable -> FocusRestoreTarget.CHANNEL
        categoryRestoreAvailable -> FocusRestoreTarget.CATEGORY
        uiState.value.filteredChannels.isNotEmpty() -> FocusRestoreTarget.CHANNEL
        visibleCategories.isNotEmpty() -> FocusRestoreTarget.CATEGORY
        else -> null
    }
    // A null result still replaces any earlier pending target but leaves the nonce unchanged.
    if (pendingRestoreTarget.value != null) {
        focusRestoreNonce.value++
    }
}
