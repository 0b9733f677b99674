/*
 * Stores each emitted list of combined-profile members on the view model, then passes downstream
 * only the provider ids of enabled members, keeping their order.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.CombinedM3uProfileMember
import kotlinx.coroutines.flow.FlowCollector

internal class CombinedProviderIdsCollector(
    private val model: PlayerViewModel,
    private val collector: FlowCollector<List<Long>>
) : FlowCollector<List<CombinedM3uProfileMember>> {
    override suspend fun emit(value: List<CombinedM3uProfileMember>) {
        model.currentCombinedProfileMembers = value
        collector.emit(value.filter { member -> member.enabled }.map { member -> member.providerId })
    }
}
