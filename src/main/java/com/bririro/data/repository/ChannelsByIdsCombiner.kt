/*
 * Builds the channel list for a fixed list of requested ids from one set of combined flow values.
 * Both the requested entities and the wider pool go through the same visibility filter, with the
 * given level, no unlocked categories and the hide flag. The repository then builds channels for
 * the ids from the two filtered lists.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ChannelBrowseEntity
import com.bririro.data.repository.ChannelRepositoryImpl.ChannelPresentationSettings
import com.bririro.domain.model.Channel

/**
 * The parameter order matches the combine call that uses this class: requested, pool, level,
 * settings, then the hide flag.
 */
internal class ChannelsByIdsCombiner(
    private val repository: ChannelRepositoryImpl,
    private val ids: List<Long>
) : suspend (
    List<ChannelBrowseEntity>,
    List<ChannelBrowseEntity>,
    Int,
    ChannelPresentationSettings,
    Boolean
) -> List<Channel> {
    override suspend fun invoke(
        requested: List<ChannelBrowseEntity>,
        entityPool: List<ChannelBrowseEntity>,
        level: Int,
        settings: ChannelPresentationSettings,
        hideDecorativeRows: Boolean
    ): List<Channel> {
        val filteredRequested = repository.applyVisibilityFilter(
            entities = requested,
            effectiveLevel = level,
            unlockedCats = emptySet(),
            hideDecorativeLiveRows = hideDecorativeRows
        )
        val filteredPool = repository.applyVisibilityFilter(
            entities = entityPool,
            effectiveLevel = level,
            unlockedCats = emptySet(),
            hideDecorativeLiveRows = hideDecorativeRows
        )
        // If filtering empties the pool, the filtered requested entities are used as the pool, so
        // building still has rows to draw on.
        return repository.buildChannelsForRequestedIds(
            requestedIds = ids,
            requestedEntities = filteredRequested,
            entityPool = filteredPool.ifEmpty { filteredRequested },
            presentationSettings = settings
        )
    }
}
