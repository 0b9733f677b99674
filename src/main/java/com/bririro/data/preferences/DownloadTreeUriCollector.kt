/*
 * Maps each preferences snapshot to the stored download tree URI, trimmed, and passes it to the
 * wrapped downstream collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class DownloadTreeUriCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    /**
     * An absent, empty or whitespace-only value emits null.
     */
    override suspend fun emit(value: Preferences) = collector.emit(
        value[PreferencesKeys.DOWNLOAD_TREE_URI]
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    )
}
