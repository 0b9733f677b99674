/*
 * Applies the presentation settings to the source series, then keeps at most the first limit
 * results.
 */
package com.bririro.data.repository

import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.data.util.buildPresentedSeries
import com.bririro.domain.model.Series

private class FreshPreviewPresenter(
    private val limit: Int
) {
    suspend operator fun invoke(
        sourceSeries: List<Series>,
        presentationSettings: SeriesPresentationSettings
    ): List<Series> {
        // Trimming happens after presentation, so limit counts presented series; with limit 0 the
        // result is empty.
        return sourceSeries
            .buildPresentedSeries(presentationSettings)
            .take(limit)
    }
}
