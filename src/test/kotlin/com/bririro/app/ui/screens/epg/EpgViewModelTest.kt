/*
 * Drives EpgViewModel directly, with ProviderStandIn serving the playlist and an XMLTV file. The
 * first test locks Sports by a raw SQL update, checks and applies the PIN, toggles a reminder on
 * and off, and schedules two recordings with one concurrent stream allowed so the second clashes.
 * The other two tests build a provider whose guide sync is skipped through playlistGuide, attach
 * the XMLTV file through assignStandInXmltv, and check that the open guide and a per-channel
 * override pick it up. The class's own waitFor moves the main looper until a plain condition
 * holds.
 */
package com.bririro.app.ui.screens.epg

import android.os.Looper
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.preferences.hashParentalPin
import com.bririro.data.preferences.newParentalPinSalt
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.Result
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

/** Programme actions of the guide: a locked category, a reminder, a recording and its clash; guide sources. */
@RunWith(RobolectricTestRunner::class)
class EpgViewModelTest {
    private val server = ProviderStandIn().apply { start() }
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph

    @After
    fun stopServer() = server.stop()

    private fun waitFor(condition: () -> Boolean) {
        // The limit here is 60 s, after which check throws IllegalStateException with "Timed out".
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Each pass idles the main looper, where the view model's work runs, then sleeps 50 ms
            // for background threads.
            Thread.sleep(50)
        }
    }

    @Test
    fun aLockedCategoryOpensWithThePinAndItsProgrammesTakeRemindersAndRecordings() {
        // One concurrent stream is stored before the view model exists; this limit is what makes
        // the second recording clash.
        storePreferences { setMaxConcurrentStreams(1) }
        val providerId = runBlocking {
            (graph.providerRepository.saveProvider(Provider(name = "Stand-in", type = ProviderType.M3U, m3uUrl = "${server.baseUrl}/playlist.m3u")) as Result.Success).data
        }
        // A current programme for sportone.st shows the guide import has finished.
        waitFor { runBlocking { graph.epgRepository.getNowPlaying(providerId, "sportone.st").first() != null } }
        // The SQL marks Sports as adult directly in the table; with the PIN set next, the view
        // model is expected to treat the category as locked.
        graph.database.openHelper.writableDatabase.execSQL("UPDATE categories SET isAdult = 1 WHERE categoryName = 'Sports'")
        runBlocking { newParentalPinSalt().let { graph.preferencesRepository.setParentalPin(hashParentalPin("1234", it), it) } }
        val viewModel = graph.viewModelFactory.create(EpgViewModel::class.java, MutableCreationExtras())
        val state = viewModel.uiState
        // All 8 channels and at least some programmes must be loaded before the categories are
        // read.
        waitFor { state.value.channels.size == 8 && state.value.programsByChannel.isNotEmpty() }

        val sports = state.value.categories.first { it.name == "Sports" }
        assertTrue(viewModel.isCategoryLocked(sports))
        runBlocking {
            assertFalse(viewModel.verifyPin("0000"))
            assertTrue(viewModel.verifyPin("1234"))
        }
        // Unlocking comes before selecting, and the selection is expected to list exactly the
        // three sports channels in this order.
        viewModel.unlockCategory(sports.id)
        viewModel.selectCategory(sports.id)
        waitFor { state.value.channels.map { it.name } == listOf("Sport One", "Sport Two", "Motor TV") }

        // The destructuring takes the first two channels, Sport One and Sport Two.
        val (sportOne, sportTwo) = state.value.channels
        // Picks the first programme of a channel that starts after the current time; getValue
        // throws if the channel has no entry.
        fun nextProgramme(key: String) = state.value.programsByChannel.getValue(key).first { it.startTime > System.currentTimeMillis() }
        val next = nextProgramme("sportone.st")
        // The reminder state is loaded first and starts off unscheduled.
        runBlocking { viewModel.loadProgramReminderState(sportOne, next) }
        assertFalse(state.value.isReminderScheduled)
        // The first toggle schedules the reminder and the second cancels it; each is awaited
        // through the state.
        viewModel.toggleProgramReminder(sportOne, next)
        waitFor { state.value.isReminderScheduled }
        viewModel.toggleProgramReminder(sportOne, next)
        waitFor { !state.value.isReminderScheduled }

        viewModel.scheduleRecording(sportOne, next, RecordingRecurrence.NONE)
        // The status message must match exactly, title included.
        waitFor { state.value.statusMessage == "Recording scheduled: ${next.title}" }
        // With one recording at a time, the same hour on another channel of the provider clashes with it.
        viewModel.scheduleRecording(sportTwo, nextProgramme("sporttwo.st"), RecordingRecurrence.WEEKLY)
        // The clash is expected to list the first recording's programme title as the one in the
        // way.
        waitFor { state.value.recordingConflictInfo != null }
        assertEquals(listOf(next.title), state.value.recordingConflictInfo!!.conflictingRecordings.map { it.programTitle })
    }

    /** The playlist synced to the end without its own guide, then the guide of it. */
    private fun playlistGuide(): Pair<Long, EpgViewModel> = runBlocking {
        storePreferences {}
        // The row goes straight in through the DAO, active and with epgSyncMode SKIP, so the
        // playlist's own guide is not imported.
        val draft = ProviderEntity(name = "Stand-in", type = ProviderType.M3U, m3uUrl = "${server.baseUrl}/playlist.m3u", isActive = true, epgSyncMode = ProviderEpgSyncMode.SKIP)
        // syncProvider is called on the new id and finishes inside runBlocking, before the view
        // model is created.
        val providerId = graph.providerDao.insert(draft).also { graph.syncManager.syncProvider(it) }
        providerId to graph.viewModelFactory.create(EpgViewModel::class.java, MutableCreationExtras())
    }

    // As Settings adds and assigns it.
    private fun assignStandInXmltv(providerId: Long) = runBlocking {
        // The cast to Success fails the test if adding fails; data is the new source id.
        val sourceId = (graph.epgSourceRepository.addSource("Stand-in", "${server.baseUrl}/epg.xml") as Result.Success).data
        graph.epgSourceRepository.assignToProvider(providerId, sourceId)
        // The mappings are refreshed after the source is assigned; the tests expect programmes for
        // demonews.st to appear only after this.
        graph.syncManager.refreshGuideMappings(providerId)
    }

    @Test
    fun theOpenGuideReloadsWithTheSourceAssignedSinceItOpened() {
        val (providerId, viewModel) = playlistGuide()
        val state = viewModel.uiState
        // Waiting for loading to end before the empty check confirms the skipped sync left no
        // programmes.
        waitFor { state.value.channels.size == 8 && !state.value.isLoadingGuideWindow }
        assertTrue(state.value.programsByChannel.isEmpty())
        assignStandInXmltv(providerId)
        // The same view model is expected to reload and show programmes for demonews.st without
        // being recreated.
        waitFor { !state.value.programsByChannel["demonews.st"].isNullOrEmpty() }
    }

    @Test
    fun aPlaylistChannelWithoutGuideIdShowsTheXmltvChannelChosenForIt() {
        val (providerId, viewModel) = playlistGuide()
        assignStandInXmltv(providerId)
        val state = viewModel.uiState
        waitFor { state.value.channels.size == 8 && state.value.programsByChannel.isNotEmpty() }
        val cityLocal = state.value.channels.first { it.name == "City Local" }
        // Opening the override fills candidates in overrideUiState; the one with xmltvChannelId
        // "demonews.st" is applied to City Local.
        viewModel.openEpgOverride(cityLocal)
        waitFor { viewModel.overrideUiState.value.candidates.isNotEmpty() }
        viewModel.applyEpgOverride(viewModel.overrideUiState.value.candidates.first { it.xmltvChannelId == "demonews.st" })
        // guideKey gives the key City Local's programmes are stored under, which gets filled once
        // the override is in place.
        waitFor { !state.value.programsByChannel[cityLocal.guideKey()].isNullOrEmpty() }
        // City Local is expected to carry the same programme titles, in the same order, as
        // demonews.st.
        assertEquals(state.value.programsByChannel.getValue("demonews.st").map { it.title }, state.value.programsByChannel.getValue(cityLocal.guideKey()).map { it.title })
    }
}
