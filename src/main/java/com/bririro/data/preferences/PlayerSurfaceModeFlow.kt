/*
 * Exposes the upstream Preferences flow as PlayerSurfaceMode values. PlayerSurfaceModeCollector
 * parses each snapshot as it is emitted, and collecting this flow drives collection of the
 * upstream.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.PlayerSurfaceMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps player surface preferences, falling back to AUTO for missing or invalid persisted values. */
class PlayerSurfaceModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<PlayerSurfaceMode> {
    override suspend fun collect(collector: FlowCollector<PlayerSurfaceMode>) {
        upstream.collect(PlayerSurfaceModeCollector(collector))
    }
}

class PlayerSurfaceModeCollector(
    private val collector: FlowCollector<PlayerSurfaceMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val name = value[PreferencesRepository.PreferencesKeys.PLAYER_SURFACE_MODE]
        // An absent key and a name that equals no constant exactly both yield AUTO; for example,
        // lowercase "auto" fails the match and falls back to AUTO.
        collector.emit(name?.let { saved -> PlayerSurfaceMode.entries.firstOrNull { it.name == saved } } ?: PlayerSurfaceMode.AUTO)
    }
}
