package com.bririro.app.ui.model

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie

// The player's collectors keep their requested ids untyped; an entry that is not a Long matches nothing.

@JvmName("orderedChannelsByUntypedRawIds")
fun List<Channel>.orderedByRequestedRawIds(ids: List<*>): List<Channel> = orderedByRequestedRawIds(ids.filterIsInstance<Long>())

@JvmName("orderedMoviesByUntypedRawIds")
fun List<Movie>.orderedByRequestedRawIds(ids: List<*>): List<Movie> {
    val byId = associateBy { it.id }
    return ids.mapNotNull { byId[it as? Long] }.distinctBy { it.id }
}
