/*
 * Robolectric tests of HomeViewModel built from the real graph's factory. Providers are saved
 * through the repository and sync from the local server or from temporary playlist files. Each
 * check polls `uiState` through `await`, which idles the main looper between tries because the
 * view model's updates land there. The tests cover categories, paging, search, favourites, custom
 * groups, hiding, pinning, reordering, source switching, locks across a resync, combined M3U
 * profile counts, and how grouped variants are named and chosen.
 */
package com.bririro.app.ui.screens.home

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.appGraph
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.data.preferences.dataStore
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.ChannelNumberingMode
import com.bririro.domain.model.GroupedChannelLabelMode
import com.bririro.domain.model.LiveChannelGroupingMode
import com.bririro.domain.model.LiveChannelObservedQuality
import com.bririro.domain.model.LiveVariantPreferenceMode
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    /**
     * Started at construction and stopped after each test.
     */
    private val server = ProviderStandIn().apply { start() }
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph
    /**
     * The latest view model is kept only so that a timeout message can print its list.
     */
    private var viewModel: HomeViewModel? = null

    // The preferences store outlives a test: the active source or default category of one must not reach the next.
    @Before
    fun clearPreferences() = runBlocking<Unit> { graph.preferencesRepository.context.dataStore.edit { it.clear() } }

    @After
    fun stopServer() = server.stop()

    /**
     * Polls for up to 30 seconds, idling the main looper and sleeping 20 ms between tries. A
     * timeout names what was awaited and what the list showed.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; the list shows ${viewModel?.names()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Waits until the provider has at least one stored channel, so its sync has written rows
     * before the test goes on.
     */
    private fun addM3u(name: String, url: String): Long = runBlocking {
        val id = (graph.providerRepository.saveProvider(Provider(name = name, type = ProviderType.M3U, m3uUrl = url)) as Result.Success).data
        id.also { await("$name synced") { runBlocking { graph.database.channelDao().getRawCount(id).first() > 0 } } }
    }

    /**
     * A fresh ViewModelStore makes each call build a new view model rather than reuse a cached
     * one.
     */
    private fun homeViewModel() = ViewModelProvider(ViewModelStore(), graph.viewModelFactory)[HomeViewModel::class.java].also { viewModel = it }

    /** A playlist file of [lines] (`group,name` or just `name`) as a provider's URL. */
    private fun playlist(vararg lines: String) = "file://" + File.createTempFile("list", ".m3u").apply {
        // A line with a comma becomes a group-title plus a name; otherwise the whole line is the
        // name, because `substringAfter` returns the full string when there is no comma. For
        // example, "Local,Channel A" becomes group "Local" named "Channel A" at
        // example.com/Channel A.ts.
        writeText("#EXTM3U\n" + lines.joinToString("") { line ->
            val name = line.substringAfter(',')
            "#EXTINF:-1${if (',' in line) " group-title=\"${line.substringBefore(',')}\"" else ""},$name\nhttp://example.com/$name.ts\n"
        })
    }.absolutePath

    private fun HomeViewModel.names() = uiState.value.filteredChannels.map { it.name }
    /**
     * `first` throws if no category has that name, which fails the test.
     */
    private fun HomeViewModel.category(name: String): Category = uiState.value.categories.first { it.name == name }
    /**
     * Selects the category and waits for exactly these names in this order.
     */
    private fun HomeViewModel.open(name: String, vararg expected: String) {
        selectCategory(category(name))
        await("$name lists ${expected.toList()}") { names() == expected.toList() }
    }

    @Test
    fun theLiveScreenBrowsesSearchesAndKeepsTheUsersChoices() {
        runBlocking { graph.preferencesRepository.setParentalControlLevel(1) }
        val demo = addM3u("Demo", "${server.baseUrl}/playlist.m3u")
        val viewModel = ViewModelProvider(ViewModelStore(), graph.viewModelFactory)[HomeViewModel::class.java].also { this.viewModel = it }
        // Three virtual categories come before the playlist's own three.
        await("categories") { viewModel.uiState.value.categories.size == 6 }
        assertEquals(
            listOf("Favorites", "Recent", "All Channels", "News", "Sports", "Movies & Kids"),
            viewModel.uiState.value.categories.map { it.name },
        )

        // All Channels is numbered in order and loads a page at a time.
        runBlocking {
            // 70 extra News channels with ids 9001 to 9070 and stored numbers 101 to 170.
            graph.database.channelDao().insertAll((1..70).map { ChannelEntity(id = 9000L + it, providerId = demo, name = "Extra $it", number = 100 + it, categoryId = viewModel.category("News").id, streamUrl = "http://x/$it") })
        }
        viewModel.selectCategory(viewModel.category("All Channels"))
        await("first page") { viewModel.uiState.value.filteredChannels.size == HomeViewModel.CHANNEL_PAGE_SIZE }
        assertTrue(viewModel.uiState.value.hasMoreChannels)
        // All Channels is numbered 1 to the page size by position, not by stored number.
        assertEquals((1..HomeViewModel.CHANNEL_PAGE_SIZE).toList(), viewModel.uiState.value.filteredChannels.map { it.number })
        viewModel.loadMoreChannels()
        // Loading one more page must bring the list to 78.
        await("second page") { viewModel.uiState.value.filteredChannels.size == 78 }
        // A channel with a guide id shows how far its current programme has run.
        await("now playing") { viewModel.uiState.value.filteredChannels.any { it.name == "Demo News" && it.programStartUtcMillis in 1..System.currentTimeMillis() } }

        viewModel.updateChannelSearchQuery("sport")
        // Lower-case "sport" finds both Sport channels, so matching ignores case. Motor TV, also
        // in Sports, is not matched.
        await("search") { viewModel.names() == listOf("Sport One", "Sport Two") }
        viewModel.updateChannelSearchQuery("")
        await("search cleared") { viewModel.uiState.value.channels.map { it.name }.containsAll(listOf("Demo News", "Kids Club", "World Report", "City Local")) }

        // Favourites, a new group, a hidden channel and a pinned category change the lists.
        val channels = viewModel.uiState.value.channels.associateBy { it.name }
        viewModel.addFavorite(channels.getValue("Demo News"))
        viewModel.addFavorite(channels.getValue("Kids Club"))
        // The dialog opened for World Report is the one the new group is created from, which is
        // why Evening later lists World Report.
        viewModel.onShowDialog(channels.getValue("World Report"))
        viewModel.createCustomGroup("Evening")
        viewModel.hideChannel(channels.getValue("City Local"))
        viewModel.toggleCategoryPinned(viewModel.category("Sports"))
        // The custom group sits after Recent, and pinned Sports moves ahead of News.
        await("group and pin") {
            viewModel.uiState.value.categories.map { it.name } ==
                listOf("Favorites", "Recent", "Evening", "All Channels", "Sports", "News", "Movies & Kids")
        }
        viewModel.open("Evening", "World Report")
        viewModel.selectCategory(viewModel.category("News"))
        // News fills a full page, and the hidden channel is left out.
        await("News without the hidden channel") {
            viewModel.names().size == HomeViewModel.CHANNEL_PAGE_SIZE && "City Local" !in viewModel.names() && "Demo News" in viewModel.names()
        }
        viewModel.open("Favorites", "Demo News", "Kids Club")
        viewModel.enterChannelReorderMode(viewModel.category("Favorites"))
        // Moving the first favourite down swaps the two.
        viewModel.moveChannelDown(viewModel.uiState.value.filteredChannels.first())
        await("reordered favourites") { viewModel.names() == listOf("Kids Club", "Demo News") }
        viewModel.exitChannelReorderMode()
        // Reopened after leaving reorder mode, the new order remains.
        viewModel.open("Favorites", "Kids Club", "Demo News")

        // Another M3U source shows its own channels.
        val file = File.createTempFile("list", ".m3u").apply {
            writeText("#EXTM3U\n#EXTINF:-1 tvg-id=\"a\" group-title=\"Local\",Channel A\nhttp://example.com/a.ts\n")
        }
        val local = addM3u("Local", "file://${file.absolutePath}")
        // Two options appear once the second provider has synced.
        await("both sources offered") { viewModel.uiState.value.liveSourceOptions.size == 2 }
        viewModel.switchLiveSource(ActiveLiveSource.ProviderSource(demo))
        await("demo categories") { viewModel.uiState.value.categories.any { it.name == "News" } }
        viewModel.switchLiveSource(ActiveLiveSource.ProviderSource(local))
        await("local categories") { viewModel.uiState.value.categories.any { it.name == "Local" } }
        viewModel.open("Local", "Channel A")
        // Only the selected source's categories are listed.
        assertFalse(viewModel.uiState.value.categories.any { it.name == "News" })
    }

    @Test
    fun aSourceSwitchListsTheNewSourcesChannels() {
        val local = addM3u("Local", playlist("Local,Channel A"))
        addM3u("Demo", "${server.baseUrl}/playlist.m3u")
        val viewModel = homeViewModel()
        await("demo categories") { viewModel.uiState.value.categories.any { it.name == "News" } }
        // All Channels is made the default category before the source switch below.
        viewModel.setDefaultCategory(viewModel.category("All Channels"))
        viewModel.selectCategory(viewModel.category("All Channels"))
        await("demo channels") { "Demo News" in viewModel.names() }
        viewModel.switchLiveSource(ActiveLiveSource.ProviderSource(local))
        await("local channels") { viewModel.names() == listOf("Channel A") }
    }

    @Test
    fun aLockedCategoryLocksItsChannels() {
        addM3u("Demo", "${server.baseUrl}/playlist.m3u")
        val viewModel = homeViewModel()
        await("categories") { viewModel.uiState.value.categories.any { it.name == "Sports" } }
        viewModel.toggleCategoryLocked(viewModel.category("Sports"))
        viewModel.selectCategory(viewModel.category("All Channels"))
        await("locked channels") {
            // Locking a category marks all three of its channels as protected, including in All
            // Channels.
            viewModel.uiState.value.channels.filter { it.isUserProtected }.map { it.name }.toSet() == setOf("Sport One", "Sport Two", "Motor TV")
        }
    }

    @Test
    fun aResyncKeepsTheLocks() {
        val demo = addM3u("Demo", "${server.baseUrl}/playlist.m3u")
        val viewModel = homeViewModel()
        await("categories") { viewModel.uiState.value.categories.any { it.name == "Sports" } }
        val sports = viewModel.category("Sports")
        viewModel.toggleCategoryLocked(sports)
        await("locked") { viewModel.category("Sports").isUserProtected }
        // A direct resync of the provider must keep the category lock and its channels' flags.
        runBlocking { graph.syncManager.syncProvider(demo) }
        assertSportsLocked(demo)
        // A portal's channels come back from its background index.
        val portal = runBlocking {
            val draft = Provider(name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = "${server.baseUrl}/c/", stalkerMacAddress = "00:1A:79:00:00:01")
            (graph.providerRepository.saveProvider(draft) as Result.Success).data
        }
        // The portal counts as indexed once three of its index jobs report SUCCESS.
        val indexed = { runBlocking { graph.database.xtreamIndexJobDao().getByProvider(portal).count { it.state == "SUCCESS" } == 3 } }
        await("portal indexed", indexed)
        runBlocking {
            // The lock is set through the repository before the portal resyncs.
            graph.channelRepository.setCategoryProtected(portal, graph.channelRepository.getCategories(portal).first().first { it.name == "Sports" }.id, true)
            graph.syncManager.syncProvider(portal)
        }
        await("portal indexed again", indexed)
        assertSportsLocked(portal)
    }

    private fun assertSportsLocked(providerId: Long) = runBlocking {
        val sports = graph.channelRepository.getCategories(providerId).first().first { it.name == "Sports" }
        assertTrue(sports.isUserProtected)
        // Checks the first page of 10: exactly three Sports channels, all protected.
        assertTrue(graph.channelRepository.getChannelsByCategoryPage(providerId, sports.id, 10).first().let { it.size == 3 && it.all { c -> c.isUserProtected } })
    }

    @Test
    fun countsShowTheChannelsListedInACombinedProfileAndWithoutGroups() {
        val demo = addM3u("Demo", "${server.baseUrl}/playlist.m3u")
        val plain = addM3u("Plain", playlist("One", "Two"))
        val viewModel = homeViewModel()
        // All Channels counts the Plain playlist's two channels.
        await("plain count") { viewModel.uiState.value.categories.firstOrNull { it.name == "All Channels" }?.count == 2 }
        val profile = runBlocking {
            graph.combinedM3uRepository.createProfile("Both").also { graph.combinedM3uRepository.addProvider(it, demo); graph.combinedM3uRepository.addProvider(it, plain) }
        }
        viewModel.switchLiveSource(ActiveLiveSource.CombinedM3uSource(profile))
        // The playlist without groups counts under All Channels only.
        await("combined counts") {
            // 10 is Demo's 3 + 3 + 2 grouped channels plus Plain's 2. Plain's channels have no
            // group, so they add to no named category.
            viewModel.uiState.value.categories.filterNot { it.isVirtual }.map { it.name to it.count } ==
                listOf("All Channels" to 10, "Movies & Kids" to 2, "News" to 3, "Sports" to 3)
        }
    }

    @Test
    fun switchingAMemberOfTheActiveProfileOffDropsItsRows() {
        val demo = addM3u("Demo", "${server.baseUrl}/playlist.m3u")
        val plain = addM3u("Plain", playlist("One", "Two"))
        val viewModel = homeViewModel()
        val profile = runBlocking {
            graph.combinedM3uRepository.createProfile("Both").also { graph.combinedM3uRepository.addProvider(it, demo); graph.combinedM3uRepository.addProvider(it, plain) }
        }
        viewModel.switchLiveSource(ActiveLiveSource.CombinedM3uSource(profile))
        await("combined count") { viewModel.uiState.value.categories.firstOrNull { it.name == "All Channels" }?.count == 10 }
        viewModel.selectCategory(viewModel.category("All Channels"))
        await("both members' rows") { viewModel.names().size == 10 }
        // Disabling Demo in the active profile must drop its 8 rows from the open list.
        runBlocking { graph.combinedM3uRepository.setProviderEnabled(profile, demo, false) }
        await("the plain playlist's rows") { viewModel.names().toSet() == setOf("One", "Two") }
    }

    @Test
    fun aRowOfVariantsIsNamedAsGroupedChannelNamesSays() {
        // The two names become one row, labelled by default as the base name and the variant.
        addM3u("Kids", playlist("Kinderkanal HD", "Kinderkanal SD"))
        val viewModel = homeViewModel()
        await("categories") { viewModel.uiState.value.categories.any { it.name == "All Channels" } }
        viewModel.open("All Channels", "Kinderkanal · HD")
        // CANONICAL shows the base name only, and ORIGINAL shows the chosen variant's own name.
        for ((mode, name) in listOf(GroupedChannelLabelMode.CANONICAL to "Kinderkanal", GroupedChannelLabelMode.ORIGINAL to "Kinderkanal HD")) {
            runBlocking { graph.preferencesRepository.setPreference(PreferencesKeys.GROUPED_CHANNEL_LABEL_MODE, mode.name) }
            await(name) { viewModel.names() == listOf(name) }
        }
    }

    @Test
    fun eachLiveVariantChoiceShowsTheVariantItsNameSays() {
        // Four variants share logical group "k", with error counts 0, 6, 1 and 2.
        val variants = listOf(
            ChannelEntity(id = 1, providerId = 1, name = "K", streamUrl = "", logicalGroupId = "k"),
            ChannelEntity(id = 2, providerId = 1, name = "K UHD", streamUrl = "", logicalGroupId = "k", errorCount = 6),
            ChannelEntity(id = 3, providerId = 1, name = "K SD", streamUrl = "", logicalGroupId = "k", errorCount = 1),
            ChannelEntity(id = 4, providerId = 1, name = "K FHD", streamUrl = "", logicalGroupId = "k", errorCount = 2),
        )
        // Observed heights are 2160 for UHD, 576 for SD and 1080 for FHD; the plain K has none.
        val seen = mapOf(2L to LiveChannelObservedQuality(2160, 1), 3L to LiveChannelObservedQuality(576, 1), 4L to LiveChannelObservedQuality(1080, 1))
        // Builds the grouped rows for one mode and returns the id of the single row's chosen
        // variant.
        val shown = { mode: LiveVariantPreferenceMode ->
            val settings = ChannelRepositoryImpl.ChannelPresentationSettings(
                ChannelNumberingMode.GROUP, LiveChannelGroupingMode.GROUPED, GroupedChannelLabelMode.ORIGINAL, mode, emptyMap(), seen,
            )
            graph.channelRepository.buildChannelsForRequestedIds(listOf(1, 2, 3, 4), variants, variants, settings).single().id
        }
        // One id per mode in the enum's declaration order: FHD, UHD, the plain K, then SD.
        assertEquals(listOf(4L, 2L, 1L, 3L), LiveVariantPreferenceMode.entries.map(shown))
    }
}
