/*
 * Maps each Preferences snapshot to the stored Ethernet maximum video height, with one downstream
 * emission per snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class EthernetMaxVideoHeightCollector(
    private val collector: FlowCollector<Int?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key and a stored value of zero or less both emit null.
        collector.emit(
            value[PreferencesRepository.PreferencesKeys.PLAYER_ETHERNET_MAX_VIDEO_HEIGHT]
                ?.takeIf { it > 0 }
        )
    }
}
