/*
 * Writes a backup from a populated install, wipes the database and preferences, and restores the
 * backup into an install that already holds a matching Xtream account under another name and id.
 * The same preview is imported twice. KEEP_EXISTING keeps that row's name but moves the
 * favourites, history and last-active id onto its id. REPLACE_EXISTING then overwrites the row in
 * place without adding one.
 */
package com.bririro.data.manager

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.appGraph
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.preferences.dataStore
import com.bririro.domain.manager.BackupConflictStrategy
import com.bririro.domain.manager.BackupImportPlan
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupManagerImplTest {
    /**
     * Uses the application's own graph, so the DAOs, crypto and DataStore here are the same
     * objects the backup manager works on.
     */
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph
    private val dataStore = graph.context.dataStore

    @Test
    fun aBackupRestoresIntoAClearedInstallKeepingOrReplacingWhatIsThere() = runBlocking {
        // The password is stored encrypted, as the app keeps it. The REPLACE step later checks
        // that it still decrypts to "secret" after the round trip.
        val oldId = graph.providerDao.insert(
            ProviderEntity(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = "http://tv", username = "u", password = graph.credentialCrypto.encrypt("secret"), isActive = true),
        )
        graph.database.favoriteDao().insert(FavoriteEntity(providerId = oldId, contentId = 7, contentType = ContentType.MOVIE))
        graph.database.playbackHistoryDao().upsert(PlaybackHistoryEntity(oldId, ContentType.MOVIE, 7, title = "Film", resumePositionMs = 5_000))
        dataStore.edit {
            it[intPreferencesKey("parental_control_level")] = 2
            it[longPreferencesKey("last_active_provider_id")] = oldId
        }
        val file = graph.backupManager.writeBackup()

        // A fresh install where the same account was already added, under another name and id.
        withContext(Dispatchers.IO) { graph.database.clearAllTables() }
        dataStore.edit { it.clear() }
        graph.providerDao.insert(ProviderEntity(name = "Other", type = ProviderType.M3U, serverUrl = "http://other"))
        val newId = graph.providerDao.insert(ProviderEntity(name = "Mine", type = ProviderType.XTREAM_CODES, serverUrl = "http://tv", username = "u"))
        val preview = graph.backupManager.readBackup(file)
        // Only "Mine" is counted as a conflict, since "Other" is an M3U provider with a different
        // URL.
        assertEquals(1, preview.conflictCount)

        graph.backupManager.importBackup(preview.data, BackupImportPlan(conflictStrategy = BackupConflictStrategy.KEEP_EXISTING))
        assertEquals("Mine", graph.providerDao.getById(newId)?.name)
        // The backed-up favourite and history rows were keyed by oldId. After import they are
        // found under newId, so their provider ids are remapped onto the kept row.
        assertEquals(listOf(7L), graph.database.favoriteDao().getAll(newId, ContentType.MOVIE).first().map { it.contentId })
        assertEquals(5_000L, graph.database.playbackHistoryDao().get(newId, ContentType.MOVIE, 7)?.resumePositionMs)
        val preferences = dataStore.data.first()
        assertEquals(2, preferences[intPreferencesKey("parental_control_level")])
        // The stored last-active id is remapped too, and the DAO's active provider follows it.
        assertEquals(newId, preferences[longPreferencesKey("last_active_provider_id")])
        assertEquals(newId, graph.providerDao.getActive().first()?.id)

        graph.backupManager.importBackup(preview.data, BackupImportPlan(conflictStrategy = BackupConflictStrategy.REPLACE_EXISTING))
        val replaced = graph.providerDao.getById(newId)!!
        assertEquals("Demo", replaced.name)
        assertEquals("secret", graph.credentialCrypto.decryptIfNeeded(replaced.password))
        // Replacing adds no row: "Other" and the overwritten row are still the only two.
        assertEquals(2, graph.providerDao.getAllSync().size)
    }
}
