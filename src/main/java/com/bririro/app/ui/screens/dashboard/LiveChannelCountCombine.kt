/*
 * Adds up the integer counts it receives and emits the total as a single value; an empty array
 * emits 0.
 */
package com.bririro.app.ui.screens.dashboard

import kotlinx.coroutines.flow.FlowCollector

internal class LiveChannelCountCombine {
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(collector: FlowCollector<Any?>, values: Array<Any?>) {
        val counts = values as Array<Int>
        collector.emit(counts.sum())
    }
}
