package com.bririro.data.sync

import android.util.Log
import com.bririro.data.epg.XmltvParser
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.ProgramEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.SeriesEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingStateEntity
import com.bririro.data.remote.dto.XtreamCategoryDto
import com.bririro.data.remote.dto.XtreamLiveStreamDto
import com.bririro.data.remote.m3u.M3uParser
import com.bririro.data.remote.xtream.XtreamProvider
import com.bririro.data.remote.xtream.XtreamRequestException
import com.bririro.data.security.CredentialCrypto
import com.bririro.data.util.AdultContentClassifier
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
import java.util.concurrent.ConcurrentHashMap

private const val INSERT_BATCH_SIZE = 500

/** Opens a playlist or guide at an http(s) URL or, for an imported file, a `file://` URL. */
internal fun openStream(client: OkHttpClient, url: String): InputStream {
    if (url.startsWith("file://")) return File(URI(url).path).inputStream()
    val response = client.newCall(Request.Builder().url(url).build()).execute()
    if (!response.isSuccessful) {
        response.close()
        throw IOException("The server answered HTTP ${response.code}")
    }
    return response.body?.byteStream() ?: throw IOException("The server sent an empty response")
}

internal fun openPlaylist(client: OkHttpClient, url: String): BufferedReader = openStream(client, url).bufferedReader()

/** A Stalker portal's channels load later, by category, so its live categories are enough to open it. */
internal suspend fun hasUsableLiveCatalogForActivation(
    providerId: Long,
    providerType: ProviderType,
    channelDao: ChannelDao,
    categoryDao: CategoryDao,
    syncMetadataRepository: SyncMetadataRepository,
): Boolean = if (providerType == ProviderType.STALKER_PORTAL) {
    categoryDao.getCount(providerId, ContentType.LIVE) > 0
} else {
    channelDao.getRawCount(providerId).first() > 0
}

/**
 * Loads each provider's catalog (categories, channels, movies, series) and guide into Room and
 * keeps the provider's status in line with the outcome. Syncs of one provider run one at a time.
 */
