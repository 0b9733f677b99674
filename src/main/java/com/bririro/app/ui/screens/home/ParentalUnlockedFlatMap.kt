/*
 * Turns a list of provider ids into one stream of unlocked category sets from the view model's
 * parental control manager, picking the source by list size: none, exactly one, or several
 * combined.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ParentalUnlockedFlatMap(private val viewModel: HomeViewModel) : suspend (FlowCollector<Set<String>>, List<Long>) -> Unit {
    override suspend fun invoke(flowCollector: FlowCollector<Set<String>>, providerIds: List<Long>) {
        val flow = when (providerIds.size) {
            // With no providers, a single empty set is emitted so downstream still receives a
            // value.
            0 -> flowOf(emptySet<String>())
            1 -> viewModel.parentalControlManager.unlockedCategoriesForProvider(providerIds.first())
            // Several providers: merge the unlocked categories of all of them
            else -> unionOfUnlockedCategories(providerIds.map { providerId -> viewModel.parentalControlManager.unlockedCategoriesForProvider(providerId) }.toTypedArray())
        }
        // emitAll collects the chosen flow and forwards each set it emits, so this call suspends
        // until that flow completes.
        flowCollector.emitAll(flow)
    }
}
