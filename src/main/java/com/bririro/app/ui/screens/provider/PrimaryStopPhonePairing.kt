package com.bririro.app.ui.screens.provider

/**
 * Wraps stopPhonePairing as a plain () -> Unit callback.
 */
private class PrimaryStopPhonePairing(
    private val viewModel: ProviderSetupViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.stopPhonePairing()
}
