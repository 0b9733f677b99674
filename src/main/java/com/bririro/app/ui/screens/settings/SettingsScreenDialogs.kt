/*
 * Builds every dialog of the settings screen from the flags and pending ids held in
 * SettingsScreenDialogState, which is the only thing that opens or closes them.
 * SettingsScreenDialogs composes each group in turn, and a dialog shows only while its flag, id or
 * key is set; closing it clears that value again. A pick is handed straight to SettingsViewModel,
 * or written as a preference through its repository, and the dialog rereads the result from
 * SettingsUiState or a collected flow. ChoiceDialog and TextInputDialog are the building blocks,
 * and both lay out through DialogColumn and SettingsButton.
 */
package com.bririro.app.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.MainActivity
import com.bririro.app.R
import com.bririro.app.navigation.labelResId
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceHighlight
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppHomeDashboardShelf
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.RemoteColorButton
import com.bririro.domain.model.RemoteShortcutAction
import com.bririro.domain.model.RemoteShortcutPreferences
import com.bririro.domain.model.RemoteShortcutProfile
import com.bririro.domain.model.RemoteShortcutSelection
import kotlinx.coroutines.CoroutineScope

/**
 * Composes all settings dialogs in a fixed order on each recomposition, so several can be open at
 * once. Examples are the text input over the live TV filters list, or the PIN dialog beside an
 * open choice.
 */
@Composable
internal fun SettingsScreenDialogs(
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    context: Context,
    scope: CoroutineScope,
    dialogState: SettingsScreenDialogState,
    onCancelSync: () -> Unit,
) {
    // The syncing overlay is composed every time; whether it shows is left to the isSyncing value
    // passed in.
    ProviderDialogs(uiState, viewModel, dialogState)
    SyncingOverlay(
        isSyncing = uiState.isSyncing,
        providerName = uiState.syncProviderName,
        progress = uiState.syncProgress,
        sectionLabel = uiState.syncSectionLabel,
        startedAt = uiState.syncStartedAt,
        onCancel = onCancelSync,
    )
    // Picks the first preference row, in section order, whose dialog accessor returns a flag that
    // is currently true. Rows with no dialog are skipped, and if two flags were set only the
    // earlier row's dialog appears.
    preferenceSections.flatMap { it.rows }.firstOrNull { row -> row.dialog?.invoke(dialogState)?.get() == true }?.let { row ->
        val flag = row.dialog!!.invoke(dialogState)
        // The option whose key equals the stored value gets the check mark. With no confirmLabel,
        // one pick saves through the row and closes the dialog.
        val current = row.current(uiState.preferences)
        ChoiceDialog(
            title = stringResource(row.titleResId),
            options = row.options(uiState).map { it.first to labelText(it.second) },
            isSelected = { it == current },
            onSelect = { row.save(viewModel, it) },
            onDismiss = { flag.set(false) },
        )
    }
    ParentalDialogs(uiState, viewModel, dialogState)
    NavigationDialogs(uiState, viewModel, dialogState)
    // Each stored filter is an option that removes it at once, and a final option keyed by null
    // asks for a new one. Because confirmLabel is set, picks leave the list open, and Save only
    // closes it since onConfirm is left empty.
    if (dialogState.showLiveTvFiltersDialog) {
        // This sits inside the branch, so it is dropped when the filters dialog closes;
        // rememberSaveable keeps it through a configuration change while the dialog is open.
        var adding by rememberSaveable { mutableStateOf(false) }
        ChoiceDialog(
            title = stringResource(R.string.settings_live_tv_quick_filters_dialog_title),
            options = uiState.liveTvCategoryFilters.map { it to "$it  ·  ${stringResource(R.string.settings_live_tv_quick_filters_remove)}" } +
                (null to stringResource(R.string.settings_live_tv_quick_filters_add)),
            isSelected = { false },
            onSelect = { filter -> if (filter == null) adding = true else viewModel.removeLiveTvCategoryFilter(filter as String) },
            onDismiss = { dialogState.showLiveTvFiltersDialog = false },
            confirmLabel = stringResource(R.string.settings_save),
        )
        // The text dialog is a second window over the filter list. Save adds the trimmed text and
        // closes only this one, and the list shows the new filter once uiState carries it.
        if (adding) {
            TextInputDialog(stringResource(R.string.settings_live_tv_quick_filters_placeholder), "", onDismiss = { adding = false }) {
                viewModel.addLiveTvCategoryFilter(it)
            }
        }
    }
    // One confirming option clears the history and closes the dialog. The footer lambda puts the
    // explanation between the title and that option.
    if (dialogState.showClearHistoryDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_clear_history_dialog_title),
            options = listOf(true to stringResource(R.string.settings_clear_history_confirm)),
            isSelected = { false },
            onSelect = { viewModel.clearHistory() },
            onDismiss = { dialogState.showClearHistoryDialog = false },
        ) { Text(stringResource(R.string.settings_clear_history_dialog_body), color = onSurfaceDim) }
    }
}

