package com.bririro.domain.util

/**
 * Parental levels: 0 shows everything, 1 and 2 lock restricted items behind the PIN, 3 and up hide
 * them. Surfaces that mix categories (All Channels, Recent, dashboard shelves) cannot show a
 * category lock, so they leave restricted items out from level 1 up.
 */
object AdultContentVisibilityPolicy {
    fun <T> filterForAggregatedSurface(
        items: List<T>,
        parentalControlLevel: Int,
        isRestricted: (T) -> Boolean,
    ): List<T> = if (parentalControlLevel <= 0) items else items.filterNot(isRestricted)
}
