/*
 * Bundles the optional base snapshot with the presentation settings and trims the search query, so
 * "  news " is stored as "news".
 */
package com.bririro.app.ui.screens.epg

internal fun combineGuidePresentation(
    baseSnapshot: GuideBaseSnapshot?,
    searchQuery: String,
    scheduledOnly: Boolean,
    channelMode: GuideChannelMode,
    density: GuideDensity
): GuidePresentationState {
    return GuidePresentationState(
        baseSnapshot = baseSnapshot,
        searchQuery = searchQuery.trim(),
        scheduledOnly = scheduledOnly,
        channelMode = channelMode,
        density = density
    )
}