/**
 * Covers provider sync, provider delete and combined M3U profile dialogs; each reads its target
 * from the ids stored in dialogState.
 */
@Composable
private fun ProviderDialogs(uiState: SettingsUiState, viewModel: SettingsViewModel, dialogState: SettingsScreenDialogState) {
    // If the pending provider is no longer listed, both sync dialogs stay hidden even while their
    // flags are set.
    val syncTarget = uiState.providers.firstOrNull { it.id == dialogState.pendingSyncProviderId }
    // "All" syncs with every ProviderSyncSelection entry. "Custom" opens the second dialog, and
    // because this dialog has no confirmLabel the pick also closes it, so the custom one takes its
    // place.
    if (dialogState.showProviderSyncDialog && syncTarget != null) {
        ChoiceDialog(
            title = stringResource(R.string.settings_sync_dialog_title),
            options = listOf(true to stringResource(R.string.settings_sync_option_all), false to stringResource(R.string.settings_sync_option_custom)),
            isSelected = { false },
            onSelect = { all ->
                if (all == true) viewModel.syncProvider(syncTarget.id, ProviderSyncSelection.entries.toSet()) else dialogState.showCustomProviderSyncDialog = true
            },
            onDismiss = { dialogState.showProviderSyncDialog = false },
        )
    }
    // Each pick toggles one entry in customSyncSelections, for example {TV} then MOVIES gives {TV,
    // MOVIES}, then TV gives {MOVIES}. The set lives in dialogState and is not reset here, and
    // only the Sync button calls syncProvider with it. Cancel closes without syncing.
    if (dialogState.showCustomProviderSyncDialog && syncTarget != null) {
        ChoiceDialog(
            title = stringResource(R.string.settings_sync_custom_title),
            options = ProviderSyncSelection.entries.map { it to stringResource(it.labelResId) },
            isSelected = { it in dialogState.customSyncSelections },
            onSelect = { choice ->
                val selection = choice as ProviderSyncSelection
                dialogState.customSyncSelections = dialogState.customSyncSelections.let { if (selection in it) it - selection else it + selection }
            },
            onDismiss = { dialogState.showCustomProviderSyncDialog = false },
            confirmLabel = stringResource(R.string.settings_sync_btn),
            onConfirm = { viewModel.syncProvider(syncTarget.id, dialogState.customSyncSelections) },
        )
    }
    // The delete confirmation has no flag of its own. It shows while pendingDeleteProviderId
    // matches a listed provider, and dismissing it clears the id.
    uiState.providers.firstOrNull { it.id == dialogState.pendingDeleteProviderId }?.let { provider ->
        ChoiceDialog(
            title = "${stringResource(R.string.settings_delete)}: ${provider.name}",
            options = listOf(provider.id to stringResource(R.string.settings_delete)),
            isSelected = { false },
            onSelect = { viewModel.deleteProvider(provider.id) },
            onDismiss = { dialogState.pendingDeleteProviderId = null },
        )
    }
    // The trimmed name from the empty field is passed as it stands to createCombinedProfile.
    if (dialogState.showCreateCombinedDialog) {
        TextInputDialog(stringResource(R.string.settings_combined_profile_name), "", onDismiss = { dialogState.showCreateCombinedDialog = false }) {
            viewModel.createCombinedProfile(it)
        }
    }
    // Both the rename dialog and the add-member dialog need this profile and stay hidden if the
    // selected id matches none.
    val profile = uiState.combinedProfiles.firstOrNull { it.id == dialogState.selectedCombinedProfileId }
    // The field starts with the profile's current name.
    if (dialogState.showRenameCombinedDialog && profile != null) {
        TextInputDialog(stringResource(R.string.settings_combined_profile_name), profile.name, onDismiss = { dialogState.showRenameCombinedDialog = false }) {
            viewModel.renameCombinedProfile(profile.id, it)
        }
    }
    // Offers only the M3U providers that are not yet members of the profile, keyed by their Long
    // id, hence the cast. When all are members, only Cancel remains.
    if (dialogState.showAddCombinedMemberDialog && profile != null) {
        ChoiceDialog(
            title = stringResource(R.string.settings_add_provider),
            options = uiState.availableM3uProviders.filter { provider -> profile.members.none { it.providerId == provider.id } }.map { it.id to it.name },
            isSelected = { false },
            onSelect = { viewModel.addProviderToCombinedProfile(profile.id, it as Long) },
            onDismiss = { dialogState.showAddCombinedMemberDialog = false },
        )
    }
}

