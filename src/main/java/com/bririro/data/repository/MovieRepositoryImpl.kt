/*
 * Reads the movie library of a provider from Room and combines it with preferences. The duplicate
 * and variant settings become MoviePresentationSettings, which the buildPresentedMovies and
 * present helpers apply. The parental control level decides whether user-protected entries are
 * filtered out. Counts switch their DAO query through flatMapLatest whenever "show all versions"
 * is turned on or off. The remote preview and category-loading methods return fixed values and
 * make no network request.
 */
package com.bririro.data.repository

import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.remote.stalker.StalkerProvider
import com.bririro.data.util.MoviePresentationSettings
import com.bririro.data.util.buildPresentedMovies
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.LibraryBrowseQuery
import com.bririro.domain.model.Movie
import com.bririro.domain.model.VodDuplicateHandlingMode
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import okhttp3.OkHttpClient

/** Ranks search hits by title. */
internal val MovieBrowseFastFlowRankSelector: (Movie) -> String = Movie::name

/** Movies carry no rank badge or watch count yet, so a row keeps its order. */
internal object RankPresentation {
    /**
     * Returns the row unchanged, whatever the flags.
     */
    fun rankWithinRow(rowContent: List<Movie>, emphasizeTopThree: Boolean, promoteMostWatched: Boolean): List<Movie> = rowContent
}

/** What the provider sent for one category preview. */
internal data class RemoteMoviePreview(val success: Boolean, val data: List<Movie>)

/**
 * Wraps a preview so callers read it as result.remote.
 */
internal data class RemoteCategoryPreviewResult(val remote: RemoteMoviePreview)

/**
 * Each flow here is cold; its queries start only when it is collected.
 */
