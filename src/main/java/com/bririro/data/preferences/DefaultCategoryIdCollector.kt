/*
 * Emits the stored default category id from each Preferences snapshot unchanged, so downstream
 * receives null whenever the key is absent instead of a fallback id.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultCategoryIdCollector(
    private val collector: FlowCollector<Long?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesKeys.DEFAULT_CATEGORY_ID])
    }
}
