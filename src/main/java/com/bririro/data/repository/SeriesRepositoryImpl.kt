/*
 * Serves series browsing from the Room catalog and episode lists from the provider servers. Lists,
 * counts and previews are flows that combine a SeriesDao query with the parental control level and
 * the duplicate and variant preferences. They emit again when the data or any of these settings
 * change. Seasons and episodes are not stored: getSeasons finds the series and its provider, then
 * asks that provider's server with a client for its type, using the same hash keys the sync gave
 * the rows. The top-level functions build the objects behind the category preview rows.
 */
package com.bririro.data.repository

import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.remote.jellyfin.JellyfinClient
import com.bririro.data.remote.m3u.M3uParser
import com.bririro.data.remote.m3u.episodeMark
import com.bririro.data.remote.stalker.StalkerProvider
import com.bririro.data.remote.xtream.XtreamProvider
import com.bririro.data.security.CredentialCrypto
import com.bririro.data.sync.StableLongHasher
import com.bririro.data.sync.openPlaylist
import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Episode
import com.bririro.domain.model.EpisodeRouteIdentity
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Season
import com.bririro.domain.model.Series
import com.bririro.domain.model.VodDuplicateHandlingMode
import com.bririro.domain.model.VodSeriesVariant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Ranks search hits by title. */
internal val SeriesBrowseRankingKeyFunction: (Series) -> String = Series::name

/**
 * Builds a fresh loader for each call and runs it once.
 */
internal suspend fun loadCategoryPreview(repository: SeriesRepositoryImpl, providerId: Long, category: CategoryEntity, limitPerCategory: Int) =
    CategoryPreviewLoader(repository, providerId, category, limitPerCategory).load()

/**
 * Each entity list the upstream emits goes through CategoryPairMapper with the parental level and
 * the category; downstream gets pairs keyed by a Long.
 */
internal fun Flow<List<SeriesBrowseEntity>>.categoryPreviewFlow(level: Int, category: CategoryEntity): Flow<Pair<Long, List<Series>>> =
    flow { collect(CategoryPairMapper(this, level, category)) }

/**
 * combineTransform waits until every flow in the array has emitted once. From then on, each
 * emission hands the latest values of all of them to combinePreviews.
 */
internal fun combineCategoryFlows(flows: Array<Flow<Pair<Long, List<Series>>>>): Flow<Map<Long, List<Series>>> =
    combineTransform(*flows) { combinePreviews(it) }

/**
 * Returns a function; each call of it builds a new trimmer with the same per-category limit.
 */
internal fun categoryPreviewTransform(limitPerCategory: Int): suspend (Map<Long, List<Series>>, SeriesPresentationSettings) -> Map<Long, List<Series>> =
    { previews, settings -> CategoryPreviewTrimmer(limitPerCategory).trim(previews, settings) }

/**
 * Wraps the producer scope, so previews collected into the returned collector are passed on
 * through PreviewSender.
 */
internal fun ProducerScope<Map<Long, List<Series>>>.categoryPreviewCollector(): FlowCollector<Map<Long, List<Series>>> = PreviewSender<Unit>(this)

/**
 * Keeps no cached data: every flow reads the DAOs and preferences again for each collector,
 * including the two derived preference flows below.
 */
