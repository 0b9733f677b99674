/*
 * Writes the message that resolveFileImportError builds from the context and exception into the
 * file import error state.
 */
package com.bririro.app.ui.screens.provider

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun reportFileImportError(
    context: Context,
    e: Exception,
    fileImportError: MutableState<String?>,
) {
    fileImportError.writeFileImportError(resolveFileImportError(context, e))
}
