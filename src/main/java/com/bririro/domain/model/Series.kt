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
)

data class Season(val seasonNumber: Int, val episodes: List<Episode>)

data class Episode(
    val id: Long,
    val episodeNumber: Int,
    val seasonNumber: Int = 0,
    val title: String = "",
    val streamUrl: String = "",
)

/** One version of a series that the provider lists more than once. */
data class VodSeriesVariant(val rawSeriesId: Long)

data class ExternalRatings(val available: Boolean) {
    companion object {
        fun unavailable(): ExternalRatings = ExternalRatings(available = false)
    }
}
