/*
 * Manages stored provider accounts and the server calls around them. Reads go through
 * toPublicDomain, so a provider leaves the repository with an empty password. saveProvider checks
 * a draft against its server, encrypts the password with CredentialCrypto, stores the row as the
 * active provider and hands its id to SyncManager for a sync. deleteProvider counts the provider's
 * rows first so that its progress fraction can be weighted, then removes guide, catalog and
 * categories and tells SyncManager to forget the provider. The remaining calls fetch Xtream short
 * guides on demand and run the Jellyfin Quick Connect sign-in.
 */
package com.bririro.data.repository

import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingStateEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.mapper.toEntity
import com.bririro.data.remote.jellyfin.JellyfinClient
import com.bririro.data.remote.jellyfin.JellyfinQuickConnectAuthenticationResult
import com.bririro.data.remote.m3u.M3uParser
import com.bririro.data.remote.xtream.XtreamProvider
import com.bririro.data.security.CredentialCrypto
import com.bririro.data.sync.SyncManager
import com.bririro.data.sync.forgetDeletedProvider
import com.bririro.data.sync.XTREAM_ONBOARDING_PHASE_STARTING
import com.bririro.data.sync.openPlaylist
import com.bririro.domain.model.Program
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderStatus
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import com.bririro.domain.repository.LiveStreamProgramRequest
import kotlinx.coroutines.coroutineScope
import java.util.Base64
import com.bririro.domain.repository.ProviderDeleteProgress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import kotlin.jvm.internal.Ref
import java.io.IOException

/**
 * Pause between two approval checks in connectJellyfin. The loop there has no upper bound, so it
 * ends only on approval, an exception or cancellation.
 */
private const val QUICK_CONNECT_POLL_MILLIS = 2_000L

/**
 * Keeps no state beyond these dependencies: every result comes from the DAOs, the provider servers
 * or SyncManager.
 */
