package com.bririro.app.ui.screens.provider

import androidx.compose.runtime.MutableState
import com.bririro.data.util.ProviderInputSanitizer
import java.io.File

internal fun applyImportedM3uFile(
    viewModel: ProviderSetupViewModel,
    outFile: File,
    fileName: String?,
    m3uUrl: MutableState<String>,
    name: MutableState<String>,
    fileImportError: MutableState<String?>,
) {
    viewModel.updateM3uTab(1)
    m3uUrl.writeM3uUrl("file://${outFile.absolutePath}")
    // Only fill in the provider name from the file when the user has not typed one yet.
    if (name.readName().isEmpty()) {
        name.writeName(ProviderInputSanitizer.sanitizeProviderNameForEditing(fileName))
    }
    // A successful import clears any earlier import error.
    fileImportError.writeFileImportError(null)
}
