/*
 * Checks the guide and recording rules against the app's real object graph under Robolectric. Each
 * test writes rows through the DAOs, or through raw SQL for the external guide tables. The guide
 * tests then call refreshGuideMappings before reading resolved programmes. Covered here: a
 * per-provider time shift, stored as a JSON map in preferences, moves programmes when they are
 * read. An assigned XMLTV source is preferred over the provider's own guide. Scheduling refuses
 * same-provider overlaps beyond the concurrent-stream limit, and refuses windows that have already
 * ended. A Wi-Fi-only recording ends FAILED with no output.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.RecordingStatus
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.appGraph
import com.bririro.data.epg.resolveProgrammes
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.ProgramEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.preferences.dataStore
import com.bririro.domain.model.GuideSourcePolicy
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.Result
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the guide: the provider's time shift, the guide source of each channel, recording conflicts. */
@RunWith(RobolectricTestRunner::class)
class GuideRulesTest {
    /**
     * The graph comes from the application context, so the rows a test writes and the repositories
     * it checks share one database and one preferences store.
     */
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph
    private val database = graph.database
    /**
     * All times below are offsets from a single `now`, in milliseconds, so the exact-equality
     * assertions line up.
     */
    private val minute = 60_000L

    /**
     * Inserts an M3U provider named P with the given guide policy and returns the inserted row id,
     * which the tests use as the provider id.
     */
    private fun provider(policy: GuideSourcePolicy = GuideSourcePolicy.AUTO) = runBlocking {
        graph.providerDao.insert(ProviderEntity(name = "P", type = ProviderType.M3U, guideSourcePolicy = policy))
    }

    @Test
    fun theProvidersTimeShiftMovesNowPlayingAndTheGuideWindow() = runBlocking {
        val providerId = provider()
        val now = System.currentTimeMillis()
        // Stored as ended 20 minutes ago; shifted by 30 minutes it airs now.
        database.programDao().insertAll(listOf(ProgramEntity(providerId = providerId, channelId = "a", title = "Late", startTime = now - 50 * minute, endTime = now - 20 * minute)))
        // Unshifted, the programme ran from now-50 to now-20 minutes, so nothing is playing on "a"
        // yet.
        assertNull(graph.epgRepository.getNowPlaying(providerId, "a").first())
        // The stored value maps the provider id to a shift in minutes: 30 moves now-50 to now-20
        // and now-20 to now+10, which the two assertions below check.
        graph.preferencesRepository.context.dataStore.edit {
            it[PreferencesRepository.PreferencesKeys.EPG_TIME_SHIFT_BY_PROVIDER] = """{"$providerId":30}"""
        }
        // The flow is read again after the edit, and the shifted programme now spans now. The `!!`
        // fails the test if it is still null.
        val shifted = graph.epgRepository.getNowPlaying(providerId, "a").first()!!
        assertEquals(now - 20 * minute, shifted.startTime)
        assertEquals(now + 10 * minute, shifted.endTime)
        // Channel 1 points at guide id "a", so the resolved read below can be keyed by channel id
        // and still reach programmes stored under "a".
        database.channelDao().insertAll(listOf(ChannelEntity(id = 1L, providerId = providerId, name = "A", streamUrl = "", epgChannelId = "a")))
        // The mappings are rebuilt after the channel exists and before the window is read.
        graph.syncManager.refreshGuideMappings(providerId)
        // The window is now to now+60. The stored end (now-20) lies before it, so the programme
        // only falls inside once shifted.
        val window = graph.epgRepository.getResolvedPrograms(providerId, listOf(1L), now, now + 60 * minute)
        assertEquals(listOf(now - 20 * minute), window["a"]?.map { it.startTime })
    }

