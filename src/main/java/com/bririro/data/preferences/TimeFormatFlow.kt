/*
 * Each collect subscribes to the upstream preferences flow and emits one AppTimeFormat per
 * snapshot, converted by TimeFormatCollector, so separate collects read preferences independently.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.AppTimeFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TimeFormatFlow(
    private val flow: Flow<Preferences>,
) : Flow<AppTimeFormat> {
    override suspend fun collect(collector: FlowCollector<AppTimeFormat>) {
        flow.collect(TimeFormatCollector(collector))
    }
}
