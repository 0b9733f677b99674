/*
 * Applies presentation settings to a top-rated list and then keeps the first limit items, so
 * truncation happens after presentation.
 */
package com.bririro.data.repository

import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.data.util.buildPresentedSeries
import com.bririro.domain.model.Series

internal fun presentTopRatedSeries(
    list: List<Series>,
    settings: SeriesPresentationSettings,
    limit: Int
): List<Series> {
    return buildPresentedSeries(list, settings).take(limit)
}
