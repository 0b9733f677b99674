/*
 * Exposes the download tree URI as a cold flow: each collect subscribes upstream and routes every
 * snapshot through a new DownloadTreeUriCollector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DownloadTreeUriFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(DownloadTreeUriCollector(collector))
    }
}
