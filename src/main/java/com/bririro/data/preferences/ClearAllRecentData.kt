/*
 * Removes every recent-state key inside a preferences edit: keys with either of the two name
 * prefixes, plus the default category and recent search entries.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearAllRecentData() {
    // The filtered key list is built before any removal, so the map is not changed while it is
    // being read.
    asMap().keys
        .filter { key ->
            key.name.startsWith("last_live_category_id_") ||
                key.name.startsWith("aspect_ratio_") ||
                key.name == PreferencesRepository.PreferencesKeys.DEFAULT_CATEGORY_ID.name ||
                key.name == PreferencesRepository.PreferencesKeys.RECENT_SEARCH_QUERIES.name
        }
        .forEach { key -> remove(key) }
}
