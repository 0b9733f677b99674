/*
 * Creates and keeps the dialog and selection state for the settings screen, and derives a
 * provider-section state from it. rememberSettingsScreenDialogState builds one MutableState holder
 * per dialog flag, pending id or selection and passes those holders into a
 * SettingsScreenDialogState. rememberSettingsProviderSectionState takes that result and wraps it,
 * so callers get the dialog state first and then hand it over. Both sides read and write the same
 * holders, so a flag set through one object is seen by the other. All state here is created
 * positionally during composition, so these calls must run unconditionally and in a stable order.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.bririro.domain.model.ContentType

/**
 * Keyed on dialogState, so a new SettingsProviderSectionState is built only when the passed
 * dialogState is not equal to the previous key. Otherwise the same section state is returned on
 * every recomposition.
 */
@Composable
internal fun rememberSettingsProviderSectionState(
    dialogState: SettingsScreenDialogState
): SettingsProviderSectionState = remember(dialogState) {
    SettingsProviderSectionState(dialogState = dialogState)
}

/**
 * Each holder is created inside its own remember or rememberSaveable call at a fixed position in
 * this function. The returned SettingsScreenDialogState is not itself remembered, so every call
 * builds a new wrapper, but it wraps the same holders each time.
 */
@Composable
internal fun rememberSettingsScreenDialogState(): SettingsScreenDialogState {
    // Every dialog flag starts false, meaning hidden. Through rememberSaveable it is written to
    // saved instance state, so an open dialog reappears after the activity is recreated.
    // Reordering or conditionally skipping these calls shifts the positional keys that restored
    // values are matched by.
    val showPinDialog = rememberSaveable { mutableStateOf(false) }
    val showLevelDialog = rememberSaveable { mutableStateOf(false) }
    val showLanguageDialog = rememberSaveable { mutableStateOf(false) }
    val showTimeFormatDialog = rememberSaveable { mutableStateOf(false) }
    val showLiveTvModeDialog = rememberSaveable { mutableStateOf(false) }
    val showLiveTvQuickFilterVisibilityDialog = rememberSaveable { mutableStateOf(false) }
    val showLiveChannelNumberingDialog = rememberSaveable { mutableStateOf(false) }
    val showLiveChannelGroupingDialog = rememberSaveable { mutableStateOf(false) }
    val showGroupedChannelLabelDialog = rememberSaveable { mutableStateOf(false) }
    val showLiveVariantPreferenceDialog = rememberSaveable { mutableStateOf(false) }
    val showTopNavigationDialog = rememberSaveable { mutableStateOf(false) }
    val showHomeDashboardDialog = rememberSaveable { mutableStateOf(false) }
    val showLandingScreenDialog = rememberSaveable { mutableStateOf(false) }
    val showVodViewModeDialog = rememberSaveable { mutableStateOf(false) }
    val showVodDuplicateHandlingDialog = rememberSaveable { mutableStateOf(false) }
    val showVodVariantPreferenceDialog = rememberSaveable { mutableStateOf(false) }
    val showGuideDefaultCategoryDialog = rememberSaveable { mutableStateOf(false) }
    val showPlaybackSpeedDialog = rememberSaveable { mutableStateOf(false) }
    val showExternalPlaybackModeDialog = rememberSaveable { mutableStateOf(false) }
    val showAudioVideoOffsetDialog = rememberSaveable { mutableStateOf(false) }
    val showAudioDecoderModeDialog = rememberSaveable { mutableStateOf(false) }
    val showVideoDecoderModeDialog = rememberSaveable { mutableStateOf(false) }
    val showPlaybackBufferModeDialog = rememberSaveable { mutableStateOf(false) }
    val showAudioOutputPreferenceDialog = rememberSaveable { mutableStateOf(false) }
    val showSurfaceModeDialog = rememberSaveable { mutableStateOf(false) }
    val showVodHttpProtocolDialog = rememberSaveable { mutableStateOf(false) }
    val showTimeshiftDepthDialog = rememberSaveable { mutableStateOf(false) }
    val showTimeshiftBackendDialog = rememberSaveable { mutableStateOf(false) }
    val showDefaultStopTimerDialog = rememberSaveable { mutableStateOf(false) }
    val showDefaultIdleTimerDialog = rememberSaveable { mutableStateOf(false) }
    val showControlsTimeoutDialog = rememberSaveable { mutableStateOf(false) }
    val showLiveOverlayTimeoutDialog = rememberSaveable { mutableStateOf(false) }
    val showNoticeTimeoutDialog = rememberSaveable { mutableStateOf(false) }
    val showDiagnosticsTimeoutDialog = rememberSaveable { mutableStateOf(false) }
    val showLiveTvFiltersDialog = rememberSaveable { mutableStateOf(false) }
    val showAudioLanguageDialog = rememberSaveable { mutableStateOf(false) }
    val showSubtitleSizeDialog = rememberSaveable { mutableStateOf(false) }
    val showSubtitleTextColorDialog = rememberSaveable { mutableStateOf(false) }
    val showSubtitleBackgroundDialog = rememberSaveable { mutableStateOf(false) }
    val showLiveTranslationEndpointDialog = rememberSaveable { mutableStateOf(false) }
    val showWifiQualityDialog = rememberSaveable { mutableStateOf(false) }
    val showProviderSyncDialog = rememberSaveable { mutableStateOf(false) }
    val showCustomProviderSyncDialog = rememberSaveable { mutableStateOf(false) }
    val showCreateCombinedDialog = rememberSaveable { mutableStateOf(false) }
    val showAddCombinedMemberDialog = rememberSaveable { mutableStateOf(false) }
    val showRenameCombinedDialog = rememberSaveable { mutableStateOf(false) }
    // A null id means nothing is selected. Long? fits into saved state directly, so the selection
    // survives recreation together with the combined-profile dialog flags.
    val selectedCombinedProfileId = rememberSaveable { mutableStateOf<Long?>(null) }
    // Holds the provider id between opening a sync dialog and acting on it. It stays null until a
    // caller sets it.
    val pendingSyncProviderId = rememberSaveable { mutableStateOf<Long?>(null) }
    // The custom sync choice starts with exactly three entries: TV, MOVIES and EPG. The lambda
    // runs only on first composition. After a restore, the saved set replaces this default.
    val customSyncSelections = rememberSaveable {
        mutableStateOf(
            setOf(
                ProviderSyncSelection.TV,
                ProviderSyncSelection.MOVIES,
                ProviderSyncSelection.EPG
            )
        )
    }
    val showEthernetQualityDialog = rememberSaveable { mutableStateOf(false) }
    val showClearHistoryDialog = rememberSaveable { mutableStateOf(false) }
    val showRecordingPatternDialog = rememberSaveable { mutableStateOf(false) }
    val showRecordingRetentionDialog = rememberSaveable { mutableStateOf(false) }
    val showRecordingConcurrencyDialog = rememberSaveable { mutableStateOf(false) }
    val showRecordingPaddingDialog = rememberSaveable { mutableStateOf(false) }
    val showRecordingBrowserDialog = rememberSaveable { mutableStateOf(false) }
    // Null means no remote-shortcut target is chosen. The key is a String so it can be saved and
    // restored without a custom saver.
    val selectedRemoteShortcutTargetKey = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedRecordingId = rememberSaveable { mutableStateOf<Long?>(null) }
    // Does two jobs at once. Null keeps the category-sort dialog closed, and a non-null
    // ContentType both opens it and tells it which content type to sort.
    val categorySortDialogType = rememberSaveable { mutableStateOf<ContentType?>(null) }
    // Starts at index 0 instead of null, so readers always get an Int and need no null check.
    val selectedCategory = rememberSaveable { mutableStateOf(0) }
    // Null means no PIN error is shown. A non-null message survives recreation alongside
    // showPinDialog.
    val pinError = rememberSaveable { mutableStateOf<String?>(null) }
    // Uses plain remember, unlike its neighbours, so this value is not written to saved state. It
    // resets to null whenever the composition is rebuilt, for example after rotation. The restored
    // showPinDialog flag can therefore be true while pendingAction is null, and code reading it
    // must handle that case.
    val pendingAction = remember { mutableStateOf<PinAction?>(null) }
    // A Float? so that null can mean no level chosen yet. For example, after picking 2.0 in the
    // level dialog it holds 2.0 until a caller clears it back to null.
    val pendingProtectionLevel = rememberSaveable { mutableStateOf<Float?>(null) }
    // Holds the provider awaiting delete confirmation. Null means no delete is pending.
    val pendingDeleteProviderId = rememberSaveable { mutableStateOf<Long?>(null) }

    // The holders are passed as MutableState objects, not as their current values. Writes through
    // the container's fields therefore reach the remembered state and trigger recomposition, and
    // restored values show up in the container at once.
    return SettingsScreenDialogState(
        showPinDialog = showPinDialog,
        showLevelDialog = showLevelDialog,
        showLanguageDialog = showLanguageDialog,
        showTimeFormatDialog = showTimeFormatDialog,
        showLiveTvModeDialog = showLiveTvModeDialog,
        showLiveTvQuickFilterVisibilityDialog = showLiveTvQuickFilterVisibilityDialog,
        showLiveChannelNumberingDialog = showLiveChannelNumberingDialog,
        showLiveChannelGroupingDialog = showLiveChannelGroupingDialog,
        showGroupedChannelLabelDialog = showGroupedChannelLabelDialog,
        showLiveVariantPreferenceDialog = showLiveVariantPreferenceDialog,
        showTopNavigationDialog = showTopNavigationDialog,
        showHomeDashboardDialog = showHomeDashboardDialog,
        showLandingScreenDialog = showLandingScreenDialog,
        showVodViewModeDialog = showVodViewModeDialog,
        showVodDuplicateHandlingDialog = showVodDuplicateHandlingDialog,
        showVodVariantPreferenceDialog = showVodVariantPreferenceDialog,
        showGuideDefaultCategoryDialog = showGuideDefaultCategoryDialog,
        showPlaybackSpeedDialog = showPlaybackSpeedDialog,
        showExternalPlaybackModeDialog = showExternalPlaybackModeDialog,
        showAudioVideoOffsetDialog = showAudioVideoOffsetDialog,
        showAudioDecoderModeDialog = showAudioDecoderModeDialog,
        showVideoDecoderModeDialog = showVideoDecoderModeDialog,
        showPlaybackBufferModeDialog = showPlaybackBufferModeDialog,
        showAudioOutputPreferenceDialog = showAudioOutputPreferenceDialog,
        showSurfaceModeDialog = showSurfaceModeDialog,
        showVodHttpProtocolDialog = showVodHttpProtocolDialog,
        showTimeshiftDepthDialog = showTimeshiftDepthDialog,
        showTimeshiftBackendDialog = showTimeshiftBackendDialog,
        showDefaultStopTimerDialog = showDefaultStopTimerDialog,
        showDefaultIdleTimerDialog = showDefaultIdleTimerDialog,
        showControlsTimeoutDialog = showControlsTimeoutDialog,
        showLiveOverlayTimeoutDialog = showLiveOverlayTimeoutDialog,
        showNoticeTimeoutDialog = showNoticeTimeoutDialog,
        showDiagnosticsTimeoutDialog = showDiagnosticsTimeoutDialog,
        showLiveTvFiltersDialog = showLiveTvFiltersDialog,
        showAudioLanguageDialog = showAudioLanguageDialog,
        showSubtitleSizeDialog = showSubtitleSizeDialog,
        showSubtitleTextColorDialog = showSubtitleTextColorDialog,
        showSubtitleBackgroundDialog = showSubtitleBackgroundDialog,
        showLiveTranslationEndpointDialog = showLiveTranslationEndpointDialog,
        showWifiQualityDialog = showWifiQualityDialog,
        showProviderSyncDialog = showProviderSyncDialog,
        showCustomProviderSyncDialog = showCustomProviderSyncDialog,
        showCreateCombinedDialog = showCreateCombinedDialog,
        showAddCombinedMemberDialog = showAddCombinedMemberDialog,
        showRenameCombinedDialog = showRenameCombinedDialog,
        selectedCombinedProfileId = selectedCombinedProfileId,
        pendingSyncProviderId = pendingSyncProviderId,
        customSyncSelections = customSyncSelections,
        showEthernetQualityDialog = showEthernetQualityDialog,
        showClearHistoryDialog = showClearHistoryDialog,
        showRecordingPatternDialog = showRecordingPatternDialog,
        showRecordingRetentionDialog = showRecordingRetentionDialog,
        showRecordingConcurrencyDialog = showRecordingConcurrencyDialog,
        showRecordingPaddingDialog = showRecordingPaddingDialog,
        showRecordingBrowserDialog = showRecordingBrowserDialog,
        selectedRemoteShortcutTargetKey = selectedRemoteShortcutTargetKey,
        selectedRecordingId = selectedRecordingId,
        categorySortDialogType = categorySortDialogType,
        selectedCategory = selectedCategory,
        pinError = pinError,
        pendingAction = pendingAction,
        pendingProtectionLevel = pendingProtectionLevel,
        pendingDeleteProviderId = pendingDeleteProviderId
    )
}
