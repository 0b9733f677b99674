/*
 * Renders text that scrolls as an endless marquee while focused and is ellipsized otherwise. The
 * marquee's layout direction is picked from the text's own characters. Text with both strong
 * left-to-right and strong right-to-left letters is forced to LTR, text with only strong RTL
 * letters uses RTL, and everything else keeps the surrounding direction.
 */
package com.bririro.app.ui.components

import androidx.compose.foundation.basicMarquee
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

@Composable
fun FocusedMarqueeText(
    text: String,
    isFocused: Boolean,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = Color.Unspecified,
    maxLines: Int = 1
) {
    val ambientLayoutDirection = LocalLayoutDirection.current
    // Keyed on text and ambient direction, so the character scans rerun only when either changes.
    val marqueeLayoutDirection = remember(text, ambientLayoutDirection) {
        when {
            // Mixed text is checked first, so an Arabic word followed by "HD" scrolls LTR rather
            // than RTL.
            hasMixedDirectionalText(text) -> LayoutDirection.Ltr
            hasStrongRtlText(text) -> LayoutDirection.Rtl
            else -> ambientLayoutDirection
        }
    }
    // The override reaches only this Text, steering which way the marquee runs without changing
    // the surrounding layout.
    CompositionLocalProvider(LocalLayoutDirection provides marqueeLayoutDirection) {
        Text(
            text = text,
            modifier = modifier.then(
                if (isFocused) {
                    // Int.MAX_VALUE iterations keep it looping for as long as focus stays.
                    Modifier.basicMarquee(
                        iterations = Int.MAX_VALUE,
                        repeatDelayMillis = 1_200,
                        initialDelayMillis = 900,
                        velocity = 24.dp
                    )
                } else {
                    Modifier
                }
            ),
            color = color,
            overflow = if (isFocused) TextOverflow.Clip else TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = style
        )
    }
}

private fun hasStrongRtlText(text: String): Boolean {
    var hasStrongRtl = false
    text.forEach { character ->
        when (Character.getDirectionality(character)) {
            // Any strong LTR letter rules the text out. Digits, spaces and punctuation match no
            // branch and are ignored.
            Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
            Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> hasStrongRtl = true
        }
    }
    return hasStrongRtl
}

private fun hasMixedDirectionalText(text: String): Boolean {
    var hasStrongLtr = false
    var hasStrongRtl = false
    text.forEach { character ->
        when (Character.getDirectionality(character)) {
            Character.DIRECTIONALITY_LEFT_TO_RIGHT -> hasStrongLtr = true
            Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> hasStrongRtl = true
        }
        // Returns at the first character that completes the pair, without scanning the rest of the
        // string.
        if (hasStrongLtr && hasStrongRtl) return true
    }
    return false
}
