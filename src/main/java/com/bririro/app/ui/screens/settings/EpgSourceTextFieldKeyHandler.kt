/*
 * Moves the cursor of a shared text field state one character left or right on D-pad presses, so
 * the field can be edited with a remote. The handler writes the new selection back into the same
 * state it reads.
 */
package com.bririro.app.ui.screens.settings

import android.view.KeyEvent as NativeKeyEvent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal class EpgSourceTextFieldKeyHandler(
    private val isTelevisionDevice: Boolean,
    private val acceptsInput: MutableState<Boolean>,
    private val fieldValue: MutableState<TextFieldValue>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Returning false leaves the event for other handlers, and ignoring key-up means each
        // press moves the cursor once.
        if (!isTelevisionDevice || !acceptsInput.value || nativeEvent.action != NativeKeyEvent.ACTION_DOWN) return false

        val currentValue = fieldValue.value
        val cursor = currentValue.selection.end
        return when (nativeEvent.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                // The new TextRange collapses any selection to a single cursor at the new
                // position, and clamping keeps it in range. For example, at 0 a left press stays
                // at 0, and at the end of the text "abc" a right press stays at 3.
                val newPosition = (cursor - 1).coerceAtLeast(0)
                fieldValue.value = fieldValue.value.copy(selection = TextRange(newPosition))
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                val newPosition = (cursor + 1).coerceAtMost(fieldValue.value.text.length)
                fieldValue.value = fieldValue.value.copy(selection = TextRange(newPosition))
                true
            }
            else -> false
        }
    }
}
