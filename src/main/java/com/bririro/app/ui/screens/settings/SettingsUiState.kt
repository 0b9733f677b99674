/*
 * Holds the state model of the settings screen and the helpers that fill it. SettingsUiState is
 * the single immutable snapshot the screen draws from. applyPreferenceSnapshot copies a
 * SettingsPreferenceSnapshot into it and derives the M3U provider list, the live TV filters and
 * the landing screen. syncSelectedProviderId then keeps a selected provider id on a listed
 * provider. The enums supply string resources and content types for the sync, PIN and catalog
 * status dialogs and labels.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import com.bririro.app.R
import com.bririro.app.device.PlaybackAttemptStatus
import com.bririro.app.ui.model.LiveSourceOwner
import com.bririro.app.update.AppUpdateDownloadState
import com.bririro.app.update.AppUpdateRelease
import com.bririro.data.local.dao.ProviderEpgSourceWithDetails
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingStateEntity
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.Category
import com.bririro.domain.model.CombinedM3uProfile
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.repository.ProviderDeleteProgress

/**
 * Updated only through copy. The defaults describe the screen before anything loads: no providers,
 * no sync, empty preferences and the home landing screen.
 */
data class SettingsUiState(
    val providers: List<Provider> = emptyList(),
    val activeProviderId: Long? = null,
    val activeLiveSource: ActiveLiveSource? = null,
    val pendingLiveSource: PendingLiveSource? = null,
    val isSyncing: Boolean = false,
    val syncProviderName: String? = null,
    val syncProgress: String? = null,
    val syncSectionLabel: String? = null,
    val syncStartedAt: Long = 0L,
    val xtreamLiveOnboardingPhaseByProvider: Map<Long, String> = emptyMap(),
    val xtreamLiveOnboardingByProvider: Map<Long, XtreamLiveOnboardingUiModel> = emptyMap(),
    val xtreamIndexSectionStatusByProvider: Map<Long, Map<ContentType, CatalogCountStatus?>> = emptyMap(),
    val diagnosticsByProvider: Map<Long, ProviderDiagnostics> = emptyMap(),
    /** The progress of a provider deletion while it runs. */
    val databaseMaintenance: ProviderDeleteProgress? = null,
    val syncWarningsByProvider: Map<Long, List<String>> = emptyMap(),
    val combinedProfiles: List<CombinedM3uProfile> = emptyList(),
    val availableM3uProviders: List<Provider> = emptyList(),
    /** A one-off message for the snackbar. */
    val backupMessage: String? = null,
    val liveTvCategoryFilters: List<String> = emptyList(),
    val appLandingDestination: AppLandingDestination = AppLandingDestination.HOME,
    val topLevelMessage: String? = null,
    val preferences: Preferences = emptyPreferences(),
    val crashReport: String? = null,
    val epgSources: List<EpgSourceEntity> = emptyList(),
    val epgAssignments: List<ProviderEpgSourceWithDetails> = emptyList(),
    val speedTestMbps: Double? = null,
    val speedTestMeasured: Boolean = false,
    val isSpeedTestRunning: Boolean = false,
    val updateCheck: AppUpdateRelease? = null,
    val updateAvailable: Boolean = false,
    val updateDownload: AppUpdateDownloadState = AppUpdateDownloadState(),
    val recordings: List<RecordingItem> = emptyList(),
    /** The active provider's live categories, for the guide's default category. */
    val guideCategories: List<Category> = emptyList(),
)

/** A live source that is being opened. */
data class PendingLiveSource(val owner: LiveSourceOwner, val id: Long, val status: PlaybackAttemptStatus)

/** Catalog sizes of one provider. */
data class ProviderDiagnostics(val liveCount: Int, val movieCount: Int, val seriesCount: Int)


/**
 * Carries only the string resource that names an onboarding phase.
 */
data class XtreamLiveOnboardingUiModel(val labelResId: Int)

/**
 * The phase string must match exactly, so "fetching" in lower case, an unknown phase or any other
 * value all get the incomplete label.
 */
