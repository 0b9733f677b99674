/*
 * Builds favorite UI rows by matching the ordered favorites against history, channels, movies and
 * series, each looked up by id. Rows keep the order of the favorites list. A favorite whose
 * content is not in its matching list is dropped, and episode favorites never produce a row. The
 * last-watched time comes from the history entry that matches the content type, the id and the
 * provider of the found content.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.app.ui.model.associateByAnyRawId
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Movie
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Series
import com.bririro.domain.usecase.GetCustomCategoriesUseCase

internal class FavoriteItemsCombiner(
    private val orderedFavorites: List<Favorite>
) {
    fun combine(
        recentHistory: List<PlaybackHistory>,
        channels: List<Channel>,
        movies: List<Movie>,
        series: List<Series>
    ): List<FavoriteUiModel> {
        // The key includes the provider, so the same id under different providers stays apart.
        // When several entries share a key, associateBy keeps the last one.
        val historyByKey = recentHistory.associateBy { Triple(it.contentType, it.contentId, it.providerId) }
        val channelsById = channels.associateByAnyRawId()
        val moviesById = movies.associateBy(Movie::id)
        val seriesById = series.associateBy(Series::id)

        // The index counts every favorite, including ones later dropped, so the "Channel N"
        // numbers can skip values. For example, a movie at index 0 and a channel at index 1 gives
        // the subtitle "Channel 2".
        return orderedFavorites.mapIndexedNotNull { index, favorite ->
            when (favorite.contentType) {
                ContentType.LIVE -> {
                    // With no matching history, lastWatchedAt falls back to 0. Only live rows set
                    // groupId and isGrouped: a favorite's groupId is negated, and an ungrouped
                    // favorite gets the favorites category id.
                    channelsById[favorite.contentId]?.let { channel ->
                        FavoriteUiModel(
                            favorite = favorite,
                            title = channel.name,
                            subtitle = "Channel ${index + 1}",
                            lastWatchedAt = historyByKey[Triple(favorite.contentType, favorite.contentId, channel.providerId)]?.lastWatchedAt ?: 0L,
                            streamUrl = channel.streamUrl,
                            providerId = channel.providerId,
                            categoryId = channel.categoryId,
                            epgChannelId = channel.epgChannelId,
                            groupId = favorite.groupId?.let { -it } ?: GetCustomCategoriesUseCase.FAVORITES_CATEGORY_ID,
                            isGrouped = true
                        )
                    }
                }
                ContentType.MOVIE -> {
                    moviesById[favorite.contentId]?.let { movie ->
                        FavoriteUiModel(
                            favorite = favorite,
                            title = movie.name,
                            subtitle = "Movie",
                            lastWatchedAt = historyByKey[Triple(favorite.contentType, favorite.contentId, movie.providerId)]?.lastWatchedAt ?: 0L,
                            streamUrl = movie.streamUrl,
                            providerId = movie.providerId,
                            categoryId = movie.categoryId
                        )
                    }
                }
                ContentType.SERIES -> {
                    // Series rows get an empty stream URL and leave the category unset.
                    seriesById[favorite.contentId]?.let { series ->
                        FavoriteUiModel(
                            favorite = favorite,
                            title = series.name,
                            subtitle = "Series",
                            lastWatchedAt = historyByKey[Triple(favorite.contentType, favorite.contentId, series.providerId)]?.lastWatchedAt ?: 0L,
                            streamUrl = "",
                            providerId = series.providerId
                        )
                    }
                }
                ContentType.SERIES_EPISODE -> null
            }
        }
    }
}