/** The PIN is asked before the level or the PIN changes, once one is stored; a new PIN is then entered. */
@Composable
private fun ParentalDialogs(uiState: SettingsUiState, viewModel: SettingsViewModel, dialogState: SettingsScreenDialogState) {
    // The pending action is read once per composition; the branches below and the PIN callback act
    // on this value.
    val action = dialogState.pendingAction
    val context = LocalContext.current
    // Three cases: no action closes the dialog, an unverified PIN asks for the current one, and a
    // verified state asks for a new PIN. A new PIN shorter than 4 characters is dropped without a
    // message, though the dialog still closes.
    if (dialogState.showPinDialog) {
        // Clears both the flag and the pending action, so reopening the dialog needs a new action.
        val close = { dialogState.showPinDialog = false; dialogState.pendingAction = null }
        // Starts verified when no PIN hash is stored, so either action goes straight to the
        // new-PIN entry. The value is remembered only while the dialog stays composed, so each
        // opening checks again.
        var verified by remember { mutableStateOf(uiState.preferences[PreferencesKeys.PARENTAL_PIN_HASH] == null) }
        when {
            action == null -> close()
            // keepOpen keeps the dialog up after a wrong PIN so the error can show below the
            // field.
            !verified -> TextInputDialog(stringResource(R.string.settings_enter_pin), "", password = true, error = dialogState.pinError, onDismiss = close, keepOpen = true) { pin ->
                if (viewModel.verifyPin(pin)) {
                    dialogState.pinError = null
                    // A level change hands over to the level dialog and ends the PIN flow; a PIN
                    // change instead flips verified, and the next composition shows the new-PIN
                    // field.
                    if (action == PinAction.CHANGE_LEVEL) {
                        close()
                        dialogState.showLevelDialog = true
                    } else {
                        verified = true
                    }
                } else {
                    // The text is read through context because this runs in a click callback,
                    // where the composable stringResource cannot be called.
                    dialogState.pinError = context.getString(R.string.home_incorrect_pin)
                }
            }
            else -> TextInputDialog(stringResource(R.string.settings_enter_new_pin), "", password = true, onDismiss = close) { pin ->
                if (pin.length >= 4) viewModel.changePin(pin)
            }
        }
    }
    // Shows parentalLevels, keyed by their Int level, with the stored level checked. A pick saves
    // it and closes the dialog.
    if (dialogState.showLevelDialog) {
        // Level 1 counts as current when no level has been stored yet.
        val level = uiState.preferences[PreferencesKeys.PARENTAL_CONTROL_LEVEL] ?: 1
        ChoiceDialog(
            title = stringResource(R.string.settings_select_level),
            options = parentalLevels.map { it.first to stringResource(it.second) },
            isSelected = { it == level },
            onSelect = { chosen -> viewModel.save { setParentalControlLevel(chosen as Int) } },
            onDismiss = { dialogState.showLevelDialog = false },
        )
    }
}

/**
 * Covers top navigation, landing screen, home dashboard shelves and remote color-button shortcuts.
 */
