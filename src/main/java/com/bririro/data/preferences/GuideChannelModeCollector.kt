/*
 * Maps each Preferences snapshot from upstream to the stored guide channel mode string, passing
 * null when that key is absent.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class GuideChannelModeCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit(value[PreferencesRepository.PreferencesKeys.GUIDE_CHANNEL_MODE])
   }
}