class MovieRepositoryImpl(
    internal val providerDao: ProviderDao,
    internal val movieDao: MovieDao,
    private val categoryDao: CategoryDao,
    internal val preferencesRepository: PreferencesRepository,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * combine emits only after all four preference flows have emitted, then again whenever any of
     * them changes. Each combination builds its settings with a new
     * MoviePresentationSettingsCombiner.
     */
    internal val moviePresentationSettingsFlow: Flow<MoviePresentationSettings> = combine(
        preferencesRepository.vodDuplicateHandlingMode,
        preferencesRepository.vodVariantPreferenceMode,
        preferencesRepository.vodVariantSelections,
        preferencesRepository.vodVariantObservations,
    ) { duplicates, preference, selections, observations ->
        MoviePresentationSettingsCombiner()(duplicates, preference, selections, observations)
    }

    /**
     * Builds a new client on each call from the provider's server URL and MAC address, sharing the
     * app's OkHttpClient.
     */
    internal fun createStalkerProvider(providerId: Long, provider: ProviderEntity) =
        StalkerProvider(providerId, provider.serverUrl, provider.stalkerMacAddress, okHttpClient)

    // A sync stores the whole catalog of a provider, so a preview or a page asks the provider for nothing more.
    internal suspend fun awaitRemoteCategoryPreviewResult(providerId: Long, categoryId: Long, limit: Int) =
        RemoteCategoryPreviewResult(RemoteMoviePreview(success = false, data = emptyList()))

    /**
     * Returns Unit at once, so callers can await it without any network use.
     */
    internal suspend fun ensureXtreamCategoryLoaded(
        providerId: Long,
        categoryId: Long,
        targetCount: Int,
        byCategory: Boolean,
        allowNetworkRefresh: Boolean,
    ) = Unit

    /**
     * A category missing from the counts shows 0. The list is emitted again whenever the
     * categories or the counts change.
     */
    fun getCategories(providerId: Long): Flow<List<Category>> =
        combine(categoryDao.getByProviderAndType(providerId, ContentType.MOVIE), getCategoryItemCounts(providerId)) { categories, counts ->
            categories.map { it.toDomain().copy(count = counts[it.categoryId] ?: 0) }
        }

    // Each version counts as a title when every duplicate is shown.
    private val countsEveryVersion = preferencesRepository.vodDuplicateHandlingMode.map { it == VodDuplicateHandlingMode.SHOW_ALL }.distinctUntilChanged()

    /**
     * distinctUntilChanged on the boolean keeps a switch between two modes other than SHOW_ALL
     * from restarting the count query. The list becomes a map keyed by category id.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getCategoryItemCounts(providerId: Long): Flow<Map<Long, Int>> = countsEveryVersion
        .flatMapLatest { movieDao.getCategoryCounts(providerId, it) }.map { counts -> counts.associate { it.categoryId to it.item_count } }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun getLibraryCount(providerId: Long): Flow<Int> = countsEveryVersion.flatMapLatest { movieDao.getCount(providerId, it) }

    /**
     * The entities are filtered by level, then mapped, then presented, and the whole list is
     * rebuilt whenever the rows, the level or the settings change.
     */
    fun getTopRatedPreview(providerId: Long, limit: Int): Flow<List<Movie>> =
        combine(movieDao.getTopRated(providerId, limit), preferencesRepository.parentalControlLevel, moviePresentationSettingsFlow) { entities, level, settings ->
            buildPresentedMovies(entities.withoutUserProtectedFromLevel3(level).map(MovieBrowseEntity::toDomain), settings)
        }

    /**
     * The limit is passed again to presentFreshPreview after filtering and mapping.
     */
    fun getFreshPreview(providerId: Long, limit: Int): Flow<List<Movie>> = combine(
        movieDao.getFresh(providerId, limit),
        preferencesRepository.parentalControlLevel,
        moviePresentationSettingsFlow,
    ) { entities, level, settings ->
        presentFreshPreview(freshPreviewUnprotectedFilter(entities, level).map(MovieBrowseEntity::toDomain), settings, limit)
    }

    /**
     * Keeps the order the DAO returns, and ids with no row are simply absent.
     */
    fun getMoviesByIds(ids: List<Long>): Flow<List<Movie>> = movieDao.getByIds(ids).map { it.map(MovieBrowseEntity::toDomain) }

    /**
     * Gives null when no movie has this id.
     */
    fun getMovie(id: Long): Flow<Movie?> = getMoviesByIds(listOf(id)).map { it.firstOrNull() }

    /** Every version of the movie's logical group, itself included; none when it has no group. */
    suspend fun getVariants(movie: Movie): List<Movie> =
        if (movie.logicalGroupId.isBlank()) emptyList()
        else movieDao.getByLogicalGroupId(movie.providerId, movie.logicalGroupId).map(MovieBrowseEntity::toDomain)

    fun searchMovies(providerId: Long, query: String): Flow<List<Movie>> {
        // The trimmed query sits between % wildcards, so it matches anywhere in the searched text.
        // Results are filtered again whenever the level changes.
        val matches = combine(movieDao.search(providerId, "%${query.trim()}%"), preferencesRepository.parentalControlLevel) { entities, level ->
            MovieSearchFilter()(entities, level)
        }
        // The ranking collector gets the same trimmed query.
        return flow { matches.collect(RankedMovieBrowseCollector(this, query.trim())) }
    }

    /** The first [fetchLimit] movies of a category, or of the whole library when [categoryId] is null. */
    fun getMoviesPage(providerId: Long, categoryId: Long?, fetchLimit: Int): Flow<List<Movie>> =
        combine(flow(MovieBrowseFlowBlock(categoryId, this, LibraryBrowseQuery(providerId), fetchLimit)), moviePresentationSettingsFlow) { movies, settings ->
            presentCategoryPage(movies, settings)
        }

    /** Preview rows of the given categories, keyed by category id. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getCategoryPreviewRows(providerId: Long, categoryIds: List<Long>, limitPerCategory: Int): Flow<Map<Long, List<Movie>>> =
        preferencesRepository.parentalControlLevel.flatMapLatest { level ->
            channelFlow {
                // first() takes one snapshot of the categories, which is read again only when the
                // level changes. The filter keeps the DAO's order, not the order of categoryIds,
                // and drops ids that are not found.
                val categories = categoryDao.getByProviderAndType(providerId, ContentType.MOVIE).first()
                    .filter { it.categoryId in categoryIds }
                // The producer sends its rows into this channelFlow scope.
                CategoryPreviewRowsProducer(this@MovieRepositoryImpl, providerId, categories, limitPerCategory, level)(this)
            }
        }
}
