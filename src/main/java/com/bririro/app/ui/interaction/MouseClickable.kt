package com.bririro.app.ui.interaction

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/** A mouse or touch release on the element runs [onClick]; D-pad keys are left to the element. */
fun Modifier.mouseClickable(onClick: () -> Unit): Modifier = pointerInput(onClick) {
    awaitPointerEventScope {
        while (true) {
            if (awaitPointerEvent().type == PointerEventType.Release) onClick()
        }
    }
}
