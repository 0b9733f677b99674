/*
 * For one provider, replaces the cached programs of each channel in the map; channels absent from
 * the map keep their rows, and an empty map changes nothing.
 */
package com.bririro.data.repository

import com.bririro.data.mapper.toEntity
import com.bririro.domain.model.Program

internal suspend fun ProviderRepositoryImpl.cacheProgramsForChannels(
    programsByChannel: Map<String, List<Program>>,
    providerId: Long
) {
    programsByChannel.forEach { (channelId, programs) ->
        programDao.deleteForChannel(providerId, channelId)
        // Each entity's providerId is overwritten, so the rows belong to this provider whatever
        // the mapped program carried.
        programDao.insertAll(programs.map { program ->
            program.toEntity().copy(providerId = providerId)
        })
    }
}
