/*
 * Forwards the raw VOD_VIEW_MODE string from each Preferences snapshot without conversion; the
 * value is null whenever that key has not been stored.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VodViewModeCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesRepository.PreferencesKeys.VOD_VIEW_MODE])
    }
}
