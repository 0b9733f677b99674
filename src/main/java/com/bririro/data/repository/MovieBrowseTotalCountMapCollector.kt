package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted list becomes its size, so three movies emit 3 and an empty list emits 0.
 * Forwards only the list size, for example 0 for an empty list.
 */
class MovieBrowseTotalCountMapCollector<T>(
    private val collector: FlowCollector<Int>
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        this.collector.emit(value.size)
    }
}
