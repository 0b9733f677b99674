/*
 * Emits the timeshift depth for each Preferences snapshot, always one of 15, 30 or 60 minutes.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TimeshiftDepthMinutesCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to 30 minutes.
        val rawDepth = value[PreferencesRepository.PreferencesKeys.PLAYER_TIMESHIFT_DEPTH_MINUTES] ?: 30
        collector.emit(
            when (rawDepth) {
                // Otherwise the ranges decide: 0 gives 15, 40 gives 30 and 50 gives 60.
                15, 30, 60 -> rawDepth
                // Snap unsupported values to the nearest allowed depth
                else -> when (rawDepth) {
                    in Int.MIN_VALUE..22 -> 15
                    in 23..45 -> 30
                    else -> 60
                }
            }
        )
    }
}