class SeriesRepositoryImpl(
    internal val providerDao: ProviderDao,
    internal val seriesDao: SeriesDao,
    private val categoryDao: CategoryDao,
    internal val preferencesRepository: PreferencesRepository,
    private val credentialCrypto: CredentialCrypto,
    private val okHttpClient: OkHttpClient,
) {
    // combine emits only after all four preference flows have emitted once, then on any change. A
    // new SeriesPresentationSettingsCombiner is made for each emission.
    internal val seriesPresentationSettingsFlow: Flow<SeriesPresentationSettings> = combine(
        preferencesRepository.vodDuplicateHandlingMode,
        preferencesRepository.vodVariantPreferenceMode,
        preferencesRepository.vodVariantSelections,
        preferencesRepository.vodVariantObservations,
    ) { duplicates, preference, selections, observations ->
        SeriesPresentationSettingsCombiner()(duplicates, preference, selections, observations)
    }

    // The portal client gets the stored MAC address and no password.
    internal fun createStalkerProvider(providerId: Long, provider: ProviderEntity) =
        StalkerProvider(providerId, provider.serverUrl, provider.stalkerMacAddress, okHttpClient)

    // A sync stores the whole catalog of a provider, so a preview asks the provider for nothing more.
    internal suspend fun ensureXtreamCategoryLoaded(
        providerId: Long,
        categoryId: Long,
        targetCount: Int,
        byCategory: Boolean,
        allowNetworkRefresh: Boolean,
    ) = Unit

    // Parental filtering runs on the raw entities, before mapping and before presentSearchSeries
    // applies the duplicate and variant settings.
    private fun presented(entities: Flow<List<SeriesBrowseEntity>>): Flow<List<Series>> =
        combine(entities, preferencesRepository.parentalControlLevel, seriesPresentationSettingsFlow) { list, level, settings ->
            presentSearchSeries(filterSearchUnprotected(list, level).map(SeriesBrowseEntity::toDomain), settings)
        }

    // A category missing from the counts map shows 0. Both flows must emit before any list comes
    // out.
    fun getCategories(providerId: Long): Flow<List<Category>> =
        combine(categoryDao.getByProviderAndType(providerId, ContentType.SERIES), getCategoryItemCounts(providerId)) { categories, counts ->
            categories.map { it.toDomain().copy(count = counts[it.categoryId] ?: 0) }
        }

    // Each version counts as a title when every duplicate is shown.
    private val countsEveryVersion = preferencesRepository.vodDuplicateHandlingMode.map { it == VodDuplicateHandlingMode.SHOW_ALL }.distinctUntilChanged()

    // flatMapLatest drops the running count query when the duplicate mode flips and starts one
    // with the new flag; distinctUntilChanged keeps other preference emissions from restarting it.
    // If a category id appears twice, associate keeps the last count.
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getCategoryItemCounts(providerId: Long): Flow<Map<Long, Int>> = countsEveryVersion
        .flatMapLatest { seriesDao.getCategoryCounts(providerId, it) }.map { counts -> counts.associate { it.categoryId to it.item_count } }

    // The library total switches its query the same way when the duplicate mode flips.
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getLibraryCount(providerId: Long): Flow<Int> = countsEveryVersion.flatMapLatest { seriesDao.getCount(providerId, it) }

    // The DAO has already cut the list to [limit] rows, so rows that the parental filter removes
    // are not replaced by lower-rated ones.
    fun getTopRatedPreview(providerId: Long, limit: Int): Flow<List<Series>> = combine(
        seriesDao.getTopRated(providerId, limit),
        preferencesRepository.parentalControlLevel,
        seriesPresentationSettingsFlow,
    ) { entities, level, settings ->
        presentTopRatedSeries(filterTopRatedUnprotected(entities, level).map(SeriesBrowseEntity::toDomain), settings, limit)
    }

    // The fresh list goes through the same parental filter and presentation as search results.
    fun getFreshPreview(providerId: Long, limit: Int): Flow<List<Series>> = presented(seriesDao.getFresh(providerId, limit))

    /** Every version as stored: the caller asked for these ids. */
    fun getSeriesByIds(ids: List<Long>): Flow<List<Series>> = seriesDao.getByIds(ids).map { it.map(SeriesBrowseEntity::toDomain) }

    // The trimmed query is wrapped for a LIKE substring match: " lost " searches "%lost%". A blank
    // query becomes "%%" and matches every series. Matches pass the parental filter and are then
    // ranked by SeriesSearchRankingCollector; presentation settings are not applied here.
    fun searchSeries(providerId: Long, query: String): Flow<List<Series>> =
        combine(seriesDao.search(providerId, "%${query.trim()}%"), preferencesRepository.parentalControlLevel, ::filterSearchUnprotected).let { matches ->
            flow { matches.collect(SeriesSearchRankingCollector(this, query.trim())) }
        }

    // Always the first page: offset 0, at most fetchLimit rows.
    fun getSeriesPage(providerId: Long, categoryId: Long, fetchLimit: Int): Flow<List<Series>> =
        presented(seriesDao.getByCategoryPage(providerId, categoryId, fetchLimit, 0))

    // A new parental level cancels the running producer and starts a new one. Categories are read
    // once per start with first(), so later category changes reach these rows only on the next
    // restart. The kept categories follow the DAO's order, not the order of categoryIds.
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getCategoryPreviewRows(providerId: Long, categoryIds: List<Long>, limitPerCategory: Int): Flow<Map<Long, List<Series>>> =
        preferencesRepository.parentalControlLevel.flatMapLatest { level ->
            channelFlow {
                val categories = categoryDao.getByProviderAndType(providerId, ContentType.SERIES).first()
                    .filter { it.categoryId in categoryIds }
                SeriesCategoryPreviewRowsProducer(this@SeriesRepositoryImpl, providerId, categories, limitPerCategory, level).produce(this)
            }
        }

    // first() takes one snapshot of the query. The result is null when no row has this id.
    suspend fun getSeries(id: Long): Series? = seriesDao.getByIds(listOf(id)).first().firstOrNull()?.toDomain()

    /** The other versions of the series' logical group, itself included; none when it has no group. */
    suspend fun getVariants(series: Series): List<VodSeriesVariant> =
        if (series.logicalGroupId.isBlank()) emptyList()
        else seriesDao.getByLogicalGroupId(series.providerId, series.logicalGroupId).map { VodSeriesVariant(it.id, it.name) }

    /** Seasons and their episodes as the provider lists them. */
    suspend fun getSeasons(seriesId: Long): List<Season> {
        // A missing series or provider gives an empty list, not an error.
        val entity = seriesDao.getByIds(listOf(seriesId)).first().firstOrNull() ?: return emptyList()
        val provider = providerDao.getById(entity.providerId) ?: return emptyList()
        // Jellyfin, Stalker and M3U return from their own loaders; only Xtream continues to the
        // code below.
        when (provider.type) {
            ProviderType.JELLYFIN -> return getJellyfinSeasons(entity, provider)
            ProviderType.STALKER_PORTAL -> return getStalkerSeasons(entity, provider)
            ProviderType.M3U -> return getM3uSeasons(entity, provider)
            ProviderType.XTREAM_CODES -> Unit
        }
        // The password is decrypted on each call, and a decryption failure propagates to the
        // caller.
        val api = XtreamProvider(provider.serverUrl, provider.username, credentialCrypto.decryptIfNeeded(provider.password), okHttpClient)
        // The info keys episodes by season as text. A key that is not a number, such as "special",
        // becomes season 0. Seasons come out sorted by number.
        return api.getSeriesInfo(entity.seriesId).episodes.map { (number, episodes) ->
            val seasonNumber = number.toIntOrNull() ?: 0
            Season(
                seasonNumber,
                episodes.map {
                    // Episode ids here are the server's own ids, not hashes. A missing container
                    // extension defaults to mp4.
                    Episode(
                        id = it.id.toLong(),
                        episodeNumber = it.episodeNum,
                        seasonNumber = seasonNumber,
                        title = it.title.orEmpty(),
                        streamUrl = api.streamUrl("series", it.id.toLong(), it.containerExtension ?: "mp4"),
                    )
                },
            )
        }.sortedBy { it.seasonNumber }
    }

    // The sync keeps only a hash of the server's item id, so the series is found again in its libraries.
    private suspend fun getJellyfinSeasons(entity: SeriesBrowseEntity, provider: ProviderEntity): List<Season> {
        // The client is built with the decrypted token, and every library call passes the stored
        // username.
        val api = JellyfinClient(provider.serverUrl, okHttpClient, credentialCrypto.decryptIfNeeded(provider.password))
        val hasher = StableLongHasher()
        // Only TV show libraries with an id are searched. Every series in them is listed until one
        // whose hash of "providerId:jellyfin:itemId" equals the stored row id, the key that
        // syncJellyfin gives series rows. No match gives an empty list.
        val itemId = api.getLibraries(provider.username).filter { it.collectionType == "tvshows" && it.id != null }
            .flatMap { api.getItems(provider.username, it.id!!, "Series") }
            .firstNotNullOfOrNull { item -> item.id?.takeIf { hasher.hash("${provider.id}:jellyfin:$it") == entity.id } } ?: return emptyList()
        // Episodes without an id are dropped. A missing season number groups the episode into
        // season 0, and a missing episode number reads as 0.
        return api.getSeriesEpisodes(provider.username, itemId).filter { it.id != null }.groupBy { it.parentIndexNumber ?: 0 }
            .map { (seasonNumber, episodes) ->
                Season(seasonNumber, episodes.map {
                    // Episode ids are hashed with the same key form as the series rows.
                    Episode(hasher.hash("${provider.id}:jellyfin:${it.id}"), it.indexNumber ?: 0, seasonNumber, it.name.orEmpty(), api.streamUrl(it.id!!))
                })
            }.sortedBy { it.seasonNumber }
    }

    // A playlist's episodes are entries of their own, so they are read from it again.
    private suspend fun getM3uSeasons(entity: SeriesBrowseEntity, provider: ProviderEntity): List<Season> = withContext(Dispatchers.IO) {
        // The whole playlist is downloaded and parsed again on each call, on the IO dispatcher.
        val hasher = StableLongHasher()
        // An entry belongs to the series when its episode mark's series name equals the stored
        // name exactly; syncM3u stores that mark name as the series name. Seasons are grouped by
        // the mark's season, and each episode's id is a hash of its URL.
        openPlaylist(okHttpClient, provider.m3uUrl).use { M3uParser.parse(it) }.entries
            .mapNotNull { entry -> entry.episodeMark()?.takeIf { it.seriesName == entity.name }?.let { entry to it } }
            .groupBy { it.second.season }
            .map { (season, episodes) ->
                Season(season, episodes.map { (entry, mark) -> Episode(hasher.hash("${provider.id}:m3u:${entry.url}"), mark.episode, season, entry.name, entry.url) })
            }.sortedBy { it.seasonNumber }
    }

    private suspend fun getStalkerSeasons(entity: SeriesBrowseEntity, provider: ProviderEntity): List<Season> {
        // The portal client identifies itself by MAC address, with no stored password.
        val api = createStalkerProvider(provider.id, provider)
        val seriesId = entity.seriesId.toString()
        // One request lists the seasons, then one more per season lists its episodes, so a
        // five-season series costs six requests.
        return api.getSeriesItems(seriesId).map { season ->
            Season(season.number, api.getSeriesItems(seriesId, season.id).map {
                // A numeric episode id is used as it is; otherwise a hash of
                // "providerId:stalker:episode:id" takes its place.
                Episode(it.id.toLongOrNull() ?: StableLongHasher().hash("${provider.id}:stalker:episode:${it.id}"), it.number, season.number, it.name, api.streamUrl(it))
            })
        }.sortedBy { it.seasonNumber }
    }

    /** The season and number of episode [episodeId] among the seasons of [seriesId]; null when it isn't listed. */
    suspend fun getEpisodeRouteIdentity(seriesId: Long, episodeId: Long): EpisodeRouteIdentity? =
        getSeasons(seriesId).flatMap { it.episodes }.firstOrNull { it.id == episodeId }
            ?.let { EpisodeRouteIdentity(seriesId, it.seasonNumber, it.episodeNumber) }
}
