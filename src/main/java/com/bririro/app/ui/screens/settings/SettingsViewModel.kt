package com.bririro.app.ui.screens.settings

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.R
import com.bririro.app.device.PlaybackAttemptStatus
import com.bririro.app.navigation.labelResId
import com.bririro.app.ui.model.LiveSourceOwner
import com.bririro.app.update.AppUpdateManager
import com.bririro.data.local.dao.XtreamIndexJobDao
import com.bririro.data.recording.RecordingManager
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.entity.XtreamIndexJobEntity
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.data.preferences.dataStore
import com.bririro.data.preferences.hashParentalPin
import com.bririro.data.preferences.newParentalPinSalt
import com.bririro.data.preferences.verifyParentalPin
import com.bririro.data.manager.BackupManagerImpl
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.data.repository.CombinedM3uRepository
import com.bririro.data.repository.EpgSourceRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.data.sync.SyncManager
import com.bririro.domain.manager.BackupData
import com.bririro.domain.manager.BackupImportPlan
import com.bririro.domain.manager.BackupPreview
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import com.bririro.domain.model.SyncState
import com.bririro.domain.repository.ProviderDeleteProgress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Provider management, the stored preferences, EPG sources, updates, the speed test and crash reports. */
class SettingsViewModel(
    internal val appContext: Context,
    internal val preferencesRepository: PreferencesRepository,
    private val providerRepository: ProviderRepositoryImpl,
    private val combinedM3uRepository: CombinedM3uRepository,
    private val syncManager: SyncManager,
    xtreamIndexJobDao: XtreamIndexJobDao,
    onboardingDao: XtreamLiveOnboardingDao,
    internal val epgActions: EpgSourceRepositoryImpl,
    private val appUpdateManager: AppUpdateManager,
    private val speedTester: InternetSpeedTester,
    private val crashReports: CrashReportStore,
    private val backupManager: BackupManagerImpl,
    private val recordingManager: RecordingManager,
    private val channelRepository: ChannelRepositoryImpl,
    private val playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
) : ViewModel() {
    internal val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState
    private var syncJob: Job? = null

    init {
        val activeProviderId: Flow<Long?> = flow { providerRepository.getActiveProvider().collect(ProviderIdCollector(this)) }
        viewModelScope.launch {
            combine(
                providerRepository.getProviders(),
                activeProviderId,
                combinedM3uRepository.activeLiveSource,
                combinedM3uRepository.profiles,
                preferencesRepository.context.dataStore.data,
                ::SettingsPreferenceSnapshot,
            ).collect(PreferenceObserverCollector(this@SettingsViewModel))
        }
        viewModelScope.launch { xtreamIndexJobDao.observeAll().collect(XtreamIndexJobCollector(this@SettingsViewModel)) }
        viewModelScope.launch { onboardingDao.observeAll().collect(XtreamLiveOnboardingCollector(this@SettingsViewModel)) }
        // The counts follow the catalog, which a portal's background index fills after its sync.
        viewModelScope.launch {
            @OptIn(ExperimentalCoroutinesApi::class)
            providerRepository.getProviders().flatMapLatest { providers ->
                if (providers.isEmpty()) flowOf(emptyMap()) else combine(providers.map { provider ->
                    providerRepository.observeCatalogCounts(provider.id).map { (live, movies, series) -> provider.id to ProviderDiagnostics(live, movies, series) }
                }) { it.toMap() }
            }.collect { diagnostics -> _uiState.update { it.copy(diagnosticsByProvider = diagnostics) } }
        }
        viewModelScope.launch { epgActions.sources.collect { sources -> _uiState.update { it.copy(epgSources = sources) } } }
        viewModelScope.launch {
            @OptIn(ExperimentalCoroutinesApi::class)
            providerRepository.getProviders().flatMapLatest { providers ->
                if (providers.isEmpty()) flowOf(emptyList()) else combine(providers.map { epgActions.getAssignments(it.id) }) { it.toList().flatten() }
            }.collect { assignments -> _uiState.update { it.copy(epgAssignments = assignments) } }
        }
        viewModelScope.launch {
            @OptIn(ExperimentalCoroutinesApi::class)
            providerRepository.getActiveProvider().flatMapLatest { provider -> provider?.let { channelRepository.getCategories(it.id) } ?: flowOf(emptyList()) }
                // The fallback choice already stands for All Channels.
                .collect { categories -> _uiState.update { it.copy(guideCategories = categories.filterNot { c -> c.id == ChannelRepositoryImpl.ALL_CHANNELS_ID }) } }
        }
        viewModelScope.launch { recordingManager.observeRecordingItems().collect { items -> _uiState.update { it.copy(recordings = items) } } }
        viewModelScope.launch { appUpdateManager.downloadState.collect { download -> _uiState.update { it.copy(updateDownload = download) } } }
        viewModelScope.launch {
            val report = withContext(Dispatchers.IO) { crashReports.latest()?.readText() }
            _uiState.update { it.copy(crashReport = report) }
        }
    }

    private fun message(resId: Int, vararg args: Any) = _uiState.update { it.copy(backupMessage = appContext.getString(resId, *args)) }

    fun consumeMessages() = _uiState.update { it.copy(backupMessage = null, topLevelMessage = null) }

    // Providers

    fun setActiveProvider(providerId: Long) {
        viewModelScope.launch {
            _uiState.update { it.copy(pendingLiveSource = PendingLiveSource(LiveSourceOwner.PROVIDER, providerId, PlaybackAttemptStatus.CONNECTING)) }
            providerRepository.setActiveProvider(providerId)
            combinedM3uRepository.setActiveLiveSource(ActiveLiveSource.ProviderSource(providerId))
            _uiState.update { it.copy(pendingLiveSource = null) }
        }
    }

    /** Syncs the chosen sections that the provider's type has, one sync at a time, with progress and a cancel. */
    fun syncProvider(providerId: Long, selections: Set<ProviderSyncSelection>) {
        val provider = _uiState.value.providers.firstOrNull { it.id == providerId } ?: return
        if (syncJob?.isActive == true) return
        val sections = selections.filter { provider.type != ProviderType.M3U || it == ProviderSyncSelection.TV || it == ProviderSyncSelection.EPG }
            .map { appContext.getString(it.labelResId) to it.sectionName }
        if (sections.isEmpty()) return message(R.string.settings_sync_custom_required)
        syncJob = viewModelScope.launch {
            _uiState.update {
                it.copy(isSyncing = true, syncProviderName = provider.name, syncProgress = null, syncSectionLabel = null, syncStartedAt = System.currentTimeMillis())
            }
            var started = 0
            try {
                val result = syncManager.syncProvider(providerId, sections.map { it.second }.toSet()) { section ->
                    val label = sections.firstOrNull { it.second == section }?.first ?: section
                    started++
                    _uiState.update { it.copy(syncSectionLabel = appContext.getString(R.string.settings_syncing_section, label), syncProgress = "$started/${sections.size}") }
                }
                val partial = syncManager.currentSyncState(providerId) as? SyncState.Partial
                _uiState.update { state ->
                    state.copy(syncWarningsByProvider = state.syncWarningsByProvider - providerId + listOfNotNull(partial?.message).let { if (it.isEmpty()) emptyMap() else mapOf(providerId to it) })
                }
                when {
                    result is Result.Error -> message(R.string.settings_sync_sections_failed, result.message)
                    partial != null -> message(R.string.settings_sync_sections_partial, partial.message)
                    else -> message(R.string.settings_sync_sections_success, provider.name)
                }
            } catch (e: CancellationException) {
                message(R.string.settings_sync_cancelled)
                throw e
            } finally {
                _uiState.update { it.copy(isSyncing = false, syncProgress = null, syncSectionLabel = null, syncStartedAt = 0L) }
            }
        }
    }

    fun cancelSync() {
        syncJob?.cancel()
    }

    fun retryWarningAction(providerId: Long, action: ProviderSyncSelection) = syncProvider(providerId, setOf(action))

    fun deleteProvider(providerId: Long) {
        viewModelScope.launch {
            _uiState.update { it.copy(databaseMaintenance = ProviderDeleteProgress("", 0f)) }
            providerRepository.deleteProvider(providerId) { progress -> _uiState.update { it.copy(databaseMaintenance = progress) } }
            combinedM3uRepository.onProviderDeleted(providerId)
            if (_uiState.value.activeLiveSource == ActiveLiveSource.ProviderSource(providerId)) combinedM3uRepository.setActiveLiveSource(null)
            _uiState.update { it.copy(databaseMaintenance = null) }
        }
    }

    fun setM3uVodClassificationEnabled(providerId: Long, enabled: Boolean) {
        viewModelScope.launch { providerRepository.setM3uVodClassificationEnabled(providerId, enabled) }
    }

    fun refreshProviderClassification(providerId: Long) = syncProvider(providerId, setOf(ProviderSyncSelection.TV))

    // Combined M3U profiles

    fun createCombinedProfile(name: String) = launch { combinedM3uRepository.createProfile(name) }
    fun renameCombinedProfile(profileId: Long, name: String) = launch { combinedM3uRepository.renameProfile(profileId, name) }
    fun deleteCombinedProfile(profileId: Long) = launch { combinedM3uRepository.deleteProfile(profileId) }
    fun addProviderToCombinedProfile(profileId: Long, providerId: Long) = launch { combinedM3uRepository.addProvider(profileId, providerId) }
    fun removeProviderFromCombinedProfile(profileId: Long, providerId: Long) = launch { combinedM3uRepository.removeProvider(profileId, providerId) }
    fun setCombinedProviderEnabled(profileId: Long, providerId: Long, enabled: Boolean) =
        launch { combinedM3uRepository.setProviderEnabled(profileId, providerId, enabled) }
    fun moveCombinedProvider(profileId: Long, providerId: Long, moveUp: Boolean) = launch { combinedM3uRepository.moveProvider(profileId, providerId, moveUp) }
    fun setActiveCombinedProfile(profileId: Long) = launch { combinedM3uRepository.setActiveLiveSource(ActiveLiveSource.CombinedM3uSource(profileId)) }

    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    // Backup and restore

    fun writeBackup() = launch {
        runCatching { backupManager.writeBackup() }
            .onSuccess { message(R.string.settings_backup_saved, it.name) }
            .onFailure { message(R.string.settings_backup_folder_create_failed) }
    }

    suspend fun listBackups(): List<File> =
        backupManager.listBackups().also { if (it.isEmpty()) message(R.string.settings_backup_no_files_in_folder) }

    suspend fun readBackup(file: File): BackupPreview? =
        runCatching { backupManager.readBackup(file) }.onFailure { message(R.string.settings_backup_folder_read_failed) }.getOrNull()

    /** A restored provider row comes back without its catalog, so it is synced as a new one is. */
    fun importBackup(data: BackupData, plan: BackupImportPlan) = launch {
        message(R.string.settings_backup_restored, backupManager.importBackup(data, plan).importedSections.joinToString())
        backupManager.providerDao.getAllSync().filter { providerRepository.getCatalogCounts(it.id) == Triple(0, 0, 0) }
            .forEach { syncManager.requestSync(it.id) }
    }

    // Preferences

    fun <T> setPreference(key: Preferences.Key<T>, value: T?) = launch { preferencesRepository.setPreference(key, value) }

    fun save(block: suspend PreferencesRepository.() -> Unit) = launch { preferencesRepository.block() }

    fun addLiveTvCategoryFilter(filter: String) = launch { addLiveTvCategoryFilterBody(filter) }

    fun removeLiveTvCategoryFilter(filter: String) = launch {
        val remaining = _uiState.value.liveTvCategoryFilters.filterNot { it.equals(filter, ignoreCase = true) }
        preferencesRepository.setPreference(PreferencesKeys.LIVE_TV_CATEGORY_FILTERS, remaining.joinToString("\n").ifEmpty { null })
        message(R.string.settings_live_tv_quick_filter_removed, filter)
    }

    fun setTopLevelDestinations(destinations: List<AppTopLevelDestination>) = launch { applyTopLevelDestinations(destinations) }

    internal fun labelResId(destination: AppLandingDestination): Int = AppTopLevelDestination.valueOf(destination.name).labelResId

    fun verifyPin(pin: String): Boolean =
        _uiState.value.preferences.let { verifyParentalPin(pin, it[PreferencesKeys.PARENTAL_PIN_HASH], it[PreferencesKeys.PARENTAL_PIN_SALT]) }

    fun changePin(pin: String) = launch {
        val salt = newParentalPinSalt()
        preferencesRepository.setParentalPin(hashParentalPin(pin, salt), salt)
        message(R.string.settings_pin_changed)
    }

    fun clearHistory() = launch {
        preferencesRepository.clearAllRecentData()
        preferencesRepository.clearLegacyRecentSearchQueries()
        preferencesRepository.clearDefaultViewMode()
        providerRepository.getProviders().first().forEach { playbackHistoryRepository.clearHistory(it.id, ContentType.LIVE) }
        message(R.string.settings_history_cleared)
    }

    fun cancelRecording(recordingId: Long) = launch { recordingManager.cancelRecording(recordingId) }

    // Crash reports

    fun deleteCrashReport() = launch {
        val deleted = withContext(Dispatchers.IO) { crashReports.deleteAll() }
        if (deleted) _uiState.update { it.copy(crashReport = null) }
        message(if (deleted) R.string.settings_crash_report_deleted else R.string.settings_crash_report_delete_failed)
    }

    fun dismissCrashReport() = _uiState.update { it.copy(crashReport = null) }

    // App update

    val updateReleaseUrl: Flow<String> = appUpdateManager.releaseUrl

    fun setUpdateReleaseUrl(url: String) = launch { appUpdateManager.setReleaseUrl(url) }

    fun checkForUpdates() = launch {
        try {
            val release = appUpdateManager.fetchLatestRelease()
            val newer = RemoteVersionNewerCheck(release.latestVersionCode, release.latestVersionName, release.publishedAt)
            _uiState.update { it.copy(updateCheck = release, updateAvailable = newer) }
            if (newer) message(R.string.settings_update_available_message, release.latestVersionName) else message(R.string.settings_update_current_message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message(R.string.settings_update_status_check_failed)
        }
    }

    fun downloadUpdate() = launch { _uiState.value.updateCheck?.let { appUpdateManager.download(it) } }

    /** Opens the system's install prompt, or its permission screen when installs from this app are not yet allowed. */
    fun installUpdate(context: Context) {
        context.startActivity(appUpdateManager.installIntent())
        appUpdateManager.refreshInstallPermission()
    }

    // Speed test

    fun runSpeedTest() = launch {
        _uiState.update { it.copy(isSpeedTestRunning = true) }
        val url = preferencesRepository.context.dataStore.data.first()[SPEED_TEST_URL_KEY].orEmpty()
        val result = speedTester.run(url)
        _uiState.update { it.copy(isSpeedTestRunning = false, speedTestMbps = result?.mbps, speedTestMeasured = result?.measured == true) }
        if (result == null) message(R.string.settings_speed_test_failed)
    }

    /** Caps the picture height on Wi-Fi or on Ethernet at what the measured speed carries. */
    fun applySpeedTestCap(wifi: Boolean) = launch {
        val height = recommendedMaxVideoHeight(_uiState.value.speedTestMbps ?: return@launch)
        if (wifi) preferencesRepository.setPlayerWifiMaxVideoHeight(height) else preferencesRepository.setPreference(PreferencesKeys.PLAYER_ETHERNET_MAX_VIDEO_HEIGHT, height)
        message(if (wifi) R.string.settings_speed_test_wifi_applied else R.string.settings_speed_test_ethernet_applied, "${height}p")
    }

    // EPG sources

    fun addEpgSource(url: String) = launch {
        val result = epgActions.addSource(url.substringAfterLast('/').ifBlank { url }, url)
        if (result is Result.Error) _uiState.update { it.copy(backupMessage = result.message) }
    }

    /** The guide follows at once: the channels of the providers concerned are mapped again. */
    fun deleteEpgSource(sourceId: Long) = launch {
        val providerIds = _uiState.value.epgAssignments.filter { it.sourceId == sourceId }.map { it.providerId }.toSet()
        epgActions.deleteSource(sourceId)
        providerIds.forEach { syncManager.refreshGuideMappings(it) }
    }

    fun toggleEpgAssignment(providerId: Long, sourceId: Long) = launch {
        val assigned = _uiState.value.epgAssignments.any { it.providerId == providerId && it.sourceId == sourceId }
        if (assigned) epgActions.unassignFromProvider(providerId, sourceId) else epgActions.assignToProvider(providerId, sourceId)
        syncManager.refreshGuideMappings(providerId)
    }

    // Background index status, read by the collectors

    internal fun XtreamIndexJobEntity.toSettingsWarningMessage(): String? =
        if (state.startsWith("FAILED")) "Background index: ${section.lowercase()} failed${errorMessage?.let { " ($it)" }.orEmpty()}" else null

    internal fun String.toCatalogSectionKey(): ContentType? = ContentType.entries.firstOrNull { it.name == this }

    /** Null once the section is indexed: the card then shows its count alone. */
    internal fun String.toCatalogCountStatus(): CatalogCountStatus? = when {
        this == "SUCCESS" -> null
        startsWith("FAILED") -> CatalogCountStatus.FAILED
        this == "RUNNING" || this == "INDEXING" -> CatalogCountStatus.INDEXING
        this == "PARTIAL" -> CatalogCountStatus.PARTIAL
        this == "QUEUED" -> CatalogCountStatus.QUEUED
        this == "SYNCING" -> CatalogCountStatus.SYNCING
        else -> CatalogCountStatus.PENDING
    }
}

/** The section names that SyncManager runs. */
private val ProviderSyncSelection.sectionName: String
    get() = when (this) {
        ProviderSyncSelection.TV -> "Live TV"
        ProviderSyncSelection.MOVIES -> "Movies"
        ProviderSyncSelection.SERIES -> "Series"
        ProviderSyncSelection.EPG -> "Guide"
    }
