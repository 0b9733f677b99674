/*
 * Turns D-pad up and down presses into animated vertical scrolls of a ScrollState. Caller-owned
 * flags decide whether each direction can scroll, and the animation is launched in the supplied
 * coroutine scope.
 */
package com.bririro.app.ui.screens.settings

import android.view.KeyEvent as NativeKeyEvent

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val canScrollUp: State<Boolean>,
    private val scrollState: ScrollState,
    private val canScrollDown: State<Boolean>
) : (KeyEvent) -> Boolean {
    // D-pad up/down scrolls the content by a fixed step, clamped to the scroll range.
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Only key-down is handled, so each press scrolls once.
        if (nativeEvent.action != NativeKeyEvent.ACTION_DOWN) return false

        return when (nativeEvent.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_UP -> {
                // When upward scrolling is not possible, false leaves the event unconsumed so it
                // can be handled elsewhere.
                if (canScrollUp.value) {
                    // The event is reported as consumed at once while the animation runs
                    // asynchronously. For example, from value 50 the target is 0, not -70.
                    coroutineScope.launch {
                        scrollState.animateScrollTo((scrollState.value - 120).coerceAtLeast(0))
                    }
                    true
                } else {
                    false
                }
            }
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                if (canScrollDown.value) {
                    coroutineScope.launch {
                        // For example, at 950 with maxValue 1000 the target is 1000, not 1070.
                        scrollState.animateScrollTo((scrollState.value + 120).coerceAtMost(scrollState.maxValue))
                    }
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
