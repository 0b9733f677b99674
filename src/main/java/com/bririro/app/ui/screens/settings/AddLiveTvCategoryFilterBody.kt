/*
 * Checks a live TV category filter text and saves it through the preferences repository. Each
 * outcome is reported as a backupMessage in the settings UI state. Blank input, and text matching
 * a filter already in the state, stop early with their own message.
 */
package com.bririro.app.ui.screens.settings

import com.bririro.app.R
import kotlinx.coroutines.flow.update

internal suspend fun SettingsViewModel.addLiveTvCategoryFilterBody(filter: String) {
    val normalized = filter.trim()
    if (normalized.isBlank()) {
        _uiState.update {
            it.copy(
                backupMessage = appContext.getString(R.string.settings_live_tv_quick_filter_blank)
            )
        }
        return
    }

    // Matching ignores case, so with "News" already listed, the input " news " trims to "news" and
    // is rejected before the repository is called.
    val duplicateExists = _uiState.value.liveTvCategoryFilters.any { it.equals(normalized, ignoreCase = true) }
    if (duplicateExists) {
        _uiState.update {
            it.copy(
                backupMessage = appContext.getString(
                    R.string.settings_live_tv_quick_filter_duplicate,
                    normalized
                )
            )
        }
        return
    }

    val added = preferencesRepository.addLiveTvCategoryFilter(normalized)
    // When the repository returns false, no message is set and the state is left as it was.
    if (added) {
        _uiState.update {
            it.copy(
                backupMessage = appContext.getString(
                    R.string.settings_live_tv_quick_filter_added,
                    normalized
                )
            )
        }
    }
}
