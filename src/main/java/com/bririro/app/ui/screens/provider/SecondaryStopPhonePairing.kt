/*
 * A file-private no-argument function object that forwards each call to
 * viewModel.stopPhonePairing.
 */
package com.bririro.app.ui.screens.provider

private class SecondaryStopPhonePairing(
    private val viewModel: ProviderSetupViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.stopPhonePairing()
}
