package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun autoFocusFirstChannelOnEntry(
    hasOverlay: Boolean,
    isReorderMode: Boolean,
    viewModel: HomeViewModel,
    uiStateDelegate: State<HomeUiState>,
    lastFocusedChannelIdDelegate: MutableState<Long?>,
    preferredRestoreTargetDelegate: MutableState<String>,
    pendingRestoreTargetDelegate: MutableState<FocusRestoreTarget?>,
    focusRestoreNonceDelegate: MutableState<Int>
) {
    if (!homeUiState(uiStateDelegate).shouldAutoFocusFirstChannelOnEntry || hasOverlay || isReorderMode) {
        return
    }
    if (homeUiState(uiStateDelegate).isLoading) {
        return
    }

    homeUiState(uiStateDelegate).filteredChannels.firstOrNull()?.id?.let { firstChannelId ->
        lastFocusedChannelIdDelegate.value = firstChannelId
        preferredRestoreTargetDelegate.value = FocusRestoreTarget.CHANNEL.name
        pendingRestoreTargetDelegate.value = FocusRestoreTarget.CHANNEL
        focusRestoreNonceDelegate.value += 1
    }
    viewModel.consumeInitialChannelFocusRequest()
}
