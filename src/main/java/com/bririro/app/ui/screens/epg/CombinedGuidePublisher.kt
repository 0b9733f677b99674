/*
 * Publishes the combined M3U guide. It loads programmes for the first page of selected channels,
 * publishes a snapshot with a fixed 0L id and combined-playlist labels, then schedules fallback
 * enrichment before finalizing the startup category. The load must come first because both the
 * snapshot and the enrichment consume its result.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Category

internal suspend fun EpgViewModel.publishCombinedGuide(
    selection: GuideChannelSelection,
    profileName: String,
    categories: List<Category>,
    baseRequest: GuideBaseRequest
) {
    // Programmes are only loaded for the first 60 channels of the selection.
    val visibleChannels = selection.channels.take(GUIDE_PAGE_SIZE)
    val guideResult = loadCombinedGuidePrograms(visibleChannels, baseRequest.windowStart, baseRequest.windowEnd)
    publishGuideSnapshot(
        0L,
        profileName,
        "Combined M3U",
        "Guide data is merged from each member playlist's own EPG sources.",
        categories,
        baseRequest,
        selection,
        guideResult
    )
    // The context's channel ids come from the same visible page, so enrichment covers only
    // channels whose programmes were just loaded.
    scheduleGuideFallbackEnrichment(
        GuideFallbackContext(
            0L,
            baseRequest.resolvedCategoryId,
            baseRequest.anchorTime,
            baseRequest.windowStart,
            baseRequest.windowEnd,
            visibleChannels.map { it.id }
        ),
        visibleChannels,
        guideResult.programsByChannel
    )
    finalizeStartupCategory(baseRequest.resolvedCategoryId)
}
