/*
 * Exposes a Preferences flow as a nullable default-category-id flow by collecting the source
 * through a new DefaultCategoryIdCollector for each collection.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultCategoryIdFlow(
    private val source: Flow<Preferences>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        source.collect(DefaultCategoryIdCollector(collector))
    }
}
