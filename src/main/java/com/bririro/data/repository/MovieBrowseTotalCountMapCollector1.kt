package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted list becomes its size, so three movies emit 3 and an empty list emits 0.
 */
class MovieBrowseTotalCountMapCollector1<T>(
    private val collector: FlowCollector<Int>
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        this.collector.emit(value.size)
    }
}
