package com.bririro.app.ui.screens.movies

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import com.bririro.app.di.AppGraph
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.VodVariantPreferenceMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import stubs.server.ProviderStandIn
import java.io.File

/** Stores the stand-in's account as the active Xtream provider and syncs its catalog. */
internal fun AppGraph.syncStandIn(server: ProviderStandIn): Long = runBlocking {
    // The password is stored through credentialCrypto.encrypt, and isActive makes this the
    // provider that the screens show.
    val id = providerDao.insert(
        ProviderEntity(name = "Stand-in", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo",
            password = credentialCrypto.encrypt("demo"), isActive = true),
    )
    // This runs inside runBlocking, so the id is returned only after syncProvider returns.
    syncManager.syncProvider(id)
    id
}

/** Hides the active provider's categories of [type] named [names], and shows the others. */
internal fun AppGraph.hideCategories(type: ContentType, vararg names: String) = runBlocking {
    // Throws NoSuchElementException when no provider is active.
    val providerId = providerDao.getAllSync().first { it.isActive }.id
    // MOVIE reads movie categories and every other type reads series categories; only the first
    // emission is used.
    val categories = (if (type == ContentType.MOVIE) movieRepository.getCategories(providerId) else seriesRepository.getCategories(providerId)).first()
    // The stored set is replaced rather than added to. Names must match exactly, and passing no
    // names gives an empty set, which shows every category.
    preferencesRepository.setHiddenCategoryIds(providerId, type, categories.filter { it.name in names }.map { it.id }.toSet())
}

