/*
 * Draws the settings screen's overlay layer inside a Box. It holds a snackbar host pinned to the
 * bottom centre, the recording browser dialog and the remaining settings dialogs. Dialog
 * visibility and the selected recording are read from the shared dialogState, and the callbacks
 * below write changes back into it.
 */
package com.bririro.app.ui.screens.settings

import android.content.Context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririro.app.MainActivity

import kotlinx.coroutines.CoroutineScope

@Composable
fun BoxScope.SettingsScreenOverlays(
    snackbarHostState: SnackbarHostState,
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    context: Context,
    scope: CoroutineScope,
    dialogState: SettingsScreenDialogState,
    mainActivity: MainActivity?,
    currentRoute: String,
    modifier: Modifier = Modifier,
) {
    // The modifier passed in applies only to the snackbar host, not to the dialogs.
    SnackbarHost(
        hostState = snackbarHostState,
        modifier = modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 16.dp)
    )

    SettingsRecordingBrowserDialog(
        showDialog = dialogState.showRecordingBrowserDialog,
        uiState = uiState,
        selectedRecordingId = dialogState.selectedRecordingId,
        onSelectedRecordingChange = { dialogState.selectedRecordingId = it },
        onDismiss = { dialogState.showRecordingBrowserDialog = it },
        mainActivity = mainActivity,
        currentRoute = currentRoute,
        viewModel = viewModel
    )

    // The same dialogState is shared with these dialogs, and sync cancellation goes straight to
    // the view model.
    SettingsScreenDialogs(
        uiState = uiState,
        viewModel = viewModel,
        context = context,
        scope = scope,
        dialogState = dialogState,
        onCancelSync = { viewModel.cancelSync() }
    )
}
