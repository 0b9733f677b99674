/*
 * Converts each Preferences snapshot into a VodVariantPreferenceMode and hands it to the wrapped
 * collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.VodVariantPreferenceMode
import kotlinx.coroutines.flow.FlowCollector

internal class VodVariantPreferenceModeCollector(
    private val collector: FlowCollector<VodVariantPreferenceMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is unset, null is passed to fromStorage as is.
        collector.emit(VodVariantPreferenceMode.fromStorage(
            value[PreferencesRepository.PreferencesKeys.VOD_VARIANT_PREFERENCE_MODE]
        ))
    }
}
