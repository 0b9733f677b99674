/*
 * Moves the dragged channel with the D-pad while reordering. Up and left both call moveChannelUp,
 * and down and right both call moveChannelDown, each consuming the key-down.
 */
package com.bririro.app.ui.screens.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import com.bririro.domain.model.Channel

/**
 * Key handler for channel reorder key events.
 */
internal class ReorderKeyHandler(
    private val isDraggingThis: Boolean,
    private val viewModel: HomeViewModel,
    private val channel: Channel,
    private val uiState: State<HomeUiState>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val keyEvent = event.nativeKeyEvent
        // Only the row whose isDraggingThis is true reacts, and only to key-down. Other rows and
        // key-up events return false.
        return if (uiState.value.isChannelReorderMode &&
            isDraggingThis &&
            keyEvent.action == AndroidKeyEvent.ACTION_DOWN
        ) {
            // Any other key, Back included, returns false, so this handler leaves it unconsumed.
            when (keyEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    viewModel.moveChannelUp(channel)
                    true
                }
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    viewModel.moveChannelDown(channel)
                    true
                }
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    viewModel.moveChannelUp(channel)
                    true
                }
                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    viewModel.moveChannelDown(channel)
                    true
                }
                else -> false
            }
        } else {
            false
        }
    }
}
