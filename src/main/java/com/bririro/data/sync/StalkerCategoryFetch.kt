/*
 * Runs one attempt's page fetch inside withStalkerFetchPermit for the provider and pairs the
 * outcome with that attempt.
 */
package com.bririro.data.sync

import com.bririro.data.remote.stalker.StalkerProvider
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider

internal suspend fun SyncManager.fetchStalkerCategory(
    attempt: StalkerCategoryFetchAttempt,
    provider: Provider,
    api: StalkerProvider,
    contentType: ContentType
): StalkerCategoryFetchResult {
    val result = withStalkerFetchPermit(provider) {
        fetchStalkerPage(
            api = api,
            contentType = contentType,
            attempt = attempt
        )
    }

    // Pairing lets callers tie each concurrent result back to its category and page.
    return StalkerCategoryFetchResult(
        attempt = attempt,
        result = result
    )
}
