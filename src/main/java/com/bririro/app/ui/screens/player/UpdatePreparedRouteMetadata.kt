/*
 * Looks up the series, season and episode identity for the prepared route, then reloads the series
 * episode context only when that identity differs from the one the view model currently holds.
 */
package com.bririro.app.ui.screens.player

internal suspend fun PlayerViewModel.updatePreparedRouteMetadata(
    providerId: Long,
    internalChannelId: Long,
    normalizedSeriesId: Long?,
    seasonNumber: Int?,
    episodeNumber: Int?,
    requestVersion: Long
) {
    // If the lookup yields no identity, the function returns and leaves the current context
    // untouched.
    val identity = resolveSeriesEpisodeIdentity(
        providerId = providerId,
        internalChannelId = internalChannelId,
        seriesId = normalizedSeriesId,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        identityLookup = seriesRepository::getEpisodeRouteIdentity
    ) ?: return
    val resolvedSeriesId = identity.seriesId
    val identityChanged = currentSeriesId != resolvedSeriesId ||
        currentSeasonNumber != identity.seasonNumber ||
        currentEpisodeNumber != identity.episodeNumber
    // A difference in any one of the three values triggers a reload, so the same series and season
    // with episode 4 instead of 3 reloads.
    if (!identityChanged) return
    loadSeriesEpisodeContext(
        requestVersion = requestVersion,
        providerId = providerId,
        seriesId = resolvedSeriesId,
        currentEpisodeId = internalChannelId,
        seasonNumber = identity.seasonNumber,
        episodeNumber = identity.episodeNumber
    )
}
