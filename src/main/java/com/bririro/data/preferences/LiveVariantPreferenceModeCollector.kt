/*
 * Converts every Preferences snapshot into a LiveVariantPreferenceMode by reading the stored mode
 * value and passing it to fromStorage, then emits that mode to the wrapped collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.LiveVariantPreferenceMode
import kotlinx.coroutines.flow.FlowCollector

class LiveVariantPreferenceModeCollector(
    private val downstream: FlowCollector<LiveVariantPreferenceMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The lookup gives null if the mode key is unset, so fromStorage must handle that case.
        downstream.emit(LiveVariantPreferenceMode.fromStorage(value[PreferencesKeys.LIVE_VARIANT_PREFERENCE_MODE]))
    }
}
