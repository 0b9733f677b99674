/*
 * A file-private function object that passes the chosen EPG sync mode unchanged to
 * viewModel.updateEpgSyncMode.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderEpgSyncMode

private class SecondaryUpdateEpgSyncMode(
    private val viewModel: ProviderSetupViewModel,
) : (ProviderEpgSyncMode) -> Unit {
    override fun invoke(mode: ProviderEpgSyncMode) = viewModel.updateEpgSyncMode(mode)
}
