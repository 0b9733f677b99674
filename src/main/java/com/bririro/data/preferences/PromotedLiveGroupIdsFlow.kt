/*
 * Parses the promoted live group ids from each upstream Preferences snapshot into a set, emitting
 * one set per snapshot.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PromotedLiveGroupIdsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        // An unset key gives an empty set and duplicates collapse, while entries with spaces fail
        // to parse, so "3, 4,3" yields {3}.
        upstream.collect { prefs ->
            // Stored as comma-separated ids; entries that aren't numbers are skipped.
            collector.emit(
                prefs[PreferencesRepository.PreferencesKeys.PROMOTED_LIVE_GROUP_IDS]
                    ?.split(",")
                    ?.mapNotNull { it.toLongOrNull() }
                    ?.toSet()
                    ?: emptySet()
            )
        }
    }
}
