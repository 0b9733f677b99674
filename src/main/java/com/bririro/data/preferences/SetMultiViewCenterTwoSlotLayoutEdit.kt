/*
 * Returns a suspend edit lambda that writes the multi-view center two-slot layout flag, replacing
 * any value already under that key.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun setMultiViewCenterTwoSlotLayoutEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.MULTIVIEW_CENTER_TWO_SLOT_LAYOUT] = enabled
}
