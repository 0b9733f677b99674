package com.bririro.data.util

import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series
import com.bririro.domain.model.VodDuplicateHandlingMode
import com.bririro.domain.model.VodVariantObservation
import com.bririro.domain.model.VodVariantPreferenceMode

/** How movie rows are presented; no preference sets the two rank flags yet, so they stay off. */
data class MoviePresentationSettings(
    val duplicateHandlingMode: VodDuplicateHandlingMode,
    val preferenceMode: VodVariantPreferenceMode,
    val preferredVariants: Map<String, Long>,
    val observations: Map<Long, VodVariantObservation>,
    val enableRankIndicators: Boolean = false,
    val promoteMostWatched: Boolean = false,
)

data class SeriesPresentationSettings(
    val duplicateHandlingMode: VodDuplicateHandlingMode,
    val preferenceMode: VodVariantPreferenceMode,
    val preferredVariants: Map<String, Long>,
    val observations: Map<Long, VodVariantObservation>,
)

/** Movies carry no logical group, so every title stands alone. */
fun buildPresentedMovies(movies: List<Movie>, settings: MoviePresentationSettings): List<Movie> = movies

/**
 * Unless every duplicate is shown, the versions of one logical group collapse into one entry at
 * the place of the first: the one the user chose, else the one that last played well, else the first.
 */
@JvmName("buildPresentedSeriesOf")
fun buildPresentedSeries(series: List<Series>, settings: SeriesPresentationSettings): List<Series> {
    if (settings.duplicateHandlingMode == VodDuplicateHandlingMode.SHOW_ALL) return series
    val groups = series.filter { it.logicalGroupId.isNotBlank() }.groupBy { it.providerId to it.logicalGroupId }
    return series.mapNotNull { item ->
        if (item.logicalGroupId.isBlank()) return@mapNotNull item
        val variants = groups.getValue(item.providerId to item.logicalGroupId)
        if (variants.first() !== item) return@mapNotNull null
        val preferredId = settings.preferredVariants["${item.providerId}:${item.logicalGroupId}"]
        variants.find { it.id == preferredId }
            ?: variants.maxByOrNull { settings.observations[it.id]?.lastSuccessfulAt ?: 0L }
                ?.takeIf { (settings.observations[it.id]?.lastSuccessfulAt ?: 0L) > 0L }
            ?: item
    }
}

fun List<Series>.buildPresentedSeries(settings: SeriesPresentationSettings): List<Series> = buildPresentedSeries(this, settings)
