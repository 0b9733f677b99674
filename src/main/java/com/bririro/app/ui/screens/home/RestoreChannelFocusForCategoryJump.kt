/*
 * Completes a pending jump from a category into its channels: once that category is selected and
 * loaded, it calls requestChannelFocusFromCategory and then clears the pending id.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal fun restoreChannelFocusForCategoryJump(
    pendingCategoryJumpId: MutableState<Long?>,
    uiState: State<HomeUiState>,
    scope: CoroutineScope,
    lastFocusedChannelId: MutableState<Long?>,
    preferredRestoreTarget: MutableState<String>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    focusRestoreNonce: MutableState<Int>,
    channelFocusRequesters: MutableMap<Long, FocusRequester>
) {
    val pendingCategoryId = pendingCategoryJumpId.value ?: return
    // A different selection cancels the jump.
    if (uiState.value.selectedCategory?.id != pendingCategoryId) {
        pendingCategoryJumpId.value = null
        return
    }
    // The pending id is kept while loading so a later call can finish the jump.
    if (uiState.value.isLoading) {
        return
    }
    if (uiState.value.filteredChannels.isNotEmpty()) {
        requestChannelFocusFromCategory(
            scope = scope,
            uiState = uiState,
            lastFocusedChannelId = lastFocusedChannelId,
            preferredRestoreTarget = preferredRestoreTarget,
            pendingRestoreTarget = pendingRestoreTarget,
            focusRestoreNonce = focusRestoreNonce,
            channelFocusRequesters = channelFocusRequesters
        )
    }
    // This is reached even with no channels, so an empty category ends the jump without moving
    // focus.
    pendingCategoryJumpId.value = null
}
