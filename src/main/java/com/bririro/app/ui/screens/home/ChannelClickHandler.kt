/*
 * Turns a tap on a channel row into a single action, checked in priority order. Reorder mode
 * toggles which channel is being dragged. A pending ignoreNextClick flag swallows one click. An
 * open dialog swallows the click. A locked channel asks for a PIN. PRO mode previews the channel
 * first and opens it on a second tap. Otherwise the channel opens directly. uiState is read when
 * the click happens, and the other shared Compose states are written in place so the screen reacts
 * to them.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider

/**
 * Click handler for channel rows.
 */
internal class ChannelClickHandler(
    private val isReorderMode: Boolean,
    private val isDraggingThis: Boolean,
    private val channel: Channel,
    private val isLocked: Boolean,
    private val isProMode: Boolean,
    private val viewModel: HomeViewModel,
    private val onChannelClick: (Channel, Category?, Provider?, Long?, Long?) -> Unit,
    private val resolveProviderForChannel: (Channel) -> Provider?,
    private val draggingChannel: MutableState<Channel?>,
    private val ignoreNextClick: MutableState<Boolean>,
    private val uiState: State<HomeUiState>,
    private val pendingUnlockChannel: MutableState<Channel?>,
    private val showPinDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        when {
            isReorderMode -> {
                // Tapping the row that is already being dragged drops it. Tapping any other row
                // makes that row the dragged one.
                draggingChannel.value = if (isDraggingThis) null else channel
            }
            // ChannelDialogHandler sets this flag on long-click. Checking it before the dialog
            // check means the click that follows a long press clears the flag even while the
            // dialog is open.
            ignoreNextClick.value -> {
                ignoreNextClick.value = false
            }
            uiState.value.showDialog -> {
                // Ignore clicks when dialog is open
            }
            // This comes before the PRO branch, so a locked channel is never previewed or opened
            // until the PIN dialog handles pendingUnlockChannel.
            isLocked -> {
                pendingUnlockChannel.value = channel
                showPinDialog.value = true
            }
            isProMode -> {
                // In PRO mode:
                // If first click: Start preview.
                // If subsequent click on SAME channel: hand off the preview and open the channel.
                if (uiState.value.previewChannelId == null || uiState.value.previewChannelId != channel.id) {
                    // If the preview is on channel 5, tapping channel 7 previews 7. Tapping 5
                    // again goes to the handoff branch.
                    viewModel.previewChannel(channel)
                } else {
                    // If the handoff reports false, the preview is cleared before the channel
                    // opens.
                    val handedOff = viewModel.beginPreviewHandoff(channel)
                    if (!handedOff) {
                        viewModel.clearPreview()
                    }
                    // profileId is passed only when the active live source is a CombinedM3uSource.
                    // For any other source it is null.
                    onChannelClick(
                        channel,
                        uiState.value.selectedCategory,
                        resolveProviderForChannel(channel),
                        (uiState.value.activeLiveSource as? ActiveLiveSource.CombinedM3uSource)?.profileId,
                        uiState.value.selectedCombinedSourceProviderId
                    )
                }
            }
            else -> {
                // In non-PRO modes, open the channel directly
                onChannelClick(
                    channel,
                    uiState.value.selectedCategory,
                    resolveProviderForChannel(channel),
                    (uiState.value.activeLiveSource as? ActiveLiveSource.CombinedM3uSource)?.profileId,
                    uiState.value.selectedCombinedSourceProviderId
                )
            }
        }
    }
}
