/*
 * Wraps the view model's channel logo source policy update as a function object that passes the
 * chosen policy through unchanged.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ChannelLogoSourcePolicy

internal class PrimaryUpdateChannelLogoSourcePolicy(
    private val viewModel: ProviderSetupViewModel,
) : (ChannelLogoSourcePolicy) -> Unit {
    override fun invoke(policy: ChannelLogoSourcePolicy) = viewModel.updateChannelLogoSourcePolicy(policy)
}
