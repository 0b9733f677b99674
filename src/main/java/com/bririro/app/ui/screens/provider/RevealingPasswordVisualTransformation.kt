/*
 * Masks text with asterisks, optionally leaving the single character at revealedIndex readable.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class RevealingPasswordVisualTransformation(
    private val revealedIndex: Int?
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Output has one character per input character, so OffsetMapping.Identity stays valid; for
        // example, "abc" with revealedIndex 1 shows "*b*".
        val masked = buildString(text.length) {
            text.text.forEachIndexed { index, char ->
                append(if (revealedIndex != null && index == revealedIndex) char else '*')
            }
        }
        return TransformedText(AnnotatedString(masked), OffsetMapping.Identity)
    }
}
