/*
 * Applies each preference snapshot to the settings UI state. It then clears EPG assignments for
 * any providers that are no longer in the snapshot.
 */
package com.bririro.app.ui.screens.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PreferenceObserverCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<SettingsPreferenceSnapshot> {
    override suspend fun emit(snapshot: SettingsPreferenceSnapshot) {
        // The ids are read before the update, because after it the state already holds the new
        // provider list.
        val previousProviderIds = viewModel._uiState.value.providers.map { it.id }.toSet()
        viewModel._uiState.update { current ->
            applyPreferenceSnapshot(current, snapshot)
        }
        val currentProviderIds = snapshot.providers.map { it.id }.toSet()
        // For example, ids {a, b} before and {b} after leave {a} for cleanup.
        val removedProviderIds = previousProviderIds - currentProviderIds
        if (removedProviderIds.isNotEmpty()) {
            viewModel.epgActions.cleanupEpgAssignmentsFor(removedProviderIds)
        }
    }
}
