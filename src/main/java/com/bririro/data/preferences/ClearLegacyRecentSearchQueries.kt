/*
 * Removes the recent search queries entry inside a preferences edit.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearLegacyRecentSearchQueries() {
    remove(PreferencesRepository.PreferencesKeys.RECENT_SEARCH_QUERIES)
}
