/*
 * Increments the stored Xtream text import generation inside a preferences edit and hands the new
 * value back through the caller's reference.
 */
package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun MutablePreferences.bumpXtreamTextImportGeneration(nextGeneration: Ref.LongRef) {
    // A missing counter counts as 0, so the first bump stores 1.
    nextGeneration.element = (this[PreferencesRepository.PreferencesKeys.XTREAM_TEXT_IMPORT_GENERATION] ?: 0L) + 1L
    this[PreferencesRepository.PreferencesKeys.XTREAM_TEXT_IMPORT_GENERATION] = nextGeneration.element
}
