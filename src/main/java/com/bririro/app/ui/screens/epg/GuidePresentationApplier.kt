/*
 * Pushes a guide presentation into the view model's UI state. Without a base snapshot, only the
 * search, scheduled-only, channel mode and density settings change. With one, a display snapshot
 * is built from the base snapshot and those filters, and the whole guide state is replaced in a
 * single update.
 */
package com.bririro.app.ui.screens.epg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.applyGuidePresentation(
    presentation: GuidePresentationState,
    launchScope: CoroutineScope
) {
    val baseSnapshot = presentation.baseSnapshot
    // With no base snapshot, only the user's filter choices change, while channels, loading and
    // error fields keep their previous values.
    if (baseSnapshot == null) {
        _uiState.update {
            it.copy(
                searchQuery = presentation.searchQuery,
                scheduledOnly = presentation.scheduledOnly,
                channelMode = presentation.channelMode,
                density = presentation.density
            )
        }
        return
    }

    // Density is not passed to the builder and is only stored; channels, programs, counts and
    // staleness all come from this display snapshot.
    val displaySnapshot = buildGuideDisplaySnapshot(
        baseSnapshot = baseSnapshot,
        searchQuery = presentation.searchQuery,
        scheduledOnly = presentation.scheduledOnly,
        channelMode = presentation.channelMode
    )

    // On a state flow, update applies the copy atomically; a full snapshot also clears the
    // loading, refreshing and error fields.
    _uiState.update {
        it.copy(
            providerName = baseSnapshot.currentProviderName,
            providerSourceLabel = baseSnapshot.providerSourceLabel,
            providerArchiveSummary = baseSnapshot.providerArchiveSummary,
            categories = baseSnapshot.categories,
            selectedCategoryId = baseSnapshot.selectedCategoryId,
            searchQuery = presentation.searchQuery,
            scheduledOnly = presentation.scheduledOnly,
            channelMode = presentation.channelMode,
            density = presentation.density,
            parentalControlLevel = baseSnapshot.parentalControlLevel,
            showFavoritesOnly = baseSnapshot.showFavoritesOnly,
            favoriteChannelIds = baseSnapshot.favoriteChannelIds,
            channels = displaySnapshot.channels,
            programsByChannel = displaySnapshot.programsByChannel,
            isLoading = false,
            isRefreshing = false,
            errorMessage = null,
            totalChannelCount = displaySnapshot.totalChannelCount,
            channelsWithSchedule = displaySnapshot.channelsWithSchedule,
            failedScheduleCount = baseSnapshot.failedScheduleCount,
            lastUpdatedAt = baseSnapshot.lastUpdatedAt,
            isGuideStale = displaySnapshot.isGuideStale,
            guideAnchorTime = baseSnapshot.guideAnchorTime,
            guideWindowStart = baseSnapshot.guideWindowStart,
            guideWindowEnd = baseSnapshot.guideWindowEnd,
            hasMoreChannels = baseSnapshot.hasMoreChannels
        )
    }
}