class ProviderRepositoryImpl(
    internal val providerDao: ProviderDao,
    private val onboardingDao: XtreamLiveOnboardingDao,
    internal val credentialCrypto: CredentialCrypto,
    internal val okHttpClient: OkHttpClient,
    private val syncManager: SyncManager,
    internal val channelDao: ChannelDao,
    internal val movieDao: MovieDao,
    internal val seriesDao: SeriesDao,
    internal val programDao: ProgramDao,
    private val categoryDao: CategoryDao,
) {
    /** The provider as the UI sees it: the stored password stays out. */
    fun toPublicDomain(entity: ProviderEntity): Provider = entity.toDomain().copy(password = "")

    /**
     * Each list the DAO emits is handed to ProviderMappingCollector, together with this
     * repository, and what that collector emits is what subscribers see. The flow is cold, so each
     * subscriber starts its own DAO collection.
     */
    fun getProviders(): Flow<List<Provider>> = flow { providerDao.getAll().collect(ProviderMappingCollector(this, this@ProviderRepositoryImpl)) }

    @Suppress("UNCHECKED_CAST")
    fun getActiveProvider(): Flow<Provider?> = flow<Any?> {
        // The flow is built as Flow<Any?> and cast to Flow<Provider?>. Generics are erased, so the
        // cast checks nothing at runtime, and subscribers get whatever the collector emits.
        providerDao.getActive().collect(ProviderRepositoryImplActiveProviderCollector<Any?>(this, this@ProviderRepositoryImpl))
    } as Flow<Provider?>

    /**
     * Null when no row has this id.
     */
    suspend fun getProvider(id: Long): Provider? = providerDao.getById(id)?.let(::toPublicDomain)

    suspend fun setActiveProvider(id: Long) = providerDao.setActive(id)

    suspend fun setM3uVodClassificationEnabled(id: Long, enabled: Boolean) {
        // An unknown id changes nothing; otherwise the whole row is written back with only this
        // flag changed.
        providerDao.getById(id)?.let { providerDao.update(it.copy(m3uVodClassificationEnabled = enabled)) }
    }

    /** The provider's catalog sizes: live channels, movies and series. */
    suspend fun getCatalogCounts(id: Long): Triple<Int, Int, Int> = observeCatalogCounts(id).first()

    /**
     * combine emits once each of the three count flows has emitted, and again whenever any of them
     * changes. The Triple is ordered channels, movies, series.
     */
    fun observeCatalogCounts(id: Long): Flow<Triple<Int, Int, Int>> =
        combine(channelDao.getRawCount(id), movieDao.getCount(id, showAll = true), seriesDao.getRawCount(id), ::Triple)

    /**
     * Removes the provider with its guide, catalog and categories, step by step with [onProgress]
     * weighted by the rows each step removes.
     */
    suspend fun deleteProvider(id: Long, onProgress: (ProviderDeleteProgress) -> Unit) {
        // Counts are taken before anything is removed, because they set the weight of every step.
        val programCount = programDao.getCountSync(id)
        val (channelCount, movieCount, seriesCount) = getCatalogCounts(id)
        // A mutable counter shared with the step-by-step overload, so the reports made there and
        // the final report here read the same value.
        val completedWeight = Ref.IntRef()
        // Example: 1,000 programmes, 50 channels, 20 movies and 10 series give 1,000 + 50 + 20 +
        // 10 + 200 = 1,280.
        val totalWeight = programCount + channelCount + movieCount + seriesCount + 200
        deleteProvider(programCount, id, channelCount, movieCount, seriesCount, completedWeight, totalWeight, onProgress)
        // Categories and sync bookkeeping go only after the overload returns, so an exception from
        // it leaves them in place.
        categoryDao.deleteByProvider(id)
        syncManager.forgetDeletedProvider(id)
        // The closing report divides whatever completedWeight holds at this point by totalWeight.
        reportProgress(onProgress, completedWeight, totalWeight, "Provider removed")
    }

    /**
     * The total is raised to at least 1 so that a zero total cannot divide by zero. For example,
     * 640 of 1,280 reports 0.5.
     */
    internal fun reportProgress(
        onProgress: (ProviderDeleteProgress) -> Unit,
        completedWeight: Ref.IntRef,
        totalWeight: Int,
        detail: String,
    ) = onProgress(ProviderDeleteProgress(detail, completedWeight.element.toFloat() / totalWeight.coerceAtLeast(1)))

    /**
     * Checks [draft] against its server, refuses a second copy of a stored provider, stores it
     * (password encrypted) as the active provider and starts its sync. A blank password on an
     * edited provider keeps the stored one.
     */
    suspend fun saveProvider(draft: Provider): Result<Long> = try {
        // Null for a new provider. This decides between insert and update below, and whether a
        // blank password means "keep the stored one".
        val stored = providerDao.getById(draft.id)
        // On an edit with a blank password, the stored value is decrypted so that validate can log
        // in with it. A decryption failure lands in the catch as an error result.
        val password = if (stored != null && draft.password.isEmpty()) credentialCrypto.decryptIfNeeded(stored.password) else draft.password
        // The lookup key is the server URL, or the playlist URL when the server URL is blank,
        // together with the username and MAC address.
        val duplicate = providerDao.getByUrlAndUser(draft.serverUrl.ifBlank { draft.m3uUrl }, draft.username, draft.stalkerMacAddress)
        // A match with the draft's own id is the row being edited, not a duplicate.
        if (duplicate != null && duplicate.id != draft.id) {
            Result.error("${duplicate.name} already uses this server and account.")
        } else {
            // validate throws on a failed login or an unreadable playlist, and the catch turns
            // that into Result.error before anything is written.
            val maxConnections = validate(draft.copy(password = password))
            // encrypt returns an empty or already encrypted password unchanged. A connection limit
            // the server reports replaces the draft's; an edit keeps its stored status, and a new
            // provider starts PARTIAL.
            val entity = draft.copy(
                // An M3U provider is found again by its playlist URL.
                serverUrl = draft.serverUrl.ifBlank { draft.m3uUrl.takeIf { draft.type == ProviderType.M3U }.orEmpty() },
                password = credentialCrypto.encrypt(password),
                maxConnections = maxConnections ?: draft.maxConnections,
                isActive = true,
                status = stored?.status ?: ProviderStatus.PARTIAL,
            ).toEntity()
            // An update keeps the draft's id; an insert uses the id the DAO returns.
            val id = if (stored != null) entity.id.also { providerDao.update(entity) } else providerDao.insert(entity)
            // Only a newly stored Xtream provider gets an onboarding row, in its starting phase.
            if (stored == null && draft.type == ProviderType.XTREAM_CODES) {
                onboardingDao.upsert(XtreamLiveOnboardingStateEntity(id, XTREAM_ONBOARDING_PHASE_STARTING))
            }
            // requestSync launches on SyncManager's scope and returns at once, so the sync
            // outlives this call and its outcome is not part of the result.
            syncManager.requestSync(id)
            Result.success(id)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller cancels here, instead of turning into an error
        // result.
        throw e
    } catch (e: Exception) {
        Result.error(e.message ?: "The provider could not be saved", e)
    }

    // Returns the account's connection limit where the server reports one.
    private suspend fun validate(provider: Provider): Int? = when (provider.type) {
        // Xtream: a limit of 0 or less counts as not reported and becomes null, so saveProvider
        // keeps the draft's value.
        ProviderType.XTREAM_CODES ->
            XtreamProvider(provider.serverUrl, provider.username, provider.password, okHttpClient)
                .login().maxConnections.takeIf { it > 0 }
        // M3U: the whole playlist is downloaded and parsed on the IO dispatcher only to prove that
        // it reads; the parsed result is dropped.
        ProviderType.M3U -> withContext(Dispatchers.IO) {
            openPlaylist(okHttpClient, provider.m3uUrl).use { M3uParser.parse(it) }
            null
        }
        // Stalker and Jellyfin report no limit; here the call only has to succeed.
        ProviderType.STALKER_PORTAL -> {
            syncManager.createStalkerSyncProvider(provider).connect()
            null
        }
        ProviderType.JELLYFIN -> {
            // The password field is passed to the client as its token.
            JellyfinClient(provider.serverUrl, okHttpClient, provider.password).getSessionUserIds()
            null
        }
    }

    /**
     * The provider's short guide of each live stream, asked on demand for channels the stored
     * guide leaves empty; what arrives is cached. Only Xtream providers serve it.
     */
    suspend fun getProgramsForLiveStreams(
        providerId: Long,
        requests: List<LiveStreamProgramRequest>,
        limit: Int,
    ): Map<LiveStreamProgramRequest, Result<List<Program>>> {
        val entity = providerDao.getById(providerId)
        // entity?.type is null for an unknown id, which also fails this check, so past this line
        // entity is non-null. An empty request list returns before any network call.
        if (entity?.type != ProviderType.XTREAM_CODES || requests.isEmpty()) return emptyMap()
        val providerContext: Result<XtreamProvider> = try {
            // Decryption happens inside this try, so a failure there gives an empty map rather
            // than an exception.
            Result.success(XtreamProvider(entity.serverUrl, entity.username, credentialCrypto.decryptIfNeeded(entity.password), okHttpClient))
        } catch (e: Exception) {
            return emptyMap()
        }
        // Duplicate requests are dropped first, so each stream is asked once. coroutineScope
        // returns only after every coroutine started in it has finished.
        return coroutineScope { loadProgramsForLiveStreams(requests.distinct(), this@ProviderRepositoryImpl, providerId, limit, providerContext) }
    }

    internal suspend fun fetchXtreamProgramsForLiveStream(
        providerId: Long,
        streamId: Long,
        epgChannelId: String?,
        limit: Int,
        providerContext: XtreamProvider,
    ): Result<List<Program>> = try {
        // Stored under the key the guide looks channels up by.
        val channelId = epgChannelId?.trim()?.takeIf { it.isNotEmpty() } ?: streamId.toString()
        // Listing times are seconds, and multiplying by 1000 gives milliseconds: 90 becomes
        // 90,000. An epgChannelId of "  " trims to empty, so stream 42 is keyed "42".
        Result.success(
            providerContext.getShortEpg(streamId, limit).listings.map { listing ->
                Program(
                    providerId = providerId,
                    channelId = channelId,
                    title = decodeEpgText(listing.title.orEmpty()),
                    startTime = listing.startTimestamp * 1000L,
                    endTime = listing.stopTimestamp * 1000L,
                )
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Turns any other failure into an error result for this stream alone.
        Result.error(e.message ?: "The guide of stream $streamId could not be loaded", e)
    }

    // The Xtream API sends guide texts in Base64; a server that sends plain text is read as is.
    private fun decodeEpgText(text: String): String =
        runCatching { String(Base64.getDecoder().decode(text.trim()), Charsets.UTF_8) }.getOrDefault(text)

    /**
     * Delegates to SyncManager, which points the provider's channels at their guide again.
     */
    internal suspend fun refreshCachedEpgMetadata(providerId: Long) = syncManager.refreshGuideMappings(providerId)

    /**
     * Signs in to a Jellyfin server by Quick Connect: [onCode] gets the code to approve on the
     * server, then the server is asked every few seconds until it is approved.
     */
    suspend fun connectJellyfin(serverUrl: String, onCode: (String) -> Unit): JellyfinQuickConnectAuthenticationResult =
        withContext(Dispatchers.IO) {
            // No token yet: this client only starts and polls Quick Connect.
            val client = JellyfinClient(serverUrl, okHttpClient)
            val request = client.initiateQuickConnect()
            // Without a secret there is nothing to poll, so the call fails before any code is
            // shown.
            val secret = request.secret ?: throw IOException("The server sent no Quick Connect code.")
            // A missing code is shown as an empty string.
            onCode(request.code.orEmpty())
            // Each check runs on the IO dispatcher. delay suspends between checks, so cancelling
            // the caller stops the loop there.
            while (!client.isQuickConnectAuthenticated(secret)) delay(QUICK_CONNECT_POLL_MILLIS)
            // Exchanges the approved secret for the sign-in result returned to the caller.
            client.authenticateWithQuickConnect(secret)
        }
}
