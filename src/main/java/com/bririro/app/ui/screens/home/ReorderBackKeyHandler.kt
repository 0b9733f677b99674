/*
 * Intercepts Back key-down while channel reorder mode is on. Each press steps back one level: the
 * first press drops the dragged channel, and a press with nothing dragged exits reorder mode. It
 * returns true to consume the event. Otherwise it returns false, so key-up events and Back outside
 * reorder mode stay unconsumed.
 */
package com.bririro.app.ui.screens.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import com.bririro.domain.model.Channel

/**
 * Handler for channel reorder back key.
 */
internal class ReorderBackKeyHandler(
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val draggingChannel: MutableState<Channel?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val keyEvent = event.nativeKeyEvent
        return if (uiState.value.isChannelReorderMode &&
            keyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
            keyEvent.keyCode == AndroidKeyEvent.KEYCODE_BACK
        ) {
            if (draggingChannel.value != null) {
                draggingChannel.value = null
            } else {
                viewModel.exitChannelReorderMode()
            }
            true
        } else {
            false
        }
    }
}
