/*
 * Waits for a prefetched channel page and appends it to the current guide snapshot. A page is
 * dropped if the provider or category has changed meanwhile. On success it schedules the next
 * prefetch, so pages keep chaining.
 */
package com.bririro.app.ui.screens.epg

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.awaitMoreChannelsPage(
    nextPageDeferred: Deferred<GuidePrefetchedPage?>,
    loadedState: GuideBaseSnapshot
) {
    // Suspends until the prefetch finishes; a null result means no more channels.
    val nextPage = nextPageDeferred.await()
    if (nextPage == null) {
        // No further page available: stop paging.
        baseGuideSnapshot.update { current ->
            current?.copy(
                hasMoreChannels = false
            )
        }
        return
    }

    val latestState = baseGuideSnapshot.value ?: return
    // A page fetched for an older provider or category is discarded, and hasMoreChannels is left
    // as it is.
    if (latestState.selectedCategoryId != loadedState.selectedCategoryId ||
        latestState.providerId != loadedState.providerId
    ) {
        return
    }

    val mergedChannels = latestState.visibleChannels + nextPage.channels
    baseGuideSnapshot.update { current ->
        current?.copy(
            visibleChannels = mergedChannels,
            channels = mergedChannels,
            baseProgramsByChannel = current.baseProgramsByChannel + nextPage.programs.programsByChannel,
            nextLiveOffset = nextPage.nextRawOffset,
            hasMoreChannels = nextPage.channels.size >= GUIDE_PAGE_SIZE
        )
    }
    baseGuideSnapshot.value?.let(::schedulePrefetchNextPage)
}
