/*
 * Passes each emitted list through applyCombinedSourceProviderFilter with the view model and
 * forwards the result to the wrapped collector.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveCombinedLivePlaylistMapCollector(
    private val collector: FlowCollector<List<@JvmSuppressWildcards Any?>>,
    private val model: PlayerViewModel
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        collector.emit(applyCombinedSourceProviderFilter(model, value))
    }
}
