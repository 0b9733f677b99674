/*
 * Writes each emitted (count, limit) pair into home UI state as playerSlotCount and
 * playerSlotLimit, such as the pair countSlotsAndLimit returns.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SlotCountCollector(
    private val model: HomeViewModel
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (count, limit) = value
        model._uiState.update {
            it.copy(playerSlotCount = count, playerSlotLimit = limit)
        }
    }
}
