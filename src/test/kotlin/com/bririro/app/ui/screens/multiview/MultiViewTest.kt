package com.bririro.app.ui.screens.multiview

import android.app.Application
import android.os.Looper
import android.os.PowerManager
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.di.appGraph
import com.bririro.data.preferences.dataStore
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import com.bririro.player.PlaybackState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn
import java.time.Duration

// The stand-in's account allows two connections; its sync stores the limit with the provider.
private fun syncedChannels(server: ProviderStandIn, respectLimit: Boolean): List<Channel> = runBlocking {
    val graph = ApplicationProvider.getApplicationContext<Application>().appGraph
    // Clears every stored preference so each call starts without settings left from earlier steps,
    // then writes the respect-limit flag.
    graph.context.dataStore.edit { it.clear() }
    graph.preferencesRepository.setMultiViewRespectProviderConnectionLimit(respectLimit)
    val draft = Provider(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo", password = "demo")
    // The cast throws ClassCastException if saving fails. Sync goes on after saveProvider returns,
    // hence the wait for all 8 channels.
    val id = (graph.providerRepository.saveProvider(draft) as Result.Success).data
    awaitUntil { runBlocking { graph.database.channelDao().getRawCount(id).first() } == 8 }
    // A page of 10 from the all-channels category holds all 8 channels.
    graph.channelRepository.getChannelsByCategoryPage(id, ChannelRepositoryImpl.ALL_CHANNELS_ID, 10).first()
}

// Engines and the view model run on the main looper; its clock moves on in small steps.
private fun awaitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // idleFor moves the looper clock 50 ms and runs the tasks that fall due, delayed ones
        // included. The 5 ms sleep leaves real time for the server and the database, and check
        // throws after 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class MultiViewTest {
    private val server = ProviderStandIn().apply { start() }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val graph = context.appGraph
    private val store = ViewModelStore()

    @After
    fun tearDown() {
        store.clear()
        server.stop()
    }

    private fun viewModel(channels: List<Channel?>) =
        ViewModelProvider(store, graph.viewModelFactory)[MultiViewViewModel::class.java].also { graph.multiViewManager.setChannels(channels) }

    /**
     * Slots without an engine count as not playing.
     */
    private fun MultiViewViewModel.playing() = uiState.value.slots.filter { it.playerEngine?.playbackState?.value == PlaybackState.READY }

    @Test
    fun severalChannelsPlayEachOnItsOwnEngine() {
        val viewModel = viewModel(syncedChannels(server, respectLimit = false).take(3))
        viewModel.startSlots()
        awaitUntil { viewModel.playing().size == 3 }
        // Three distinct engines show that no two slots share one.
        assertEquals(3, viewModel.playing().mapNotNull { it.playerEngine }.distinct().size)
        // Only the focused slot is heard.
        awaitUntil { viewModel.playing().count { it.playerEngine!!.isMuted.value } == 2 }
        assertTrue(viewModel.playing().first { it.index == 0 }.playerEngine!!.isMuted.value.not())
    }

    @Test
    fun theConnectionLimitAndTheThermalStateBlockSlots() {
        val viewModel = viewModel(syncedChannels(server, respectLimit = true).take(3))
        // The limit of 2 comes from the provider stored by the sync.
        awaitUntil { viewModel.activeProviderConnectionLimit == 2 }
        viewModel.startSlots()
        awaitUntil { viewModel.playing().size == 2 }
        // The third channel exceeds the limit of 2, so its slot errors and gets no engine.
        assertTrue(viewModel.uiState.value.slots[2].hasError)
        assertEquals(null, viewModel.uiState.value.slots[2].playerEngine)

        // A critical device temperature leaves one slot playing.
        shadowOf(context.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        awaitUntil { viewModel.uiState.value.thermalLevel == PowerManager.THERMAL_STATUS_CRITICAL && viewModel.playing().size == 1 }
        assertEquals(MultiViewThermalStatus.CRITICAL, viewModel.uiState.value.telemetry.thermalStatus)
        // There are four slots: slot 0 plays, slots 1 and 2 are blocked, and slot 3 has no channel
        // and so no error.
        assertEquals(listOf(false, true, true, false), viewModel.uiState.value.slots.map { it.hasError })
    }

    @Test
    fun aSavedPresetLoadsItsChannelsInOrder() {
        val channels = syncedChannels(server, respectLimit = true)
        // Slot 1 is left empty between the two channels.
        val viewModel = viewModel(listOf(channels[4], null, channels[1]))
        viewModel.savePreset(1)
        // The preset counts only the two non-null channels.
        awaitUntil { viewModel.uiState.value.presets.getOrNull(1)?.channelCount == 2 }
        // Clearing the manager lets the load below be seen through hasAnyChannel.
        graph.multiViewManager.setChannels(emptyList())
        viewModel.loadPreset(1)
        awaitUntil { graph.multiViewManager.hasAnyChannel }
        // Loading packs the channels in saved order and fills the four slots with nulls; the gap
        // saved in slot 1 is not kept.
        assertEquals(listOf(channels[4].id, channels[1].id, null, null), graph.multiViewManager.channels.value.map { it?.id })
        // There are three presets, and only index 1 was saved.
        assertEquals(listOf(false, true, false), viewModel.uiState.value.presets.map { it.hasChannels })
    }
}

@RunWith(RobolectricTestRunner::class)
class MultiViewScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theMultiViewRouteShowsEachPlannedChannelInASlot() {
        val server = ProviderStandIn().apply { start() }
        val context = ApplicationProvider.getApplicationContext<Application>()
        val channels = syncedChannels(server, respectLimit = false).take(2)
        context.appGraph.multiViewManager.setChannels(channels)
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("bririro://multi_view"), context, MainActivity::class.java)).use {
            channels.forEach { compose.awaitText(it.name) }
            // Each of the two slots shows its own Pin audio control.
            compose.onAllNodesWithText("Pin audio").assertCountEquals(2)
        }
        server.stop()
    }
}
