/*
 * Wraps viewModel.updateEpgSyncMode as a function object that passes the chosen sync mode through
 * unchanged.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderEpgSyncMode

internal class PrimaryUpdateEpgSyncMode(
    private val viewModel: ProviderSetupViewModel,
) : (ProviderEpgSyncMode) -> Unit {
    override fun invoke(mode: ProviderEpgSyncMode) = viewModel.updateEpgSyncMode(mode)
}
