/*
 * Streams a provider's in-progress playback history for movies or series, passing the chosen
 * scope's content types and the limit to the repository.
 */
package com.bririro.domain.usecase

import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.Flow

/**
 * SERIES matches both whole series and single episodes, so history rows saved under either type
 * are returned for the series scope.
 */
enum class ContinueWatchingScope(val contentTypes: List<ContentType>) {
    MOVIES(listOf(ContentType.MOVIE)),
    SERIES(listOf(ContentType.SERIES, ContentType.SERIES_EPISODE)),
}

/** Started and unfinished items of one provider, newest first. */
class GetContinueWatchingUseCase(private val playbackHistoryRepository: PlaybackHistoryRepositoryImpl) {
    operator fun invoke(providerId: Long, limit: Int, scope: ContinueWatchingScope): Flow<List<PlaybackHistory>> =
        playbackHistoryRepository.getInProgress(providerId, scope.contentTypes, limit)
}
