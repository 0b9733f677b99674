package com.bririro.app.ui.screens.player

import com.bririro.domain.model.TimeshiftBackendPreference
import com.bririro.player.timeshift.TimeshiftConfig

/**
 * Suspending three-argument function, usable as a flow combine transform, that builds a
 * TimeshiftConfig from enabled, depthMinutes and backend preference in that positional order.
 */
internal class TimeshiftConfigCombiner : suspend (Boolean, Int, TimeshiftBackendPreference) -> TimeshiftConfig {
    override suspend fun invoke(
        enabled: Boolean,
        depthMinutes: Int,
        backendPreference: TimeshiftBackendPreference
    ): TimeshiftConfig = TimeshiftConfig(enabled, depthMinutes, backendPreference)
}
