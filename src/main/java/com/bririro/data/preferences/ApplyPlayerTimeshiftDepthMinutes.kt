/*
 * Saves the timeshift depth preference, always as 15, 30 or 60 minutes.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun MutablePreferences.applyPlayerTimeshiftDepthMinutes(minutes: Int) {
    // Snap any other value to the nearest supported depth.
    this[PreferencesKeys.PLAYER_TIMESHIFT_DEPTH_MINUTES] = when (minutes) {
        // For example, 40 or 45 store 30, 22 or negatives store 15, and 46 stores 60.
        15, 30, 60 -> minutes
        in Int.MIN_VALUE..22 -> 15
        in 23..45 -> 30
        else -> 60
    }
}
