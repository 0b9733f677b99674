/*
 * Wraps viewModel.updateXtreamLiveSyncMode as a function object that passes each chosen Xtream
 * live sync mode through unchanged to the view model.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderXtreamLiveSyncMode

internal class PrimaryUpdateXtreamLiveSyncMode(
    private val viewModel: ProviderSetupViewModel,
) : (ProviderXtreamLiveSyncMode) -> Unit {
    override fun invoke(mode: ProviderXtreamLiveSyncMode) = viewModel.updateXtreamLiveSyncMode(mode)
}
