/*
 * Runs each emitted channel list through rankSearchResults with the query, keyed by each channel's
 * name, and forwards the result downstream.
 */
package com.bririro.data.repository

import com.bririro.data.util.rankSearchResults
import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class SearchChannelsCollector(
    private val downstream: FlowCollector<List<Channel>>,
    private val query: String
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        downstream.emit(rankSearchResults(value, query) { it.name })
    }
}
