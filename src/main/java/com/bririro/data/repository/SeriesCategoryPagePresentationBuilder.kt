/*
 * Applies presentation settings to a list of series by passing both to buildPresentedSeries behind
 * an operator invoke.
 */
package com.bririro.data.repository

import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.data.util.buildPresentedSeries
import com.bririro.domain.model.Series

private class SeriesCategoryPagePresentationBuilder {
    /**
     * Because invoke is suspend, it can only be called from a coroutine or another suspend
     * function.
     */
    suspend operator fun invoke(items: List<Series>, settings: SeriesPresentationSettings): List<Series> =
        buildPresentedSeries(items, settings)
}
