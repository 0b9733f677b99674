/*
 * Passes each preferences snapshot downstream as the string stored under one legacy key, or null
 * when that key is unset, so an absent value is still emitted.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LegacyAspectRatioCollector(
    private val downstream: FlowCollector<String?>,
    private val legacyKey: Preferences.Key<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[legacyKey])
    }
}
