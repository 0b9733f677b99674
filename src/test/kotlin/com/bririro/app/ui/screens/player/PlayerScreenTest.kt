package com.bririro.app.ui.screens.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import stubs.server.ProviderStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val server = ProviderStandIn().apply { start() }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                storePreferences {
                    setAppTopLevelDestinations(listOf(AppTopLevelDestination.LIVE_TV, AppTopLevelDestination.SETTINGS))
                    setAppLandingDestination(AppLandingDestination.LIVE_TV)
                }
                base.evaluate()
            }
        }
    }).around(compose)

    @After
    fun stopServer() = server.stop()

    // The player's rows and buttons are on screen; only Home's lists scroll.
    private fun click(text: String) = compose.awaitText(text).performClick()

    private fun press(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    @Test
    fun aChannelFromHomePlaysZapsAndSwitchesFromTheChannelListAndRecentChannels() {
        val graph = compose.activity.appGraph
        runBlocking {
            graph.providerRepository.saveProvider(
                Provider(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo", password = "demo"),
            )
            compose.waitUntil(30_000) { runBlocking { graph.providerDao.getAllSync().any { it.name == "Demo" && it.lastSyncedAt > 0 } } }
        }
        click("News")
        click("Demo News")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Settings")).fetchSemanticsNodes().isEmpty() }
        press(Key.DirectionCenter)
        click("Diagnostics")
        compose.awaitText("READY")
        press(Key.Back)
        press(Key.DirectionUp)
        compose.awaitText("World Report")
        press(Key.DirectionCenter)
        click("Channels")
        click("City Local")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Channels")).fetchSemanticsNodes().isEmpty() }
        press(Key.DirectionCenter)
        click("Recent channels")
        click("World Report")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Recent channels")).fetchSemanticsNodes().isEmpty() }
        compose.awaitText("World Report")
    }
}
