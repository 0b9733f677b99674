/*
 * Forwards the guide default category id from each Preferences snapshot downstream, emitting null
 * whenever the key has no stored value.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class GuideDefaultCategoryIdCollector(private val downstream: FlowCollector<Long?>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit(value[PreferencesRepository.PreferencesKeys.GUIDE_DEFAULT_CATEGORY_ID])
   }
}
