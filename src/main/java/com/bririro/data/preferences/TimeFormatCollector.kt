/*
 * Converts each preferences snapshot into an AppTimeFormat by passing the stored, possibly null,
 * value to AppTimeFormat.fromStorage, which decides what to return when nothing is saved.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppTimeFormat
import kotlinx.coroutines.flow.FlowCollector

internal class TimeFormatCollector(
    private val collector: FlowCollector<AppTimeFormat>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(AppTimeFormat.fromStorage(value[PreferencesKeys.APP_TIME_FORMAT]))
    }
}
