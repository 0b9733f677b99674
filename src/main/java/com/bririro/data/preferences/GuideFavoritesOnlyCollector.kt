/*
 * Emits true downstream only when the stored favorites-only value equals 1; a missing key counts
 * as 0, so it emits false.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class GuideFavoritesOnlyCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit((value[PreferencesRepository.PreferencesKeys.GUIDE_FAVORITES_ONLY] ?: 0) == 1)
   }
}
