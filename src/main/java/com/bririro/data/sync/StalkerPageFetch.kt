/*
 * Takes an attempt's category ID and next page and passes them, with the API and content type, to
 * fetchStalkerSummaryPageWithRecovery.
 */
package com.bririro.data.sync

import com.bririro.data.remote.stalker.StalkerProvider
import com.bririro.domain.model.ContentType

internal suspend fun SyncManager.fetchStalkerPage(
    api: StalkerProvider,
    contentType: ContentType,
    attempt: StalkerCategoryFetchAttempt
) = fetchStalkerSummaryPageWithRecovery(
    api = api,
    contentType = contentType,
    categoryId = attempt.category.categoryId,
    page = attempt.nextPage
)
