/*
 * Flattens the latest lists from all combined sources into one list, in array order, and emits it
 * downstream.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveCombinedLivePlaylistCombineLambda :
    suspend (FlowCollector<List<Any?>>, Array<List<Any?>>) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<List<Any?>>, lists: Array<List<Any?>>): Unit {
        return collector.emit(lists.flatMap { it })
    }

}
