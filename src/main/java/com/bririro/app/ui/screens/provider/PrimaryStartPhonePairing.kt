/*
 * A no-argument function object that forwards each call to viewModel.startPhonePairing.
 */
package com.bririro.app.ui.screens.provider

internal class PrimaryStartPhonePairing(
    private val viewModel: ProviderSetupViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.startPhonePairing()
}
