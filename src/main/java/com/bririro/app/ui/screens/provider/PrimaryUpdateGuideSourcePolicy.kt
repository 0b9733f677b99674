/*
 * Wraps viewModel.updateGuideSourcePolicy as a function object that passes each chosen guide
 * source policy through unchanged.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.GuideSourcePolicy

internal class PrimaryUpdateGuideSourcePolicy(
    private val viewModel: ProviderSetupViewModel,
) : (GuideSourcePolicy) -> Unit {
    override fun invoke(policy: GuideSourcePolicy) = viewModel.updateGuideSourcePolicy(policy)
}
