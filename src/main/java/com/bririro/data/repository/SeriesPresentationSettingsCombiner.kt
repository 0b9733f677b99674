/*
 * Bundles the duplicate-handling mode, variant preference mode, preferred variants and variant
 * observations into one SeriesPresentationSettings value, with no checks or transformation.
 */
package com.bririro.data.repository

import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.domain.model.VodDuplicateHandlingMode
import com.bririro.domain.model.VodVariantObservation
import com.bririro.domain.model.VodVariantPreferenceMode

internal class SeriesPresentationSettingsCombiner {
    suspend operator fun invoke(
        duplicateHandlingMode: VodDuplicateHandlingMode,
        preferenceMode: VodVariantPreferenceMode,
        preferredVariants: Map<String, Long>,
        observations: Map<Long, VodVariantObservation>
    ): SeriesPresentationSettings = SeriesPresentationSettings(
        duplicateHandlingMode,
        preferenceMode,
        preferredVariants,
        observations
    )
}
