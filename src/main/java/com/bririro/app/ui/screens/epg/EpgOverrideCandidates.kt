/*
 * Refreshes the override-dialog state for one channel. It looks up candidates for the query and,
 * only when asked, re-reads the channel's mapping, then writes both in one state update that
 * clears loading, saving and error.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel

import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.loadEpgOverrideCandidates(
    refreshMapping: Boolean,
    channel: Channel,
    query: String
) {
    // When refreshMapping is false, the mapping already held in state is reused and the repository
    // is not asked again.
    val currentMapping = if (refreshMapping) {
        epgSourceRepository.getChannelMapping(channel.providerId, channel.id)
    } else {
        _overrideUiState.value.currentMapping
    }
    val candidates = epgSourceRepository.getOverrideCandidates(channel.providerId, query)
    _overrideUiState.update {
        it.copy(
            channel = channel,
            currentMapping = currentMapping,
            query = query,
            candidates = candidates,
            isLoading = false,
            isSaving = false,
            error = null
        )
    }
}
