/*
 * Each page of browse entities this collector receives is turned into channels sorted by number
 * through the repository, then emitted downstream unchanged in count of emissions.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ChannelBrowseEntity
import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

class ChannelsWithoutErrorsPageMapCollector(
    private val downstream: FlowCollector<List<Channel>>,
    private val repository: ChannelRepositoryImpl,
) : FlowCollector<List<ChannelBrowseEntity>> {
    override suspend fun emit(value: List<ChannelBrowseEntity>) {
        downstream.emit(repository.sortChannelsByNumber(value))
    }
}
