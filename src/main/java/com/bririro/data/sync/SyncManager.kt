/*
 * Loads each provider's catalog and guide into Room, by provider type. syncProvider is the entry
 * point: under a per-provider mutex it decrypts the password and runs the type's sync on the IO
 * dispatcher, with a SyncSections element that filters sections and reports each start; afterwards
 * it records the onboarding phase and reconciles the provider's status. Xtream, M3U and Jellyfin
 * replace whole sections in one pass. Stalker stores only categories and then schedules background
 * index runs that page through a slice of categories per run, tracked by index job rows and
 * in-memory cursors. Guide imports use a second per-provider mutex.
 */
package com.bririro.data.sync

import android.util.Log
import androidx.room.withTransaction
import com.bririro.data.epg.XmltvParser
import com.bririro.data.local.BririRoDatabase
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.dao.XtreamIndexJobDao
import com.bririro.data.local.entity.XtreamIndexJobEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.mapper.toEntity
import com.bririro.data.remote.jellyfin.JellyfinClient
import com.bririro.data.remote.stalker.StalkerItemRecord
import com.bririro.data.remote.stalker.StalkerPage
import com.bririro.data.remote.stalker.StalkerProvider
import com.bririro.data.remote.stalker.StalkerRequestRule
import com.bririro.data.remote.stalker.emitLiveChannel
import com.bririro.domain.model.Provider
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.ProgramEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.SeriesEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingStateEntity
import com.bririro.data.remote.dto.XtreamCategoryDto
import com.bririro.data.remote.dto.XtreamLiveStreamDto
import com.bririro.data.remote.m3u.M3uEntry
import com.bririro.data.remote.m3u.M3uParser
import com.bririro.data.remote.m3u.episodeMark
import com.bririro.data.remote.m3u.isMovie
import com.bririro.data.remote.xtream.XtreamProvider
import com.bririro.data.remote.xtream.XtreamRequestException
import com.bririro.data.repository.RawInputStream
import com.bririro.data.repository.EpgRepositoryImpl
import com.bririro.data.security.CredentialCrypto
import com.bririro.data.util.AdultContentClassifier
import com.bririro.data.util.logicalGroupId
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.GuideSourcePolicy
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.ProviderXtreamLiveSyncMode
import com.bririro.domain.model.Result
import com.bririro.domain.model.SyncState
import com.bririro.domain.repository.SyncMetadataRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Rows per insert call: 1,200 channels go in as 500, 500 and 200.
 */
private const val INSERT_BATCH_SIZE = 500

/** Opens a playlist or guide at an http(s) URL or, for an imported file, a `file://` URL. */
internal fun openStream(client: OkHttpClient, url: String): InputStream {
    // A file URL's path goes through URI, so escapes such as %20 are decoded.
    if (url.startsWith("file://")) return File(URI(url).path).inputStream()
    // execute blocks the calling thread; the callers shown reach this on the IO dispatcher.
    val response = client.newCall(Request.Builder().url(url).build()).execute()
    // On a failure the response is closed here, because the caller never receives it.
    if (!response.isSuccessful) {
        response.close()
        throw IOException("The server answered HTTP ${response.code}")
    }
    val body = response.body
    if (body == null) {
        response.close()
        throw IOException("The server sent an empty response")
    }
    // The caller owns the returned stream and must close it; RawInputStream is handed the response
    // along with the body's bytes.
    return RawInputStream(body.byteStream(), response)
}

/**
 * bufferedReader reads the stream as UTF-8.
 */
internal fun openPlaylist(client: OkHttpClient, url: String): BufferedReader = openStream(client, url).bufferedReader()

/** A Stalker portal's channels load later, by category, so its live categories are enough to open it. */
internal suspend fun hasUsableLiveCatalogForActivation(
    providerId: Long,
    providerType: ProviderType,
    channelDao: ChannelDao,
    categoryDao: CategoryDao,
    syncMetadataRepository: SyncMetadataRepository,
): Boolean = if (providerType == ProviderType.STALKER_PORTAL) {
    // Live categories alone are enough for a Stalker portal.
    categoryDao.getCount(providerId, ContentType.LIVE) > 0
} else if (providerType == ProviderType.JELLYFIN) {
    // A media server has no live TV: its libraries are its catalog.
    categoryDao.getCount(providerId, ContentType.MOVIE) + categoryDao.getCount(providerId, ContentType.SERIES) > 0
} else {
    // Any other type needs at least one stored channel; first() takes the count flow's current
    // value.
    channelDao.getRawCount(providerId).first() > 0
}

/**
 * One category and the page to fetch for it next; each fetch starts at page 1.
 */
internal data class StalkerCategoryFetchAttempt(val category: StalkerProvider.CategorySeed, val nextPage: Int)

/**
 * Pairs a fetch attempt with the page it returned, so the next round knows which page to ask for.
 */
internal data class StalkerCategoryFetchResult(val attempt: StalkerCategoryFetchAttempt, val result: StalkerPage)

/** The section a Stalker index run takes next, or none with why and when to look again. */
internal data class StalkerCatalogStep(val contentType: ContentType?, val reason: String, val retryDelaySeconds: Long)

/**
 * This order decides the order in which syncStalker loads sections and
 * chooseNextStalkerCatalogSection picks them.
 */
private val STALKER_SECTIONS = listOf(ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES)
/**
 * Index job states are stored as plain strings. "FAILED_PERMANENT" is written as a literal in
 * stalkerIndexFailureState.
 */
private const val STALKER_JOB_QUEUED = "QUEUED"
private const val STALKER_JOB_RUNNING = "RUNNING"
private const val STALKER_JOB_PARTIAL = "PARTIAL"
private const val STALKER_JOB_SUCCESS = "SUCCESS"
private const val STALKER_JOB_FAILED_RETRYABLE = "FAILED_RETRYABLE"

/**
 * An error that carries no exception becomes an IOException, the type that
 * stalkerIndexFailureState and scheduleStalkerIndexSync treat as retryable.
 */
private fun <T> Result<T>.orThrow(): T = when (this) {
    is Result.Success -> data
    is Result.Error -> throw exception ?: IOException(message)
    Result.Loading -> throw IllegalStateException("Unexpected loading state")
}

