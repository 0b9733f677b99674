package com.bririro.domain.model

data class Series(
    val id: Long,
    val name: String,
    val providerId: Long = 0L,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val releaseDate: String? = null,
    /** Blank when the series has no other versions grouped with it. */
    val logicalGroupId: String = "",
    val isFavorite: Boolean = false,
    val lastModified: Long = 0L,
)

data class Season(val seasonNumber: Int, val episodes: List<Episode>)

data class Episode(
    val id: Long,
    val episodeNumber: Int,
    val seasonNumber: Int = 0,
    val title: String = "",
    val streamUrl: String = "",
)

/** Where an episode sits in its series, for a player route that lacks it. */
data class EpisodeRouteIdentity(val seriesId: Long, val seasonNumber: Int?, val episodeNumber: Int?)

/** One version of a series that the provider lists more than once. */
data class VodSeriesVariant(val rawSeriesId: Long, val label: String = "")

data class ExternalRatings(val available: Boolean) {
    companion object {
        fun unavailable(): ExternalRatings = ExternalRatings(available = false)
    }
}
