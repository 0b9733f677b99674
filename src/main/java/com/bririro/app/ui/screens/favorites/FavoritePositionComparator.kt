/*
 * Orders favorites by position, smallest first.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.Favorite

internal class FavoritePositionComparator : Comparator<Favorite> {
    override fun compare(a: Favorite, b: Favorite): Int = compareValues(a.position, b.position)
}
