/*
 * Saves the preferred audio language tag, storing "auto" when none is given.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun MutablePreferences.applyPreferredAudioLanguage(languageTag: String?) {
    // " en " stores "en", while null, blank or any casing of "AUTO" stores lowercase "auto".
    val normalized = languageTag
        ?.trim()
        ?.takeIf { it.isNotBlank() && !it.equals("auto", ignoreCase = true) }
    if (normalized == null) {
        this[PreferencesKeys.PREFERRED_AUDIO_LANGUAGE] = "auto"
    } else {
        this[PreferencesKeys.PREFERRED_AUDIO_LANGUAGE] = normalized
    }
}
