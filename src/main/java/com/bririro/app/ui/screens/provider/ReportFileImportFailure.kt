/*
 * Sets the file import error state to the localized setup_file_import_failed string, whatever the
 * cause of the failure.
 */
package com.bririro.app.ui.screens.provider

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bririro.app.R

internal fun reportFileImportFailure(
    context: Context,
    fileImportError: MutableState<String?>,
) {
    fileImportError.writeFileImportError(context.getString(R.string.setup_file_import_failed))
}
