package com.bririro.app.ui.screens.epg

// The fifth combined value only triggers recomputation; its value is not used.
internal fun combineGuideSelectionSeed(
    requestedCategoryId: Long,
    startupSelectionId: Long?,
    requestedAnchorTime: Long,
    requestedFavoritesOnly: Boolean,
    ignored: Int
): GuideSelectionSeed = GuideSelectionSeed(
    groupId = startupSelectionId ?: requestedCategoryId,
    initialAnchorTime = requestedAnchorTime,
    favoritesOnly = requestedFavoritesOnly,
    selectionLoaded = startupSelectionId != null
)
