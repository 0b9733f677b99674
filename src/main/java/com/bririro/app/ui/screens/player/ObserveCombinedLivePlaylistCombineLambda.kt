package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveCombinedLivePlaylistCombineLambda :
    suspend (FlowCollector<List<Any?>>, Array<List<Any?>>) -> Unit {
    override suspend operator fun invoke(p1: FlowCollector<List<Any?>>, p2: kotlin.Array<List<Any?>>): kotlin.Unit {
        // Joins the latest list of each source in array order; empty lists add nothing.
        return p1.emit(p2.flatMap { it })
    }

}
