/*
 * Emits the stored app language from each Preferences snapshot, substituting the literal "system"
 * when the key is unset, so downstream never receives null.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

internal class AppLanguageCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesKeys.APP_LANGUAGE] ?: "system")
    }
}
