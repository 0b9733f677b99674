/*
 * Maps a Preferences flow to a GroupedChannelLabelMode flow: each collect call starts one upstream
 * collection and wraps the caller's collector in GroupedChannelLabelModeCollector, which converts
 * every snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.GroupedChannelLabelMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupedChannelLabelModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<GroupedChannelLabelMode> {
    override suspend fun collect(collector: FlowCollector<GroupedChannelLabelMode>) {
        upstream.collect(GroupedChannelLabelModeCollector(collector))
    }
}
