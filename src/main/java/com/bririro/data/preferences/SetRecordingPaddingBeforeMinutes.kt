/*
 * Saves before padding minutes clamped to 0..30; for example -5 is stored as 0.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRecordingPaddingBeforeMinutes(minutes: Int) {
    set(
        PreferencesRepository.PreferencesKeys.RECORDING_PADDING_BEFORE_MINUTES,
        minutes.coerceIn(0, 30)
    )
}
