/*
 * A file-private function object that passes each chosen Xtream live sync mode unchanged to
 * viewModel.updateXtreamLiveSyncMode.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderXtreamLiveSyncMode

private class SecondaryUpdateXtreamLiveSyncMode(
    private val viewModel: ProviderSetupViewModel,
) : (ProviderXtreamLiveSyncMode) -> Unit {
    override fun invoke(mode: ProviderXtreamLiveSyncMode) = viewModel.updateXtreamLiveSyncMode(mode)
}
