/*
 * Adapts a collector of GroupedChannelLabelMode so that it accepts whole Preferences snapshots,
 * converting each snapshot into one mode before passing it downstream.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.GroupedChannelLabelMode
import kotlinx.coroutines.flow.FlowCollector

class GroupedChannelLabelModeCollector(
    private val downstream: FlowCollector<GroupedChannelLabelMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key lookup yields null when the mode was never stored, and fromStorage receives that
        // raw value.
        downstream.emit(GroupedChannelLabelMode.fromStorage(value[PreferencesKeys.GROUPED_CHANNEL_LABEL_MODE]))
    }
}
