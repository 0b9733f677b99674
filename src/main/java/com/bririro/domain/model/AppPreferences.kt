/*
 * Stored choices for the clock format and the home screen shelves.
 */
package com.bririro.domain.model

enum class AppTimeFormat {
    SYSTEM, H12, H24;

    companion object {
        /**
         * A null, missing or renamed stored name gives SYSTEM.
         */
        fun fromStorage(value: String?) = enumFromStorage(value, SYSTEM)
    }
}

enum class AppHomeDashboardShelf {
    CONTINUE_WATCHING,
    FAVORITE_CHANNELS,
    RECENT_CHANNELS,
    LIVE_SHORTCUTS,
    FAVORITE_MOVIES,
    FAVORITE_SERIES,
    RECENT_MOVIES,
    RECENT_SERIES,
    RECOMMENDED_MOVIES,
    TOP_RATED_MOVIES;

    companion object {
        /**
         * The shelves in declaration order, so reordering the entries changes the default order.
         */
        val defaultOrder: List<AppHomeDashboardShelf> = entries
    }
}
