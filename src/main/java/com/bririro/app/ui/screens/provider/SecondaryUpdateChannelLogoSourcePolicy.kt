/*
 * A file-private function object that passes each chosen channel logo source policy unchanged to
 * viewModel.updateChannelLogoSourcePolicy.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ChannelLogoSourcePolicy

private class SecondaryUpdateChannelLogoSourcePolicy(
    private val viewModel: ProviderSetupViewModel,
) : (ChannelLogoSourcePolicy) -> Unit {
    override fun invoke(policy: ChannelLogoSourcePolicy) = viewModel.updateChannelLogoSourcePolicy(policy)
}
