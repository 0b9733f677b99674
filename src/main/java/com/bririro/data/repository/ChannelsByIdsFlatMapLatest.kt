/*
 * Maps the current requested entities to a flow of built channels for a fixed id list. The pool
 * comes from a DAO query over the distinct, non-blank logical group ids. For example, groups "a",
 * "", "a", "b" query "a" and "b". If no entity has a group, the pool is the requested entities.
 * The pool, the parental level, the presentation settings and the hide flag are combined through
 * ChannelsByIdsCombiner.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ChannelBrowseEntity
import com.bririro.domain.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

class ChannelsByIdsFlatMapLatest(
    private val repository: ChannelRepositoryImpl,
    private val ids: List<Long>
) : (List<ChannelBrowseEntity>) -> Flow<List<Channel>> {
    override fun invoke(requestedEntities: List<ChannelBrowseEntity>): Flow<List<Channel>> {
        // Empty input returns a single empty list at once, without subscribing to the DAO or the
        // preferences.
        if (requestedEntities.isEmpty()) return flowOf(emptyList())
        // Widen the pool with all entities sharing the requested entities' logical groups.
        val entityPoolFlow = requestedEntities
            .mapNotNull { it.logicalGroupId.takeIf(String::isNotBlank) }
            .distinct()
            .takeIf(List<String>::isNotEmpty)
            ?.let { groupIds -> repository.channelDao.getByLogicalGroupIds(groupIds) }
            ?: flowOf(requestedEntities)

        // Combine the requested entities, the pool and the preferences, then filter and build the channels.
        val filterFlow = combine(
            flowOf(requestedEntities),
            entityPoolFlow,
            repository.preferencesRepository.parentalControlLevel,
            repository.currentPresentationSettingsFlow(),
            repository.preferencesRepository.hideDecorativeLiveRows,
            ChannelsByIdsCombiner(repository, ids)
        )

        // flowOn runs the combine and its upstream collection on Default, while the collector
        // keeps its own context.
        return filterFlow.flowOn(Dispatchers.Default)
    }
}
