/*
 * Forwards non-empty search result lists unchanged, while an empty list is replaced by every list
 * the fallback flow emits, collected to completion before the next source value.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ChannelBrowseEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class SafeSearchCollector(
    private val downstream: FlowCollector<List<ChannelBrowseEntity>>,
    private val fallback: () -> Flow<List<ChannelBrowseEntity>>
) : FlowCollector<List<ChannelBrowseEntity>> {
    override suspend fun emit(value: List<ChannelBrowseEntity>) {
        if (value.isEmpty()) {
            downstream.emitAll(fallback())
        } else {
            downstream.emit(value)
        }
    }
}
