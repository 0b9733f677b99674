/*
 * Turns each Preferences snapshot into RemoteShortcutPreferences and emits it downstream.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.RemoteShortcutPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteShortcutPreferencesCollector(
    private val collector: FlowCollector<RemoteShortcutPreferences>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The snapshot is first wrapped as a reader together with the repository, and
        // decodeRemoteShortcutPreferences builds the model from that reader.
        collector.emit(decodeRemoteShortcutPreferences(value.toRemoteShortcutPreferencesReader(repository)))
    }
}