/** Starts the app on [tab] with the stand-in's provider synced. */
internal fun startedOn(tab: AppTopLevelDestination, server: ProviderStandIn, afterSync: AppGraph.(Long) -> Unit = {}): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            storePreferences {
                setAppTopLevelDestinations(listOf(AppTopLevelDestination.MOVIES, AppTopLevelDestination.SERIES, AppTopLevelDestination.DOWNLOADS))
                // The landing destination is looked up by the tab's name, so valueOf throws
                // IllegalArgumentException for a tab that has no landing entry of the same name.
                setAppLandingDestination(AppLandingDestination.valueOf(tab.name))
            }
            val graph = androidx.test.core.app.ApplicationProvider.getApplicationContext<com.bririro.app.BririRoApplication>().appGraph
            // afterSync receives the synced provider's id before base.evaluate runs the wrapped
            // rules and the test.
            graph.afterSync(graph.syncStandIn(server))
            base.evaluate()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    private val server = ProviderStandIn().apply { start() }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(startedOn(AppTopLevelDestination.MOVIES, server)).around(compose)

    @After
    fun stopServer() = server.stop()

    /**
     * Takes the first node with the text and scrolls it into view before clicking, because the
     * lists scroll.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performScrollTo().performClick()

    @Test
    fun theLibraryListsCategoriesWithRowsSearchesAndFavourites() {
        // The category row's title carries its movie count.
        compose.awaitText("Action (3)")
        // Hiding another category in its place shows a hidden one again.
        compose.activity.appGraph.hideCategories(ContentType.MOVIE, "Action")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Action (3)").fetchSemanticsNodes().isEmpty() }
        compose.activity.appGraph.hideCategories(ContentType.MOVIE, "Drama")
        compose.awaitText("Action (3)")
        compose.activity.appGraph.hideCategories(ContentType.MOVIE)
        compose.awaitText("Fast Road")
        // A long press opens the movie's options.
        compose.onAllNodesWithText("Quiet Fields")[0].performScrollTo().performTouchInput { longClick() }
        compose.awaitText("Add to Favorites")
        // The options take no press in their first half second.
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("Add to Favorites").performClick()
        // A favourite is shown with a star before its name.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("★ Quiet Fields").fetchSemanticsNodes().isNotEmpty() }
        // The search field is the only node that takes text. Typing "letters" narrows the rows, so
        // Fast Road goes and Letters Home stays.
        compose.onNode(hasSetTextAction()).performTextInput("letters")
        compose.awaitText("Letters Home")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Fast Road").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theDetailOffersResumeOnceThePlayerStoresAPosition() {
        compose.awaitText("Fast Road")
        click("Fast Road")
        compose.awaitText("Play")
        val graph = compose.activity.appGraph
        // The movie is found by name among the active provider's movies, for its id and provider
        // id.
        val movie = runBlocking { graph.database.movieDao().getByProvider(graph.providerDao.getAllSync().first { it.isActive }.id).first() }.first { it.name == "Fast Road" }
        // This records 60 seconds into a 6,120,000 ms (102-minute) movie; the open detail turns
        // Play into Resume without being reopened.
        runBlocking { graph.playbackHistoryRepository.recordPlayback(PlaybackHistory(movie.id, ContentType.MOVIE, movie.providerId, resumePositionMs = 60_000, totalDurationMs = 6_120_000)) }
        compose.awaitText("Resume")
    }

    @Test
    fun theVersionsOfAMovieAreOneTitleWhoseDetailKeepsThePickedVersion() {
        val versions = ProviderStandIn(catalog = File("src/test/resources/versions.json")).apply { start() }
        val graph = compose.activity.appGraph
        val providerId = graph.syncStandIn(versions)
        // Reads the names in the fresh-movies preview, limited to 10, which shows one version of
        // the title.
        val shown = { runBlocking { graph.movieRepository.getFreshPreview(providerId, 10).first() }.map { it.name } }
        compose.awaitText("Filme (1)")
        // single throws unless exactly one of the two names is missing from the preview.
        val other = listOf("Nebelnacht", "Nebelnacht (4K)").single { it !in shown() }
        compose.awaitText(shown().single())
        click(shown().single())
        compose.awaitText("Versions")
        click(other)
        // waitFor is the helper from MovieGroupsTest in this package; the preview now names the
        // version that was picked.
        waitFor { shown() == listOf(other) }
        versions.stop()
    }

    @Test
    fun eachMovieVersionChoicePicksTheVersionItsNameSays() {
        val versions = ProviderStandIn(catalog = File("src/test/resources/versions.json")).apply { start() }
        val graph = compose.activity.appGraph
        val providerId = graph.syncStandIn(versions)
        val ids = runBlocking { graph.database.movieDao().getByProvider(providerId).first() }.associate { it.name to it.id }
        // The 4K version came a week later and failed when last played; the other played.
        runBlocking {
            graph.preferencesRepository.recordVodVariantSuccess(ids.getValue("Nebelnacht"))
            graph.preferencesRepository.recordVodVariantFailure(ids.getValue("Nebelnacht (4K)"))
        }
        // Sets the mode, reads the page's single title and strips the shared base name. That
        // leaves "" for the plain version and " (4K)" for the other.
        val shown = { mode: VodVariantPreferenceMode ->
            runBlocking { graph.preferencesRepository.setPreference(PreferencesKeys.VOD_VARIANT_PREFERENCE_MODE, mode.name) }
            runBlocking { graph.movieRepository.getMoviesPage(providerId, null, 10).first() }.single().name.removePrefix("Nebelnacht")
        }
        // The six modes are mapped in declaration order, each judged with the success and failure
        // recorded above.
        assertEquals(listOf("", " (4K)", "", " (4K)", " (4K)", ""), VodVariantPreferenceMode.entries.map(shown))
        versions.stop()
    }

    @Test
    fun theClassicLayoutLeavesOutTheLensRows() {
        compose.awaitText("New movies")
        // The view mode is stored as its name, "CLASSIC"; the "New movies" row goes while the
        // category rows stay.
        runBlocking { compose.activity.appGraph.preferencesRepository.setPreference(PreferencesKeys.VOD_VIEW_MODE, "CLASSIC") }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("New movies").fetchSemanticsNodes().isEmpty() }
        compose.awaitText("Action (3)")
    }

    @Test
    fun aDownloadedMovieIsListedPlaysAndIsDeleted() {
        compose.awaitText("Fast Road")
        click("Fast Road")
        // "Related" shows that the detail has loaded before Download is pressed.
        compose.awaitText("Related")
        click("Download")
        val graph = compose.activity.appGraph
        // Polls the download manager until its single download reports COMPLETED. singleOrNull
        // yields null, and the wait goes on, while there are no downloads or several.
        compose.waitUntil(10_000) { runBlocking { graph.downloadManager.getDownloads().first().singleOrNull()?.status == "COMPLETED" } }
        click("Back")
        compose.awaitText("Downloads").performClick()
        compose.awaitText("Fast Road")
        compose.awaitText("Downloaded")
        // The stored URI is turned into a file path; !! throws when the URI has no path part.
        val file = java.io.File(android.net.Uri.parse(runBlocking { graph.database.downloadDao().getAll().first().single().fileUri }).path!!)
        assertEquals(true, file.length() > 0)
        click("Delete")
        compose.awaitText("Delete download")
        // Index 1 is the dialog's confirm button, while index 0 is the row's Delete.
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.awaitText("No downloads")
        // Deleting removes both the database row and the file it pointed to.
        assertEquals(0, runBlocking { graph.database.downloadDao().getAll().first().size })
        assertEquals(false, file.exists())
    }
}
