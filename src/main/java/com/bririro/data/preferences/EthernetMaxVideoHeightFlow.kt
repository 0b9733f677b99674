/*
 * Cold Flow of the Ethernet height cap: each collect subscribes to the source afresh through an
 * EthernetMaxVideoHeightCollector adapter.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EthernetMaxVideoHeightFlow(
    private val source: Flow<Preferences>,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect(EthernetMaxVideoHeightCollector(collector))
    }
}
