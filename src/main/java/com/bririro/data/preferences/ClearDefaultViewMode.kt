/*
 * Drops the stored default view mode inside a preferences edit.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearDefaultViewMode() {
    remove(PreferencesRepository.PreferencesKeys.DEFAULT_VIEW_MODE)
}
