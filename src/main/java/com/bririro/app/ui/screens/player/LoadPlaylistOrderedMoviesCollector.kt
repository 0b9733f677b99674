/*
 * Casts each emitted value to a list of movies, reorders it with orderedByRequestedRawIds against
 * ids, and emits that reordered list downstream, once per upstream value.
 */
package com.bririro.app.ui.screens.player

import com.bririro.app.ui.model.orderedByRequestedRawIds
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class LoadPlaylistOrderedMoviesCollector<T>(
    private val downstream: FlowCollector<Any?>,
    private val ids: List<Long>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val list = value as List<com.bririro.domain.model.Movie>
        downstream.emit(list.orderedByRequestedRawIds(ids))
    }
}
