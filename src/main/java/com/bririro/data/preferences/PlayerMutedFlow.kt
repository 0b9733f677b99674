/*
 * Turns each upstream Preferences snapshot into the player muted flag, so collectors get the
 * current value and then one value for every later snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlayerMutedFlow(internal val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key is emitted as false, so the player counts as not muted until a value is
        // stored.
        upstream.collect { value ->
                collector.emit(value[PreferencesKeys.PLAYER_MUTED] ?: false)
        }
    }
}