    @Test
    fun channelsReadAnAssignedXmltvSourceFirstThenTheProviderGuideByEpgIdOrStreamId() = runBlocking {
        val providerId = provider()
        val now = System.currentTimeMillis()
        // Channel 1 has a padded EPG id, channel 2 only a stream id, and channel 3 neither. The
        // expected keys "x" and "42" show the padding is trimmed and the stream id stands in as
        // the key, while channel 3 gets no entry.
        database.channelDao().insertAll(
            listOf(
                ChannelEntity(id = 1L, providerId = providerId, name = "Xmltv", streamUrl = "", epgChannelId = " x "),
                ChannelEntity(id = 2L, providerId = providerId, name = "Stream", streamUrl = "", streamId = 42L),
                ChannelEntity(id = 3L, providerId = providerId, name = "None", streamUrl = ""),
            ),
        )
        // The provider's own programmes for both keys cover the same hour as the external one.
        database.programDao().insertAll(
            listOf("x", "42").map { ProgramEntity(providerId = providerId, channelId = it, title = "Own $it", startTime = now, endTime = now + 60 * minute) },
        )
        // The external guide tables are filled with raw SQL, and the provider id goes in as a bind
        // argument.
        val sql = database.openHelper.writableDatabase
        sql.execSQL("INSERT INTO epg_sources (id, name, url) VALUES (7, 'S', 'u')")
        // This links source 7 to the provider, enabled, at priority 0; without the link the source
        // would not count as assigned.
        sql.execSQL("INSERT INTO provider_epg_sources (providerId, epgSourceId, priority, enabled) VALUES (?, 7, 0, 1)", arrayOf(providerId))
        // The XMLTV channel 'x' in source 7 matches channel 1's trimmed EPG id.
        sql.execSQL("INSERT INTO epg_channels (sourceId, xmltvChannelId) VALUES (7, 'x')")
        sql.execSQL("INSERT INTO epg_programmes (sourceId, xmltvChannelId, title, startTime, endTime) VALUES (7, 'x', 'External', ?, ?)", arrayOf(now, now + 60 * minute))
        // Run after all guide rows exist, so the mapping can see source 7's channel.
        graph.syncManager.refreshGuideMappings(providerId)
        val resolved = graph.epgResolutionEngine.resolveProgrammes(listOf(1L, 2L, 3L), providerId, now, now + 60 * minute)
        // "x" resolves to the external title, not "Own x", so the assigned source wins. "42" falls
        // back to the provider's own programme by stream id.
        assertEquals(mapOf("x" to listOf("External"), "42" to listOf("Own 42")), resolved.mapValues { (_, list) -> list.map { it.title } })

        // A second provider with the DISABLED policy must resolve to an empty map.
        val disabled = provider(GuideSourcePolicy.DISABLED)
        assertTrue(graph.epgResolutionEngine.resolveProgrammes(listOf(1L), disabled, now, now + 60 * minute).isEmpty())
    }

    @Test
    fun anOverlappingRecordingOfTheSameProviderConflictsAndAnEndedOneIsRefused() = runBlocking {
        val now = System.currentTimeMillis()
        // Every request uses channel 1, the same URL and the title "Show", with no recurrence, so
        // only the provider and the window vary.
        fun request(providerId: Long, start: Long, end: Long) =
            RecordingRequest(providerId, 1L, "One", "http://127.0.0.1:9/none.ts", start, end, "Show", RecordingRecurrence.NONE)
        val manager = graph.recordingManager
        // With a limit of 1, any overlap on the same provider is a conflict.
        graph.preferencesRepository.setMaxConcurrentStreams(1)
        assertTrue(manager.scheduleRecording(request(1L, now + 60 * minute, now + 120 * minute)) is Result.Success)
        // 90–150 overlaps the accepted 60–120 between minutes 90 and 120.
        val clash = manager.scheduleRecording(request(1L, now + 90 * minute, now + 150 * minute))
        // The cast fails the test unless scheduling returned an Error, and the message must
        // mention the conflict.
        assertTrue((clash as Result.Error).message.contains("conflicts"))
        // The rejected request was not stored, so only the 60–120 recording is listed for provider
        // 1 in that window.
        assertEquals(listOf("Show"), manager.getConflictingRecordings(now + 90 * minute, now + 150 * minute, 1L).map { it.programTitle })
        // Back to back, or on another provider, is no clash.
        assertTrue(manager.scheduleRecording(request(1L, now + 120 * minute, now + 150 * minute)) is Result.Success)
        assertTrue(manager.scheduleRecording(request(2L, now + 90 * minute, now + 150 * minute)) is Result.Success)
        // A window that ended a minute ago is refused even on a provider with no other recordings.
        assertTrue(manager.scheduleRecording(request(3L, now - 60 * minute, now - minute)) is Result.Error)
        // With two recordings of a provider allowed at once, one overlap is taken.
        graph.preferencesRepository.setMaxConcurrentStreams(2)
        // 90–110 overlaps only 60–120 on provider 1 (it ends before 120–150 starts), making two at
        // once, within the new limit of 2.
        assertTrue(manager.scheduleRecording(request(1L, now + 90 * minute, now + 110 * minute)) is Result.Success)
    }

    @Test
    fun aWifiOnlyRecordingStartsNoCaptureOffWifi() = runBlocking {
        // The Wi-Fi-only flag is set before scheduling; the test expects the runtime here not to
        // count as on Wi-Fi.
        graph.preferencesRepository.setRecordingWifiOnly(true)
        val now = System.currentTimeMillis()
        // Starting at `now` makes the recording due at once.
        val request = RecordingRequest(1L, 1L, "One", "http://127.0.0.1:9/none.ts", now, now + minute, "Show", RecordingRecurrence.NONE)
        val id = (graph.recordingManager.scheduleRecording(request) as Result.Success).data.id
        val deadline = now + 30_000
        // Each loop takes a fresh snapshot with `first()`. `single` fails if the id is missing or
        // appears twice, and the loop ends once the status leaves SCHEDULED.
        while (graph.recordingManager.observeRecordingItems().first().single { it.id == id }.status == RecordingStatus.SCHEDULED) {
            // Gives up after 30 seconds instead of spinning forever.
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(20)
        }
        val item = graph.recordingManager.observeRecordingItems().first().single { it.id == id }
        assertEquals(RecordingStatus.FAILED, item.status)
        // No output path means no capture file was started.
        assertNull(item.outputPath)
    }
}
