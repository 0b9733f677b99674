/*
 * A file-private function object that passes each chosen guide source policy unchanged to
 * viewModel.updateGuideSourcePolicy.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.GuideSourcePolicy

private class SecondaryUpdateGuideSourcePolicy(
    private val viewModel: ProviderSetupViewModel,
) : (GuideSourcePolicy) -> Unit {
    override fun invoke(policy: GuideSourcePolicy) = viewModel.updateGuideSourcePolicy(policy)
}
