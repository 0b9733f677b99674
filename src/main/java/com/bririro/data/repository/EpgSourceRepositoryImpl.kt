/*
 * Keeps external XMLTV guides and the list of which providers read each one. addSource inserts the
 * source row first, then downloads and parses the guide into channel and programme rows under that
 * id, and removes everything under the id if any step fails. deleteSource removes each provider
 * assignment before the source's data. Channel mappings are read and written through the
 * resolution engine's mapping DAO. Any change to an override ends with refreshChannelMappings for
 * that provider.
 */
package com.bririro.data.repository

import com.bririro.data.epg.EpgResolutionEngine
import com.bririro.data.epg.XmltvParser
import com.bririro.data.local.dao.EpgOverrideCandidate
import com.bririro.data.local.entity.ChannelEpgMappingEntity
import com.bririro.data.local.dao.EpgChannelDao
import com.bririro.data.local.dao.EpgProgrammeDao
import com.bririro.data.local.dao.EpgSourceDao
import com.bririro.data.local.dao.ProviderEpgSourceDao
import com.bririro.data.local.dao.ProviderEpgSourceWithDetails
import com.bririro.data.local.entity.EpgChannelEntity
import com.bririro.data.local.entity.EpgProgrammeEntity
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import com.bririro.data.sync.openStream
import com.bririro.domain.model.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** XMLTV guides that the user adds apart from the providers, and which providers read each one. */
class EpgSourceRepositoryImpl(
    internal val epgSourceDao: EpgSourceDao,
    internal val epgChannelDao: EpgChannelDao,
    internal val epgProgrammeDao: EpgProgrammeDao,
    internal val providerEpgSourceDao: ProviderEpgSourceDao,
    private val okHttpClient: OkHttpClient,
    private val epgResolutionEngine: EpgResolutionEngine,
) {
    val sources: Flow<List<EpgSourceEntity>> = epgSourceDao.observeAll()

    fun getAssignments(providerId: Long): Flow<List<ProviderEpgSourceWithDetails>> = providerEpgSourceDao.getForProvider(providerId)

    /** Stores the guide at [url] with its channels and programmes; a guide that cannot be read leaves nothing behind. */
    suspend fun addSource(name: String, url: String): Result<Long> {
        // The row is inserted before the download so programmes can carry its id. A blank name
        // falls back to url as given, while the stored url is trimmed.
        val id = epgSourceDao.insert(EpgSourceEntity(name = name.ifBlank { url }, url = url.trim()))
        return try {
            // Download, parsing and inserts run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                // Every parsed programme is held in memory before anything is inserted.
                val programmes = mutableListOf<EpgProgrammeEntity>()
                openStream(okHttpClient, url.trim()).use { input ->
                    XmltvParser.parse(input) { programmes += EpgProgrammeEntity(sourceId = id, xmltvChannelId = it.channelId, title = it.title, startTime = it.startTime, endTime = it.endTime) }
                }
                // Stores one channel row per distinct XMLTV channel id seen among the programmes.
                // A channel with no programmes gets no row.
                epgChannelDao.insertAll(programmes.map { it.xmltvChannelId }.distinct().map { EpgChannelEntity(sourceId = id, xmltvChannelId = it) })
                // Inserts at most 500 programme rows per call.
                programmes.chunked(500).forEach { epgProgrammeDao.insertAll(it) }
            }
            Result.success(id)
        } catch (e: Exception) {
            // NonCancellable lets the cleanup finish even when the failure is itself a
            // cancellation. The cancellation is then rethrown instead of being turned into a
            // Result.
            withContext(NonCancellable) { deleteStagingData(this@EpgSourceRepositoryImpl, id) }
            if (e is CancellationException) throw e
            // Falls back to a fixed text when the exception has no message.
            Result.error(e.message ?: "The guide could not be read", e)
        }
    }

    suspend fun deleteSource(id: Long) {
        // Each provider's assignment to this source is removed before its data is deleted.
        providerEpgSourceDao.getProviderIdsForSourceSync(id).forEach { providerEpgSourceDao.delete(it, id) }
        deleteStagingData(this, id)
    }

    /** A new assignment comes after the provider's existing ones. */
    suspend fun assignToProvider(providerId: Long, sourceId: Long) {
        val existing = providerEpgSourceDao.getForProviderSync(providerId)
        if (existing.none { it.epgSourceId == sourceId }) {
            // Priority is the current count, so with two assignments the new one gets 2. A source
            // already assigned to the provider is left as it is.
            providerEpgSourceDao.insert(ProviderEpgSourceEntity(providerId = providerId, epgSourceId = sourceId, priority = existing.size))
        }
    }

    suspend fun unassignFromProvider(providerId: Long, sourceId: Long) = providerEpgSourceDao.delete(providerId, sourceId)

    /** Which guide each channel of the providers reads; it changes when their sources do. */
    fun observeChannelMappings(providerIds: List<Long>): Flow<List<ChannelEpgMappingEntity>> =
        epgResolutionEngine.channelEpgMappingDao.observeForProviders(providerIds).distinctUntilChanged()

    suspend fun getChannelMapping(providerId: Long, channelId: Long): ChannelEpgMappingEntity? =
        epgResolutionEngine.channelEpgMappingDao.getForChannel(providerId, channelId)

    /** The XMLTV channels of the provider's sources whose id contains [query]. */
    suspend fun getOverrideCandidates(providerId: Long, query: String): List<EpgOverrideCandidate> {
        // Uses the same escaping as searchPrograms. The % on each side then make it a contains
        // match, and at most 50 candidates come back.
        val escaped = query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return epgChannelDao.searchForProvider(providerId, "%$escaped%", 50)
    }

    /** The user's own guide for a channel; null gives the channel back to the automatic choice. */
    suspend fun setChannelOverride(providerId: Long, channelId: Long, candidate: EpgOverrideCandidate?) {
        val mappings = epgResolutionEngine.channelEpgMappingDao
        if (candidate == null) {
            mappings.deleteForChannel(providerId, channelId)
        } else {
            // Stored as a manual mapping to the external source and XMLTV channel the user picked.
            mappings.upsert(ChannelEpgMappingEntity(providerId, channelId, EpgResolutionEngine.SOURCE_EXTERNAL, candidate.sourceId, candidate.xmltvChannelId, isManual = true))
        }
        // Runs after both clearing and setting, so the provider's mappings are worked out again
        // either way.
        epgResolutionEngine.refreshChannelMappings(providerId)
    }

    /**
     * Deletes the assignments one provider at a time; an empty set does nothing.
     */
    suspend fun cleanupEpgAssignmentsFor(providerIds: Set<Long>) = providerIds.forEach { providerEpgSourceDao.deleteByProvider(it) }
}
