/*
 * Passes each emitted list to the downstream collector, forwarding an empty list as emptyList()
 * and any other list as the same instance.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

import kotlinx.coroutines.flow.FlowCollector

internal class SafeMovieSearchCollector<T>(
    private val downstream: FlowCollector<List<MovieBrowseEntity>>
) : FlowCollector<List<MovieBrowseEntity>> {

    override suspend fun emit(value: List<MovieBrowseEntity>) {
        if (value.isEmpty()) {
            downstream.emit(emptyList())
        } else {
            downstream.emit(value)
        }
    }
}
