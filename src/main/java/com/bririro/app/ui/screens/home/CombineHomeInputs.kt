/*
 * Bundles the channel list, favorites and program map into one Triple, passing each argument
 * through unchanged and in the same order.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Program

internal fun combineHomeInputs(
    channels: List<Channel>,
    favorites: List<Favorite>,
    epgProgramMap: Map<String, Program>
): Triple<List<Channel>, List<Favorite>, Map<String, Program>> {
    return Triple(channels, favorites, epgProgramMap)
}
