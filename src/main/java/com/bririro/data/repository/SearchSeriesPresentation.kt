/*
 * Applies the shared presentation settings to search results by delegating to
 * buildPresentedSeries, with no limit or extra filtering.
 */
package com.bririro.data.repository

import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.data.util.buildPresentedSeries
import com.bririro.domain.model.Series

internal fun presentSearchSeries(
    series: List<Series>,
    settings: SeriesPresentationSettings
): List<Series> {
    return buildPresentedSeries(series, settings)
}