@Composable
private fun NavigationDialogs(uiState: SettingsUiState, viewModel: SettingsViewModel, dialogState: SettingsScreenDialogState) {
    // Until the repository flow emits, the default order stands in. It is collected on every
    // composition, because both the top navigation and landing dialogs use it.
    val destinations by viewModel.preferencesRepository.appTopLevelDestinations.collectAsState(AppTopLevelDestination.defaultOrder)
    // Each pick removes the destination if present, else adds it, and stores the result right away
    // through setTopLevelDestinations. Save only closes the dialog, and Cancel does not undo
    // picks.
    if (dialogState.showTopNavigationDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_top_navigation_dialog_title),
            options = AppTopLevelDestination.entries.map { it to stringResource(it.labelResId) },
            isSelected = { it in destinations },
            onSelect = { choice ->
                val destination = choice as AppTopLevelDestination
                viewModel.setTopLevelDestinations(if (destination in destinations) destinations - destination else destinations + destination)
            },
            onDismiss = { dialogState.showTopNavigationDialog = false },
            confirmLabel = stringResource(R.string.settings_save),
        ) { Text(stringResource(R.string.settings_top_navigation_landing_note), color = onSurfaceDim) }
    }
    // Only the destinations currently in the top bar are offered. Each is turned into an
    // AppLandingDestination by the same enum name, and valueOf throws if a name has no such entry.
    if (dialogState.showLandingScreenDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_select_default_landing_screen),
            options = destinations.map { AppLandingDestination.valueOf(it.name) to stringResource(it.labelResId) },
            isSelected = { it == uiState.appLandingDestination },
            onSelect = { chosen -> viewModel.save { setAppLandingDestination(chosen as AppLandingDestination) } },
            onDismiss = { dialogState.showLandingScreenDialog = false },
        )
    }
    if (dialogState.showHomeDashboardDialog) {
        // Collected only while this dialog is open. Labels come from the enum name, so "FOO_BAR"
        // reads "Foo bar". The toggled set is stored as names joined by commas, for example
        // "FOO_BAR,BAZ".
        val shelves by viewModel.preferencesRepository.homeDashboardShelves.collectAsState(AppHomeDashboardShelf.defaultOrder)
        ChoiceDialog(
            title = stringResource(R.string.settings_home_dashboard_dialog_title),
            options = AppHomeDashboardShelf.entries.map { it to it.name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase) },
            isSelected = { it in shelves },
            onSelect = { choice ->
                val shelf = choice as AppHomeDashboardShelf
                val updated = if (shelf in shelves) shelves - shelf else shelves + shelf
                viewModel.setPreference(PreferencesKeys.APP_HOME_DASHBOARD_SHELVES, updated.joinToString(",") { it.name })
            },
            onDismiss = { dialogState.showHomeDashboardDialog = false },
            confirmLabel = stringResource(R.string.settings_save),
        )
    }
    // The key drives a two-level dialog. Null shows nothing and returns early; a key naming a
    // profile and a button opens that button's action picker; any other key, such as the empty
    // string, shows the list of all targets.
    val target = dialogState.selectedRemoteShortcutTargetKey ?: return
    val shortcuts by viewModel.preferencesRepository.remoteShortcutPreferences.collectAsState(RemoteShortcutPreferences())
    // Every profile is paired with every color button, profile by profile.
    val targets = RemoteShortcutProfile.entries.flatMap { profile -> RemoteColorButton.entries.map { profile to it } }
    // The key has the form "PROFILE:BUTTON", built from the two enum names.
    val chosen = targets.firstOrNull { (profile, button) -> target == "${profile.name}:${button.name}" }
    if (chosen == null) {
        // Each target shows its resolved action. Because confirmLabel is set, a pick does not run
        // onDismiss, which would set the key back to null right after it was set. Save and Cancel
        // close the whole flow with null.
        ChoiceDialog(
            title = stringResource(R.string.settings_remote_dialog_title),
            options = targets.map { (profile, button) ->
                "${profile.name}:${button.name}" to "${profile.name.lowercase().replaceFirstChar(Char::uppercase)} · ${button.name.lowercase()}: ${actionLabel(shortcuts.resolvedAction(profile, button))}"
            },
            isSelected = { false },
            onSelect = { dialogState.selectedRemoteShortcutTargetKey = it as String },
            onDismiss = { dialogState.selectedRemoteShortcutTargetKey = null },
            confirmLabel = stringResource(R.string.settings_save),
        )
    } else {
        // The action picker for one profile and button pair.
        val (profile, button) = chosen
        // The explicitly stored action, or null when the pair uses the profile default, which
        // checks the null-keyed default option.
        val current = shortcuts.actions[profile to button]
        // A RemoteShortcutAction pick stores that action, and the null option stores Default.
        // Without confirmLabel, the pick runs onDismiss, which sets the key to "" and returns to
        // the target list.
        ChoiceDialog(
            title = "${profile.name.lowercase()} · ${button.name.lowercase()}",
            options = listOf<Pair<Any?, String>>(null to stringResource(R.string.settings_remote_selection_profile_default)) +
                RemoteShortcutAction.entries.map { it to actionLabel(it) },
            isSelected = { it == current },
            onSelect = { action ->
                val selection = (action as? RemoteShortcutAction)?.let { RemoteShortcutSelection.Action(it) } ?: RemoteShortcutSelection.Default
                viewModel.save { setRemoteShortcutSelection(profile, button, selection) }
            },
            onDismiss = { dialogState.selectedRemoteShortcutTargetKey = "" },
        )
    }
}

