/*
 * Waits briefly, then tries to focus the row kind that pendingRestoreTarget names, using the last
 * focused channel or category id. If that fails, it falls back to the first filtered channel or
 * the first visible category. It reads the pending target first and clears it at the end, so one
 * call handles one request.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.bririro.domain.model.Category
import kotlinx.coroutines.delay

internal suspend fun restoreFocusAfterDelay(
    unlockedVisibleCategories: List<Category>,
    visibleCategories: List<Category>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    lastFocusedChannelId: MutableState<Long?>,
    channelFocusRequesters: Map<Long, FocusRequester>,
    lastFocusedCategoryId: MutableState<Long?>,
    categoryFocusRequesters: Map<Long, FocusRequester>,
    uiState: State<HomeUiState>
) {
    // A null target means nothing was requested, so the function returns without waiting and
    // without clearing anything.
    val restoreTarget = pendingRestoreTarget.value ?: return
    // Suspends for 80 ms before any focus request; if the coroutine is cancelled during this wait,
    // pendingRestoreTarget stays set.
    delay(80)
    val restored = when (restoreTarget) {
        FocusRestoreTarget.CHANNEL -> requestChannelFocus(channelFocusRequesters, lastFocusedChannelId.value)
        FocusRestoreTarget.CATEGORY -> requestCategoryFocus(categoryFocusRequesters, lastFocusedCategoryId.value)
    }
    // Fallbacks run only when the remembered id could not be focused, and their own results are
    // not checked.
    if (!restored) {
        when (restoreTarget) {
            FocusRestoreTarget.CHANNEL -> {
                // With no filtered channels, focus moves to categories, preferring an unlocked
                // one: no unlocked categories and visible [5, 7] gives 5, and with both lists
                // empty the id passed is null.
                val fallbackChannelId = uiState.value.filteredChannels.firstOrNull()?.id
                if (fallbackChannelId != null) {
                    requestChannelFocus(channelFocusRequesters, fallbackChannelId)
                } else {
                    requestCategoryFocus(
                        categoryFocusRequesters,
                        unlockedVisibleCategories.firstOrNull()?.id ?: visibleCategories.firstOrNull()?.id
                    )
                }
            }

            FocusRestoreTarget.CATEGORY -> {
                requestCategoryFocus(
                    categoryFocusRequesters,
                    unlockedVisibleCategories.firstOrNull()?.id ?: visibleCategories.firstOrNull()?.id
                )
            }
        }
    }
    // Cleared whether or not any request succeeded, so a failed restore is not retried until a new
    // target is set.
    pendingRestoreTarget.value = null
}
