package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only the list size, for example 0 for an empty list.
 */
class MovieBrowseTotalCountMapCollector2<T>(
    private val collector: FlowCollector<Int>
) : FlowCollector<List<T>> {

    override suspend fun emit(value: List<T>) {
        this.collector.emit(value.size)
    }

}
