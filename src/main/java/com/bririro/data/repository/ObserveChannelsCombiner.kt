/*
 * Packs the five combined inputs into an untyped array in parameter order: entities, level,
 * unlocked categories, settings, hidden ids. Element types are lost, so readers must index and
 * cast.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ChannelBrowseEntity
import com.bririro.data.repository.ChannelRepositoryImpl.ChannelPresentationSettings

internal class ObserveChannelsCombiner : suspend (
    List<ChannelBrowseEntity>,
    Int,
    Set<Long>,
    ChannelPresentationSettings,
    Set<Long>
) -> Array<Any?> {
    override suspend fun invoke(
        entities: List<ChannelBrowseEntity>,
        level: Int,
        unlockedCats: Set<Long>,
        settings: ChannelPresentationSettings,
        hiddenIds: Set<Long>
    ): Array<Any?> = arrayOf(entities, level, unlockedCats, settings, hiddenIds)
}
