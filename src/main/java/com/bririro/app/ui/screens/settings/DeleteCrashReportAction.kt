/*
 * Wraps the view model's crash-report deletion as a no-argument callback.
 */
package com.bririro.app.ui.screens.settings

internal class DeleteCrashReportAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteCrashReport()
    }
}
