/*
 * Turns a series list into its presented form by handing the list and settings to
 * buildPresentedSeries through invoke.
 */
package com.bririro.data.repository

import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.data.util.buildPresentedSeries
import com.bririro.domain.model.Series

private class SeriesCategoryPresentationBuilder {
    /**
     * Because invoke is suspend, callers must run it inside a coroutine or another suspend
     * function.
     */
    suspend operator fun invoke(items: List<Series>, settings: SeriesPresentationSettings): List<Series> =
        buildPresentedSeries(items, settings)
}
