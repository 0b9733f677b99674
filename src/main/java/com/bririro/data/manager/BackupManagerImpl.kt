/*
 * Takes a snapshot of providers, saved items, watch history and DataStore preferences as a
 * BackupData, writes it as JSON and restores chosen sections from it. Backed-up providers are
 * matched to stored ones by server URL, username and MAC. resolveProviderIdMap turns backup ids
 * into stored ids, so favorites, history and the active provider land on this install's rows.
 * Import runs the Room sections in one transaction through RoomBackedSectionsRestore, which shares
 * storedProviders and reloads it after inserting providers. DataStore preferences are written
 * after that.
 */
package com.bririro.data.manager

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.withTransaction
import com.bririro.data.local.BririRoDatabase
import com.bririro.data.local.dao.FavoriteDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.mapper.toEntity
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.preferences.dataStore
import com.bririro.data.security.CredentialCrypto
import com.bririro.domain.manager.BackupConflictStrategy
import com.bririro.domain.manager.BackupData
import com.bririro.domain.manager.BackupImportPlan
import com.bririro.domain.manager.BackupImportResult
import com.bririro.domain.manager.BackupPreview
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Provider
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.jvm.internal.Ref

private const val BACKUP_DIR = "backups"

/** The active provider's id goes by its stored preference name in a backup as well. */
internal val LAST_ACTIVE_PROVIDER_ID = PreferencesRepository.PreferencesKeys.LAST_ACTIVE_PROVIDER_ID.name

/** The same server, account and box: a provider of a backup that this install already has. */
internal fun findMatchingProvider(stored: List<ProviderEntity>, serverUrl: String, username: String, mac: String): ProviderEntity? =
    stored.firstOrNull { it.serverUrl == serverUrl && it.username == username && it.stalkerMacAddress == mac }

/** The row to store for a backed-up provider: its password encrypted with this install's key. */
internal fun Provider.toSecureEntityForBackup(crypto: CredentialCrypto): ProviderEntity =
    copy(password = crypto.encrypt(password)).toEntity()

/**
 * Writes the providers, saved items, watch history and preferences to a backup file in the app's
 * backup folder, and restores them from one, section by section.
 */
