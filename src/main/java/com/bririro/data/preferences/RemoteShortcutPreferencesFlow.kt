/*
 * Exposes a Preferences flow as a RemoteShortcutPreferences flow, sharing the one repository with
 * every collector it creates.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.RemoteShortcutPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteShortcutPreferencesFlow(
    private val source: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<RemoteShortcutPreferences> {
    /**
     * Each collection subscribes to the source again, and each source emission produces exactly
     * one decoded value.
     */
    override suspend fun collect(collector: FlowCollector<RemoteShortcutPreferences>) {
        source.collect(RemoteShortcutPreferencesCollector(collector, repository))
    }
}
