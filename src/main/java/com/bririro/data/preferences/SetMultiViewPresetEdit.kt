/*
 * Returns an edit lambda that saves a channel-id list as comma-joined text under whichever key the
 * caller passes.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun setMultiViewPresetEdit(channelIds: List<Long>, key: Preferences.Key<String>): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    if (channelIds.isEmpty()) {
        // An empty list deletes the key instead of writing a value.
        preferences.remove(key)
    } else {
        // For example, [3, 17] is stored as "3,17".
        preferences[key] = channelIds.joinToString(",")
    }
}
