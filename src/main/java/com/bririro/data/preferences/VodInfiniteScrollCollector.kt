/*
 * Emits the stored VOD infinite scroll flag downstream and falls back to true when the key is
 * absent, so an unset preference turns it on.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VodInfiniteScrollCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit(value[PreferencesRepository.PreferencesKeys.VOD_INFINITE_SCROLL] ?: true)
   }
}
