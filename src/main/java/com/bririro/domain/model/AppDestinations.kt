package com.bririro.domain.model

/** The tabs of the top navigation. */
enum class AppTopLevelDestination {
    HOME, LIVE_TV, EPG, MOVIES, SERIES, DOWNLOADS, PLUGINS, SETTINGS;

    companion object {
        val defaultOrder = listOf(HOME, LIVE_TV, EPG, MOVIES, SERIES, SETTINGS)

        /** Distinct, in the tab order, and always with Settings so that the tabs can be changed again. */
        fun normalizeForStorage(destinations: List<AppTopLevelDestination>): List<AppTopLevelDestination> =
            (destinations + SETTINGS).distinct().sortedBy { it.ordinal }

        /** The current landing while its tab is shown, else the first shown tab. */
        fun resolveLandingDestination(
            current: AppLandingDestination,
            destinations: List<AppTopLevelDestination>,
        ): AppLandingDestination {
            if (destinations.any { it.name == current.name }) return current
            return destinations.firstOrNull()?.let { AppLandingDestination.valueOf(it.name) } ?: current
        }
    }
}

/** The tab that the app opens on. */
enum class AppLandingDestination {
    HOME, LIVE_TV, EPG, MOVIES, SERIES, DOWNLOADS, PLUGINS, SETTINGS;

    companion object {
        fun fromStorage(value: String?): AppLandingDestination = entries.firstOrNull { it.name == value } ?: HOME
    }
}
