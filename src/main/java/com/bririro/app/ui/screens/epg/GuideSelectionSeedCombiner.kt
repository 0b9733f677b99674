package com.bririro.app.ui.screens.epg

// The fifth combined value only triggers recomputation; its value is not used.
internal fun combineGuideSelectionSeed(
    requestedCategoryId: Long,
    startupSelectionId: Long?,
    requestedAnchorTime: Long,
    requestedFavoritesOnly: Boolean,
    ignored: Int
): GuideSelectionSeed = GuideSelectionSeed(
    requestedCategoryId = startupSelectionId ?: requestedCategoryId,
    anchorTime = requestedAnchorTime,
    favoritesOnly = requestedFavoritesOnly,
    isStartupSelection = startupSelectionId != null
)
