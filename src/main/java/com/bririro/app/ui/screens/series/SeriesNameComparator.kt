/*
 * Orders series by name, ignoring case by lowercasing both names with the root locale, so "alpha"
 * sorts before "Beta".
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series
import java.util.Locale

internal class SeriesNameComparator : Comparator<Series> {
    override fun compare(a: Series, b: Series): Int = compareValues(
        a.name.lowercase(Locale.ROOT),
        b.name.lowercase(Locale.ROOT)
    )
}
