/*
 * Emits the Xtream text import generation counter from each Preferences snapshot, using 0 when the
 * key has never been written.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

internal class XtreamTextImportGenerationCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesKeys.XTREAM_TEXT_IMPORT_GENERATION] ?: 0L)
    }
}
