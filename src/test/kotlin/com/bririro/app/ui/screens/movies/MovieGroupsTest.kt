package com.bririro.app.ui.screens.movies

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn

/** Waits for work that view models post to the main thread. */
internal fun waitFor(condition: () -> Boolean) {
    // The 20-second deadline is wall time; once it passes, check throws IllegalStateException with
    // the message below.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class MovieGroupsTest {
    private val server = ProviderStandIn().apply { start() }
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph

    @After
    fun stopServer() = server.stop()

    private fun moviesViewModel() = graph.run {
        MoviesViewModel(movieRepository, favoriteRepository, playbackHistoryRepository, preferencesRepository, providerRepository, getCustomCategories, getContinueWatching)
    }

    @Test
    fun aGroupCreatedFromAMoviesOptionsHoldsIt() {
        storePreferences {}
        graph.syncStandIn(server)
        val viewModel = moviesViewModel()
        // The categories must have loaded as well, since createGroup checks new names against
        // them.
        waitFor { viewModel.uiState.value.grouped["Drama"]?.size == 2 && viewModel.uiState.value.categories.isNotEmpty() }
        val movie = viewModel.uiState.value.grouped.getValue("Drama").first()
        // createGroup returns a string resource id, which the lambda turns into its text for the
        // asserts.
        val create = { name: String -> graph.context.getString(viewModel.createGroup(movie, name)) }
        // "drama" clashes with the built-in "Drama", so the name check ignores case.
        assertEquals("This name is used by a built-in category.", create("drama"))
        // " Weekend " is accepted and stored trimmed, as the "Weekend" row key below shows.
        assertEquals("Group created", create(" Weekend "))
        waitFor { viewModel.uiState.value.grouped["Weekend"]?.map { it.id } == listOf(movie.id) && viewModel.uiState.value.categories.any { it.name == "Weekend" } }
        // The check for an existing group also ignores case.
        assertEquals("A group with this name already exists.", create("weekend"))
    }

    @Test
    fun moviesAddedToAGroupShowAsItsRowAndKeepTheSavedOrder() {
        storePreferences {}
        val providerId = graph.syncStandIn(server)
        val viewModel = moviesViewModel()
        waitFor { viewModel.uiState.value.grouped["Drama"]?.size == 2 }
        val (first, second) = viewModel.uiState.value.grouped.getValue("Drama")
        // The group is made through the repository, so the wait below covers its trip into the
        // view model's categories.
        runBlocking { graph.favoriteRepository.createGroup(providerId, "Weekend", ContentType.MOVIE) }
        waitFor { viewModel.uiState.value.categories.any { it.name == "Weekend" } }
        val group = viewModel.uiState.value.categories.first { it.name == "Weekend" }
        viewModel.addToGroup(first, group)
        waitFor { viewModel.uiState.value.grouped["Weekend"]?.size == 1 }
        viewModel.addToGroup(second, group)
        // The membership may reach the state after the row shows the movie.
        waitFor { viewModel.uiState.value.grouped["Weekend"]?.size == 2 && viewModel.uiState.value.currentVodGroupMembership.isNotEmpty() }
        assertEquals(listOf(group.id), viewModel.uiState.value.currentVodGroupMembership)

        viewModel.enterReorder(group)
        viewModel.moveItem(0, 1)
        viewModel.saveReorder()
        waitFor { !viewModel.uiState.value.isReorderMode }
        assertEquals(listOf(second.id, first.id), viewModel.uiState.value.grouped.getValue("Weekend").map { it.id })
        // Favorites are read back under the negated category id; sorting by stored position shows
        // the saved order, second before first after moving index 0 to 1.
        val stored = runBlocking { graph.favoriteRepository.getFavoritesByGroup(-group.id).first() }
        assertEquals(listOf(second.id, first.id), stored.sortedBy { it.position }.map { it.contentId })
    }
}
