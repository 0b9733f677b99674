/*
 * Joins several channel lists in array order into one new list and emits it once to the collector.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class CombinedChannelsFlattener {
    suspend fun flatten(
        collector: FlowCollector<List<Channel>>,
        lists: Array<List<Channel>>
    ) {
        collector.emit(lists.flatMapTo(mutableListOf()) { it })
    }
}
