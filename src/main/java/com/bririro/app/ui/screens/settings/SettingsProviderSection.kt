/*
 * Adds the provider part of the settings list to a LazyListScope. With no providers it shows only
 * a hint. Otherwise one item holds three parts: a row of provider badges that picks which provider
 * to edit, the settings card for that provider, and the combined M3U profiles card. Badge clicks
 * change only a local selection that survives recreation. Card actions either call
 * SettingsViewModel at once or write pending ids and dialog flags into
 * SettingsProviderSectionState. An add-provider button is appended after either branch, so it
 * always ends the section.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.device.PlaybackAttemptStatus
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.model.LiveSourceOwner
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType

fun LazyListScope.providerSection(
    uiState: SettingsUiState,
    onAddProvider: () -> Unit,
    onEditProvider: (Provider) -> Unit,
    onNavigateToParentalControl: (Long) -> Unit,
    viewModel: SettingsViewModel,
    providerState: SettingsProviderSectionState
) {
    // An empty list gets a single hint text and no selector or cards, but the add button below
    // still appears.
    if (uiState.providers.isEmpty()) {
        item {
            Text(
                text = stringResource(R.string.settings_provider_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        item {
            // Keying rememberSaveable on the provider list and the active id recreates the
            // selection whenever either changes. It then starts from the active provider, or the
            // first one when none is active. first() cannot throw here because this branch runs
            // only for a non-empty list.
            val selectedProviderId = rememberSaveable(uiState.providers, uiState.activeProviderId) {
                mutableStateOf(uiState.activeProviderId ?: uiState.providers.first().id)
            }
            // Runs again on the same keys as the saved state above, passing the state holder to
            // syncSelectedProviderId after each change.
            LaunchedEffect(uiState.providers, uiState.activeProviderId) {
                syncSelectedProviderId(uiState, selectedProviderId)
            }
            // A stored id can match no provider, for example after that provider was removed. In
            // that case the first provider is shown, so selectedProvider is never null.
            val selectedProvider = uiState.providers.firstOrNull { it.id == selectedProviderId.value } ?: uiState.providers.first()

            Text(
                text = stringResource(R.string.settings_provider_selector_hint),
                style = MaterialTheme.typography.bodySmall,
                color = onSurfaceDim,
                modifier = Modifier.padding(bottom = 10.dp)
            )
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 14.dp)
            ) {
                // Keying items by provider id keeps each badge's identity and focus tied to its
                // provider when the list is reordered.
                items(uiState.providers, key = { it.id }) { provider ->
                    val isSelected = provider.id == selectedProvider.id
                    val isActive = uiState.activeProviderId == provider.id
                    val isOpenActive = uiState.activeLiveSource?.providerId == provider.id
                    // A pending source counts only when its owner is PROVIDER and its id equals
                    // this provider's id, so a pending source with the same numeric id but another
                    // owner is ignored.
                    val isPendingOpen = uiState.pendingLiveSource?.takeIf {
                        it.owner == LiveSourceOwner.PROVIDER && it.id == provider.id
                    }
                    val isOpeningNow = isPendingOpen?.status == PlaybackAttemptStatus.CONNECTING
                    StatusBadge(
                        title = provider.name,
                        status = when {
                            // Branch order sets precedence. Take a selected provider that is also
                            // active and is the current live source: isOpenActive matches before
                            // isSelected && isActive, so it shows WARNING. A provider that is
                            // connecting but not selected skips the first branch and falls through
                            // to the later ones.
                            isSelected && isOpeningNow -> StatusBadgeStatus.WARNING
                            isOpenActive -> StatusBadgeStatus.WARNING
                            isSelected && isActive -> StatusBadgeStatus.ACTIVE
                            isSelected -> StatusBadgeStatus.INFO
                            isActive -> StatusBadgeStatus.SUCCESS
                            else -> StatusBadgeStatus.INFO
                        },
                        detail = when {
                            // This follows the same branch order as status, so each badge colour
                            // always comes with the matching text.
                            isSelected && isOpeningNow -> stringResource(R.string.settings_provider_open_status_preparing)
                            isOpenActive -> stringResource(R.string.settings_provider_open_status_active)
                            isSelected && isActive -> stringResource(R.string.settings_provider_status_editing_open)
                            isSelected -> stringResource(R.string.settings_provider_status_editing)
                            isActive -> stringResource(R.string.settings_provider_status_open)
                            else -> stringResource(R.string.settings_provider_status_available)
                        },
                        modifier = Modifier.width(176.dp),
                        onClick = { selectedProviderId.value = provider.id }
                    )
                }
            }
            // This differs from the badge variable of the same name. Here it compares
            // activeProviderId, not the provider of activeLiveSource, so the card's isActive can
            // disagree with a badge showing the open-active state.
            val isOpenActive = uiState.activeProviderId == selectedProvider.id
            ProviderSettingsCard(
                provider = selectedProvider,
                isActive = isOpenActive,
                isSyncing = uiState.isSyncing,
                xtreamLiveOnboardingPhase = uiState.xtreamLiveOnboardingPhaseByProvider[selectedProvider.id],
                xtreamLiveOnboarding = uiState.xtreamLiveOnboardingByProvider[selectedProvider.id],
                xtreamIndexSectionStatuses = uiState.xtreamIndexSectionStatusByProvider[selectedProvider.id].orEmpty(),
                diagnostics = uiState.diagnosticsByProvider[selectedProvider.id],
                maintenance = uiState.databaseMaintenance,
                warnings = uiState.syncWarningsByProvider[selectedProvider.id].orEmpty(),
                onWarningAction = remember(viewModel, selectedProvider) { { action -> viewModel.retryWarningAction(selectedProvider.id, action) } },
                onOpenProvider = remember(viewModel, selectedProvider) { { viewModel.setActiveProvider(selectedProvider.id) } },
                onSyncProvider = remember(providerState, selectedProvider) {
                    {
                        // The target id and the selections are written before the dialog flag is
                        // raised, so both are already set when the flag turns true.
                        providerState.pendingSyncProviderId = selectedProvider.id
                        // Preselect every content type the provider supports.
                        providerState.customSyncSelections = buildSet {
                            add(ProviderSyncSelection.TV)
                            add(ProviderSyncSelection.MOVIES)
                            add(ProviderSyncSelection.EPG)
                            // Only XTREAM_CODES providers add SERIES. They start with four
                            // selections, while every other type starts with three.
                            if (selectedProvider.type == ProviderType.XTREAM_CODES) {
                                add(ProviderSyncSelection.SERIES)
                            }
                        }
                        providerState.showProviderSyncDialog = true
                    }
                },
                onDeleteProvider = remember(providerState, selectedProvider) { { providerState.pendingDeleteProviderId = selectedProvider.id } },
                onEditProvider = remember(onEditProvider, selectedProvider) { { onEditProvider(selectedProvider) } },
                onOpenParentalControl = remember(onNavigateToParentalControl, selectedProvider) { { onNavigateToParentalControl(selectedProvider.id) } },
                onSetM3uVodClassificationEnabled = remember(viewModel, selectedProvider) { { enabled -> viewModel.setM3uVodClassificationEnabled(selectedProvider.id, enabled) } },
                onRefreshClassification = remember(viewModel, selectedProvider) { { viewModel.refreshProviderClassification(selectedProvider.id) } }
            )
            Spacer(modifier = Modifier.height(18.dp))
            CombinedM3uProfilesCard(
                profiles = uiState.combinedProfiles,
                availableProviders = uiState.availableM3uProviders,
                selectedProfileId = providerState.selectedCombinedProfileId,
                activeLiveSource = uiState.activeLiveSource,
                onSelectProfile = remember(providerState) { { id -> providerState.selectedCombinedProfileId = id } },
                onCreateProfile = remember(providerState) { { providerState.showCreateCombinedDialog = true } },
                onActivateProfile = remember(viewModel) { { id -> viewModel.setActiveCombinedProfile(id) } },
                onDeleteProfile = remember(providerState, viewModel) {
                    { id ->
                        if (providerState.selectedCombinedProfileId == id) {
                            // Clearing the selection first leaves selectedCombinedProfileId empty
                            // instead of pointing at a profile that the view model is about to
                            // delete. Deleting an unselected profile leaves the selection
                            // unchanged.
                            providerState.selectedCombinedProfileId = null
                        }
                        viewModel.deleteCombinedProfile(id)
                    }
                },
                onRenameProfile = remember(providerState) {
                    { id ->
                        providerState.selectedCombinedProfileId = id
                        // Renaming reuses selectedCombinedProfileId to name its target, so the
                        // profile being renamed also becomes the selected one.
                        providerState.showRenameCombinedDialog = true
                    }
                },
                onAddProviderToProfile = remember(providerState) {
                    { id ->
                        providerState.selectedCombinedProfileId = id
                        // Like rename, this selects the profile before raising the flag, so the
                        // add-member dialog state names the profile to extend.
                        providerState.showAddCombinedMemberDialog = true
                    }
                },
                onRemoveProviderFromProfile = remember(viewModel) { { profileId, providerId -> viewModel.removeProviderFromCombinedProfile(profileId, providerId) } },
                onSetProviderEnabled = remember(viewModel) { { profileId, providerId, enabled -> viewModel.setCombinedProviderEnabled(profileId, providerId, enabled) } },
                onMoveProvider = remember(viewModel) { { profileId, providerId, moveUp -> viewModel.moveCombinedProvider(profileId, providerId, moveUp) } }
            )
        }
    }
    // This item sits outside the if/else, so the add button follows the hint or the cards in both
    // cases.
    item {
        // With focusedScale 1f the full-width surface does not grow on focus. Focus is shown only
        // by the container alpha rising from 0.15 to 0.3.
        TvClickableSurface(
            onClick = onAddProvider,
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = primary.copy(alpha = 0.15f),
                focusedContainerColor = primary.copy(alpha = 0.3f)
            ),
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(14.dp)
            ) {
                // The icon has no content description because the label text beside it already
                // names the action.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The Column wraps a single text.
                Column {
                    Text(
                        text = stringResource(R.string.settings_provider_add),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
