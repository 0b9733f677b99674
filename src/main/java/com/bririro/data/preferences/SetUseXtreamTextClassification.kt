/*
 * Writes the Xtream text classification flag as given, overwriting any earlier stored value.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUseXtreamTextClassification(enabled: Boolean) {
    set(PreferencesRepository.PreferencesKeys.XTREAM_TEXT_CLASSIFICATION, enabled)
}
