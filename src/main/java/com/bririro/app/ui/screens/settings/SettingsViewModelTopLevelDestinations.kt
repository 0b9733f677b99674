/*
 * Saves a new top-level destination list in normalized form and keeps the landing destination
 * consistent with it. The current landing is resolved against the normalized list, not the raw
 * input.
 */
package com.bririro.app.ui.screens.settings

import com.bririro.app.R
import com.bririro.domain.model.AppTopLevelDestination
import kotlinx.coroutines.flow.update

internal suspend fun SettingsViewModel.applyTopLevelDestinations(destinations: List<AppTopLevelDestination>) {
    val normalized = AppTopLevelDestination.normalizeForStorage(destinations)
    val currentLanding = _uiState.value.appLandingDestination
    val resolvedLanding = AppTopLevelDestination.resolveLandingDestination(currentLanding, normalized)
    preferencesRepository.setAppTopLevelDestinations(normalized)
    // If the landing is unchanged, nothing more is written and the message stays as it was.
    // Otherwise the new landing is saved and announced by its label.
    if (resolvedLanding != currentLanding) {
        preferencesRepository.setAppLandingDestination(resolvedLanding)
        _uiState.update {
            it.copy(
                topLevelMessage = appContext.getString(
                    R.string.settings_top_navigation_default_updated,
                    appContext.getString(labelResId(resolvedLanding))
                )
            )
        }
    }
}
