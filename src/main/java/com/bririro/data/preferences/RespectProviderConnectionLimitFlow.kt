/*
 * Exposes whether multiview should respect the provider connection limit, emitting one Boolean per
 * upstream Preferences snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RespectProviderConnectionLimitFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key gives true, so the limit is respected unless the preference is set to
        // false.
        upstream.collect { preferences: Preferences ->
            collector.emit(preferences[PreferencesKeys.MULTIVIEW_RESPECT_PROVIDER_CONNECTION_LIMIT] ?: true)
        }
    }
}
