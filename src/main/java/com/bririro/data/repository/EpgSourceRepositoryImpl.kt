package com.bririro.data.repository

import com.bririro.data.epg.XmltvParser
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
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** XMLTV guides that the user adds apart from the providers, and which providers read each one. */
class EpgSourceRepositoryImpl(
    internal val epgSourceDao: EpgSourceDao,
    internal val epgChannelDao: EpgChannelDao,
    internal val epgProgrammeDao: EpgProgrammeDao,
    internal val providerEpgSourceDao: ProviderEpgSourceDao,
    private val okHttpClient: OkHttpClient,
) {
    val sources: Flow<List<EpgSourceEntity>> = epgSourceDao.observeAll()

    fun getAssignments(providerId: Long): Flow<List<ProviderEpgSourceWithDetails>> = providerEpgSourceDao.getForProvider(providerId)

    /** Stores the guide at [url] with its channels and programmes; a guide that cannot be read leaves nothing behind. */
    suspend fun addSource(name: String, url: String): Result<Long> {
        val id = epgSourceDao.insert(EpgSourceEntity(name = name.ifBlank { url }, url = url.trim()))
        return try {
            withContext(Dispatchers.IO) {
                val programmes = mutableListOf<EpgProgrammeEntity>()
                openStream(okHttpClient, url.trim()).use { input ->
                    XmltvParser.parse(input) { programmes += EpgProgrammeEntity(sourceId = id, xmltvChannelId = it.channelId, title = it.title, startTime = it.startTime, endTime = it.endTime) }
                }
                epgChannelDao.insertAll(programmes.map { it.xmltvChannelId }.distinct().map { EpgChannelEntity(sourceId = id, xmltvChannelId = it) })
                programmes.chunked(500).forEach { epgProgrammeDao.insertAll(it) }
            }
            Result.success(id)
        } catch (e: Exception) {
            withContext(NonCancellable) { deleteStagingData(this@EpgSourceRepositoryImpl, id) }
            if (e is CancellationException) throw e
            Result.error(e.message ?: "The guide could not be read", e)
        }
    }

    suspend fun deleteSource(id: Long) {
        providerEpgSourceDao.getProviderIdsForSourceSync(id).forEach { providerEpgSourceDao.delete(it, id) }
        deleteStagingData(this, id)
    }

    /** A new assignment comes after the provider's existing ones. */
    suspend fun assignToProvider(providerId: Long, sourceId: Long) {
        val existing = providerEpgSourceDao.getForProviderSync(providerId)
        if (existing.none { it.epgSourceId == sourceId }) {
            providerEpgSourceDao.insert(ProviderEpgSourceEntity(providerId = providerId, epgSourceId = sourceId, priority = existing.size))
        }
    }

    suspend fun unassignFromProvider(providerId: Long, sourceId: Long) = providerEpgSourceDao.delete(providerId, sourceId)

    suspend fun cleanupEpgAssignmentsFor(providerIds: Set<Long>) = providerIds.forEach { providerEpgSourceDao.deleteByProvider(it) }
}
