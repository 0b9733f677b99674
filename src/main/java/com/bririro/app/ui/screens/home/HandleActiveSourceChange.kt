/*
 * Switches the home screen to a new active live source: it stops the running channel job, resets
 * the home UI state and starts loading for the chosen source. There are three branches: a combined
 * M3U profile, a single provider, or no source. The first two set isLoading and hand off to the
 * category, channel and recent-channel loaders, while null leaves an idle, empty screen. The
 * function writes shared view-model state: _uiState, _localChannels, combinedCategoriesById and
 * the channelsJob and recentChannelsJob handles.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Provider
import kotlinx.coroutines.flow.update

/**
 * Switches the home screen to a new source. Every branch clears categories, selection, channels and
 * focus so rows from the previous source never linger.
 */
internal suspend fun HomeViewModel.handleActiveSourceChange(activeSourceState: Pair<ActiveLiveSource?, Provider?>) {
    val (activeSource, activeProvider) = activeSourceState
    // channelsJob is cancelled ahead of every branch, including null and the early return below,
    // so work tied to the previous source stops before state is cleared.
    channelsJob?.cancel()
    when (val source = activeSource) {
        is ActiveLiveSource.CombinedM3uSource -> {
            // A missing profile still switches modes: the label falls back to "Combined M3U" and
            // combinedProviders becomes empty.
            val profile = combinedM3uRepository.getProfile(source.profileId)
            combinedCategoriesById = emptyMap()
            _uiState.update {
                it.copy(
                    activeSourceKey = source,
                    currentProvider = null,
                    sourceLabel = profile?.name ?: "Combined M3U",
                    isCombinedMode = true,
                    combinedProviders = profile?.members.orEmpty(),
                    categories = emptyList(),
                    selectedCategory = null,
                    channels = emptyList(),
                    filteredChannels = emptyList(),
                    isLoading = true,
                    isVodLoading = false,
                    isSeriesLoading = false,
                    focusedCategoryId = null,
                    focusedChannel = null,
                    lastFocusedUtilityRow = null,
                    preferredHistoryFocusChannelId = null
                )
            }
            // The state update above runs first, so currentCombinedProviderIds() is called only
            // after combinedProviders holds the new profile's members.
            recentChannelsJob?.cancel()
            recentChannelsJob = null
            _localChannels.value = emptyList()
            observeCombinedRecentChannels(currentCombinedProviderIds())
            loadCombinedCategoriesAndChannels(source.profileId)
        }

        is ActiveLiveSource.ProviderSource -> {
            // The passed provider is reused only when its id matches the source; otherwise it is
            // fetched. For example, passed provider "a" with source "b" looks up "b", and if the
            // repository returns null the function exits with UI state untouched.
            val provider = activeProvider
                ?.takeIf { it.id == source.providerId }
                ?: providerRepository.getProvider(source.providerId)
                ?: return
            // Category unlocks for this provider are cleared every time it becomes the active
            // source.
            parentalControlManager.clearUnlockedCategories(provider.id)
            combinedCategoriesById = emptyMap()
            _uiState.update {
                it.copy(
                    currentProvider = provider,
                    activeSourceKey = source,
                    sourceLabel = provider.name,
                    isCombinedMode = false,
                    combinedProviders = emptyList(),
                    categories = emptyList(),
                    selectedCategory = null,
                    channels = emptyList(),
                    filteredChannels = emptyList(),
                    isLoading = true,
                    isVodLoading = false,
                    isSeriesLoading = false,
                    focusedCategoryId = null,
                    focusedChannel = null,
                    lastFocusedUtilityRow = null,
                    preferredHistoryFocusChannelId = null
                )
            }
            _localChannels.value = emptyList()
            loadCategoriesAndChannels(provider.id)
            observeRecentChannels(provider.id)
            // The provider id is saved as the last active one only after its loads have started,
            // and the combined branch saves nothing.
            preferencesRepository.setLastActiveProviderId(provider.id)
        }

        // With no source, nothing is loaded, so isLoading is false and the label is blank rather
        // than a fallback name.
        null -> {
            recentChannelsJob?.cancel()
            recentChannelsJob = null
            combinedCategoriesById = emptyMap()
            _localChannels.value = emptyList()
            _uiState.update {
                it.copy(
                    currentProvider = null,
                    activeSourceKey = null,
                    sourceLabel = "",
                    isCombinedMode = false,
                    combinedProviders = emptyList(),
                    categories = emptyList(),
                    selectedCategory = null,
                    channels = emptyList(),
                    filteredChannels = emptyList(),
                    isLoading = false,
                    isVodLoading = false,
                    isSeriesLoading = false,
                    focusedCategoryId = null,
                    focusedChannel = null,
                    lastFocusedUtilityRow = null,
                    preferredHistoryFocusChannelId = null
                )
            }
        }
    }
}
