/*
 * Forwards whether timeshift is enabled for each Preferences snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TimeshiftEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as disabled, so downstream never receives null.
        collector.emit(value[PreferencesRepository.PreferencesKeys.PLAYER_TIMESHIFT_ENABLED] ?: false)
    }
}