/**
 * "FOO_BAR" becomes "foo bar"; the label is built from the enum name and not from a string
 * resource.
 */
@Composable
private fun actionLabel(action: RemoteShortcutAction) = action.name.lowercase().replace('_', ' ')

/**
 * The one choice dialog of the settings screen. With [confirmLabel] it is a multiple choice that
 * stays open until confirmed; without, a choice closes it.
 */
@Composable
internal fun ChoiceDialog(
    title: String,
    options: List<Pair<Any?, String>>,
    isSelected: (Any?) -> Boolean,
    onSelect: (Any?) -> Unit,
    onDismiss: () -> Unit,
    confirmLabel: String? = null,
    onConfirm: () -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    // Back or an outside tap runs onDismiss. Content order is title, footer, options, then
    // buttons, so the footer sits above the options.
    Dialog(onDismissRequest = onDismiss) {
        val scrollState = rememberScrollState()
        DialogColumn(scrollState) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = onSurface)
            footer()
            options.forEach { (value, label) ->
                SettingsButton((if (isSelected(value)) "✓ " else "") + label, Modifier.fillMaxWidth()) {
                    onSelect(value)
                    // onSelect runs before onDismiss, so the caller's change is applied before its
                    // flag is cleared.
                    if (confirmLabel == null) onDismiss()
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (confirmLabel != null) {
                    // The confirm button runs onConfirm, then closes.
                    SettingsButton(confirmLabel) {
                        onConfirm()
                        onDismiss()
                    }
                }
                // Cancel only closes. In multiple-choice mode, picks already applied through
                // onSelect stay applied.
                SettingsButton(stringResource(R.string.settings_cancel), onClick = onDismiss)
            }
        }
    }
}

/** A text asked for in a dialog; [keepOpen] leaves it open after Save, for a caller that checks the text. */
@Composable
internal fun TextInputDialog(
    title: String,
    initial: String,
    password: Boolean = false,
    error: String? = null,
    keepOpen: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Back or an outside tap dismisses the dialog without calling onConfirm.
    Dialog(onDismissRequest = onDismiss) {
        // Saved across configuration changes. initial is read only when the field is first
        // composed, so a later change to it is ignored while the dialog stays open.
        var text by rememberSaveable { mutableStateOf(initial) }
        DialogColumn(rememberScrollState()) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = onSurface)
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = onSurface),
                cursorBrush = SolidColor(primary),
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.NumberPassword) else KeyboardOptions.Default,
                modifier = Modifier.fillMaxWidth().background(surfaceHighlight, RoundedCornerShape(8.dp)).padding(12.dp),
            )
            // The error appears under the field only while the caller passes one.
            if (error != null) Text(error, color = AppColors.live)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SettingsButton(stringResource(R.string.settings_save)) {
                    // Surrounding spaces are trimmed, and an empty result is passed on as well.
                    onConfirm(text.trim())
                    if (!keepOpen) onDismiss()
                }
                SettingsButton(stringResource(R.string.settings_cancel), onClick = onDismiss)
            }
        }
    }
}