class SyncManager(
    private val providerDao: ProviderDao,
    private val categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val programDao: ProgramDao,
    private val onboardingDao: XtreamLiveOnboardingDao,
    internal val credentialCrypto: CredentialCrypto,
    private val okHttpClient: OkHttpClient,
    private val syncMetadataRepository: SyncMetadataRepository,
    private val scope: CoroutineScope,
) {
    internal val providerSyncMutexes: MutableMap<Long, Mutex> = ConcurrentHashMap()
    internal val providerEpgMutexes: MutableMap<Long, Mutex> = ConcurrentHashMap()
    private val syncStates = ConcurrentHashMap<Long, SyncState>()

    fun currentSyncState(providerId: Long): SyncState = syncStates[providerId] ?: SyncState.Idle

    /** Starts a sync that outlives the screen that asked for it. */
    fun requestSync(providerId: Long): Job = scope.launch { syncProvider(providerId) }

    suspend fun syncProvider(providerId: Long): Result<Unit> =
        providerSyncMutexes.getOrPut(providerId) { Mutex() }.withLock {
            val stored = providerDao.getById(providerId) ?: return Result.error("Provider $providerId not found")
            syncStates.remove(providerId)
            val result = try {
                val provider = stored.copy(password = credentialCrypto.decryptIfNeeded(stored.password))
                withContext(Dispatchers.IO) {
                    when (provider.type) {
                        ProviderType.XTREAM_CODES -> syncXtream(provider)
                        ProviderType.M3U -> syncM3u(provider)
                        else -> throw UnsupportedOperationException("${provider.type} providers cannot be synced yet")
                    }
                }
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Sync of provider $providerId failed", e)
                Result.error(e.message ?: "Sync failed", e)
            }
            if (shouldTrackInitialLiveOnboarding(stored, onboardingDao)) {
                onboardingDao.upsert(XtreamLiveOnboardingStateEntity(providerId, if (result is Result.Success) XTREAM_ONBOARDING_PHASE_COMPLETED else XTREAM_ONBOARDING_PHASE_FAILED))
            }
            reconcileTargetedProviderStatus(
                providerDao, channelDao, categoryDao, syncMetadataRepository, this,
                providerDao.getById(providerId) ?: stored, result,
            )
            result
        }

    private suspend fun syncXtream(provider: ProviderEntity) {
        val api = XtreamProvider(provider.serverUrl, provider.username, provider.password, okHttpClient)
        val tracked = shouldTrackInitialLiveOnboarding(provider, onboardingDao)
        if (tracked) onboardingDao.upsert(XtreamLiveOnboardingStateEntity(provider.id, XTREAM_ONBOARDING_PHASE_FETCHING))
        api.login()
        val liveCategories = api.getCategories(ContentType.LIVE).toCategoryEntities(provider.id, ContentType.LIVE)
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
        val hasher = StableLongHasher()
        val adultCategories = liveCategories.filter { it.isAdult }.map { it.categoryId }.toSet()
        val channels = streams.distinctBy { it.streamId }.mapIndexed { index, stream -> stream.toChannel(provider, api, hasher, index, adultCategories) }
        if (tracked) onboardingDao.upsert(XtreamLiveOnboardingStateEntity(provider.id, XTREAM_ONBOARDING_PHASE_COMMITTING))
        replaceLive(provider.id, liveCategories, channels)

        // Movies and series are kept apart: a failure there leaves live TV usable, as a partial sync.
        val failures = mutableListOf<String>()
        runSection(failures, "Movies") {
            val categories = api.getCategories(ContentType.MOVIE).toCategoryEntities(provider.id, ContentType.MOVIE)
            val names = categories.associate { it.categoryId to it.categoryName }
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
                )
            }
            movieDao.deleteByProvider(provider.id)
            categoryDao.deleteByProviderAndType(provider.id, ContentType.MOVIE)
            categoryDao.insertAll(categories)
            movieDao.upsertAll(movies)
        }
        runSection(failures, "Series") {
            val categories = api.getCategories(ContentType.SERIES).toCategoryEntities(provider.id, ContentType.SERIES)
            val names = categories.associate { it.categoryId to it.categoryName }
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
                )
            }
            seriesDao.deleteByProvider(provider.id)
            categoryDao.deleteByProviderAndType(provider.id, ContentType.SERIES)
            categoryDao.insertAll(categories)
            seriesDao.insertAll(series)
        }
        syncGuide(provider, provider.xmltvUrl.ifBlank { api.xmltvUrl }, failures)
        if (failures.isNotEmpty()) syncStates[provider.id] = SyncState.Partial("Not synced: ${failures.joinToString()}")
    }

    private suspend fun syncM3u(provider: ProviderEntity) {
        val playlist = openPlaylist(okHttpClient, provider.m3uUrl).use { M3uParser.parse(it) }
        val hasher = StableLongHasher()
        val groups = playlist.entries.mapNotNull { it.group }.distinct()
        val categories = groups.map { group ->
            CategoryEntity(provider.id, ContentType.LIVE, hasher.hash("${provider.id}:group:$group"), group, AdultContentClassifier.isAdultCategoryName(group))
        }
        val categoryIds = categories.associate { it.categoryName to it.categoryId }
        val adultCategories = categories.filter { it.isAdult }.map { it.categoryId }.toSet()
        val channels = playlist.entries.mapIndexed { index, entry ->
            val categoryId = entry.group?.let(categoryIds::get)
            ChannelEntity(
                id = hasher.hash("${provider.id}:m3u:${entry.url}#${entry.name}"),
                providerId = provider.id,
                name = entry.name,
                number = index + 1,
                categoryId = categoryId,
                streamUrl = entry.url,
                epgChannelId = entry.tvgId,
                isAdult = categoryId in adultCategories,
            )
        }.distinctBy { it.id }
        replaceLive(provider.id, categories, channels)
        val failures = mutableListOf<String>()
        syncGuide(provider, provider.xmltvUrl.ifBlank { playlist.epgUrl.orEmpty() }, failures)
        if (failures.isNotEmpty()) syncStates[provider.id] = SyncState.Partial("Not synced: ${failures.joinToString()}")
    }

    private suspend fun replaceLive(providerId: Long, categories: List<CategoryEntity>, channels: List<ChannelEntity>) {
        categoryDao.deleteByProviderAndType(providerId, ContentType.LIVE)
        channelDao.deleteByProvider(providerId)
        categoryDao.insertAll(categories)
        channels.chunked(INSERT_BATCH_SIZE).forEach { channelDao.insertAll(it) }
    }

    // The guide follows the provider's EPG sync mode: during the sync, after it, or not at all.
    private suspend fun syncGuide(provider: ProviderEntity, url: String, failures: MutableList<String>) {
        if (url.isBlank() || provider.guideSourcePolicy == GuideSourcePolicy.DISABLED) return
        when (provider.epgSyncMode) {
            ProviderEpgSyncMode.SKIP -> Unit
            ProviderEpgSyncMode.UPFRONT -> runSection(failures, "Guide") { importGuide(provider.id, url) }
            ProviderEpgSyncMode.BACKGROUND -> scope.launch(Dispatchers.IO) {
                runCatching { importGuide(provider.id, url) }.onFailure { Log.w(TAG, "Guide of provider ${provider.id} failed", it) }
            }
        }
    }

    /** Replaces the provider's programmes with those of the XMLTV guide at [url] for its channels. */
    private suspend fun importGuide(providerId: Long, url: String) = providerEpgMutexes.getOrPut(providerId) { Mutex() }.withLock {
        withContext(Dispatchers.IO) {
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
            programDao.deleteByProvider(providerId)
            programs.chunked(INSERT_BATCH_SIZE).forEach { programDao.insertAll(it) }
        }
    }

    private suspend fun runSection(failures: MutableList<String>, section: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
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
        val categoryId = categoryId?.toLongOrNull()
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
