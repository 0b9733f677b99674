/*
 * Drives MainActivity through Compose. A rule chain first starts the server, stores preferences
 * and syncs a provider with saved and watched items, and only then lets the compose rule launch
 * the activity, so Home opens with data already present. The single test then goes from Home to
 * Saved, promotes a group to Home, goes back and opens a channel from that shelf into the player.
 */
package com.bririro.app.ui.screens.favorites

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.app.ui.screens.dashboard.syncedProviderWithSavedItems
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import stubs.server.ProviderStandIn

@RunWith(RobolectricTestRunner::class)
class FavoritesScreenTest {
    /**
     * Wrapped innermost by `around(compose)`, so the activity launches only inside
     * `base.evaluate()`, after the seeding.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val server = ProviderStandIn()

    // The provider is synced and the items saved and watched before the app starts on Home.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            // The order matters: the server must be running before the sync reads from it, and the
            // data must be stored before the activity starts. The `finally` stops the server even
            // when the test fails.
            override fun evaluate() {
                server.start()
                try {
                    storePreferences {}
                    ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph.syncedProviderWithSavedItems(server)
                    base.evaluate()
                } finally {
                    server.stop()
                }
            }
        }
    }).around(compose)

    // A card in a shelf's row may lie outside the window, so the click goes through its semantics action.
    private fun click(text: String) = compose.awaitText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun savedItemsHistoryAndAPromotedGroupReachTheDashboard() {
        compose.awaitText("Sport One")
        click("Saved")
        compose.awaitText("Harbor Lights")
        compose.awaitText("The Storm")
        compose.awaitText("City Local")
        // The group row shows its name and saved count.
        compose.awaitText("Evening · 1 saved")
        // Promoting the group flips its action label, which the next wait checks.
        click("Show on Home")
        compose.awaitText("Remove from Home")
        // The back dispatcher is driven on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back on Home, the promoted group now shows as a shelf.
        compose.awaitText("Evening")
        click("Motor TV")
        // The player route hides the tabs.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Settings")).fetchSemanticsNodes().isEmpty() }
        // The Home tab label is gone along with the tabs.
        compose.onNodeWithText("Home").assertDoesNotExist()
    }
}
