/*
 * Wraps a downstream collector and forwards each emitted list of browse entities to it;
 * safeSeriesSearchFlow wraps its own receiver collector in this.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity

import kotlinx.coroutines.flow.FlowCollector

internal class SafeSeriesSearchCollector(
    private val flow: FlowCollector<List<SeriesBrowseEntity>>
) : FlowCollector<List<SeriesBrowseEntity>> {
    override suspend fun emit(value: List<SeriesBrowseEntity>) {
        // An empty incoming list is forwarded as a new emptyList() rather than the incoming list.
        if (value.isEmpty()) {
            flow.emit(emptyList())
        } else {
            flow.emit(value)
        }
    }
}
