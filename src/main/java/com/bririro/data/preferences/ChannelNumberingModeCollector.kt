/*
 * Turns each DataStore Preferences snapshot into a ChannelNumberingMode and passes it to the
 * wrapped collector, one emission per snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.ChannelNumberingMode
import kotlinx.coroutines.flow.FlowCollector

class ChannelNumberingModeCollector(
    private val collector: FlowCollector<ChannelNumberingMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // fromStorage gets null when the key has never been written.
        collector.emit(
            ChannelNumberingMode.fromStorage(
                value[PreferencesRepository.PreferencesKeys.LIVE_CHANNEL_NUMBERING_MODE]
            )
        )
    }
}
