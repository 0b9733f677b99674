/*
 * Feeds a flow with a channel's aspect ratio, using the persisted value when one is given and
 * otherwise following the per-channel key in the repository's data store.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// Falls back to the legacy per-channel key when no ratio is persisted.
suspend fun FlowCollector<String?>.emitAspectRatioForChannel(
    persistedRatio: String?,
    channelId: Long,
    repository: PreferencesRepository
) {
    // A persisted value yields one item and the call returns, while the fallback keeps emitting on
    // each data store change, with null when the key is absent.
    emitAll(
        if (persistedRatio != null) {
            flowOf(persistedRatio)
        } else {
            val legacyKey = stringPreferencesKey("aspect_ratio_$channelId")
            repository.context.dataStore.data.map { preferences -> preferences[legacyKey] }
        }
    )
}
