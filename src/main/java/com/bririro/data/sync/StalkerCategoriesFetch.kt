/*
 * Fetches one page for each category attempt concurrently, delegating every attempt to
 * fetchStalkerCategory and returning the results in the same order as the attempts.
 */
package com.bririro.data.sync

import com.bririro.data.remote.stalker.StalkerProvider
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun SyncManager.fetchStalkerCategories(
    attempts: List<StalkerCategoryFetchAttempt>,
    provider: Provider,
    api: StalkerProvider,
    contentType: ContentType
): List<StalkerCategoryFetchResult> {
    // coroutineScope waits for every child; if any fetch throws, the remaining fetches are
    // cancelled and the exception propagates.
    return coroutineScope {
        attempts.map { attempt ->
            async {
                fetchStalkerCategory(
                    attempt = attempt,
                    provider = provider,
                    api = api,
                    contentType = contentType
                )
            }
        }.awaitAll()
    }
}
