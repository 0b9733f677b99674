/*
 * Checks an entered PIN with the view model. On success, it unlocks the category tied to the
 * pending locked guide action, closes the PIN dialog, clears the error and pending action, then
 * runs that action through executeLockedGuideAction. On a wrong PIN, only the error text is set,
 * so the dialog and pending action stay for another try.
 */
package com.bririro.app.ui.screens.epg

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.bririro.app.R
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

internal suspend fun verifyPinAndRunLockedAction(
    viewModel: EpgViewModel,
    pin: String,
    context: Context,
    pendingLockedAction: MutableState<LockedGuideAction?>,
    showPinDialog: MutableState<Boolean>,
    pinError: MutableState<String?>,
    onPlayChannel: (Channel, Long, Boolean, Long, String) -> Unit,
    playerCategoryId: Long,
    playerIsVirtualCategory: Boolean,
    onPlayArchive: (Channel, Program, Long, Boolean, Long, String) -> Unit,
    selectedProgram: MutableState<Pair<Channel, Program>?>,
    uiState: State<EpgUiState>
) {
    if (viewModel.verifyPin(pin)) {
        // The action is read here, before it is cleared below, so it can still run afterwards.
        val action = readPendingLockedAction(pendingLockedAction)
        // SelectCategory unlocks its own category id; every channel-based action unlocks its
        // channel's category id.
        val unlockCategoryId = when (action) {
            is LockedGuideAction.SelectCategory -> action.category.id
            is LockedGuideAction.OpenProgram -> action.channel.categoryId
            is LockedGuideAction.PlayChannel -> action.channel.categoryId
            is LockedGuideAction.PlayArchive -> action.channel.categoryId
            is LockedGuideAction.OpenOverride -> action.channel.categoryId
            // With no pending action, nothing is unlocked or run, yet the dialog still closes and
            // the error clears.
            null -> null
        }
        if (unlockCategoryId != null) {
            viewModel.unlockCategory(unlockCategoryId)
        }
        setShowPinDialog(showPinDialog, false)
        setPinError(pinError, null)
        setPendingLockedAction(pendingLockedAction, null)
        action?.let {
            executeLockedGuideAction(
                viewModel = viewModel,
                onPlayChannel = onPlayChannel,
                playerCategoryId = playerCategoryId,
                playerIsVirtualCategory = playerIsVirtualCategory,
                onPlayArchive = onPlayArchive,
                selectedProgram = selectedProgram,
                uiState = uiState,
                action = it
            )
        }
    } else {
        setPinError(pinError, context.getString(R.string.home_incorrect_pin))
    }
}
