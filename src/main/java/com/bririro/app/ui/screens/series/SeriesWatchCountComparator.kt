/*
 * Orders series by watch count from highest to lowest, counting series absent from the map as zero
 * watches.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series

internal class SeriesWatchCountComparator(
    private val watchCounts: Map<Long, Int>
) : Comparator<Series> {
    override fun compare(a: Series, b: Series): Int = compareValues(
        watchCounts[b.id] ?: 0,
        watchCounts[a.id] ?: 0
    )
}
