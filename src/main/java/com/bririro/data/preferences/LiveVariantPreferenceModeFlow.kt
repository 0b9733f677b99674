/*
 * Derives a LiveVariantPreferenceMode flow from a Preferences flow: collecting it collects
 * upstream once, and LiveVariantPreferenceModeCollector maps each snapshot for the caller's
 * collector.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.LiveVariantPreferenceMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveVariantPreferenceModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<LiveVariantPreferenceMode> {
    override suspend fun collect(collector: FlowCollector<LiveVariantPreferenceMode>) {
        upstream.collect(LiveVariantPreferenceModeCollector(collector))
    }
}
