package com.bririro.app.ui.screens.player

internal suspend fun PlayerViewModel.loadPreparedSeriesEpisodeContext(
    requestVersion: Long,
    providerId: Long,
    internalChannelId: Long,
    seasonNumber: Int?,
    episodeNumber: Int?
) {
    val resolvedSeriesId = currentSeriesId ?: -1L
    loadSeriesEpisodeContext(
        requestVersion = requestVersion,
        providerId = providerId,
        seriesId = resolvedSeriesId,
        // Prefer a positive stable episode id, otherwise fall back to the channel id
        currentEpisodeId = currentStableEpisodeId?.takeIf { it > 0L } ?: internalChannelId,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber
    )
}
