package com.bririro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.bririro.app.di.appGraph
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.domain.model.ProviderType
import com.bririro.data.preferences.dataStore
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import java.text.NumberFormat
import android.os.Looper
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The stored landing tab is written before the activity starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                storePreferences {
                    setAppTopLevelDestinations(listOf(AppTopLevelDestination.LIVE_TV, AppTopLevelDestination.EPG))
                    setAppLandingDestination(AppLandingDestination.EPG)
                }
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun startLandsOnTheStoredTabAndTheTabsNavigate() {
        compose.awaitText("Guide").assertIsSelected()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Settings").assertIsSelected()
        compose.onNodeWithText("Home").assertDoesNotExist()
    }

    @Test
    fun theStoredLanguageBecomesTheAppsLocale() {
        compose.awaitText("Guide")
        runBlocking { compose.activity.appGraph.preferencesRepository.setPreference(PreferencesRepository.PreferencesKeys.APP_LANGUAGE, "de") }
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.activity.resources.configuration.locales[0].language == "de"
        }
        // Numbers follow it.
        assertEquals("1.234,5", NumberFormat.getInstance().format(1234.5))
    }
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch(uri: String) = storePreferences {}.let { ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri), ApplicationProvider.getApplicationContext(), MainActivity::class.java),
    ) }

    @Test
    fun aDeepLinkOpensItsRouteAndABadPlayerRequestGoesBack() {
        launch("bririro://movies?sort=name").use {
            compose.awaitText("Movies").assertIsSelected()
        }
        launch("bririro://player?channelId=5&providerId=1").use {
            // The player hides the tabs once the start has read the database.
            repeat(20) { Thread.sleep(100); compose.waitForIdle() }
            compose.onNodeWithText("Home").assertDoesNotExist()
        }
        launch("bririro://player?channelId=oops&providerId=1").use {
            compose.awaitText("Home").assertIsSelected()
        }
    }
}

/**
 * Starts a test from the default preferences (DataStore outlives a test's app) plus [block]'s
 * changes, with a provider stored so that the start opens the tabs rather than provider setup.
 */
fun storePreferences(block: suspend PreferencesRepository.() -> Unit) = runBlocking {
    val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph
    graph.providerDao.insert(ProviderEntity(name = "Stored", type = ProviderType.M3U, m3uUrl = "http://127.0.0.1/list.m3u", isActive = true))
    graph.preferencesRepository.run {
        context.dataStore.edit { it.clear() }
        block()
    }
}

/** The start reads the database and preferences off the main thread, so a screen shows a moment later. */
fun ComposeTestRule.awaitText(text: String): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(text)
}
