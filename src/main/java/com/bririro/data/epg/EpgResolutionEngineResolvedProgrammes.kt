package com.bririro.data.epg

import com.bririro.data.mapper.toDomain
import com.bririro.data.mapper.toDomainProgram
import com.bririro.domain.model.GuideSourcePolicy
import com.bririro.domain.model.Program

/**
 * Builds a guide map from each channel's lookup key to its programmes in the time window.
 * External-source mappings fill the map first, and provider-native mappings then fill only the
 * keys still missing.
 */
internal suspend fun EpgResolutionEngine.resolveProgrammes(
    channelIds: List<Long>,
    providerId: Long,
    startTime: Long,
    endTime: Long
): Map<String, List<Program>> {
    if (channelIds.isEmpty()) return emptyMap()

    // An unknown provider falls back to the AUTO policy, while DISABLED returns an empty map
    // before any mapping query.
    val providerPolicy = providerDao.getById(providerId)?.guideSourcePolicy ?: GuideSourcePolicy.AUTO
    if (providerPolicy == GuideSourcePolicy.DISABLED) return emptyMap()

    // 1. Batch-fetch all allowed mappings
    val allMappings = if (channelIds.size > 500) {
        // More than 500 IDs are queried in slices of 500 and concatenated, so 1,200 IDs make calls
        // of 500, 500 and 200.
        channelIds.chunked(500).flatMap { channelEpgMappingDao.getForChannels(providerId, it) }
    } else {
        channelEpgMappingDao.getForChannels(providerId, channelIds)
    }
    // Mappings that isMappingAllowed rejects for this policy are dropped here, before either
    // source is read.
    val mappings = allMappings.filter { isMappingAllowed(it, providerPolicy) }
    if (mappings.isEmpty()) return emptyMap()

    // 2. Resolve provider channels for lookup keys (epgChannelId/streamId)
    val channels = if (channelIds.size > 500) {
        channelIds.chunked(500).flatMap { channelDao.getGuideLookupsByIds(it) }
    } else {
        channelDao.getGuideLookupsByIds(channelIds)
    }
    // A mapping whose channel is not in this map is skipped in both passes below.
    val channelById = channels.associateBy { it.id }

    val result = mutableMapOf<String, List<Program>>()

    // 3. Handle EXTERNAL mappings
    val externalMappings = mappings.filter { it.sourceType == EpgResolutionEngine.SOURCE_EXTERNAL && it.epgSourceId != null && it.xmltvChannelId != null }
    // The non-null assertions hold because the filter just above keeps only mappings with both
    // fields set.
    val externalBySource = externalMappings.groupBy { it.epgSourceId!! }

    for ((sourceId, sourceMappings) in externalBySource) {
        val xmltvIds = sourceMappings.map { it.xmltvChannelId!! }.distinct()
        // Chunk xmltv IDs if needed
        val programmes = if (xmltvIds.size > 500) {
            xmltvIds.chunked(500).flatMap { epgProgrammeDao.getForChannels(sourceId, it, startTime, endTime) }
        } else {
            epgProgrammeDao.getForChannels(sourceId, xmltvIds, startTime, endTime)
        }
        val programmesByXmltvId = programmes.groupBy { it.xmltvChannelId }

        for (mapping in sourceMappings) {
            val channel = channelById[mapping.providerChannelId] ?: continue
            // The key is the trimmed epgChannelId when it is not blank, else a positive streamId
            // as text, else the mapping is skipped; a blank epgChannelId with streamId 42 gives
            // "42".
            val lookupKey = channel.epgChannelId?.trim()?.takeIf { it.isNotEmpty() } ?: channel.streamId.takeIf { it > 0L }?.toString() ?: continue
            val resolved = programmesByXmltvId[mapping.xmltvChannelId]
                ?.map { it.toDomainProgram(providerId) }
                ?.sortedBy { it.startTime }
                .orEmpty()
            // Empty results leave the key unset so a provider mapping can still fill it; a later
            // mapping with the same key overwrites an earlier one.
            if (resolved.isNotEmpty()) {
                result[lookupKey] = resolved
            }
        }
    }

    // 4. Handle PROVIDER mappings
    val providerMappings = if (allowsProviderNativeMappings(providerPolicy)) {
        mappings.filter { it.sourceType == EpgResolutionEngine.SOURCE_PROVIDER && it.xmltvChannelId != null }
    } else {
        emptyList()
    }
    if (providerMappings.isEmpty()) return result

    val providerXmltvIds = providerMappings.mapNotNull { it.xmltvChannelId }.distinct()
    val providerPrograms = if (providerXmltvIds.size > 500) {
        providerXmltvIds.chunked(500).flatMap { programDao.getForChannelsSync(providerId, it, startTime, endTime) }
    } else {
        programDao.getForChannelsSync(providerId, providerXmltvIds, startTime, endTime)
    }
    // Programmes are grouped by their domain channelId, which is matched against the mapping's
    // xmltvChannelId below.
    val providerProgramsByChannel = providerPrograms.map { it.toDomain() }.groupBy { it.channelId }

    for (mapping in providerMappings) {
        val channel = channelById[mapping.providerChannelId] ?: continue
        val lookupKey = channel.epgChannelId?.trim()?.takeIf { it.isNotEmpty() } ?: channel.streamId.takeIf { it > 0L }?.toString() ?: continue
        // Keys already filled by an external source take precedence over provider programmes.
        if (result.containsKey(lookupKey)) continue // Skip if already handled by EXTERNAL

        val progs = providerProgramsByChannel[mapping.xmltvChannelId] ?: emptyList()
        if (progs.isNotEmpty()) {
            // These programmes keep the order the DAO returned, unlike the external ones sorted
            // above.
            result[lookupKey] = progs
        }
    }

    return result
}
