/*
 * Lists stored VOD downloads with their status and lets the user play finished ones or delete any
 * of them after a confirmation. DownloadsViewModel starts collecting the download manager's list
 * as soon as it is created and holds null until the first list arrives. The screen shows a loading
 * text for null, an empty-state message for an empty list, and one row per download otherwise.
 * Deletion goes through a pending item held in composition state: a row button sets it, the dialog
 * confirms or clears it, and the view model runs the delete in its own scope.
 */
package com.bririro.app.ui.screens.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.shell.AppMessageState
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvButton
import com.bririro.data.download.VodDownloadManager
import com.bririro.data.local.entity.DOWNLOAD_STATUS_COMPLETED
import com.bririro.data.local.entity.DOWNLOAD_STATUS_DOWNLOADING
import com.bririro.data.local.entity.DOWNLOAD_STATUS_FAILED
import com.bririro.data.local.entity.DownloadEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DownloadsViewModel(private val downloadManager: VodDownloadManager) : ViewModel() {
    /**
     * Eagerly keeps the collection running for the view model's whole life, not only while the
     * screen is visible. Null means not loaded yet, which is kept apart from an empty list.
     */
    val downloads: StateFlow<List<DownloadEntity>?> =
        downloadManager.getDownloads().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun delete(download: DownloadEntity) {
        // Runs in viewModelScope, so the delete carries on after the dialog closes.
        viewModelScope.launch { downloadManager.delete(download) }
    }
}

@Composable
fun DownloadsScreen(viewModel: DownloadsViewModel, onPlay: (DownloadEntity) -> Unit) {
    val downloads by viewModel.downloads.collectAsState()
    // Holds the download awaiting confirmation. Null means no dialog is shown, and dismissing,
    // cancelling or confirming sets it back to null.
    var pendingDelete by remember { mutableStateOf<DownloadEntity?>(null) }
    // Copied to a local value so the null and empty checks below can smart-cast, which a delegated
    // property does not allow.
    val list = downloads
    when {
        list == null -> Text(stringResource(R.string.downloads_loading), Modifier.padding(24.dp), color = AppColors.textPrimary)
        list.isEmpty() -> AppMessageState(stringResource(R.string.downloads_empty_title), stringResource(R.string.downloads_empty_hint))
        else -> LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by download id, so a row keeps its state when the list is reordered
            // or updated.
            items(list, key = { it.id }) { download ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.width(320.dp)) {
                        Text(download.title, color = AppColors.textPrimary)
                        Text(statusLabel(download), color = AppColors.textSecondary)
                    }
                    // Only completed downloads can be played, while every row can be deleted.
                    if (download.status == DOWNLOAD_STATUS_COMPLETED) {
                        TvButton(onClick = { onPlay(download) }) { Text(stringResource(R.string.download_play_local)) }
                    }
                    TvButton(onClick = { pendingDelete = download }) { Text(stringResource(R.string.download_delete)) }
                }
            }
        }
    }
    // The dialog names the pending download and closes as soon as the delete is requested, without
    // waiting for it to finish.
    pendingDelete?.let { download ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(stringResource(R.string.downloads_delete_confirm_title)) },
            text = { Text(stringResource(R.string.downloads_delete_confirm_msg, download.title)) },
            confirmButton = {
                TvButton(onClick = {
                    viewModel.delete(download)
                    pendingDelete = null
                }) { Text(stringResource(R.string.downloads_delete_confirm_delete)) }
            },
            dismissButton = { TvButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

@Composable
private fun statusLabel(download: DownloadEntity): String = when (download.status) {
    DOWNLOAD_STATUS_COMPLETED -> stringResource(R.string.downloads_status_completed)
    DOWNLOAD_STATUS_FAILED -> stringResource(R.string.downloads_status_failed)
    // Shows an integer percent: 512 of 2048 bytes gives 25%. When totalBytes is 0 or less, no
    // percent is added, so there is no division by zero.
    DOWNLOAD_STATUS_DOWNLOADING -> stringResource(R.string.downloads_status_downloading) +
        if (download.totalBytes > 0) " ${download.downloadedBytes * 100 / download.totalBytes}%" else ""
    else -> stringResource(R.string.downloads_status_pending)
}
