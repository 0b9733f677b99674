/*
 * Exposes cleanupOldImportedM3uFilesAsync as a suspending callable object and passes the
 * directory, preserved paths and retain count straight through.
 */
package com.bririro.app.ui.screens.provider

import java.io.File

internal object ProviderSetupCompletionCleanup {
    suspend operator fun invoke(filesDir: File, preservePaths: Set<String>, retainCount: Int) =
        cleanupOldImportedM3uFilesAsync(filesDir, preservePaths, retainCount)
}
