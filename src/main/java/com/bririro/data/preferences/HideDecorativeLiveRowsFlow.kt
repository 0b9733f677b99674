/*
 * Exposes a Preferences flow as a Flow of Boolean: each collect call collects the source and maps
 * every snapshot through HideDecorativeLiveRowsCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HideDecorativeLiveRowsFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(HideDecorativeLiveRowsCollector(collector))
    }
}
