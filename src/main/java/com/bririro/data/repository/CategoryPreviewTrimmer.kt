/*
 * Turns raw category previews into presented lists, applying presentation settings first and then
 * cutting each list to a fixed limit.
 */
package com.bririro.data.repository

import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.data.util.buildPresentedSeries
import com.bririro.domain.model.Series

internal class CategoryPreviewTrimmer(
    private val limitPerCategory: Int
) {
    fun trim(
        previews: Map<Long, List<Series>>,
        settings: SeriesPresentationSettings
    ): Map<Long, List<Series>> = previews.mapValues { (_, series) ->
        buildPresentedSeries(series, settings)
            .take(limitPerCategory)
    }
}
