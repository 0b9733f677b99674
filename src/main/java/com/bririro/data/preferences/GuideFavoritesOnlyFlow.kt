/*
 * Wraps an upstream Boolean flow and passes every value it emits to the collector unchanged,
 * collecting the upstream afresh on each collect call.
 */
package com.bririro.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideFavoritesOnlyFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(object : FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(value)
            }
        })
    }
}
