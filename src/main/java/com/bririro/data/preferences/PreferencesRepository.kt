package com.bririro.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.PlaybackBufferMode
import com.bririro.domain.model.TimeshiftBackendPreference
import javax.inject.Singleton

@Singleton
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

/**
 * Always returns one of 0, 15, 30, 45, 60, 90, 120; ties round down, so 75 gives 60, 105 gives 90,
 * negatives give 0.
 */
internal fun sanitizePlaybackTimerMinutes(minutes: Int): Int {
    return when (minutes) {
        0, 15, 30, 45, 60, 90, 120 -> minutes
        // Other values snap to the nearest supported option.
        in Int.MIN_VALUE..7 -> 0
        in 8..22 -> 15
        in 23..37 -> 30
        in 38..52 -> 45
        in 53..75 -> 60
        in 76..105 -> 90
        else -> 120
    }
}

/**
 * Names must match the enum exactly, case included; anything else yields AUTO.
 */
fun parsePlaybackBufferModePreference(saved: String?): PlaybackBufferMode {
    return saved
        ?.let { storedValue ->
            PlaybackBufferMode.entries.firstOrNull { it.name == storedValue }
        }
        ?: PlaybackBufferMode.AUTO
}

/**
 * A null or unknown saved name falls back to legacySaved, then AUTO.
 */
fun parseDecoderModePreference(
    saved: String?,
    legacySaved: String? = null
): DecoderMode {
    return saved
        ?.let { storedValue ->
            DecoderMode.entries.firstOrNull { it.name == storedValue }
        }
        ?: legacySaved
            ?.let { storedValue ->
                DecoderMode.entries.firstOrNull { it.name == storedValue }
            }
        ?: DecoderMode.AUTO
}

fun parseTimeshiftBackendPreference(saved: String?): TimeshiftBackendPreference {
    return saved
        ?.let { storedValue ->
            TimeshiftBackendPreference.entries.firstOrNull { it.name == storedValue }
        }
        ?: TimeshiftBackendPreference.AUTOMATIC
}