@Composable
private fun DialogColumn(scrollState: ScrollState, content: @Composable ColumnScope.() -> Unit) {
    val scope = rememberCoroutineScope()
    // derivedStateOf turns the scroll offset into two booleans, so readers change only when the
    // ability to scroll up or down changes.
    val canScrollUp = remember { derivedStateOf { scrollState.value > 0 } }
    val canScrollDown = remember { derivedStateOf { scrollState.value < scrollState.maxValue } }
    // Width stays between 360 and 560 dp and height at most 560 dp, so longer content scrolls. The
    // key handler comes before verticalScroll, and preview key events reach this column before the
    // focused button inside it. Padding comes after verticalScroll, so it scrolls with the
    // content.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .widthIn(min = 360.dp, max = 560.dp)
            .heightIn(max = 560.dp)
            .background(AppColors.surface, RoundedCornerShape(12.dp))
            .onPreviewKeyEvent(ScrollKeyHandler(scope, canScrollUp, scrollState, canScrollDown))
            .verticalScroll(scrollState)
            .padding(20.dp),
        content = content,
    )
}

/** A text button in the settings screen's style. */
@Composable
internal fun SettingsButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // focusedScale 1 keeps a focused button at its size, and focus shows only as the primary color
    // at 35% alpha.
    TvClickableSurface(
        onClick = onClick,
        modifier = modifier,
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        colors = ClickableSurfaceDefaults.colors(containerColor = surfaceHighlight, contentColor = onSurface, focusedContainerColor = primary.copy(alpha = 0.35f), focusedContentColor = onSurface),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** The recordings with their state; a chosen one that is scheduled or running can be cancelled. */
@Composable
internal fun SettingsRecordingBrowserDialog(
    showDialog: Boolean,
    uiState: SettingsUiState,
    selectedRecordingId: Long?,
    onSelectedRecordingChange: (Long?) -> Unit,
    onDismiss: (Boolean) -> Unit,
    mainActivity: MainActivity?,
    currentRoute: String,
    viewModel: SettingsViewModel,
) {
    // A selected recording that is scheduled or recording gets a cancel dialog, whose dismissal
    // clears the selection and returns to the list. A selection in any other state falls through
    // to the list.
    if (!showDialog) return
    val selected = uiState.recordings.firstOrNull { it.id == selectedRecordingId }
    if (selected != null && (selected.status == RecordingStatus.SCHEDULED || selected.status == RecordingStatus.RECORDING)) {
        ChoiceDialog(
            title = selected.programTitle.ifBlank { selected.channelName },
            options = listOf(selected.id to stringResource(R.string.settings_recording_cancel)),
            isSelected = { false },
            onSelect = { viewModel.cancelRecording(selected.id) },
            onDismiss = { onSelectedRecordingChange(null) },
        )
        // Stops here so the list is not composed as a second dialog under the cancel dialog.
        return
    }
    // With confirmLabel set, a pick only records the id and leaves the list open; the next
    // composition swaps in the cancel dialog if that recording can be cancelled. getValue needs a
    // label for every status that occurs.
    ChoiceDialog(
        title = stringResource(if (uiState.recordings.isEmpty()) R.string.settings_recording_empty_title else R.string.settings_recording_open_browser),
        options = uiState.recordings.map { item ->
            item.id to "${item.programTitle.ifBlank { item.channelName }} · ${stringResource(recordingStatusLabels.getValue(item.status))}"
        },
        isSelected = { false },
        onSelect = { onSelectedRecordingChange(it as Long) },
        onDismiss = { onDismiss(false) },
        confirmLabel = stringResource(R.string.settings_save),
    ) { if (uiState.recordings.isEmpty()) Text(stringResource(R.string.settings_recording_empty_subtitle), color = onSurfaceDim) }
}

/**
 * One string resource per recording status.
 */
private val recordingStatusLabels = mapOf(
    RecordingStatus.SCHEDULED to R.string.settings_recording_status_scheduled,
    RecordingStatus.RECORDING to R.string.settings_recording_status_recording,
    RecordingStatus.COMPLETED to R.string.settings_recording_status_completed,
    RecordingStatus.FAILED to R.string.settings_recording_status_failed,
    RecordingStatus.CANCELLED to R.string.settings_recording_status_cancelled,
)