/**
 * Loads each provider's catalog (categories, channels, movies, series) and guide into Room and
 * keeps the provider's status in line with the outcome. Syncs of one provider run one at a time.
 */
class SyncManager(
    internal val providerDao: ProviderDao,
    private val categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val programDao: ProgramDao,
    private val onboardingDao: XtreamLiveOnboardingDao,
    private val xtreamIndexJobDao: XtreamIndexJobDao,
    internal val credentialCrypto: CredentialCrypto,
    private val okHttpClient: OkHttpClient,
    private val syncMetadataRepository: SyncMetadataRepository,
    private val scope: CoroutineScope,
    internal val epgRepository: EpgRepositoryImpl,
    private val database: BririRoDatabase,
) {
    /**
     * One lock per provider, created on first use; getOrPut on a ConcurrentHashMap keeps a single
     * instance per key.
     */
    internal val providerSyncMutexes: MutableMap<Long, Mutex> = ConcurrentHashMap()
    /**
     * Guide imports lock separately, so a background guide import does not hold back the next
     * sync.
     */
    internal val providerEpgMutexes: MutableMap<Long, Mutex> = ConcurrentHashMap()
    /**
     * Serialises Stalker index runs of one provider.
     */
    internal val providerStalkerSummaryMutexes: MutableMap<Long, Mutex> = ConcurrentHashMap()
    /**
     * Caps parallel Stalker category fetches per provider; see withStalkerFetchPermit.
     */
    private val stalkerFetchPermits = ConcurrentHashMap<Long, Semaphore>()
    // How many categories of a provider's section are indexed; a section starts over after a restart.
    private val stalkerIndexCursors = ConcurrentHashMap<Pair<Long, ContentType>, Int>()
    // The ids a section's index has stored since it started over: what it ends without is no longer listed.
    private val stalkerIndexedIds = ConcurrentHashMap<Pair<Long, ContentType>, MutableSet<Long>>()
    /**
     * Holds only states set explicitly, such as Partial; a provider without an entry reads as
     * Idle.
     */
    private val syncStates = ConcurrentHashMap<Long, SyncState>()
    /**
     * These helpers share the very maps above, so a reset or forget through them changes this
     * manager's state.
     */
    internal val syncStateTracker = SyncStateTracker(syncStates)
    internal val xtreamAdaptiveSyncPolicy = XtreamAdaptiveSyncPolicy(stalkerIndexCursors, stalkerFetchPermits)
    internal val syncCatalogStore = SyncCatalogStore(xtreamIndexJobDao, onboardingDao)

    fun currentSyncState(providerId: Long): SyncState = syncStates[providerId] ?: SyncState.Idle

    /** Starts a sync that outlives the screen that asked for it. */
    fun requestSync(providerId: Long): Job = scope.launch { syncProvider(providerId) }

    /** Syncs the named [sections] (all when null: "Live TV", "Movies", "Series", "Guide"), telling [onSection] as each starts. */
    suspend fun syncProvider(providerId: Long, sections: Set<String>? = null, onSection: (String) -> Unit = {}): Result<Unit> =
        providerSyncMutexes.getOrPut(providerId) { Mutex() }.withLock {
            // An unknown provider returns an error before any state changes.
            val stored = providerDao.getById(providerId) ?: return Result.error("Provider $providerId not found")
            // Clears the previous outcome, so a Partial from the last run does not linger.
            syncStates.remove(providerId)
            val result = try {
                // Decryption sits inside the try, so a CredentialDecryptionException becomes an
                // error result.
                val provider = stored.copy(password = credentialCrypto.decryptIfNeeded(stored.password))
                // wantsSection reads the SyncSections element from the coroutine context; code
                // that runs without it sees every section as wanted.
                withContext(Dispatchers.IO + SyncSections(sections, onSection)) {
                    when (provider.type) {
                        ProviderType.XTREAM_CODES -> syncXtream(provider)
                        ProviderType.M3U -> syncM3u(provider)
                        ProviderType.STALKER_PORTAL -> syncStalker(provider)
                        ProviderType.JELLYFIN -> syncJellyfin(provider)
                    }
                }
                // A run that only lost some sections still counts as success; those sections are
                // named in the Partial state.
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Sync of provider $providerId failed", e)
                Result.error(e.message ?: "Sync failed", e)
            }
            // The onboarding phase is closed as completed or failed according to the result.
            if (shouldTrackInitialLiveOnboarding(stored, onboardingDao)) {
                onboardingDao.upsert(XtreamLiveOnboardingStateEntity(providerId, if (result is Result.Success) XTREAM_ONBOARDING_PHASE_COMPLETED else XTREAM_ONBOARDING_PHASE_FAILED))
            }
            // The row is read again so the status is reconciled against changes made during the
            // sync; the stored copy is used if the row is gone.
            reconcileTargetedProviderStatus(
                providerDao, channelDao, categoryDao, syncMetadataRepository, this,
                providerDao.getById(providerId) ?: stored, result,
            )
            result
        }

    private suspend fun syncXtream(provider: ProviderEntity) {
        // The password here is already decrypted by syncProvider.
        val api = XtreamProvider(provider.serverUrl, provider.username, provider.password, okHttpClient)
        val tracked = shouldTrackInitialLiveOnboarding(provider, onboardingDao)
        if (tracked) onboardingDao.upsert(XtreamLiveOnboardingStateEntity(provider.id, XTREAM_ONBOARDING_PHASE_FETCHING))
        // A failed login throws before any section is touched, so the whole sync fails and the
        // stored catalog stays as it was.
        api.login()
        val hasher = StableLongHasher()
        if (wantsSection("Live TV")) {
            val liveCategories = api.getCategories(ContentType.LIVE).toCategoryEntities(provider.id, ContentType.LIVE)
            // STREAM_ALL makes one request for every stream, and CATEGORY makes one request per
            // live category.
            val streams = when (provider.xtreamLiveSyncMode) {
                ProviderXtreamLiveSyncMode.STREAM_ALL -> api.getLiveStreams()
                ProviderXtreamLiveSyncMode.CATEGORY -> liveCategories.flatMap { api.getLiveStreams(it.categoryId.toString()) }
                // One request for the whole list; a server that can't answer it is asked per category.
                ProviderXtreamLiveSyncMode.AUTO -> try {
                    api.getLiveStreams()
                } catch (e: XtreamRequestException) {
                    Log.w(TAG, LIVE_CATEGORY_SEQUENTIAL_MODE_WARNING, e)
                    liveCategories.flatMap { api.getLiveStreams(it.categoryId.toString()) }
                }
            }
            // Channels are flagged adult by the category they belong to.
            val adultCategories = liveCategories.filter { it.isAdult }.map { it.categoryId }.toSet()
            // Duplicate stream ids keep their first occurrence. index counts after deduplication
            // and numbers a channel whose own number is 0 or less: the third kept stream with num
            // 0 gets 3.
            val channels = streams.distinctBy { it.streamId }.mapIndexed { index, stream -> stream.toChannel(provider, api, hasher, index, adultCategories) }
            // The onboarding phase moves to committing only after every stream has been fetched
            // and mapped.
            if (tracked) onboardingDao.upsert(XtreamLiveOnboardingStateEntity(provider.id, XTREAM_ONBOARDING_PHASE_COMMITTING))
            // replaceLive swaps categories and channels in one transaction and keeps the user's
            // locks.
            replaceLive(provider.id, liveCategories, channels)
        }

        // Movies and series are kept apart: a failure there leaves live TV usable, as a partial sync.
        val failures = mutableListOf<String>()
        // runSection skips the section when it is not wanted and records any exception by section
        // name.
        runSection(failures, "Movies") {
            val categories = api.getCategories(ContentType.MOVIE).toCategoryEntities(provider.id, ContentType.MOVIE)
            val names = categories.associate { it.categoryId to it.categoryName }
            // Ids hash "providerId:movie:streamId", so a movie keeps its id across syncs. A
            // category id that is not a number becomes null, as does its name. Added times are
            // seconds and become milliseconds, and an unreadable rating becomes 0.
            val movies = api.getVodStreams().distinctBy { it.streamId }.map { vod ->
                val categoryId = vod.categoryId?.toLongOrNull()
                MovieEntity(
                    id = hasher.hash("${provider.id}:movie:${vod.streamId}"),
                    providerId = provider.id,
                    streamId = vod.streamId.toLong(),
                    name = vod.name.orEmpty(),
                    categoryId = categoryId,
                    categoryName = names[categoryId],
                    streamUrl = api.streamUrl("movie", vod.streamId.toLong(), vod.containerExtension ?: "mp4"),
                    lastModified = vod.added * 1000L,
                    rating = vod.rating?.toFloatOrNull() ?: 0f,
                    logicalGroupId = logicalGroupId(provider.id, ContentType.MOVIE, vod.name.orEmpty()),
                )
            }
            // The old rows are removed only after the new list is fully fetched and mapped, so a
            // fetch failure leaves the stored movies in place.
            movieDao.deleteByProvider(provider.id)
            categoryDao.deleteByProviderAndType(provider.id, ContentType.MOVIE)
            categoryDao.insertAll(categories)
            movieDao.upsertAll(movies)
        }
        runSection(failures, "Series") {
            val categories = api.getCategories(ContentType.SERIES).toCategoryEntities(provider.id, ContentType.SERIES)
            val names = categories.associate { it.categoryId to it.categoryName }
            // Series are deduplicated by series id, with ids hashed from
            // "providerId:series:seriesId".
            val series = api.getSeries().distinctBy { it.seriesId }.map { item ->
                val categoryId = item.categoryId?.toLongOrNull()
                SeriesEntity(
                    id = hasher.hash("${provider.id}:series:${item.seriesId}"),
                    providerId = provider.id,
                    seriesId = item.seriesId.toLong(),
                    name = item.name.orEmpty(),
                    categoryId = categoryId,
                    categoryName = names[categoryId],
                    releaseDate = item.releaseDate,
                    rating = item.rating?.toFloatOrNull() ?: 0f,
                    lastModified = item.lastModified * 1000L,
                    logicalGroupId = logicalGroupId(provider.id, ContentType.SERIES, item.name.orEmpty()),
                )
            }
            // As with movies, deletion waits until the new series list is complete.
            seriesDao.deleteByProvider(provider.id)
            categoryDao.deleteByProviderAndType(provider.id, ContentType.SERIES)
            categoryDao.insertAll(categories)
            seriesDao.insertAll(series)
        }
        // The provider's own guide URL wins; otherwise the server's guide address is used.
        syncGuide(provider, provider.xmltvUrl.ifBlank { api.xmltvUrl }, failures)
        // For example, "Not synced: Movies, Guide" when those two sections failed.
        if (failures.isNotEmpty()) syncStates[provider.id] = SyncState.Partial("Not synced: ${failures.joinToString()}")
    }

    private suspend fun syncM3u(provider: ProviderEntity) {
        // The playlist is read once for all three sections; a download or parse failure fails the
        // whole sync.
        val playlist = openPlaylist(okHttpClient, provider.m3uUrl).use { M3uParser.parse(it) }
        val hasher = StableLongHasher()
        // A group's id hashes its name without the content type, so a group in both Live TV and
        // Movies gets the same category id, told apart by type.
        val groupId = { group: String -> hasher.hash("${provider.id}:group:$group") }
        // Entries without a group add no category; each group name gives one category.
        fun categoriesOf(type: ContentType, entries: List<M3uEntry>) = entries.mapNotNull { it.group }.distinct().map { group ->
            CategoryEntity(provider.id, type, groupId(group), group, AdultContentClassifier.isAdultCategoryName(group))
        }
        // With classification on, the playlist's movies and episodes leave Live TV for Movies and Series.
        val classify = provider.m3uVodClassificationEnabled
        // With classification off, both lists stay empty and every entry is a channel.
        val movies = playlist.entries.filter { classify && it.isMovie }
        val episodes = playlist.entries.mapNotNull { entry -> entry.episodeMark()?.takeIf { classify }?.let { entry to it } }
        // Removal goes by entry equality, so every copy of a movie or episode entry leaves the
        // live list.
        val live = playlist.entries - (movies + episodes.map { it.first }).toSet()
        val categories = categoriesOf(ContentType.LIVE, live)
        val adultCategories = categories.filter { it.isAdult }.map { it.categoryId }.toSet()
        // Numbers and stream ids follow the position in the live list before duplicates are
        // dropped. For example, if the second of three entries repeats the first's URL and name,
        // the channels keep numbers 1 and 3.
        val channels = live.mapIndexed { index, entry ->
            val categoryId = entry.group?.let(groupId)
            ChannelEntity(
                id = hasher.hash("${provider.id}:m3u:${entry.url}#${entry.name}"),
                providerId = provider.id,
                name = entry.name,
                number = index + 1,
                // The guide keys a channel without a guide id by its stream id.
                streamId = index + 1L,
                categoryId = categoryId,
                streamUrl = entry.url,
                epgChannelId = entry.tvgId,
                isAdult = categoryId in adultCategories,
            )
        }.distinctBy { it.id }
        // The playlist's movies and series are stored only when Live TV is wanted; the guide below
        // runs either way.
        if (wantsSection("Live TV")) {
            replaceLive(provider.id, categories, channels)
            // One read of the playlist sorts all three, so its movies and series come with its channels.
            movieDao.deleteByProvider(provider.id)
            seriesDao.deleteByProvider(provider.id)
            for (type in listOf(ContentType.MOVIE, ContentType.SERIES)) categoryDao.deleteByProviderAndType(provider.id, type)
            categoryDao.insertAll(categoriesOf(ContentType.MOVIE, movies) + categoriesOf(ContentType.SERIES, episodes.map { it.first }))
            movieDao.upsertAll(movies.map { entry ->
                val id = hasher.hash("${provider.id}:m3u:movie:${entry.url}")
                // The hashed id doubles as the stream id, since a playlist movie has no server id.
                MovieEntity(id, provider.id, id, entry.name, entry.group?.let(groupId), entry.group, entry.url, logicalGroupId = logicalGroupId(provider.id, ContentType.MOVIE, entry.name))
            })
            // One series row per series name, taken from its first episode entry, including that
            // entry's group.
            seriesDao.insertAll(episodes.distinctBy { it.second.seriesName }.map { (entry, mark) ->
                val id = hasher.hash("${provider.id}:m3u:series:${mark.seriesName}")
                SeriesEntity(id, provider.id, id, mark.seriesName, entry.group?.let(groupId), entry.group, logicalGroupId = logicalGroupId(provider.id, ContentType.SERIES, mark.seriesName))
            })
        }
        val failures = mutableListOf<String>()
        // The playlist's own guide address is used when the provider sets none.
        syncGuide(provider, provider.xmltvUrl.ifBlank { playlist.epgUrl.orEmpty() }, failures)
        if (failures.isNotEmpty()) syncStates[provider.id] = SyncState.Partial("Not synced: ${failures.joinToString()}")
    }


    /** A Jellyfin server's movie and TV show libraries become categories of movies and series. */
    private suspend fun syncJellyfin(provider: ProviderEntity) {
        // The account's username holds the Jellyfin user id and its password the access token.
        val api = JellyfinClient(provider.serverUrl, okHttpClient, provider.password)
        // Libraries are listed once, outside runSection, so a failure here fails the whole sync.
        val libraries = api.getLibraries(provider.username)
        val hasher = StableLongHasher()
        val failures = mutableListOf<String>()
        // Two passes over the same libraries: movie libraries feed Movies, TV show libraries feed
        // Series.
        for ((type, collection) in listOf(ContentType.MOVIE to "movies", ContentType.SERIES to "tvshows")) {
            runSection(failures, if (type == ContentType.MOVIE) "Movies" else "Series") {
                val categories = mutableListOf<CategoryEntity>()
                val movies = mutableListOf<MovieEntity>()
                val series = mutableListOf<SeriesEntity>()
                libraries.filter { it.collectionType == collection && it.id != null }.forEach { library ->
                    val category = CategoryEntity(provider.id, type, hasher.hash("${provider.id}:jellyfin:${library.id}"), library.name.orEmpty())
                    categories += category
                    api.getItems(provider.username, library.id!!, if (type == ContentType.MOVIE) "Movie" else "Series").forEach { item ->
                        val itemId = item.id ?: return@forEach
                        val id = hasher.hash("${provider.id}:jellyfin:$itemId")
                        if (type == ContentType.MOVIE) {
                            movies += MovieEntity(
                                id = id,
                                providerId = provider.id,
                                streamId = id,
                                name = item.name.orEmpty(),
                                categoryId = category.categoryId,
                                categoryName = category.categoryName,
                                streamUrl = api.streamUrl(itemId),
                                lastModified = item.dateCreated?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L,
                                logicalGroupId = logicalGroupId(provider.id, ContentType.MOVIE, item.name.orEmpty()),
                            )
                        } else {
                            // Takes the first 10 characters of the premiere date, the date part of
                            // an ISO timestamp.
                            series += SeriesEntity(
                                id, provider.id, id, item.name.orEmpty(), category.categoryId, category.categoryName, item.premiereDate?.take(10),
                                logicalGroupId(provider.id, ContentType.SERIES, item.name.orEmpty()),
                            )
                        }
                    }
                }
                // A section's categories and rows are replaced only after every library of that
                // type has been read.
                categoryDao.deleteByProviderAndType(provider.id, type)
                categoryDao.insertAll(categories)
                if (type == ContentType.MOVIE) {
                    movieDao.deleteByProvider(provider.id)
                    movieDao.upsertAll(movies)
                } else {
                    seriesDao.deleteByProvider(provider.id)
                    seriesDao.insertAll(series)
                }
            }
        }
        if (failures.isNotEmpty()) syncStates[provider.id] = SyncState.Partial("Not synced: ${failures.joinToString()}")
    }

    /**
     * Loads a portal's categories; their channels, movies and series are indexed afterwards in the
     * background, a slice of categories per run, so the provider opens as soon as its live
     * categories are in.
     */
    private suspend fun syncStalker(provider: ProviderEntity) {
        // The provider's request rules are decoded from JSON here; malformed JSON throws and fails
        // the sync.
        val api = createStalkerSyncProvider(provider.toDomain())
        // A failed handshake fails the whole sync before any category changes.
        api.connect()
        val failures = mutableListOf<String>()
        // Each section loads its categories, keeps the user's locks, resets the in-memory cursor
        // and queues an index job, so indexing starts from its first category.
        for (type in STALKER_SECTIONS) {
            val load: suspend () -> Unit = {
                // "*" lists everything again, so it is stored only as the index reads it: when the portal has no other category.
                val categories = api.getCategories(type).orThrow().let { all -> all.filterNot { api.isWildcardCategory(type, it.id) }.ifEmpty { all } }
                // The user's locks stay by category id, as in replaceLive.
                val locked = categoryDao.getUserProtectedIds(provider.id, type).toSet()
                categoryDao.deleteByProviderAndType(provider.id, type)
                categoryDao.insertAll(categories.map { CategoryEntity(provider.id, type, it.id, it.name, it.isAdult, it.id in locked) })
                stalkerIndexCursors.remove(provider.id to type)
                upsertXtreamIndexJob(provider.id, type.name, STALKER_JOB_QUEUED, System.currentTimeMillis(), null, null)
            }
            // Live TV that fails fails the sync; movies or series that fail leave it partial.
            when {
                // Movies and series run under runSection, which checks wantsSection itself.
                type != ContentType.LIVE -> runSection(failures, if (type == ContentType.MOVIE) "Movies" else "Series") { load() }
                // Live TV runs bare, so its exception propagates and fails the sync.
                wantsSection("Live TV") -> load()
            }
        }
        // Only movies and series can end up here.
        if (failures.isNotEmpty()) syncStates[provider.id] = SyncState.Partial("Not synced: ${failures.joinToString()}")
        // Starts indexing at once, forced, so a job left marked running is taken up again.
        scheduleStalkerIndexSync(provider.id, null, true, 0L)
    }

    /** Runs on the portals' unfinished index jobs; a job left running by a closed app counts as stale. */
    fun resumeStalkerIndexing(): Job = scope.launch(Dispatchers.IO) {
        // Only portals with a job in any state but SUCCESS are scheduled, each forced.
        providerDao.getByTypeSync(ProviderType.STALKER_PORTAL)
            .filter { provider -> xtreamIndexJobDao.getByProvider(provider.id).any { it.state != STALKER_JOB_SUCCESS } }
            .forEach { scheduleStalkerIndexSync(it.id, null, true, 0L) }
    }

    /**
     * Blank rules give an empty list; anything else must be a JSON list of StalkerRequestRule.
     */
    internal fun createStalkerSyncProvider(provider: Provider) = StalkerProvider(
        provider.id,
        provider.serverUrl,
        provider.stalkerMacAddress,
        okHttpClient,
        provider.stalkerRequestRules.takeIf { it.isNotBlank() }?.let { Json.decodeFromString<List<StalkerRequestRule>>(it) }.orEmpty(),
    )

    /** Runs the provider's next index step after [delaySeconds]; a failure that may pass is tried again later. */
    internal fun scheduleStalkerIndexSync(providerId: Long, section: ContentType?, force: Boolean, delaySeconds: Long) {
        // The run is launched and not awaited; the caller returns at once.
        scope.launch(Dispatchers.IO) {
            delay(delaySeconds * 1000L)
            val result = try {
                // Only one index run per provider at a time; a second one waits here.
                providerStalkerSummaryMutexes.getOrPut(providerId) { Mutex() }.withLock {
                    processQueuedStalkerIndexJob(providerId, force, section, null) { Log.i(TAG, it) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The message is stripped of URLs before it is logged.
                Result.error(sanitizeThrowableMessage(e), e)
            }
            if (result is Result.Error) {
                Log.w(TAG, "Stalker index of provider $providerId: ${result.message}")
                // Only transport failures are retried after the cooldown, unforced; any other
                // error stops the chain until the next sync.
                if (result.exception is IOException) {
                    scheduleStalkerIndexSync(providerId, section, false, STALKER_CATEGORY_RETRY_COOLDOWN_MILLIS / 1000L)
                }
            }
        }
    }

    /** The first section, live then movies then series, that still has categories to index. */
    @Suppress("UNUSED_PARAMETER")
    internal suspend fun chooseNextStalkerCatalogSection(
        provider: Provider,
        stalkerProvider: StalkerProvider,
        forcedSection: ContentType?,
        force: Boolean,
        now: Long,
    ): StalkerCatalogStep {
        // A forced request also drops the section's cursor, so it is indexed again from its first
        // category.
        if (forcedSection != null) {
            if (force) stalkerIndexCursors.remove(provider.id to forcedSection)
            return StalkerCatalogStep(forcedSection, "requested", 0L)
        }
        // Jobs are looked up by section name; a section without a job is skipped.
        val jobs = xtreamIndexJobDao.getByProvider(provider.id).associateBy { it.section }
        var retryDelayMillis = 0L
        for (section in STALKER_SECTIONS) {
            val job = jobs[section.name] ?: continue
            when (job.state) {
                // Queued or partial work is taken at once.
                STALKER_JOB_QUEUED, STALKER_JOB_PARTIAL -> return StalkerCatalogStep(section, "${section.name} is ${job.state.lowercase()}", 0L)
                // A running job is taken only when forced or when its last start is older than the
                // stale limit. Otherwise the loop moves on to the next section.
                STALKER_JOB_RUNNING -> if (force || now - job.nextRunAt > STALKER_RUNNING_JOB_STALE_MILLIS) {
                    return StalkerCatalogStep(section, "${section.name} run went stale", 0L)
                }
                // A retryable failure waits until its last run plus the cooldown has passed.
                // Across sections, the shortest wait is kept.
                STALKER_JOB_FAILED_RETRYABLE -> {
                    val wait = job.nextRunAt + STALKER_CATEGORY_RETRY_COOLDOWN_MILLIS - now
                    if (force || wait <= 0L) return StalkerCatalogStep(section, "retrying ${section.name}", 0L)
                    retryDelayMillis = if (retryDelayMillis == 0L) wait else minOf(retryDelayMillis, wait)
                }
            }
        }
        // Successful and permanently failed sections never stop the loop. Milliseconds round up to
        // whole seconds: 1,500 ms gives 2 and 0 ms gives 0.
        return StalkerCatalogStep(null, if (retryDelayMillis > 0L) "waiting to retry" else "catalog indexed", (retryDelayMillis + 999L) / 1000L)
    }

    /** Indexes the next [targetCategoriesPerRun] categories of [section], every page of each. */
    internal suspend fun processStalkerSummaryIndexSection(
        provider: Provider,
        stalkerProvider: StalkerProvider,
        section: ContentType,
        targetCategoriesPerRun: Int,
        emit: (String) -> Unit,
    ) {
        // nextRunAt is set to now, which the stale check measures from.
        upsertXtreamIndexJob(provider.id, section.name, STALKER_JOB_RUNNING, System.currentTimeMillis(), null, null)
        // Called for its side effect of filling categoryCache; the result only matters when it is
        // an error.
        stalkerProvider.getCategories(section).orThrow()
        val seeds = stalkerProvider.categoryCache[section].orEmpty()
        // "*" lists everything again; it is read only when the portal has no other category.
        val categories = seeds.filterNot { it.categoryId == "*" }.ifEmpty { seeds }
        val key = provider.id to section
        // The cursor is clamped to the current category count, so a shrunken list finishes this
        // run.
        val from = (stalkerIndexCursors[key] ?: 0).coerceAtMost(categories.size)
        // A run from the first category starts a new set of listed ids.
        if (from == 0) stalkerIndexedIds[key] = mutableSetOf()
        val indexed = stalkerIndexedIds.getValue(key)
        val names = seeds.associate { it.categoryId to it.name }
        val hasher = StableLongHasher()
        // Example: with 25 categories, cursor 20 and 10 per run, categories 21 to 25 are fetched
        // and done becomes 25.
        var attempts = categories.drop(from).take(targetCategoriesPerRun).map { StalkerCategoryFetchAttempt(it, 1) }
        val done = from + attempts.size
        // Each round fetches the next page of every category still open, all together.
        while (attempts.isNotEmpty()) {
            val results = fetchStalkerCategories(attempts, provider, stalkerProvider, section)
            // The ids of every stored item are collected for the sweep of unlisted items at the
            // end.
            indexed += storeStalkerItems(provider.id, stalkerProvider, section, results.flatMap { it.result.items }, names, hasher)
            // A category continues while the portal reports another page, while pages times page
            // size stays under the record cap, and, for "*", while it is under the page slice
            // limit. Example: page 3 of 14 items is 42 records against the cap.
            attempts = results.filter { (attempt, page) ->
                page.hasNextPage(attempt.nextPage) &&
                    attempt.nextPage * page.maxPageItems < STALKER_PER_CHANNEL_RECORD_SANITY_CAP &&
                    (attempt.category.categoryId != "*" || attempt.nextPage < STALKER_WILDCARD_PAGE_SLICE_SIZE)
            }.map { StalkerCategoryFetchAttempt(it.attempt.category, it.attempt.nextPage + 1) }
        }
        // finished holds only when this run reached the last category.
        val finished = done >= categories.size
        if (finished) {
            stalkerIndexCursors.remove(key)
            // After a full pass, items that no page listed since the pass began are removed.
            deleteUnlistedStalkerItems(provider.id, section, stalkerIndexedIds.remove(key).orEmpty())
        } else {
            stalkerIndexCursors[key] = done
        }
        emit("${section.name}: $done of ${categories.size} categories indexed")
        val now = System.currentTimeMillis()
        // A finished section records SUCCESS with a finish time; an unfinished one is PARTIAL,
        // ready for the next run.
        upsertXtreamIndexJob(provider.id, section.name, if (finished) STALKER_JOB_SUCCESS else STALKER_JOB_PARTIAL, now, now.takeIf { finished }, null)
    }

    /**
     * Returns the ids of the rows it stored, for the sweep of unlisted items.
     */
    private suspend fun storeStalkerItems(
        providerId: Long,
        api: StalkerProvider,
        section: ContentType,
        items: List<StalkerItemRecord>,
        categoryNames: Map<String, String>,
        hasher: StableLongHasher,
    ): List<Long> {
        // Category ids are mapped through the client's synthetic ids.
        val categoryId = { item: StalkerItemRecord -> api.syntheticCategoryId(section, item.categoryId) }
        return when (section) {
            ContentType.LIVE -> {
                // A channel is locked when the user locked its category.
                val locked = categoryDao.getUserProtectedIds(providerId, ContentType.LIVE).toSet()
                val channels = mutableListOf<ChannelEntity>()
                // Each channel that emitLiveChannel hands back for an item becomes a row.
                items.forEach { item ->
                    api.emitLiveChannel(item) { channel ->
                        channels += ChannelEntity(
                            id = channel.id,
                            providerId = providerId,
                            streamId = channel.streamId,
                            name = channel.name,
                            number = channel.number,
                            categoryId = channel.categoryId,
                            streamUrl = channel.streamUrl,
                            epgChannelId = channel.epgChannelId,
                            isAdult = AdultContentClassifier.isAdultCategoryName(categoryNames[item.categoryId].orEmpty()),
                            logicalGroupId = logicalGroupId(providerId, ContentType.LIVE, channel.name),
                            isUserProtected = channel.categoryId in locked,
                        )
                    }
                }
                channels.chunked(INSERT_BATCH_SIZE).forEach { channelDao.insertAll(it) }
                channels.map { it.id }
            }
            // A non-numeric portal id gives stream id 0; the row id always hashes the portal's id.
            ContentType.MOVIE -> items.map { item ->
                MovieEntity(
                    id = hasher.hash("$providerId:stalker:movie:${item.id}"),
                    providerId = providerId,
                    streamId = item.id.toLongOrNull() ?: 0L,
                    name = item.name,
                    categoryId = categoryId(item),
                    categoryName = categoryNames[item.categoryId],
                    streamUrl = api.streamUrl(item),
                    lastModified = item.addedAt * 1000L,
                    logicalGroupId = logicalGroupId(providerId, ContentType.MOVIE, item.name),
                )
            }.also { movieDao.upsertAll(it) }.map { it.id }
            else -> items.map { item ->
                val id = hasher.hash("$providerId:stalker:series:${item.id}")
                // A non-numeric portal id falls back to the hashed row id as the series id.
                SeriesEntity(
                    id = id,
                    providerId = providerId,
                    seriesId = item.id.toLongOrNull() ?: id,
                    name = item.name,
                    categoryId = categoryId(item),
                    categoryName = categoryNames[item.categoryId],
                    logicalGroupId = logicalGroupId(providerId, ContentType.SERIES, item.name),
                )
            }.also { seriesDao.insertAll(it) }.map { it.id }
        }
    }

    private suspend fun deleteUnlistedStalkerItems(providerId: Long, section: ContentType, listed: Set<Long>) {
        // Each branch pairs the stored ids with the matching delete call.
        val (stored, delete) = when (section) {
            ContentType.LIVE -> channelDao.getIdsByProvider(providerId) to channelDao::deleteByIds
            ContentType.MOVIE -> movieDao.getIdsByProvider(providerId) to movieDao::deleteByIds
            else -> seriesDao.getIdsByProvider(providerId) to seriesDao::deleteByIds
        }
        (stored - listed).chunked(INSERT_BATCH_SIZE).forEach { delete(it) }
    }

    /** Queues the provider's next section once this one is done. */
    internal suspend fun scheduleNextStalkerCatalogStep(provider: Provider, stalkerProvider: StalkerProvider) {
        // With no forced section and no force, the choice follows the job states; a run is
        // scheduled only if some section is still open.
        val next = chooseNextStalkerCatalogSection(provider, stalkerProvider, null, false, System.currentTimeMillis())
        if (next.contentType != null) scheduleStalkerIndexSync(provider.id, null, false, 0L)
    }

    /** Once every section is indexed, the portal's own guide is loaded, unless the provider skips it. */
    internal suspend fun scheduleStalkerEpgIfCatalogIdle(provider: Provider) {
        // The portal guide is skipped when the provider skips or disables its guide.
        if (provider.epgSyncMode == ProviderEpgSyncMode.SKIP || provider.guideSourcePolicy == GuideSourcePolicy.DISABLED) return
        // Waits until every section's job is SUCCESS; any other state, a permanent failure
        // included, holds the guide back.
        if (xtreamIndexJobDao.getByProvider(provider.id).any { it.state != STALKER_JOB_SUCCESS }) return
        // Launched on the manager's scope and not awaited; a failure is only logged.
        scope.launch(Dispatchers.IO) {
            runCatching {
                providerEpgMutexes.getOrPut(provider.id) { Mutex() }.withLock {
                    val programs = mutableListOf<ProgramEntity>()
                    // Every programme is collected before the stored ones are touched.
                    createStalkerSyncProvider(provider).getBulkEpg(24) { programs += it.toEntity() }
                    // A portal with next to no guide keeps the programmes already stored.
                    if (programs.size >= STALKER_MIN_HEALTHY_EPG_PROGRAMS) {
                        programDao.deleteByProvider(provider.id)
                        // The old programmes go only when the new set passed the size check.
                        programs.chunked(STALKER_GUIDE_PROGRAM_BATCH_SIZE).forEach { programDao.insertAll(it) }
                    }
                }
            }.onFailure { Log.w(TAG, "Guide of provider ${provider.id} failed", it) }
        }
    }

    /** A transport failure may pass and is retried; anything else waits for the next sync. */
    internal fun stalkerIndexFailureState(error: Throwable): String =
        if (error is IOException) STALKER_JOB_FAILED_RETRYABLE else "FAILED_PERMANENT"

    /**
     * Writes the job state that chooseNextStalkerCatalogSection and resumeStalkerIndexing read
     * back.
     */
    internal suspend fun upsertXtreamIndexJob(
        providerId: Long,
        section: String,
        status: String,
        nextRunAt: Long,
        finishedAt: Long?,
        errorMessage: String?,
    ) = xtreamIndexJobDao.upsert(XtreamIndexJobEntity(providerId, section, status, nextRunAt, finishedAt, errorMessage))

    // Settings shows the message: the URLs in it carry the box's MAC address and session token.
    internal fun sanitizeThrowableMessage(error: Throwable): String =
        (error.message ?: error.javaClass.simpleName).replace(Regex("https?://\\S+"), "<portal>").take(200)

    /**
     * Callers in this block share the per-provider permits, so at most
     * STALKER_MAX_PARALLEL_CATEGORY_FETCHES of them run at once.
     */
    internal suspend fun <T> withStalkerFetchPermit(provider: Provider, block: suspend () -> T): T =
        stalkerFetchPermits.getOrPut(provider.id) { Semaphore(STALKER_MAX_PARALLEL_CATEGORY_FETCHES) }.withPermit { block() }

    internal suspend fun fetchStalkerSummaryPageWithRecovery(
        api: StalkerProvider,
        contentType: ContentType,
        categoryId: String,
        page: Int,
    ): StalkerPage {
        // The wait grows by 500 ms per attempt: 500 ms after the first failure, then 1,000 ms, and
        // so on, until the budget is reached and the error is rethrown.
        var attempt = 1
        while (true) {
            try {
                // Only IOException is retried; any other exception leaves at once.
                return api.getItemsPage(contentType, categoryId, page)
            } catch (e: IOException) {
                if (attempt >= STALKER_CATEGORY_RETRY_BUDGET) throw e
                delay(500L * attempt++)
            }
        }
    }

    private suspend fun replaceLive(providerId: Long, categories: List<CategoryEntity>, channels: List<ChannelEntity>) {
        // One transaction, so the screen never sees the list half replaced; the user's locks stay by category id.
        database.withTransaction {
            // Locks are read before the categories are deleted, then put back on the new rows by
            // category id.
            val locked = categoryDao.getUserProtectedIds(providerId, ContentType.LIVE).toSet()
            categoryDao.deleteByProviderAndType(providerId, ContentType.LIVE)
            channelDao.deleteByProvider(providerId)
            categoryDao.insertAll(categories.map { if (it.categoryId in locked) it.copy(isUserProtected = true) else it })
            // The logical group id is computed again from the name. A channel is locked when it
            // was already locked or its category is.
            channels.map { it.copy(logicalGroupId = logicalGroupId(providerId, ContentType.LIVE, it.name), isUserProtected = it.isUserProtected || it.categoryId in locked) }
                .chunked(INSERT_BATCH_SIZE).forEach { channelDao.insertAll(it) }
        }
        // Guide mappings are refreshed after the transaction, against the committed channels.
        refreshGuideMappings(providerId)
    }

    /** Points each channel at its guide again, after its channels or guide sources changed. */
    suspend fun refreshGuideMappings(providerId: Long) = epgRepository.resolutionEngine.refreshChannelMappings(providerId)

    // The guide follows the provider's EPG sync mode: during the sync, after it, or not at all.
    private suspend fun syncGuide(provider: ProviderEntity, url: String, failures: MutableList<String>) {
        // A blank URL, a disabled guide or an unwanted Guide section means no import.
        if (url.isBlank() || provider.guideSourcePolicy == GuideSourcePolicy.DISABLED || !wantsSection("Guide")) return
        when (provider.epgSyncMode) {
            ProviderEpgSyncMode.SKIP -> Unit
            // An upfront import that fails is listed as a failed section and makes the sync
            // partial.
            ProviderEpgSyncMode.UPFRONT -> runSection(failures, "Guide") { importGuide(provider.id, url) }
            // A background import runs outside the sync lock, is not awaited, and its failure is
            // only logged, not counted.
            ProviderEpgSyncMode.BACKGROUND -> scope.launch(Dispatchers.IO) {
                runCatching { importGuide(provider.id, url) }.onFailure { Log.w(TAG, "Guide of provider ${provider.id} failed", it) }
            }
        }
    }

    /** Replaces the provider's programmes with those of the XMLTV guide at [url] for its channels. */
    private suspend fun importGuide(providerId: Long, url: String) = providerEpgMutexes.getOrPut(providerId) { Mutex() }.withLock {
        withContext(Dispatchers.IO) {
            // The whole guide is parsed into memory first, so a download or parse failure leaves
            // the stored programmes in place.
            val programs = mutableListOf<ProgramEntity>()
            openStream(okHttpClient, url).use { input ->
                XmltvParser.parse(input) { programme ->
                    programs += ProgramEntity(
                        providerId = providerId,
                        channelId = programme.channelId,
                        title = programme.title,
                        startTime = programme.startTime,
                        endTime = programme.endTime,
                    )
                }
            }
            // The old programmes are deleted only after parsing has succeeded, then the new ones
            // go in in batches.
            programDao.deleteByProvider(providerId)
            programs.chunked(INSERT_BATCH_SIZE).forEach { programDao.insertAll(it) }
        }
    }

    private suspend fun runSection(failures: MutableList<String>, section: String, block: suspend () -> Unit) {
        // An unwanted section neither runs nor counts as failed.
        if (!wantsSection(section)) return
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation passes through; every other exception only marks this section as
            // failed.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "$section sync failed", e)
            failures += section
        }
    }

    private fun List<XtreamCategoryDto>.toCategoryEntities(providerId: Long, type: ContentType) =
        mapNotNull { dto ->
            val id = dto.categoryId?.toLongOrNull() ?: return@mapNotNull null
            val name = dto.categoryName.orEmpty()
            CategoryEntity(providerId, type, id, name, AdultContentClassifier.isAdultCategoryName(name))
        }.distinctBy { it.categoryId }

    private fun XtreamLiveStreamDto.toChannel(
        provider: ProviderEntity,
        api: XtreamProvider,
        hasher: StableLongHasher,
        index: Int,
        adultCategories: Set<Long>,
    ): ChannelEntity {
        // The right-hand side still reads the DTO's own category id, because the local variable is
        // not in scope yet.
        val categoryId = categoryId?.toLongOrNull()
        // A number of 0 or less falls back to the 1-based list position, and a blank guide id
        // becomes null.
        return ChannelEntity(
            id = hasher.hash("${provider.id}:live:$streamId"),
            providerId = provider.id,
            streamId = streamId.toLong(),
            name = name.orEmpty(),
            number = num.takeIf { it > 0 } ?: (index + 1),
            categoryId = categoryId,
            streamUrl = api.streamUrl("live", streamId.toLong(), "ts"),
            epgChannelId = epgChannelId?.takeIf { it.isNotBlank() },
            isAdult = categoryId in adultCategories,
        )
    }
}

/** The last sync state of each provider. */
internal class SyncStateTracker(private val states: MutableMap<Long, SyncState>) {
    /**
     * Drops the provider's entry, so it reads as Idle again.
     */
    fun reset(providerId: Long) {
        states.remove(providerId)
    }
}

/** How far each provider's catalog is indexed and how many of its fetches run at once (the index jobs are "xtream" jobs). */
internal class XtreamAdaptiveSyncPolicy(
    private val indexCursors: MutableMap<Pair<Long, ContentType>, Int>,
    private val fetchPermits: MutableMap<Long, Semaphore>,
) {
    /**
     * Drops the provider's cursors in every section and its fetch semaphore; the next index run
     * starts from the first category.
     */
    fun forgetProvider(providerId: Long) {
        indexCursors.keys.removeAll { it.first == providerId }
        fetchPermits.remove(providerId)
    }
}

/** The catalog work a provider has under way between syncs: its index jobs and its live onboarding phase. */
internal class SyncCatalogStore(
    private val indexJobDao: XtreamIndexJobDao,
    private val onboardingDao: XtreamLiveOnboardingDao,
) {
    /**
     * Removes the provider's index jobs and its onboarding row.
     */
    suspend fun clearProviderStaging(providerId: Long) {
        indexJobDao.deleteByProvider(providerId)
        onboardingDao.deleteByProvider(providerId)
    }
}

/** The sections that one sync runs, and who hears as each starts. */
private class SyncSections(private val only: Set<String>?, private val onSection: (String) -> Unit) :
    AbstractCoroutineContextElement(SyncSections) {
    /**
     * Context key under which wantsSection finds this element.
     */
    companion object Key : CoroutineContext.Key<SyncSections>

    /**
     * Sections already reported, so onSection fires at most once per section.
     */
    private val started = mutableSetOf<String>()

    /**
     * Example: with only = {"Movies"}, "Live TV" returns false, and "Movies" returns true and
     * reports once. A null set wants everything.
     */
    fun wants(section: String): Boolean {
        if (only != null && section !in only) return false
        if (started.add(section)) onSection(section)
        return true
    }
}

/**
 * Without a SyncSections element in the current context, every section counts as wanted.
 */
private suspend fun wantsSection(section: String) = coroutineContext[SyncSections]?.wants(section) ?: true
