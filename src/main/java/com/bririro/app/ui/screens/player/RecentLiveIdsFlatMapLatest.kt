/*
 * Forwards the recent live id stream for the effective combined provider ids, with 12 passed as
 * its second argument, to the receiving collector.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class RecentLiveIdsFlatMapLatest(
    private val model: PlayerViewModel
) {
    suspend fun FlowCollector<Any?>.transform(providerIds: List<Long>) {
        emitAll(
            model.observeRecentLiveIds(
                model.effectiveCombinedProviderIds(providerIds),
                12
            )
        )
    }
}
