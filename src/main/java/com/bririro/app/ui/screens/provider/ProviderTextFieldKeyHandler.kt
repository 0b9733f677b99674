/*
 * Turns D-pad and back key presses into cursor moves and edit cancellation for a provider text
 * field, working through Compose states that the field shares. Compose calls invoke with each
 * KeyEvent, and invoke unwraps the native Android event. A key is acted on only on a television
 * device, only while the field accepts input and only on key-down, so each press takes effect
 * once. A return of true consumes the key, and a return of false leaves it to other handlers.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class ProviderTextFieldKeyHandler(
    private val isTelevisionDevice: Boolean,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val containerFocusRequester: FocusRequester,
    private val isPassword: Boolean,
    private val visibilityToggleFocusRequester: FocusRequester,
    private val acceptsInput: MutableState<Boolean>,
    private val fieldValue: MutableState<TextFieldValue>,
    private val editBaselineValue: MutableState<String>,
    private val pendingInputActivation: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handleKeyEvent(keyEvent.nativeKeyEvent)

    // On TV, D-pad left/right move the cursor while editing and back restores the value from before editing.
    private fun handleKeyEvent(event: android.view.KeyEvent): Boolean {
        // Non-TV devices, fields that are not accepting input, and key-up events all fall through
        // to return false, so default focus handling still applies.
        if (isTelevisionDevice && acceptsInput.isAcceptingInput() && event.action == android.view.KeyEvent.ACTION_DOWN) {
            // The end of the selection acts as the cursor, and each move below collapses any
            // selection to a single position.
            val cursor = fieldValue.readFieldValue().selection.end
            return when (event.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // coerceAtLeast keeps the cursor at 0 when it is already at the start, and the
                    // key is still consumed.
                    fieldValue.writeFieldValue(
                        fieldValue.readFieldValue().copy(selection = TextRange((cursor - 1).coerceAtLeast(0)))
                    )
                    true
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // At the end of a password field, moving right jumps to the visibility toggle.
                    if (isPassword && cursor >= fieldValue.readFieldValue().text.length) {
                        visibilityToggleFocusRequester.requestFocus()
                    } else {
                        // Example: with text "abc" and the cursor at 1, the cursor moves to 2; at
                        // 3 on a non-password field it stays at 3.
                        fieldValue.writeFieldValue(
                            fieldValue.readFieldValue().copy(
                                selection = TextRange((cursor + 1).coerceAtMost(fieldValue.readFieldValue().text.length))
                            )
                        )
                    }
                    true
                }
                android.view.KeyEvent.KEYCODE_BACK -> {
                    // Restores the text from before editing and puts the cursor after its last
                    // character.
                    fieldValue.writeFieldValue(
                        TextFieldValue(
                            text = editBaselineValue.readEditBaselineValue(),
                            selection = TextRange(editBaselineValue.readEditBaselineValue().length)
                        )
                    )
                    // The caller is notified only when the value it holds differs from the
                    // baseline, which avoids a redundant update.
                    if (editBaselineValue.readEditBaselineValue() != value) {
                        onValueChange(editBaselineValue.readEditBaselineValue())
                    }
                    // Leaves input mode, hides the keyboard and returns focus to the container, so
                    // the next D-pad press navigates instead of editing.
                    acceptsInput.setAcceptsInput(false)
                    pendingInputActivation.setPendingInputActivation(false)
                    keyboardController?.hide()
                    containerFocusRequester.requestFocus()
                    true
                }
                else -> false
            }
        }
        return false
    }
}
