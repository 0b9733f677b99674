/*
 * Packs the duplicate-handling mode, the variant preference mode, the preferred-variant map and
 * the variant observations into one MoviePresentationSettings value, passing each argument through
 * unchanged.
 */
package com.bririro.data.repository

import com.bririro.data.util.MoviePresentationSettings
import com.bririro.domain.model.VodDuplicateHandlingMode
import com.bririro.domain.model.VodVariantObservation
import com.bririro.domain.model.VodVariantPreferenceMode

internal class MoviePresentationSettingsCombiner {

    suspend operator fun invoke(
        duplicateHandlingMode: VodDuplicateHandlingMode,
        preferenceMode: VodVariantPreferenceMode,
        preferredVariants: Map<String, Long>,
        observations: Map<Long, VodVariantObservation>
    ): MoviePresentationSettings {
        // The arguments are positional, so their order must match the parameter order of the
        // MoviePresentationSettings constructor.
        return MoviePresentationSettings(
            duplicateHandlingMode,
            preferenceMode,
            preferredVariants,
            observations
        )
    }
}
