/*
 * Encodes a shortcut selection for a profile and writes it under the caller-supplied key.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

import com.bririro.domain.model.RemoteShortcutProfile
import com.bririro.domain.model.RemoteShortcutSelection

internal fun MutablePreferences.setRemoteShortcutSelection(
    profile: RemoteShortcutProfile,
    selection: RemoteShortcutSelection,
    key: Preferences.Key<String>
) {
    val encoded = encodeRemoteShortcutSelection(profile, selection)
    // A null or blank encoding clears the key rather than storing that text.
    if (encoded.isNullOrBlank()) {
        remove(key)
    } else {
        set(key, encoded)
    }
}
