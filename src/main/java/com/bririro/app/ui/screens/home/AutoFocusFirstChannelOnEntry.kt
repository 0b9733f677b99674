/*
 * Moves focus to the first filtered channel when the UI state asks for it on entry, by writing the
 * restore state that focus code reads, then consuming the request in the view model.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun autoFocusFirstChannelOnEntry(
    hasOverlay: Boolean,
    isReorderMode: Boolean,
    viewModel: HomeViewModel,
    uiState: State<HomeUiState>,
    lastFocusedChannelId: MutableState<Long?>,
    preferredRestoreTarget: MutableState<String>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    focusRestoreNonce: MutableState<Int>
) {
    if (!uiState.value.shouldAutoFocusFirstChannelOnEntry || hasOverlay || isReorderMode) {
        return
    }
    // While loading, the request stays unconsumed so a later call can retry.
    if (uiState.value.isLoading) {
        return
    }

    uiState.value.filteredChannels.firstOrNull()?.id?.let { firstChannelId ->
        lastFocusedChannelId.value = firstChannelId
        preferredRestoreTarget.value = FocusRestoreTarget.CHANNEL.name
        pendingRestoreTarget.value = FocusRestoreTarget.CHANNEL
        focusRestoreNonce.value += 1
    }
    viewModel.consumeInitialChannelFocusRequest()
}
