/*
 * Returns an edit lambda that stores the multi-view performance mode string exactly as passed,
 * with no mapping or clamping applied.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun setMultiViewPerformanceModeEdit(mode: String): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.MULTIVIEW_PERFORMANCE_MODE] = mode
}
