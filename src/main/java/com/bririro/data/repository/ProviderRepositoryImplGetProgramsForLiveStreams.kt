/*
 * Fetches guide programs for one live stream and pairs the result with its request, so results
 * from several streams can be matched back to them.
 */
package com.bririro.data.repository

import com.bririro.data.remote.xtream.XtreamProvider
import com.bririro.domain.model.Program
import com.bririro.domain.model.Result
import com.bririro.domain.repository.LiveStreamProgramRequest

internal suspend fun ProviderRepositoryImpl.fetchLiveStreamPrograms(
    request: LiveStreamProgramRequest,
    providerId: Long,
    limit: Int,
    providerContextResult: Result<XtreamProvider>
): Pair<LiveStreamProgramRequest, Result<List<Program>>> {
    val streamId = request.streamId
    val epgChannelId = request.epgChannelId
    // providerContextResult must be Result.Success; any other Result fails this cast with
    // ClassCastException before fetchXtreamProgramsForLiveStream is called.
    return request to fetchXtreamProgramsForLiveStream(
        providerId = providerId,
        streamId = streamId,
        epgChannelId = epgChannelId,
        limit = limit,
        providerContext = (providerContextResult as Result.Success).data
    )
}
