/*
 * Loads programs for the first page of a chosen channel set and publishes them as a guide
 * snapshot. It then schedules fallback enrichment and a prefetch of the next page. Both scheduled
 * steps reuse the same visible channels and window as the load, so they describe the same page.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Category
import com.bririro.domain.model.Provider

internal suspend fun EpgViewModel.applyGuideChannelSelection(
    channelSelection: GuideChannelSelection,
    provider: Provider,
    request: GuideBaseRequest,
    providerSourceLabel: String,
    providerArchiveSummary: String,
    categories: List<Category>
) {
    // Only the first GUIDE_PAGE_SIZE channels get programs here, while publishGuideSnapshot still
    // receives the whole channelSelection.
    val visibleChannels = channelSelection.channels.take(GUIDE_PAGE_SIZE)
    val guideResult = loadGuidePrograms(
        providerId = provider.id,
        channels = visibleChannels,
        windowStartMillis = request.windowStart,
        windowEndMillis = request.windowEnd
    )
    publishGuideSnapshot(
        providerId = provider.id,
        providerName = provider.name,
        providerSourceLabel = providerSourceLabel,
        providerArchiveSummary = providerArchiveSummary,
        categories = categories,
        request = request,
        channelSelection = channelSelection,
        guideResult = guideResult
    )
    // The context records the visible channel ids alongside the category, anchor time and window,
    // so enrichment is tied to exactly this page and request.
    scheduleGuideFallbackEnrichment(
        context = GuideFallbackContext(
            providerId = provider.id,
            selectedCategoryId = request.resolvedCategoryId,
            anchorTime = request.anchorTime,
            windowStartMillis = request.windowStart,
            windowEndMillis = request.windowEnd,
            channelIds = visibleChannels.map { it.id }
        ),
        channels = visibleChannels,
        guidePrograms = guideResult.programsByChannel
    )
    // The prefetch is scheduled only if a snapshot exists after publishing; a null snapshot skips
    // it.
    baseGuideSnapshot.value?.let(::schedulePrefetchNextPage)
    finalizeStartupCategory(request.resolvedCategoryId)
}
