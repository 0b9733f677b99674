/*
 * Builds live preview rows keyed by category id, one producer for movies and one for series, and
 * sends each recomputed map into a producer channel. Each producer drops Stalker wildcard
 * categories first. If nothing remains, it sends an empty map and stops. Otherwise it launches IO
 * jobs that refresh local storage from the remote side while it combines per-category database
 * flows with presentation settings. Because the rows are read back from the database flows, a
 * successful remote upsert leads to a fresh map being sent.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.mapper.toEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal class CategoryPreviewRowsProducer(
    private val repo: MovieRepositoryImpl,
    private val providerId: Long,
    private val filteredCategories: List<com.bririro.data.local.entity.CategoryEntity>,
    private val limitPerCategory: Int,
    private val level: Int
) {
    /**
     * Suspends while the combined flow is collected; the fetch jobs are launched in scope, so they
     * run alongside collection as its children.
     */
    suspend operator fun invoke(scope: kotlinx.coroutines.channels.ProducerScope<Map<Long, List<com.bririro.domain.model.Movie>>>) {
        val provider = repo.providerDao.getById(providerId)
        val previewCategories =
            if (provider?.type == com.bririro.domain.model.ProviderType.STALKER_PORTAL) {
                val stalkerProvider = repo.createStalkerProvider(providerId, provider)
                filteredCategories.filterNot { category ->
                    stalkerProvider.isWildcardCategory(com.bririro.domain.model.ContentType.MOVIE, category.categoryId)
                }
            } else {
                filteredCategories
            }

        // An empty selection still yields one emission, and the producer returns without launching
        // fetches or collecting.
        if (previewCategories.isEmpty()) {
            scope.send(emptyMap())
            return
        }

        previewCategories.forEach { cat ->
            scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                // Only the first component of the awaited result is used; the upsert happens only
                // when it reports success, so a failed fetch leaves stored rows unchanged.
                val (remote) = repo.awaitRemoteCategoryPreviewResult(providerId, cat.categoryId, limitPerCategory)
                if (remote.success) {
                    repo.movieDao.upsertAll(
                        remote.data.map { it.toEntity(providerId = providerId, categoryName = cat.categoryName) }
                    )
                }
            }
        }

        // The inner combine emits once every category flow has produced a value, then again on any
        // change; the outer combine reranks whenever rows or settings change.
        combine(
            combine(
                previewCategories.map { cat ->
                    repo.movieDao.getByCategoryPreview(providerId, cat.categoryId, limitPerCategory).map { entities ->
                        // From level 3 on, user-protected entries are left out
                        val movies = if (level >= 3) entities.filterNot { it.isUserProtected } else entities
                        cat.categoryId to movies.map(com.bririro.data.local.entity.MovieBrowseEntity::toDomain)
                    }
                }
            ) { it.toList() },
            repo.moviePresentationSettingsFlow
        ) { rows, presentationSettings ->
            rows.filter { (_, movies) -> movies.isNotEmpty() }
                .sortedWith(
                    compareByDescending<Pair<Long, List<com.bririro.domain.model.Movie>>> {
                        // Rows with a movie modified this week come first, then rows ordered by
                        // newest lastModified, so rows whose newest values are 10 and 20, neither
                        // this week, come out 20 then 10. Empty rows were filtered out before
                        // this, so the 0L fallback is not reached. associate keeps this order
                        // because it builds a LinkedHashMap.
                        com.bririro.data.local.entity.MovieEntity.isReleasedThisWeek(it.second.maxOfOrNull(com.bririro.domain.model.Movie::lastModified) ?: 0L)
                    }.thenByDescending { it.second.maxOfOrNull(com.bririro.domain.model.Movie::lastModified) ?: 0L }
                )
                .associate { (categoryId, movies) ->
                    categoryId to RankPresentation.rankWithinRow(
                        rowContent = com.bririro.data.util.buildPresentedMovies(movies, presentationSettings).take(limitPerCategory),
                        emphasizeTopThree = presentationSettings.enableRankIndicators,
                        promoteMostWatched = presentationSettings.promoteMostWatched
                    )
                }
        }.collect { rows ->
            scope.send(rows)
        }
    }
}

/**
 * Follows the same steps for series. Remote previews are loaded only for Xtream Codes and Stalker
 * portal providers. The combine steps go through categoryPreviewFlow, combineCategoryFlows,
 * categoryPreviewTransform and categoryPreviewCollector.
 */
internal class SeriesCategoryPreviewRowsProducer(
    private val repository: SeriesRepositoryImpl,
    private val providerId: Long,
    private val filteredCategories: List<CategoryEntity>,
    private val limitPerCategory: Int,
    private val level: Int
) {
    suspend fun produce(scope: ProducerScope<Map<Long, List<Series>>>) {
        val provider = repository.providerDao.getById(providerId)
        // Stalker portals expose wildcard categories that are left out of the preview rows
        val previewCategories = if (provider?.type == ProviderType.STALKER_PORTAL) {
            // provider cannot be null here because the type check above matched.
            val stalkerProvider = repository.createStalkerProvider(providerId, provider!!)
            filteredCategories.filterNot {
                stalkerProvider.isWildcardCategory(ContentType.SERIES, it.categoryId)
            }
        } else {
            filteredCategories
        }
        if (previewCategories.isEmpty()) {
            scope.send(emptyMap())
            return
        }

        // Other provider types skip the remote refresh and show only rows already stored.
        if (provider?.type == ProviderType.XTREAM_CODES ||
            provider?.type == ProviderType.STALKER_PORTAL
        ) {
            previewCategories.forEach { category ->
                scope.launch(Dispatchers.IO) {
                    loadCategoryPreview(
                        repository = repository,
                        providerId = providerId,
                        category = category,
                        limitPerCategory = limitPerCategory
                    )
                }
            }
        }

        // categoryPreviewTransform receives limitPerCategory, and every combined result reaches
        // the channel through the collector from categoryPreviewCollector.
        combine(
            combineCategoryFlows(
                previewCategories.map { category ->
                    repository.seriesDao.getByCategoryPreview(providerId, category.categoryId, limitPerCategory)
                        .categoryPreviewFlow(level, category)
                }.toTypedArray()
            ),
            repository.seriesPresentationSettingsFlow,
            categoryPreviewTransform(limitPerCategory)
        ).collect(scope.categoryPreviewCollector())
    }

}
