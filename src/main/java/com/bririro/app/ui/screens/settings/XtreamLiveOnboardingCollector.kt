/*
 * Mirrors stored Xtream live onboarding states into the settings UI state as two per-provider
 * maps, one of phases and one of UI models. Each emission replaces both maps entirely, filtered
 * against the providers already held in state.
 */
package com.bririro.app.ui.screens.settings

import com.bririro.data.local.entity.XtreamLiveOnboardingStateEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class XtreamLiveOnboardingCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<List<XtreamLiveOnboardingStateEntity>> {
    override suspend fun emit(value: List<XtreamLiveOnboardingStateEntity>) {
        viewModel._uiState.update { state ->
            // Onboarding states of providers that are no longer listed are ignored
            val providerIds = state.providers.map { it.id }.toSet()
            // When several entries share a provider id, associate keeps the last one in the list
            // for both maps.
            state.copy(
                xtreamLiveOnboardingPhaseByProvider = value
                    .filter { it.providerId in providerIds }
                    .associate { it.providerId to it.phase },
                xtreamLiveOnboardingByProvider = value
                    .filter { it.providerId in providerIds }
                    .associate { it.providerId to it.toUiModel() }
            )
        }
    }
}
