/*
 * Returns an edit lambda that stores the concurrent stream limit clamped to 1..4, so 0 is saved as
 * 1 and 9 as 4.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun setMaxConcurrentStreamsEdit(count: Int): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.MAX_CONCURRENT_STREAMS] = count.coerceIn(1, 4)
}
