/*
 * Decides what happens when the user asks to jump from a category row into its channel list,
 * returning true when the request is taken. pendingCategoryContentJumpCategoryId holds a deferred
 * jump. It is set when the category still has to be selected or is loading, so the jump can be
 * finished once channels arrive. It is cleared in every other case.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.bririro.domain.model.Category

import kotlinx.coroutines.CoroutineScope

internal class CategoryJumpAction(
    private val isLocked: Boolean,
    private val category: Category,
    private val viewModel: HomeViewModel,
    private val pendingCategoryContentJumpCategoryId: MutableState<Long?>,
    private val uiState: State<HomeUiState>,
    private val scope: CoroutineScope,
    private val lastFocusedChannelId: MutableState<Long?>,
    private val preferredRestoreTarget: MutableState<String>,
    private val pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    private val focusRestoreNonce: MutableState<Int>,
    private val channelFocusRequesters: MutableMap<Long, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Locked categories never jump, and any earlier pending jump is dropped.
        if (isLocked) {
            pendingCategoryContentJumpCategoryId.value = null
            return false
        }
        // A different category is selected first, and the jump waits in pending state until its
        // channels load.
        if (uiState.value.selectedCategory?.id != category.id) {
            pendingCategoryContentJumpCategoryId.value = category.id
            viewModel.selectCategory(category)
            return true
        }
        // The right category is selected but still loading, so the jump stays pending rather than
        // failing.
        if (uiState.value.isLoading) {
            pendingCategoryContentJumpCategoryId.value = category.id
            return true
        }
        // Channels are present, so the pending marker is cleared and the focus move is delegated.
        if (uiState.value.filteredChannels.isNotEmpty()) {
            pendingCategoryContentJumpCategoryId.value = null
            return requestChannelFocusFromCategory(
                scope = scope,
                uiState = uiState,
                lastFocusedChannelId = lastFocusedChannelId,
                preferredRestoreTarget = preferredRestoreTarget,
                pendingRestoreTarget = pendingRestoreTarget,
                focusRestoreNonce = focusRestoreNonce,
                channelFocusRequesters = channelFocusRequesters
            )
        }
        // A loaded but empty category has nothing to focus, so the request is declined.
        pendingCategoryContentJumpCategoryId.value = null
        return false
    }
}
