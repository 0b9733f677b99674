/*
 * Each collect starts its own upstream collection and turns every Preferences snapshot into the
 * guide default category id through GuideDefaultCategoryIdCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GuideDefaultCategoryIdFlow(private val upstream: Flow<Preferences>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(GuideDefaultCategoryIdCollector(collector))
    }
}
