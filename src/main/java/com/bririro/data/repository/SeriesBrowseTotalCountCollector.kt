/*
 * Turns each emitted list into its element count and forwards only that count downstream.
 */
package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal class SeriesBrowseTotalCountCollector<T>(
    private val collector: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as List<*>).size)
    }
}
