/*
 * Gathers the settings screen's dialog flags and selections into one holder whose properties read
 * and write MutableState objects handed in by the caller, and gives the provider section a
 * narrower view of that same state. SettingsScreenDialogState keeps no values of its own: each
 * getter reads its MutableState's value and each setter writes it, so a composable that reads a
 * property recomposes when the state changes. SettingsProviderSectionState delegates to
 * dialogState's properties by reference, so a write through either class lands in the same
 * MutableState and both read the same value.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bririro.domain.model.ContentType

/** The settings screen's dialog flags and selections; each one reads and writes its saved slot. */
class SettingsScreenDialogState(
    showPinDialog: MutableState<Boolean>,
    showLevelDialog: MutableState<Boolean>,
    showLanguageDialog: MutableState<Boolean>,
    showTimeFormatDialog: MutableState<Boolean>,
    showLiveTvModeDialog: MutableState<Boolean>,
    showLiveTvQuickFilterVisibilityDialog: MutableState<Boolean>,
    showLiveChannelNumberingDialog: MutableState<Boolean>,
    showLiveChannelGroupingDialog: MutableState<Boolean>,
    showGroupedChannelLabelDialog: MutableState<Boolean>,
    showLiveVariantPreferenceDialog: MutableState<Boolean>,
    showTopNavigationDialog: MutableState<Boolean>,
    showHomeDashboardDialog: MutableState<Boolean>,
    showLandingScreenDialog: MutableState<Boolean>,
    showVodViewModeDialog: MutableState<Boolean>,
    showVodDuplicateHandlingDialog: MutableState<Boolean>,
    showVodVariantPreferenceDialog: MutableState<Boolean>,
    showGuideDefaultCategoryDialog: MutableState<Boolean>,
    showPlaybackSpeedDialog: MutableState<Boolean>,
    showExternalPlaybackModeDialog: MutableState<Boolean>,
    showAudioVideoOffsetDialog: MutableState<Boolean>,
    showAudioDecoderModeDialog: MutableState<Boolean>,
    showVideoDecoderModeDialog: MutableState<Boolean>,
    showPlaybackBufferModeDialog: MutableState<Boolean>,
    showAudioOutputPreferenceDialog: MutableState<Boolean>,
    showSurfaceModeDialog: MutableState<Boolean>,
    showVodHttpProtocolDialog: MutableState<Boolean>,
    showTimeshiftDepthDialog: MutableState<Boolean>,
    showTimeshiftBackendDialog: MutableState<Boolean>,
    showDefaultStopTimerDialog: MutableState<Boolean>,
    showDefaultIdleTimerDialog: MutableState<Boolean>,
    showControlsTimeoutDialog: MutableState<Boolean>,
    showLiveOverlayTimeoutDialog: MutableState<Boolean>,
    showNoticeTimeoutDialog: MutableState<Boolean>,
    showDiagnosticsTimeoutDialog: MutableState<Boolean>,
    showLiveTvFiltersDialog: MutableState<Boolean>,
    showAudioLanguageDialog: MutableState<Boolean>,
    showSubtitleSizeDialog: MutableState<Boolean>,
    showSubtitleTextColorDialog: MutableState<Boolean>,
    showSubtitleBackgroundDialog: MutableState<Boolean>,
    showLiveTranslationEndpointDialog: MutableState<Boolean>,
    showWifiQualityDialog: MutableState<Boolean>,
    showProviderSyncDialog: MutableState<Boolean>,
    showCustomProviderSyncDialog: MutableState<Boolean>,
    showCreateCombinedDialog: MutableState<Boolean>,
    showAddCombinedMemberDialog: MutableState<Boolean>,
    showRenameCombinedDialog: MutableState<Boolean>,
    selectedCombinedProfileId: MutableState<Long?>,
    pendingSyncProviderId: MutableState<Long?>,
    customSyncSelections: MutableState<Set<ProviderSyncSelection>>,
    showEthernetQualityDialog: MutableState<Boolean>,
    showClearHistoryDialog: MutableState<Boolean>,
    showRecordingPatternDialog: MutableState<Boolean>,
    showRecordingRetentionDialog: MutableState<Boolean>,
    showRecordingConcurrencyDialog: MutableState<Boolean>,
    showRecordingPaddingDialog: MutableState<Boolean>,
    showRecordingBrowserDialog: MutableState<Boolean>,
    selectedRemoteShortcutTargetKey: MutableState<String?>,
    selectedRecordingId: MutableState<Long?>,
    categorySortDialogType: MutableState<ContentType?>,
    selectedCategory: MutableState<Int>,
    pinError: MutableState<String?>,
    pendingAction: MutableState<PinAction?>,
    pendingProtectionLevel: MutableState<Float?>,
    pendingDeleteProviderId: MutableState<Long?>,
) {
    // The delegate here names the constructor parameter, which shadows the property of the same
    // name inside the class body; every property below keeps that pairing, so renaming a parameter
    // means renaming it in its by clause too.
    var showPinDialog by showPinDialog
    var showLevelDialog by showLevelDialog
    var showLanguageDialog by showLanguageDialog
    var showTimeFormatDialog by showTimeFormatDialog
    var showLiveTvModeDialog by showLiveTvModeDialog
    var showLiveTvQuickFilterVisibilityDialog by showLiveTvQuickFilterVisibilityDialog
    var showLiveChannelNumberingDialog by showLiveChannelNumberingDialog
    var showLiveChannelGroupingDialog by showLiveChannelGroupingDialog
    var showGroupedChannelLabelDialog by showGroupedChannelLabelDialog
    var showLiveVariantPreferenceDialog by showLiveVariantPreferenceDialog
    var showTopNavigationDialog by showTopNavigationDialog
    var showHomeDashboardDialog by showHomeDashboardDialog
    var showLandingScreenDialog by showLandingScreenDialog
    var showVodViewModeDialog by showVodViewModeDialog
    var showVodDuplicateHandlingDialog by showVodDuplicateHandlingDialog
    var showVodVariantPreferenceDialog by showVodVariantPreferenceDialog
    var showGuideDefaultCategoryDialog by showGuideDefaultCategoryDialog
    // Like every flag here, it holds no value of its own, and a write lands in the MutableState
    // that was passed in.
    var showPlaybackSpeedDialog by showPlaybackSpeedDialog
    var showExternalPlaybackModeDialog by showExternalPlaybackModeDialog
    var showAudioVideoOffsetDialog by showAudioVideoOffsetDialog
    var showAudioDecoderModeDialog by showAudioDecoderModeDialog
    var showVideoDecoderModeDialog by showVideoDecoderModeDialog
    var showPlaybackBufferModeDialog by showPlaybackBufferModeDialog
    var showAudioOutputPreferenceDialog by showAudioOutputPreferenceDialog
    var showSurfaceModeDialog by showSurfaceModeDialog
    var showVodHttpProtocolDialog by showVodHttpProtocolDialog
    var showTimeshiftDepthDialog by showTimeshiftDepthDialog
    var showTimeshiftBackendDialog by showTimeshiftBackendDialog
    var showDefaultStopTimerDialog by showDefaultStopTimerDialog
    var showDefaultIdleTimerDialog by showDefaultIdleTimerDialog
    var showControlsTimeoutDialog by showControlsTimeoutDialog
    var showLiveOverlayTimeoutDialog by showLiveOverlayTimeoutDialog
    var showNoticeTimeoutDialog by showNoticeTimeoutDialog
    var showDiagnosticsTimeoutDialog by showDiagnosticsTimeoutDialog
    var showLiveTvFiltersDialog by showLiveTvFiltersDialog
    var showAudioLanguageDialog by showAudioLanguageDialog
    var showSubtitleSizeDialog by showSubtitleSizeDialog
    var showSubtitleTextColorDialog by showSubtitleTextColorDialog
    var showSubtitleBackgroundDialog by showSubtitleBackgroundDialog
    var showLiveTranslationEndpointDialog by showLiveTranslationEndpointDialog
    var showWifiQualityDialog by showWifiQualityDialog
    // This flag, showCustomProviderSyncDialog and the three combined-profile flags below are also
    // reachable through SettingsProviderSectionState.
    var showProviderSyncDialog by showProviderSyncDialog
    var showCustomProviderSyncDialog by showCustomProviderSyncDialog
    var showCreateCombinedDialog by showCreateCombinedDialog
    var showAddCombinedMemberDialog by showAddCombinedMemberDialog
    var showRenameCombinedDialog by showRenameCombinedDialog
    // Holds a profile id or null; the provider section reads and writes it through its own
    // property, so both views see one value.
    var selectedCombinedProfileId by selectedCombinedProfileId
    // Holds a provider id or null; it is written both here and through the provider section, with
    // one MutableState behind both.
    var pendingSyncProviderId by pendingSyncProviderId
    // The property holds a read-only Set, so a change reaches the MutableState and its readers
    // only when a new set is assigned; a set built by adding to or removing from the current one
    // must be assigned back.
    var customSyncSelections by customSyncSelections
    var showEthernetQualityDialog by showEthernetQualityDialog
    var showClearHistoryDialog by showClearHistoryDialog
    var showRecordingPatternDialog by showRecordingPatternDialog
    var showRecordingRetentionDialog by showRecordingRetentionDialog
    var showRecordingConcurrencyDialog by showRecordingConcurrencyDialog
    var showRecordingPaddingDialog by showRecordingPaddingDialog
    var showRecordingBrowserDialog by showRecordingBrowserDialog
    // Keyed by a String rather than by an id, unlike the Long selections beside it; it holds null
    // when no key is held.
    var selectedRemoteShortcutTargetKey by selectedRemoteShortcutTargetKey
    // A Long id or null, set and cleared by assignment, like pendingDeleteProviderId.
    var selectedRecordingId by selectedRecordingId
    // Holds a ContentType or null; unlike the Boolean flags, one property covers every content
    // type, so only one category sort choice is held at a time.
    var categorySortDialogType by categorySortDialogType
    // A plain Int with no null case, unlike the other selections; nothing here checks its range.
    var selectedCategory by selectedCategory
    // A message String or null, read and set through its MutableState like the flags.
    var pinError by pinError
    var pendingAction by pendingAction
    // Nullable like pendingAction, so assigning null clears a pending level.
    var pendingProtectionLevel by pendingProtectionLevel
    // Also exposed by SettingsProviderSectionState, as are pendingSyncProviderId,
    // customSyncSelections, selectedCombinedProfileId and five of the dialog flags; renaming any
    // of them means changing the property references there.
    var pendingDeleteProviderId by pendingDeleteProviderId
}

