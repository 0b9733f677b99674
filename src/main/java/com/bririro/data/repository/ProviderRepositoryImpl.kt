package com.bririro.data.repository

import com.bririro.data.local.dao.ProviderDao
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
import com.bririro.data.sync.XTREAM_ONBOARDING_PHASE_STARTING
import com.bririro.data.sync.openPlaylist
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderStatus
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.IOException

private const val QUICK_CONNECT_POLL_MILLIS = 2_000L

class ProviderRepositoryImpl(
    internal val providerDao: ProviderDao,
    private val onboardingDao: XtreamLiveOnboardingDao,
    internal val credentialCrypto: CredentialCrypto,
    internal val okHttpClient: OkHttpClient,
    private val syncManager: SyncManager,
) {
    /** The provider as the UI sees it: the stored password stays out. */
    fun toPublicDomain(entity: ProviderEntity): Provider = entity.toDomain().copy(password = "")

    fun getProviders(): Flow<List<Provider>> = flow { providerDao.getAll().collect(ProviderMappingCollector(this, this@ProviderRepositoryImpl)) }

    @Suppress("UNCHECKED_CAST")
    fun getActiveProvider(): Flow<Provider?> = flow<Any?> {
        providerDao.getActive().collect(ProviderRepositoryImplActiveProviderCollector<Any?>(this, this@ProviderRepositoryImpl))
    } as Flow<Provider?>

    suspend fun getProvider(id: Long): Provider? = providerDao.getById(id)?.let(::toPublicDomain)

    /**
     * Checks [draft] against its server, refuses a second copy of a stored provider, stores it
     * (password encrypted) as the active provider and starts its sync. A blank password on an
     * edited provider keeps the stored one.
     */
    suspend fun saveProvider(draft: Provider): Result<Long> = try {
        val stored = providerDao.getById(draft.id)
        val password = if (stored != null && draft.password.isEmpty()) credentialCrypto.decryptIfNeeded(stored.password) else draft.password
        val duplicate = providerDao.getByUrlAndUser(draft.serverUrl.ifBlank { draft.m3uUrl }, draft.username, draft.stalkerMacAddress)
        if (duplicate != null && duplicate.id != draft.id) {
            Result.error("${duplicate.name} already uses this server and account.")
        } else {
            val maxConnections = validate(draft.copy(password = password))
            val entity = draft.copy(
                // An M3U provider is found again by its playlist URL.
                serverUrl = draft.serverUrl.ifBlank { draft.m3uUrl.takeIf { draft.type == ProviderType.M3U }.orEmpty() },
                password = credentialCrypto.encrypt(password),
                maxConnections = maxConnections ?: draft.maxConnections,
                isActive = true,
                status = stored?.status ?: ProviderStatus.PARTIAL,
            ).toEntity()
            val id = if (stored != null) entity.id.also { providerDao.update(entity) } else providerDao.insert(entity)
            if (stored == null && draft.type == ProviderType.XTREAM_CODES) {
                onboardingDao.upsert(XtreamLiveOnboardingStateEntity(id, XTREAM_ONBOARDING_PHASE_STARTING))
            }
            syncManager.requestSync(id)
            Result.success(id)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.error(e.message ?: "The provider could not be saved", e)
    }

    // Returns the account's connection limit where the server reports one.
    private suspend fun validate(provider: Provider): Int? = when (provider.type) {
        ProviderType.XTREAM_CODES ->
            XtreamProvider(provider.serverUrl, provider.username, provider.password, okHttpClient)
                .login().maxConnections.takeIf { it > 0 }
        ProviderType.M3U -> withContext(Dispatchers.IO) {
            openPlaylist(okHttpClient, provider.m3uUrl).use { M3uParser.parse(it) }
            null
        }
        ProviderType.STALKER_PORTAL -> {
            syncManager.createStalkerSyncProvider(provider).connect()
            null
        }
        ProviderType.JELLYFIN -> {
            JellyfinClient(provider.serverUrl, okHttpClient, provider.password).getSessionUserIds()
            null
        }
    }

    /**
     * Signs in to a Jellyfin server by Quick Connect: [onCode] gets the code to approve on the
     * server, then the server is asked every few seconds until it is approved.
     */
    suspend fun connectJellyfin(serverUrl: String, onCode: (String) -> Unit): JellyfinQuickConnectAuthenticationResult =
        withContext(Dispatchers.IO) {
            val client = JellyfinClient(serverUrl, okHttpClient)
            val request = client.initiateQuickConnect()
            val secret = request.secret ?: throw IOException("The server sent no Quick Connect code.")
            onCode(request.code.orEmpty())
            while (!client.isQuickConnectAuthenticated(secret)) delay(QUICK_CONNECT_POLL_MILLIS)
            client.authenticateWithQuickConnect(secret)
        }
}
