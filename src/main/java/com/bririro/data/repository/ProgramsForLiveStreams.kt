/*
 * Loads programs for each live-stream request concurrently, then writes all successfully fetched
 * programs to the cache grouped by channel and refreshes EPG metadata before returning each
 * request's result, failures included.
 */
package com.bririro.data.repository

import com.bririro.data.remote.xtream.XtreamProvider
import com.bririro.domain.model.Program
import com.bririro.domain.model.Result
import com.bririro.domain.repository.LiveStreamProgramRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadProgramsForLiveStreams(
    normalizedRequests: List<LiveStreamProgramRequest>,
    impl: ProviderRepositoryImpl,
    providerId: Long,
    limit: Int,
    providerContextResult: Result<XtreamProvider>
): Map<LiveStreamProgramRequest, Result<List<Program>>> {
    // At most four requests run at the same time.
    val requestDispatcher = Dispatchers.IO.limitedParallelism(4)
    // awaitAll keeps input order, and each element is a request paired with its fetch result.
    val results = normalizedRequests.map { request ->
        async(requestDispatcher) {
            impl.fetchLiveStreamPrograms(
                request = request,
                providerId = providerId,
                limit = limit,
                providerContextResult = providerContextResult
            )
        }
    }.awaitAll()

    val cachedPrograms = results
        .mapNotNull { (it.second as? Result.Success<List<Program>>)?.data }
        .flatten()

    // If no request succeeded, or every success was an empty list, the cache write and metadata
    // refresh are skipped.
    if (cachedPrograms.isNotEmpty()) {
        impl.cacheProgramsForChannels(cachedPrograms.groupBy { it.channelId }, providerId)
        impl.refreshCachedEpgMetadata(providerId)
    }

    // If a request appears more than once, toMap keeps the last pair's result.
    return results.toMap()
}
