package com.bririro.data.epg

import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.ChannelEpgMappingDao
import com.bririro.data.local.dao.EpgProgrammeDao
import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.entity.ChannelEpgMappingEntity
import com.bririro.domain.model.GuideSourcePolicy

/**
 * Finds each channel's programmes through its row in channel_epg_mappings: an assigned XMLTV
 * source when one lists the channel's guide id, else the provider's own guide.
 */
class EpgResolutionEngine(
    internal val providerDao: ProviderDao,
    internal val channelEpgMappingDao: ChannelEpgMappingDao,
    internal val channelDao: ChannelDao,
    internal val epgProgrammeDao: EpgProgrammeDao,
    internal val programDao: ProgramDao,
) {
    internal fun isMappingAllowed(mapping: ChannelEpgMappingEntity, policy: GuideSourcePolicy): Boolean =
        policy != GuideSourcePolicy.DISABLED && mapping.sourceType in setOf(SOURCE_EXTERNAL, SOURCE_PROVIDER)

    internal fun allowsProviderNativeMappings(policy: GuideSourcePolicy): Boolean = policy != GuideSourcePolicy.DISABLED

    /**
     * Writes the mappings of the provider's channels as stored now: the provider's own guide under
     * the channel's lookup key, replaced by the first assigned XMLTV source that lists its guide id.
     */
    suspend fun refreshChannelMappings(providerId: Long) {
        channelEpgMappingDao.deleteByProvider(providerId)
        channelEpgMappingDao.insertProviderMappings(providerId)
        channelEpgMappingDao.insertExternalMappings(providerId)
    }

    companion object {
        const val SOURCE_EXTERNAL = "EXTERNAL"
        const val SOURCE_PROVIDER = "PROVIDER"
    }
}
