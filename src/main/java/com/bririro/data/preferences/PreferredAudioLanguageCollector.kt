package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreferredAudioLanguageCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset reads as "auto", the same value applyPreferredAudioLanguage stores for no choice.
        downstream.emit(value[PreferencesRepository.PreferencesKeys.PREFERRED_AUDIO_LANGUAGE] ?: "auto")
    }
}
