/*
 * Turns a Preferences flow into a language-string flow by collecting the source through an
 * AppLanguageCollector for each collection.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppLanguageFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(AppLanguageCollector(collector))
    }
}
