package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal fun restoreChannelFocusForCategoryJump(
    pendingCategoryJumpIdDelegate: MutableState<Long?>,
    uiStateDelegate: State<HomeUiState>,
    scope: CoroutineScope,
    lastFocusedChannelIdDelegate: MutableState<Long?>,
    preferredRestoreTargetDelegate: MutableState<String>,
    pendingRestoreTargetDelegate: MutableState<FocusRestoreTarget?>,
    focusRestoreNonceDelegate: MutableState<Int>,
    channelFocusRequesters: MutableMap<Long, FocusRequester>
) {
    val pendingCategoryId = pendingCategoryJumpId(pendingCategoryJumpIdDelegate) ?: return
    if (homeUiState(uiStateDelegate).selectedCategory?.id != pendingCategoryId) {
        setPendingCategoryJumpId(pendingCategoryJumpIdDelegate, null)
        return
    }
    if (homeUiState(uiStateDelegate).isLoading) {
        return
    }
    if (homeUiState(uiStateDelegate).filteredChannels.isNotEmpty()) {
        requestChannelFocusFromCategory(
            scope = scope,
            uiState = uiStateDelegate,
            lastFocusedChannelId = lastFocusedChannelIdDelegate,
            preferredRestoreTarget = preferredRestoreTargetDelegate,
            pendingRestoreTarget = pendingRestoreTargetDelegate,
            focusRestoreNonce = focusRestoreNonceDelegate,
            channelFocusRequesters = channelFocusRequesters
        )
    }
    setPendingCategoryJumpId(pendingCategoryJumpIdDelegate, null)
}
