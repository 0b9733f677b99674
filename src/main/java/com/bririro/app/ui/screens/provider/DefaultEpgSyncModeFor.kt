/*
 * Maps each setup source type to its default EPG sync mode.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderEpgSyncMode

/**
 * With no else branch, this compiles only while these four entries cover every SetupSourceType
 * value, and each of them yields BACKGROUND.
 */
internal fun defaultEpgSyncModeFor(sourceType: ProviderSetupViewModel.SetupSourceType): ProviderEpgSyncMode = when (sourceType) {
    ProviderSetupViewModel.SetupSourceType.XTREAM, ProviderSetupViewModel.SetupSourceType.STALKER, ProviderSetupViewModel.SetupSourceType.M3U, ProviderSetupViewModel.SetupSourceType.JELLYFIN -> ProviderEpgSyncMode.BACKGROUND
}
