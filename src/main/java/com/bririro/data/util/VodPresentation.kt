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

fun buildPresentedMovies(movies: List<Movie>, settings: MoviePresentationSettings): List<Movie> = presentVersions(
    movies, settings.duplicateHandlingMode, settings.preferenceMode, settings.preferredVariants, settings.observations,
    Movie::id, Movie::name, Movie::lastModified,
) { it.providerId to it.logicalGroupId }

@JvmName("buildPresentedSeriesOf")
fun buildPresentedSeries(series: List<Series>, settings: SeriesPresentationSettings): List<Series> = presentVersions(
    series, settings.duplicateHandlingMode, settings.preferenceMode, settings.preferredVariants, settings.observations,
    Series::id, Series::name, Series::lastModified,
) { it.providerId to it.logicalGroupId }

/**
 * Unless every duplicate is shown, the versions of one logical group collapse into one entry at
 * the place of the first, the one [preferenceMode] names: Balanced takes the one the user chose,
 * else the one that last played well, else the first.
 */
private fun <T> presentVersions(
    items: List<T>,
    duplicateHandlingMode: VodDuplicateHandlingMode,
    preferenceMode: VodVariantPreferenceMode,
    preferredVariants: Map<String, Long>,
    observations: Map<Long, VodVariantObservation>,
    id: (T) -> Long,
    name: (T) -> String,
    lastModified: (T) -> Long,
    group: (T) -> Pair<Long, String>,
): List<T> {
    if (duplicateHandlingMode == VodDuplicateHandlingMode.SHOW_ALL) return items
    val lastSuccess = { item: T -> observations[id(item)]?.lastSuccessfulAt ?: 0L }
    // Played since it last failed ranks above never tried, above failed: the latest success first, the oldest failure first.
    val reliability = { item: T -> observations[id(item)]?.run { if (lastFailedAt > lastSuccessfulAt) -lastFailedAt else lastSuccessfulAt } ?: 0L }
    val quality = { item: T -> qualityMark(name(item)) }
    val groups = items.filter { group(it).second.isNotBlank() }.groupBy(group)
    return items.mapNotNull { item ->
        val (providerId, logicalGroupId) = group(item)
        if (logicalGroupId.isBlank()) return@mapNotNull item
        val variants = groups.getValue(providerId to logicalGroupId)
        if (variants.first() !== item) return@mapNotNull null
        val chosen = variants.find { id(it) == preferredVariants["$providerId:$logicalGroupId"] }
        when (preferenceMode) {
            VodVariantPreferenceMode.BEST_QUALITY -> variants.maxBy(quality)
            VodVariantPreferenceMode.MOST_RELIABLE -> variants.maxBy(reliability)
            VodVariantPreferenceMode.FORCE_LATEST -> variants.maxBy(lastModified)
            VodVariantPreferenceMode.LATEST_BEST_QUALITY -> variants.maxWith(compareBy(lastModified).thenBy(quality))
            VodVariantPreferenceMode.MANUAL_LAST_CHOICE -> chosen ?: item
            VodVariantPreferenceMode.BALANCED -> chosen ?: variants.maxByOrNull(lastSuccess)?.takeIf { lastSuccess(it) > 0L } ?: item
        }
    }
}

fun List<Series>.buildPresentedSeries(settings: SeriesPresentationSettings): List<Series> = buildPresentedSeries(this, settings)
