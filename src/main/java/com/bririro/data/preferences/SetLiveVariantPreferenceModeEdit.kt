/*
 * Builds a suspend edit lambda that, when applied to MutablePreferences, stores the mode's
 * storageValue under the live variant preference key.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.LiveVariantPreferenceMode

internal fun setLiveVariantPreferenceModeEdit(mode: LiveVariantPreferenceMode): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.LIVE_VARIANT_PREFERENCE_MODE] = mode.storageValue
}
