/*
 * Reads the guide density key from each incoming Preferences snapshot and emits it downstream, or
 * null when it is unset.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class GuideDensityCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit(value[PreferencesRepository.PreferencesKeys.GUIDE_DENSITY])
   }
}
