/*
 * Routes the paired active source and provider to a guide observer, or resets the guide when
 * neither exists. A provider source resolves its Provider first. A combined M3U source observes by
 * profile id. Each branch updates selectedProfileId before observing.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Provider
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.dispatchGuideBase(pair: Pair<com.bririro.domain.model.ActiveLiveSource?, Provider?>) {
    val (activeSource, activeProvider) = pair
    // With nothing active, the pending fallback job is cancelled and the state is reset to an
    // empty guide with an error code and a window from one hour back to six hours ahead.
    if (activeSource == null && activeProvider == null) {
        guideFallbackJob?.cancel()
        baseGuideSnapshot.value = null
        _uiState.update { state ->
            state.copy(
                providerId = null,
                providerName = "",
                providerSourceLabel = "",
                selectedProfileId = null,
                categories = emptyList(),
                channels = emptyList(),
                programsByChannel = emptyMap(),
                isLoading = false,
                isLoadingCategories = false,
                errorMessage = "NO_ACTIVE_PROVIDER",
                totalChannelCount = 0,
                channelsWithSchedule = 0,
                channelsWithoutSchedule = 0,
                footerHint = null,
                isLoadingGuideWindow = false,
                guideAnchorTime = System.currentTimeMillis(),
                guideWindowStart = System.currentTimeMillis() - HOUR_MS,
                guideWindowEnd = System.currentTimeMillis() + 6 * HOUR_MS
            )
        }
        return
    }
    when (activeSource) {
        is com.bririro.domain.model.ActiveLiveSource.ProviderSource -> {
            _uiState.update { it.copy(selectedProfileId = null) }
            // The paired provider is reused only when its id matches. Otherwise the repository is
            // asked, and a null result returns without observing anything.
            val resolvedProvider = activeProvider?.takeIf { provider -> provider.id == activeSource.providerId }
                ?: providerRepository.getProvider(activeSource.providerId)
                ?: return
            observeSingleProviderGuide(resolvedProvider)
        }
        is com.bririro.domain.model.ActiveLiveSource.CombinedM3uSource -> {
            _uiState.update { it.copy(selectedProfileId = activeSource.profileId) }
            observeCombinedGuide(activeSource.profileId)
        }
        // A null source paired with a provider lands here and does nothing.
        null -> Unit
    }
}
