/*
 * Builds a GuideSelectionRequest from a pair of a seed and a parental control level, plus the
 * unlocked category IDs. It copies the seed's fields and maps isStartupSelection to startup.
 */
package com.bririro.app.ui.screens.epg

internal fun buildGuideSelectionRequest(
    input: Pair<GuideSelectionSeed, Int>,
    unlockedCategoryIds: Set<Long>
): GuideSelectionRequest {
    val (initialSelection, parentalControlLevel) = input
    return GuideSelectionRequest(
        requestedCategoryId = initialSelection.requestedCategoryId,
        anchorTime = initialSelection.anchorTime,
        favoritesOnly = initialSelection.favoritesOnly,
        parentalControlLevel = parentalControlLevel,
        unlockedCategoryIds = unlockedCategoryIds,
        startup = initialSelection.isStartupSelection
    )
}
