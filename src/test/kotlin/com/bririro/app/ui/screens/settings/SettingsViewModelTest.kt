/*
 * Runs SettingsViewModel end to end under Robolectric with the real app graph, so Room, DataStore
 * and the ProviderStandIn HTTP server all take part. The view model is built lazily from the
 * graph's factory, so each test can call storePreferences first. Its calls return before their
 * work is done. The test then polls uiState or the DAOs with waitFor, which idles the main looper
 * between checks. addProvider saves a provider and waits until its first sync has finished and the
 * view model lists it. Most tests start from it and then drive one settings job: indexing, sync
 * and cancel, portal reindex, playlist classification, combined profiles, XMLTV, update, speed
 * test, PIN, history, backup restore and quick filters.
 */
package com.bririro.app.ui.screens.settings

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.app.update.AppUpdateDownloadStatus
import com.bririro.data.local.entity.XtreamIndexJobEntity
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.CombinedM3uProfileMember
import com.bririro.domain.model.ContentType
import com.bririro.domain.manager.BackupImportPlan
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn
import java.io.File

/** The settings jobs through the view model, Room, DataStore and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<BririRoApplication>()
    private val graph = app.appGraph
    private val server = ProviderStandIn().apply { start() }
    /**
     * Created on first use, so the data each test seeds is in place before the view model first
     * reads it.
     */
    private val viewModel by lazy { graph.viewModelFactory.create(SettingsViewModel::class.java, MutableCreationExtras()) }

    @After
    fun stopServer() = server.stop()

    /** The view model works on the main thread, which a Robolectric test runs by hand. */
    private fun waitFor(condition: suspend () -> Boolean) {
        // Gives each wait 30 seconds; check then throws IllegalStateException("Timed out").
        val deadline = System.currentTimeMillis() + 30_000
        // The condition is tested before any idling, so one that already holds returns at once.
        while (!runBlocking { condition() }) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The pause lets work on background threads advance before the next check.
            Thread.sleep(20)
        }
    }

    private fun addProvider(provider: Provider): Long {
        val id = runBlocking { (graph.providerRepository.saveProvider(provider) as Result.Success).data }
        // The database wait comes first; only then can the view model's list show the synced
        // provider.
        waitFor { (graph.providerDao.getById(id)?.lastSyncedAt ?: 0L) > 0L }
        waitFor { viewModel.uiState.value.providers.any { it.id == id } }
        return id
    }

    private fun xtream() = addProvider(Provider(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo", password = "demo"))

    @Test
    fun aSectionShowsItsIndexStatusUntilItIsIndexed() {
        storePreferences {}
        // Seeding leaves exactly one provider; single fails otherwise.
        val id = runBlocking { graph.providerDao.getAllSync().single().id }
        // The job rows are read against the providers already listed.
        waitFor { viewModel.uiState.value.providers.any { it.id == id } }
        runBlocking {
            // A finished LIVE job maps to a null status, while a RUNNING MOVIE job maps to
            // INDEXING.
            graph.database.xtreamIndexJobDao().upsert(XtreamIndexJobEntity(id, "LIVE", "SUCCESS"))
            graph.database.xtreamIndexJobDao().upsert(XtreamIndexJobEntity(id, "MOVIE", "RUNNING"))
        }
        // Waits for both sections, so the exact map is asserted only once both jobs have arrived.
        waitFor { viewModel.uiState.value.xtreamIndexSectionStatusByProvider[id].orEmpty().size == 2 }
        assertEquals(mapOf(ContentType.LIVE to null, ContentType.MOVIE to CatalogCountStatus.INDEXING), viewModel.uiState.value.xtreamIndexSectionStatusByProvider[id])
    }

    @Test
    fun aSyncReportsEachSectionAndCanBeCancelled() {
        storePreferences {}
        val id = xtream()
        val progress = mutableListOf<String>()
        viewModel.syncProvider(id, ProviderSyncSelection.entries.toSet())
        waitFor {
            // Records each new progress text. Polling can miss steps, so the check below covers
            // only the texts it saw.
            viewModel.uiState.value.syncProgress?.let { if (progress.lastOrNull() != it) progress += it }
            !viewModel.uiState.value.isSyncing && viewModel.uiState.value.backupMessage != null
        }
        assertEquals("Demo synced", viewModel.uiState.value.backupMessage)
        // Every captured text has the form n/4 for this full selection; the list is printed if the
        // check fails.
        assertTrue(progress.toString(), progress.isNotEmpty() && progress.all { it.endsWith("/4") })

        // Clears the last message so the next wait sees only the cancel message.
        viewModel.consumeMessages()
        viewModel.syncProvider(id, setOf(ProviderSyncSelection.MOVIES))
        // Cancels at once, before the looper has run the sync, so the result must be a cancel and
        // not a success.
        viewModel.cancelSync()
        waitFor { viewModel.uiState.value.backupMessage != null }
        assertEquals("Sync cancelled", viewModel.uiState.value.backupMessage)
        assertTrue(!viewModel.uiState.value.isSyncing)
    }

    @Test
    fun syncingEverythingOnAPortalIndexesItsMoviesAgain() {
        storePreferences {}
        val id = addProvider(Provider(name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = "${server.baseUrl}/c/", stalkerMacAddress = "00:1A:79:00:00:01"))
        // A portal's first index ends with three successful jobs; waiting for them keeps that
        // index from refilling the movies.
        waitFor { graph.database.xtreamIndexJobDao().getByProvider(id).count { it.state == "SUCCESS" } == 3 }
        // With the movies deleted, only the full sync below can bring back all five.
        runBlocking { graph.database.movieDao().deleteByProvider(id) }
        viewModel.syncProvider(id, ProviderSyncSelection.entries.toSet())
        waitFor { graph.database.movieDao().getByProvider(id).first().size == 5 }
    }

    @Test
    fun aPortalReindexDropsTheMoviesThePortalNoLongerLists() {
        storePreferences {}
        val id = addProvider(Provider(name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = "${server.baseUrl}/c/", stalkerMacAddress = "00:1A:79:00:00:01"))
        waitFor { graph.database.xtreamIndexJobDao().getByProvider(id).count { it.state == "SUCCESS" } == 3 }
        // The same portal without Fast Road.
        val catalog = JsonParser.parseString(File("stubs/server/catalog.json").readText()).asJsonObject.apply { getAsJsonArray("movies").remove(0) }
        // A second server with the cut catalog, written to a temp file.
        val portal = ProviderStandIn(catalog = File.createTempFile("catalog", ".json").apply { writeText(catalog.toString()) }).apply { start() }
        // Points the same provider at the new server, so the sync must drop the movie it no longer
        // lists.
        runBlocking { graph.providerDao.update(graph.providerDao.getById(id)!!.copy(serverUrl = "${portal.baseUrl}/c/")) }
        viewModel.syncProvider(id, ProviderSyncSelection.entries.toSet())
        waitFor { graph.database.movieDao().getByProvider(id).first().map { it.name }.sorted() == listOf("Letters Home", "Night Patrol", "Quiet Fields", "Steel Harbor") }
        portal.stop()
    }

    @Test
    fun aPortalCardsCountsFollowItsBackgroundIndex() {
        storePreferences {}
        val id = addProvider(Provider(name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = "${server.baseUrl}/c/", stalkerMacAddress = "00:1A:79:00:00:01"))
        // The counts come from the background index alone, with no sync called: 5 movies and 2
        // series.
        waitFor { viewModel.uiState.value.diagnosticsByProvider[id]?.let { it.movieCount to it.seriesCount } == (5 to 2) }
    }

    @Test
    fun aPortalSyncsOnlyTheSectionsChosen() {
        storePreferences {}
        val id = addProvider(Provider(name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = "${server.baseUrl}/c/", stalkerMacAddress = "00:1A:79:00:00:01"))
        waitFor { graph.database.xtreamIndexJobDao().getByProvider(id).count { it.state == "SUCCESS" } == 3 }
        // Deleting the live categories before a series-only sync proves the live section is not
        // fetched again.
        runBlocking { graph.database.categoryDao().deleteByProviderAndType(id, ContentType.LIVE) }
        viewModel.syncProvider(id, setOf(ProviderSyncSelection.SERIES))
        waitFor { !viewModel.uiState.value.isSyncing && viewModel.uiState.value.backupMessage != null }
        assertEquals(0, runBlocking { graph.database.categoryDao().getCount(id, ContentType.LIVE) })
    }

    @Test
    fun classifyingAPlaylistFindsItsMoviesAndSeries() {
        storePreferences {}
        // Four entries: one live stream, one movie URL and two episodes of one show, in seasons 1
        // and 2.
        val file = File.createTempFile("vod", ".m3u").apply {
            writeText(
                "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Channel A\nhttp://example.com/live/a.ts\n" +
                    "#EXTINF:-1 group-title=\"Films\",Fast Road\nhttp://example.com/movie/u/p/1.mp4\n" +
                    "#EXTINF:-1 group-title=\"Shows\",Harbor Lights S01E02\nhttp://example.com/series/u/p/12.mp4\n" +
                    "#EXTINF:-1 group-title=\"Shows\",Harbor Lights S02E01\nhttp://example.com/series/u/p/21.mp4\n",
            )
        }
        val id = addProvider(Provider(name = "Mixed", type = ProviderType.M3U, m3uUrl = "file://${file.path}"))
        // Classification must be stored on the provider before the refresh, or the playlist would
        // be read without it.
        viewModel.setM3uVodClassificationEnabled(id, true)
        waitFor { graph.providerDao.getById(id)?.m3uVodClassificationEnabled == true }
        viewModel.refreshProviderClassification(id)
        waitFor { !viewModel.uiState.value.isSyncing && viewModel.uiState.value.backupMessage != null }
        runBlocking {
            // Only "Channel A" stays a channel; the other three entries are moved out.
            assertEquals(1, graph.database.channelDao().getRawCount(id).first())
            assertEquals(listOf("Fast Road"), graph.database.movieDao().getByProvider(id).first().map { it.name })
            // The two episodes form a single series.
            val series = graph.seriesRepository.getSeries(graph.database.seriesDao().getIdsByProvider(id).single())!!
            assertEquals("Harbor Lights", series.name)
            val seasons = graph.seriesRepository.getSeasons(series.id)
            // "S01E02" gives season 1 episode 2, and "S02E01" gives season 2 episode 1, one
            // episode per season.
            assertEquals(listOf(1 to 2, 2 to 1), seasons.map { season -> season.seasonNumber to season.episodes.single().episodeNumber })
            assertEquals("http://example.com/series/u/p/12.mp4", seasons.first().episodes.single().streamUrl)
        }
    }

    @Test
    fun combinedProfilesGatherM3uProvidersAndBecomeTheLiveSource() {
        storePreferences {}
        // Two M3U providers served by the same server at different playlist URLs.
        val first = addProvider(Provider(name = "One", type = ProviderType.M3U, m3uUrl = "${server.baseUrl}/playlist.m3u"))
        val second = addProvider(Provider(name = "Two", type = ProviderType.M3U, m3uUrl = "${server.baseUrl}/get.php?username=demo&password=demo"))
        viewModel.createCombinedProfile("Both")
        waitFor { viewModel.uiState.value.combinedProfiles.isNotEmpty() }
        val profile = viewModel.uiState.value.combinedProfiles.single().id
        // Members are added one at a time, each waited for, so their order is known: first, then
        // second.
        viewModel.addProviderToCombinedProfile(profile, first)
        waitFor { viewModel.uiState.value.combinedProfiles.single().members.size == 1 }
        viewModel.addProviderToCombinedProfile(profile, second)
        waitFor { viewModel.uiState.value.combinedProfiles.single().members.size == 2 }
        // Moving the second provider up puts it ahead of the first, as the member list below
        // expects.
        viewModel.moveCombinedProvider(profile, second, moveUp = true)
        viewModel.setCombinedProviderEnabled(profile, first, false)
        viewModel.setActiveCombinedProfile(profile)
        waitFor { viewModel.uiState.value.activeLiveSource == ActiveLiveSource.CombinedM3uSource(profile) }
        // Stored order and enabled flags: second enabled, then first disabled.
        waitFor { graph.combinedM3uRepository.getProfile(profile)!!.members == listOf(CombinedM3uProfileMember(second, true), CombinedM3uProfileMember(first, false)) }

        // Deleting a provider also removes it from the profile, leaving one member.
        viewModel.deleteProvider(second)
        waitFor { runBlocking { graph.combinedM3uRepository.getProfile(profile) }!!.members.size == 1 }
    }

    @Test
    fun anXmltvSourceIsImportedAndAssignedToAProvider() {
        storePreferences {}
        val id = xtream()
        viewModel.addEpgSource("${server.baseUrl}/epg.xml")
        waitFor { viewModel.uiState.value.epgSources.isNotEmpty() }
        val source = viewModel.uiState.value.epgSources.single()
        // Waits for the import to store programmes for channel "demonews.st" over the whole time
        // range.
        waitFor { graph.database.epgProgrammeDao().getForChannels(source.id, listOf("demonews.st"), 0L, Long.MAX_VALUE).isNotEmpty() }
        viewModel.toggleEpgAssignment(id, source.id)
        waitFor { viewModel.uiState.value.epgAssignments.any { it.providerId == id && it.sourceId == source.id } }
        // The guide reads the assigned source's programmes through the channel mappings.
        waitFor {
            // Checked with raw SQL, since the mappings are written after the assignment.
            graph.database.query("SELECT COUNT(*) FROM channel_epg_mappings WHERE providerId = ? AND epgSourceId = ?", arrayOf(id, source.id))
                .use { it.moveToFirst() && it.getInt(0) > 0 }
        }

        // A source that fails to load gives a message and is not kept, so the list stays at one.
        viewModel.addEpgSource("${server.baseUrl}/missing.xml")
        waitFor { viewModel.uiState.value.backupMessage != null }
        waitFor { viewModel.uiState.value.epgSources.size == 1 }
    }

    @Test
    fun theUpdateCheckFindsTheNewerReleaseThenDownloadsAndPromptsTheInstall() {
        storePreferences {}
        viewModel.setUpdateReleaseUrl("${server.baseUrl}/release.json")
        // The URL must be stored before the check reads it.
        waitFor { viewModel.updateReleaseUrl.first().isNotEmpty() }
        viewModel.checkForUpdates()
        waitFor { viewModel.uiState.value.updateCheck != null }
        assertTrue(viewModel.uiState.value.updateAvailable)
        // 1.0.17 is newer than this build's 1.0.16.
        assertEquals("1.0.17", viewModel.uiState.value.updateCheck?.latestVersionName)
        viewModel.downloadUpdate()
        waitFor { viewModel.uiState.value.updateDownload.status == AppUpdateDownloadStatus.Downloaded }
        viewModel.installUpdate(app)
        // Robolectric records the activity that installUpdate asked to start.
        val prompt = shadowOf(app).nextStartedActivity
        // Either the unknown-sources settings page or the install view is accepted, depending on
        // whether the permission is granted.
        assertTrue(prompt.action, prompt.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES || prompt.action == Intent.ACTION_VIEW)
    }

    @Test
    fun theSpeedTestSetsTheWifiCap() {
        storePreferences {}
        // The server is asked for 2,000,000 bytes to time.
        viewModel.setPreference(SPEED_TEST_URL_KEY, "${server.baseUrl}/speedtest?bytes=2000000")
        waitFor { viewModel.uiState.value.preferences[SPEED_TEST_URL_KEY] != null }
        viewModel.runSpeedTest()
        waitFor { viewModel.uiState.value.speedTestMbps != null }
        assertTrue(viewModel.uiState.value.speedTestMeasured)
        viewModel.applySpeedTestCap(wifi = true)
        // The measured speed varies from run to run, so the expected cap is worked out from it by
        // the same rule.
        val expected = recommendedMaxVideoHeight(viewModel.uiState.value.speedTestMbps!!)
        waitFor { graph.preferencesRepository.playerWifiMaxVideoHeight.first() == expected }
    }

    @Test
    fun thePinIsStoredHashedAndGuardsTheLevel() {
        storePreferences {}
        waitFor { viewModel.uiState.value.providers.isNotEmpty() }
        // "0000" is accepted before any PIN has been set.
        assertTrue(viewModel.verifyPin("0000"))
        viewModel.changePin("1234")
        waitFor { viewModel.uiState.value.preferences[PreferencesKeys.PARENTAL_PIN_HASH] != null }
        assertTrue(viewModel.verifyPin("1234"))
        assertFalse(viewModel.verifyPin("0000"))
        // The stored hash must not contain the plain digits.
        assertFalse(viewModel.uiState.value.preferences[PreferencesKeys.PARENTAL_PIN_HASH]!!.contains("1234"))
        viewModel.save { setParentalControlLevel(3) }
        waitFor { graph.preferencesRepository.parentalControlLevel.first() == 3 }
    }

    @Test
    fun clearHistoryRemovesTheRecentData() {
        storePreferences { setPreference(PreferencesKeys.RECENT_SEARCH_QUERIES, "news") }
        val providerId = runBlocking { graph.providerDao.getAllSync().single().id }
        // A live item, 7, watched at time 1, which clearing must remove.
        runBlocking { graph.playbackHistoryRepository.recordPlayback(PlaybackHistory(7, ContentType.LIVE, providerId, lastWatchedAt = 1L)) }
        viewModel.clearHistory()
        waitFor { viewModel.uiState.value.backupMessage == "History cleared" }
        waitFor { viewModel.uiState.value.preferences[PreferencesKeys.RECENT_SEARCH_QUERIES] == null }
        // The recent channels that Live TV and Home list go as well.
        assertEquals(null, runBlocking { graph.playbackHistoryRepository.getPlaybackHistory(providerId, ContentType.LIVE, 7) })
    }

    @Test
    fun aRestoredProviderIsSyncedAgain() {
        storePreferences {}
        val id = xtream()
        viewModel.writeBackup()
        waitFor { viewModel.uiState.value.backupMessage?.startsWith("Backup saved") == true }
        viewModel.deleteProvider(id)
        // Waits also for databaseMaintenance to be null, so the delete's follow-up work has
        // finished before the restore.
        waitFor { graph.providerDao.getById(id) == null && viewModel.uiState.value.databaseMaintenance == null }
        val preview = runBlocking { viewModel.readBackup(viewModel.listBackups().first())!! }
        // An empty plan with its defaults.
        viewModel.importBackup(preview.data, BackupImportPlan())
        // The provider is found by username, since its id may change on restore; 8 channels show
        // that it has synced again.
        waitFor { graph.providerDao.getAllSync().firstOrNull { it.username == "demo" }?.let { graph.database.channelDao().getRawCount(it.id).first() } == 8 }
    }

    @Test
    fun quickFiltersRefuseBlankAndDuplicateText() {
        storePreferences {}
        waitFor { viewModel.uiState.value.providers.isNotEmpty() }
        // The padding is trimmed before the filter is stored.
        viewModel.addLiveTvCategoryFilter(" News ")
        // The "added" message may come after the filter; it must not stand in for the next message.
        waitFor { viewModel.uiState.value.liveTvCategoryFilters == listOf("News") && viewModel.uiState.value.backupMessage != null }
        // Blank text is refused, and "news" counts as a duplicate of "News" regardless of case.
        for ((text, message) in listOf("  " to "Enter a filter first", "news" to "“news” is already a quick filter")) {
            viewModel.consumeMessages()
            viewModel.addLiveTvCategoryFilter(text)
            waitFor { viewModel.uiState.value.backupMessage != null }
            assertEquals(message, viewModel.uiState.value.backupMessage)
        }
        // Neither refused text changed the list.
        assertEquals(listOf("News"), viewModel.uiState.value.liveTvCategoryFilters)
    }
}