internal fun XtreamLiveOnboardingStateEntity.toUiModel() = XtreamLiveOnboardingUiModel(
    when (phase) {
        "STARTING" -> R.string.settings_provider_live_onboarding_starting
        "FETCHING" -> R.string.settings_provider_live_onboarding_fetching
        "STAGED" -> R.string.settings_provider_live_onboarding_staged
        "RECOVERING" -> R.string.settings_provider_live_onboarding_recovering
        "COMMITTING" -> R.string.settings_provider_live_onboarding_committing
        "FAILED" -> R.string.settings_provider_live_onboarding_failed
        else -> R.string.settings_provider_live_onboarding_incomplete
    },
)

/**
 * Entry order sets the option order in the custom sync dialog, and all entries together are the
 * set used when syncing everything. EPG has no content type because it is not one of the catalogs.
 */
enum class ProviderSyncSelection(val labelResId: Int, val contentType: ContentType?) {
    TV(R.string.settings_sync_option_tv, ContentType.LIVE),
    MOVIES(R.string.settings_sync_option_movies, ContentType.MOVIE),
    EPG(R.string.settings_sync_option_epg, null),
    SERIES(R.string.settings_sync_option_series, ContentType.SERIES),
}

/** What the PIN dialog unlocks once the current PIN is entered. */
enum class PinAction { CHANGE_PIN, CHANGE_LEVEL }

enum class StatusBadgeStatus { WARNING, ACTIVE, INFO, SUCCESS }

/**
 * Each status names the label shown for a catalog section's count.
 */
enum class CatalogCountStatus(val labelResId: Int) {
    FAILED(R.string.settings_catalog_count_failed),
    INDEXING(R.string.settings_catalog_count_indexing),
    PARTIAL(R.string.settings_catalog_count_partial),
    PENDING(R.string.settings_catalog_count_pending),
    QUEUED(R.string.settings_catalog_count_queued),
    SYNCING(R.string.settings_catalog_count_syncing),
}

/** Everything the settings screen shows that comes from the providers, the profiles and the stored preferences. */
data class SettingsPreferenceSnapshot(
    val providers: List<Provider>,
    val activeProviderId: Long?,
    val activeLiveSource: ActiveLiveSource?,
    val combinedProfiles: List<CombinedM3uProfile>,
    val preferences: Preferences,
)

/**
 * When the snapshot has no live source but has an active provider id, that provider becomes a
 * ProviderSource; with neither, the value is null. Filters are stored one per line, with blank
 * lines dropped, so "News\n\nSports\n" gives [News, Sports], and a missing key gives an empty
 * list.
 */
internal fun applyPreferenceSnapshot(state: SettingsUiState, snapshot: SettingsPreferenceSnapshot): SettingsUiState = state.copy(
    providers = snapshot.providers,
    activeProviderId = snapshot.activeProviderId,
    activeLiveSource = snapshot.activeLiveSource ?: snapshot.activeProviderId?.let { ActiveLiveSource.ProviderSource(it) },
    combinedProfiles = snapshot.combinedProfiles,
    availableM3uProviders = snapshot.providers.filter { it.type == ProviderType.M3U },
    preferences = snapshot.preferences,
    liveTvCategoryFilters = snapshot.preferences[PreferencesKeys.LIVE_TV_CATEGORY_FILTERS]?.split('\n')?.filter { it.isNotBlank() }.orEmpty(),
    appLandingDestination = AppLandingDestination.fromStorage(snapshot.preferences[PreferencesKeys.APP_LANDING_DESTINATION]),
)

/** Keeps [selected] on a listed provider: the active one, else the first. */
internal fun syncSelectedProviderId(uiState: SettingsUiState, selected: MutableState<Long>) {
    // Acts only when the selected id is not among the providers. For example, with providers [3,
    // 5] and selected 7, an active id of 5 selects 5 and an active id of 9 selects 3. With no
    // providers, the selection is left unchanged.
    if (uiState.providers.none { it.id == selected.value }) {
        (uiState.activeProviderId?.takeIf { id -> uiState.providers.any { it.id == id } } ?: uiState.providers.firstOrNull()?.id)
            ?.let { selected.value = it }
    }
}
