package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.MainActivity
import com.bririro.app.R
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceHighlight
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.Provider
import kotlinx.coroutines.launch

/** The Settings tab: providers, preferences, EPG sources, updates, the speed test and crash reports. */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onAddProvider: () -> Unit,
    onEditProvider: (Provider) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val dialogState = rememberSettingsScreenDialogState()
    val providerState = rememberSettingsProviderSectionState(dialogState)
    val message = uiState.backupMessage ?: uiState.topLevelMessage
    // Shown apart from this effect, which the consumed message restarts.
    LaunchedEffect(message) {
        if (message != null) {
            scope.launch { snackbarHostState.showSnackbar(message) }
            viewModel.consumeMessages()
        }
    }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            header(R.string.settings_providers)
            providerSection(
                uiState = uiState,
                onAddProvider = onAddProvider,
                onEditProvider = onEditProvider,
                // The parental control of the app holds for every provider.
                onNavigateToParentalControl = { openWithPin(uiState, dialogState, PinAction.CHANGE_LEVEL) },
                viewModel = viewModel,
                providerState = providerState,
            )
            header(R.string.settings_parental_control)
            item {
                SettingsRow(stringResource(R.string.settings_protection_level), parentalLevelLabel(uiState)) {
                    openWithPin(uiState, dialogState, PinAction.CHANGE_LEVEL)
                }
            }
            item {
                val hasPin = uiState.preferences[PreferencesKeys.PARENTAL_PIN_HASH] != null
                SettingsRow(stringResource(if (hasPin) R.string.settings_change_pin else R.string.settings_set_pin), null) {
                    openWithPin(uiState, dialogState, PinAction.CHANGE_PIN)
                }
            }
            item {
                SettingsRow(stringResource(R.string.settings_live_tv_quick_filters), uiState.liveTvCategoryFilters.joinToString().ifEmpty { null }) {
                    dialogState.showLiveTvFiltersDialog = true
                }
            }
            item {
                SettingsRow(stringResource(R.string.settings_top_navigation), null) { dialogState.showTopNavigationDialog = true }
            }
            item {
                SettingsRow(stringResource(R.string.settings_default_landing_screen), stringResource(viewModel.labelResId(uiState.appLandingDestination))) {
                    dialogState.showLandingScreenDialog = true
                }
            }
            item { SettingsRow(stringResource(R.string.settings_customize_home), null) { dialogState.showHomeDashboardDialog = true } }
            item { SettingsRow(stringResource(R.string.settings_remote_shortcuts_title), null) { dialogState.selectedRemoteShortcutTargetKey = "" } }
            preferenceSections.forEach { section ->
                header(section.titleResId)
                items(section.rows, key = { it.titleResId }) { row -> PreferenceRowItem(row, uiState, viewModel, dialogState) }
            }
            item {
                SettingsRow(stringResource(R.string.settings_recording_open_browser), uiState.recordings.size.toString()) {
                    dialogState.showRecordingBrowserDialog = true
                }
            }
            header(R.string.settings_epg_sources)
            item { SettingsEpgSourceSection(uiState, viewModel) }
            header(R.string.settings_updates_title)
            item { SettingsUpdateCard(uiState, viewModel) }
            header(R.string.settings_speed_test_title)
            item { SettingsSpeedTestCard(uiState, viewModel) }
            header(R.string.settings_backup_restore)
            item { SettingsBackupSection(viewModel) }
            header(R.string.settings_privacy)
            item { SettingsRow(stringResource(R.string.settings_clear_history), null) { dialogState.showClearHistoryDialog = true } }
            uiState.crashReport?.let { report ->
                header(R.string.settings_crash_reports_title)
                item { SettingsCrashReportCard(report, viewModel) }
            }
        }
        SettingsScreenOverlays(
            snackbarHostState = snackbarHostState,
            uiState = uiState,
            viewModel = viewModel,
            context = context,
            scope = scope,
            dialogState = dialogState,
            mainActivity = context as? MainActivity,
            currentRoute = "settings",
        )
    }
}

private fun openWithPin(uiState: SettingsUiState, dialogState: SettingsScreenDialogState, action: PinAction) {
    dialogState.pinError = null
    // Without a stored PIN there is nothing to confirm before the level changes.
    if (action == PinAction.CHANGE_LEVEL && uiState.preferences[PreferencesKeys.PARENTAL_PIN_HASH] == null) {
        dialogState.showLevelDialog = true
        return
    }
    dialogState.pendingAction = action
    dialogState.showPinDialog = true
}

@Composable
private fun parentalLevelLabel(uiState: SettingsUiState): String {
    val level = uiState.preferences[PreferencesKeys.PARENTAL_CONTROL_LEVEL] ?: 1
    return stringResource(parentalLevels.firstOrNull { it.first == level }?.second ?: R.string.settings_level_unknown)
}

private fun LazyListScope.header(titleResId: Int) = item {
    Text(
        text = stringResource(titleResId),
        style = MaterialTheme.typography.titleMedium,
        color = primary,
        modifier = Modifier.padding(top = 14.dp),
    )
}

@Composable
internal fun labelText(label: Any): String = if (label is Int) stringResource(label) else label.toString()

@Composable
private fun PreferenceRowItem(row: PreferenceRow, uiState: SettingsUiState, viewModel: SettingsViewModel, dialogState: SettingsScreenDialogState) {
    val current = row.current(uiState.preferences)
    val options = row.options(uiState)
    val index = options.indexOfFirst { it.first == current }
    SettingsRow(stringResource(row.titleResId), options.getOrNull(index)?.second?.let { labelText(it) }) {
        val flag = row.dialog?.invoke(dialogState)
        if (flag != null) flag.set(true) else row.save(viewModel, options[(index + 1) % options.size].first)
    }
}

/** The one row shape of the settings screen: a title, the current value and a Change button. */
@Composable
internal fun SettingsRow(title: String, value: String?, onClick: () -> Unit) {
    TvClickableSurface(
        onClick = onClick,
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        colors = ClickableSurfaceDefaults.colors(containerColor = surfaceHighlight, focusedContainerColor = primary.copy(alpha = 0.3f)),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(title, color = onSurface, style = MaterialTheme.typography.bodyLarge)
                if (value != null) Text(value, color = onSurfaceDim, style = MaterialTheme.typography.bodySmall)
            }
            Box(content = SettingsLiveTvLabels.changeLabel)
        }
    }
}
