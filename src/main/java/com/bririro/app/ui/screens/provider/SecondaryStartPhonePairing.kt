/*
 * A file-private no-argument function object that forwards each call to
 * viewModel.startPhonePairing.
 */
package com.bririro.app.ui.screens.provider

private class SecondaryStartPhonePairing(
    private val viewModel: ProviderSetupViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.startPhonePairing()
}
