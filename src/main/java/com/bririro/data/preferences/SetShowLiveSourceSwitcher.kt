/*
 * Writes the live source switcher flag as given, overwriting any earlier stored value.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setShowLiveSourceSwitcher(enabled: Boolean) {
    set(PreferencesRepository.PreferencesKeys.SHOW_LIVE_SOURCE_SWITCHER, enabled)
}