class BackupManagerImpl(
    private val context: Context,
    private val database: BririRoDatabase,
    internal val providerDao: ProviderDao,
    private val favoriteDao: FavoriteDao,
    private val playbackHistoryDao: PlaybackHistoryDao,
    internal val credentialCrypto: CredentialCrypto,
) {
    // Default Gson: null fields are left out of the written JSON and read back as null.
    private val gson = GsonBuilder().create()

    // A getter, so it is worked out on each use; when getExternalFilesDir returns null, the
    // internal files dir is used.
    val backupFolder: File get() = File(context.getExternalFilesDir(null) ?: context.filesDir, BACKUP_DIR)

    suspend fun createBackup(): BackupData {
        // Passwords are decrypted so the file does not depend on this install's key; restore
        // encrypts them again with toSecureEntityForBackup.
        val providers = providerDao.getAllSync()
        // Keys become plain names, and each value keeps its runtime type; for example, an Int 30
        // is recorded as "30" with type "Integer".
        val preferences = context.dataStore.data.first().asMap().mapKeys { it.key.name }
        // Favorites and history come from the first emission of their DAO flows; the Int.MAX_VALUE
        // limit reads every history row of each provider.
        return BackupData(
            createdAt = System.currentTimeMillis(),
            providers = providers.map { it.toDomain().copy(password = credentialCrypto.decryptIfNeeded(it.password)) },
            preferences = preferences.mapValues { it.value.toString() },
            preferenceTypes = preferences.mapValues { it.value.javaClass.simpleName },
            favorites = favoriteDao.getByProviders(providers.map { it.id }).first().map { it.toDomain() },
            playbackHistory = providers.flatMap { playbackHistoryDao.getRecentByProvider(it.id, Int.MAX_VALUE).first() }.map {
                // Positional: the domain class starts with contentId, the entity with providerId,
                // and both are Long, so reordering either constructor swaps them with no compile
                // error.
                PlaybackHistory(
                    it.contentId, it.contentType, it.providerId, it.title, it.programId, it.seriesId, it.seasonNumber,
                    it.episodeNumber, it.resumePositionMs, it.totalDurationMs, it.lastWatchedAt,
                )
            },
        )
    }

    /** Writes a new backup file and returns it. */
    suspend fun writeBackup(): File {
        val data = createBackup()
        return withContext(Dispatchers.IO) {
            // Named backup-<createdAt>.json, so two backups made in the same millisecond write to
            // one file.
            File(backupFolder.apply { mkdirs() }, "backup-${data.createdAt}.json").apply { writeText(gson.toJson(data)) }
        }
    }

    /** The backup files in the backup folder, newest first. */
    suspend fun listBackups(): List<File> = withContext(Dispatchers.IO) {
        // listFiles gives null when the folder does not exist yet, which orEmpty turns into an
        // empty list.
        backupFolder.listFiles { file -> file.name.endsWith(".json") }.orEmpty().sortedByDescending { it.lastModified() }
    }

    suspend fun readBackup(file: File): BackupPreview {
        // Gson can leave fields that are missing from the JSON null whatever their Kotlin type,
        // hence the orEmpty calls below.
        val data = withContext(Dispatchers.IO) { gson.fromJson(file.readText(), BackupData::class.java) }
        val stored = providerDao.getAllSync()
        // Preferences and Multiview split one map by the multiview_ prefix; conflictCount is the
        // number of backed-up providers that match a stored one.
        return BackupPreview(
            data = data,
            sectionCounts = mapOf(
                "Providers" to data.providers.orEmpty().size,
                "Saved Library" to data.favorites.orEmpty().size,
                "Playback History" to data.playbackHistory.orEmpty().size,
                "Preferences" to data.preferences.orEmpty().keys.count { !it.isMultiviewKey() },
                "Multiview" to data.preferences.orEmpty().keys.count { it.isMultiviewKey() },
            ),
            conflictCount = data.providers.orEmpty().count { findMatchingProvider(stored, it.serverUrl, it.username, it.stalkerMacAddress) != null },
        )
    }

    /** Restores the sections of [plan]; the Room-backed ones all or none. */
    suspend fun importBackup(backupData: BackupData, plan: BackupImportPlan): BackupImportResult {
        val importedSections = mutableListOf<String>()
        val skippedSections = mutableListOf<String>()
        // Shared reference: RoomBackedSectionsRestore replaces the list after inserting providers,
        // and the preference pass below reads the reloaded rows.
        val storedProviders = Ref.ObjectRef<List<ProviderEntity>>().apply { element = providerDao.getAllSync() }
        // Providers, Saved Library and Playback History commit or roll back together; the
        // preference writes below are not part of this transaction.
        database.withTransaction {
            RoomBackedSectionsRestore(plan, backupData, this, skippedSections, storedProviders, importedSections)()
        }
        val preferences = backupData.preferences
        // Two passes over one preference map: first the names without the multiview_ prefix, then
        // the ones with it.
        for ((section, wanted, multiview) in listOf(Triple("Preferences", plan.importPreferences, false), Triple("Multiview", plan.importMultiview, true))) {
            // A backup with no preferences map skips both sections, even when they were chosen.
            if (!wanted || preferences == null) {
                skippedSections += section
                continue
            }
            // Built from the reloaded rows, so a provider inserted by this import can receive the
            // active-provider id.
            val providerIds = resolveProviderIdMap(storedProviders.element, backupData.providers.orEmpty())
            withContext(Dispatchers.IO) {
                // One edit per pass. With KEEP_EXISTING, a name already stored keeps its value. A
                // backed-up active id "7", whose provider is now stored as 3, is written as "3".
                context.dataStore.edit { stored ->
                    preferences.filterKeys { it.isMultiviewKey() == multiview }.forEach { (name, value) ->
                        if (plan.conflictStrategy == BackupConflictStrategy.KEEP_EXISTING && stored.asMap().keys.any { it.name == name }) return@forEach
                        // The active provider has another id in this install, or none.
                        val restored = if (name == LAST_ACTIVE_PROVIDER_ID) providerIds[value.toLongOrNull()]?.toString() ?: return@forEach else value
                        // The recorded type picks the DataStore key type; if the type map or the
                        // entry is missing, the value is stored as a string.
                        stored.putTyped(name, restored, backupData.preferenceTypes?.get(name))
                    }
                }
            }
            // Counted as imported even when every key was kept back by the conflict rule or failed
            // to parse.
            importedSections += section
        }
        return BackupImportResult(importedSections, skippedSections)
    }

    /** Backed-up provider id to the id of the same provider as stored now. */
    internal fun resolveProviderIdMap(stored: List<ProviderEntity>, backup: List<Provider>): Map<Long, Long> =
        backup.mapNotNull { provider ->
            findMatchingProvider(stored, provider.serverUrl, provider.username, provider.stalkerMacAddress)?.let { provider.id to it.id }
        }.toMap()

    // Favorites whose provider has no stored match are dropped. A replaced favorite is deleted and
    // then inserted again with a new id, its backed-up position and no group.
    internal suspend fun restoreSavedLibrary(backupData: BackupData, storedProviders: List<ProviderEntity>, strategy: BackupConflictStrategy) {
        val ids = resolveProviderIdMap(storedProviders, backupData.providers.orEmpty())
        backupData.favorites.orEmpty().forEach { favorite ->
            val providerId = ids[favorite.providerId] ?: return@forEach
            // An item already exists when its provider holds the same content id of the same type;
            // this reads one flow snapshot per favorite.
            val exists = favoriteDao.getAll(providerId, favorite.contentType).first().any { it.contentId == favorite.contentId }
            if (exists && strategy == BackupConflictStrategy.KEEP_EXISTING) return@forEach
            if (exists) favoriteDao.delete(providerId, favorite.contentId, favorite.contentType, null)
            favoriteDao.insert(FavoriteEntity(providerId = providerId, contentId = favorite.contentId, contentType = favorite.contentType, position = favorite.position))
        }
    }

    // Translates provider ids as the Saved Library does; entries of providers with no stored match
    // are skipped.
    internal suspend fun restorePlaybackHistory(
        history: List<PlaybackHistory>,
        storedProviders: List<ProviderEntity>,
        backupProviders: List<Provider>,
        strategy: BackupConflictStrategy,
    ) {
        val ids = resolveProviderIdMap(storedProviders, backupProviders)
        history.forEach { entry ->
            val providerId = ids[entry.providerId] ?: return@forEach
            // KEEP_EXISTING keeps any stored entry for the item; otherwise the backed-up row,
            // which has the same primary key, is upserted.
            if (strategy == BackupConflictStrategy.KEEP_EXISTING && playbackHistoryDao.get(providerId, entry.contentType, entry.contentId) != null) return@forEach
            // Positional with providerId first: the translated id goes in, not entry.providerId.
            playbackHistoryDao.upsert(
                PlaybackHistoryEntity(
                    providerId, entry.contentType, entry.contentId, entry.title, entry.programId, entry.seriesId, entry.seasonNumber,
                    entry.episodeNumber, entry.resumePositionMs, entry.totalDurationMs, entry.lastWatchedAt,
                ),
            )
        }
    }
}

/**
 * Decides whether a preference name belongs to the Multiview section or the Preferences section.
 */
private fun String.isMultiviewKey() = startsWith("multiview_")

// DataStore keeps the value's type with it: each value goes back under the type it was read with.
private fun MutablePreferences.putTyped(name: String, value: String, type: String?) {
    // The type names match javaClass.simpleName of the boxed values, such as "Integer" for an Int.
    // A number that fails to parse is not written, and a Boolean is true only for "true" in any
    // letter case.
    when (type) {
        "Integer" -> value.toIntOrNull()?.let { this[intPreferencesKey(name)] = it }
        "Long" -> value.toLongOrNull()?.let { this[longPreferencesKey(name)] = it }
        "Boolean" -> this[booleanPreferencesKey(name)] = value.toBoolean()
        "Float" -> value.toFloatOrNull()?.let { this[floatPreferencesKey(name)] = it }
        "Double" -> value.toDoubleOrNull()?.let { this[doublePreferencesKey(name)] = it }
        else -> this[stringPreferencesKey(name)] = value
    }
}
