/*
 * Maps each Preferences snapshot to the stored Wi-Fi maximum video height, with one downstream
 * emission per snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WifiMaxVideoHeightCollector(
    private val collector: FlowCollector<Int?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key, or a stored height of zero or below such as -1, emits null rather than a
        // cap.
        collector.emit(
            value[PreferencesRepository.PreferencesKeys.PLAYER_WIFI_MAX_VIDEO_HEIGHT]
                ?.takeIf { it > 0 }
        )
    }
}
