package com.bririro.app.ui.screens.home

/**
 * Packs the three inputs, unchanged, into one Triple so they travel as a single value.
 */
internal fun combineHomeInputs(
    channels: List<com.bririro.domain.model.Channel>,
    favorites: List<com.bririro.domain.model.Favorite>,
    epgProgramMap: Map<String, com.bririro.domain.model.Program>
): Triple<List<com.bririro.domain.model.Channel>, List<com.bririro.domain.model.Favorite>, Map<String, com.bririro.domain.model.Program>> {
    return Triple(channels, favorites, epgProgramMap)
}
