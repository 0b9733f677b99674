/*
 * Returns a suspend edit lambda that stores, as a Boolean preference, whether multi-view should
 * respect the provider connection limit.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys

internal fun setMultiViewRespectProviderConnectionLimitEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences: MutablePreferences ->
    preferences[PreferencesKeys.MULTIVIEW_RESPECT_PROVIDER_CONNECTION_LIMIT] = enabled
}