/** The provider section's part of [dialogState]. */
class SettingsProviderSectionState(val dialogState: SettingsScreenDialogState) {
    /**
     * A delegate that is a property reference reads and writes dialogState.pendingSyncProviderId
     * on every access, so no value is kept here and the section never falls out of step with
     * dialogState.
     */
    var pendingSyncProviderId by dialogState::pendingSyncProviderId
    /**
     * An assignment here reaches the same MutableState as dialogState.customSyncSelections, so the
     * new-set rule given there holds here too.
     */
    var customSyncSelections by dialogState::customSyncSelections
    /**
     * Setting this flag here is the same as setting it on dialogState; the two can never disagree.
     */
    var showProviderSyncDialog by dialogState::showProviderSyncDialog
    var showCustomProviderSyncDialog by dialogState::showCustomProviderSyncDialog
    /**
     * A nullable Long passed through unchanged; assigning null here clears it for dialogState as
     * well.
     */
    var pendingDeleteProviderId by dialogState::pendingDeleteProviderId
    /**
     * The same profile id the combined-profile dialogs below work with, read from dialogState on
     * each access.
     */
    var selectedCombinedProfileId by dialogState::selectedCombinedProfileId
    var showCreateCombinedDialog by dialogState::showCreateCombinedDialog
    var showRenameCombinedDialog by dialogState::showRenameCombinedDialog
    /**
     * The last of the nine delegated properties; the rest of dialogState is reachable only through
     * the public dialogState field.
     */
    var showAddCombinedMemberDialog by dialogState::showAddCombinedMemberDialog
}
