/*
 * Orders movies by name ignoring case, so "alpha" sorts before "Beta".
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Movie
import java.util.Comparator

internal class LocalBrowseNameComparator : Comparator<Movie> {
    override fun compare(left: Movie, right: Movie): Int = compareValues(left.name.lowercase(), right.name.lowercase())
}
