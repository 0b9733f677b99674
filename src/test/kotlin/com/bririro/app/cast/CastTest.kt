/*
 * Tests Cast requests and the Plugins tab under Robolectric. installRewritePlugin makes the
 * package manager resolve the plugin action to UrlRewritePluginStandIn and makes a bind to that
 * component return the binder of a service Robolectric created, so the app's plugin lookup finds
 * it; the cast test and the tab test both call it before acting. The cast test runs the
 * coordinator on an IO coroutine while the test thread moves the main looper, where the plugin's
 * reply is delivered. The refusal test only calls the request factory. PluginsTabTest stores the
 * visible tabs in an outer rule so they are in place before MainActivity starts.
 */
package com.bririro.app.cast

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.MainActivity
import com.bririro.app.R
import com.bririro.app.awaitText
import com.bririro.app.di.appGraph
import com.bririro.app.plugins.BririRoPluginManager
import com.bririro.app.storePreferences
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.StreamInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.cast.CastReceiverStandIn
import stubs.plugins.UrlRewritePluginStandIn
import stubs.server.ProviderStandIn
import java.time.Duration

/** Registers the plugin stand-in as an installed plugin that rewrites Cast URLs. */
internal fun installRewritePlugin(context: Application) {
    // One ComponentName feeds both the resolve entry and the bind mapping, so the service that
    // discovery reports is the one a bind reaches.
    val component = ComponentName(context, UrlRewritePluginStandIn::class.java)
    val service = ServiceInfo().apply {
        packageName = component.packageName
        name = component.className
        nonLocalizedLabel = "URL rewrite stand-in"
        applicationInfo = context.applicationInfo
        // The capability string sits in the service meta-data under META_CAPABILITIES;
        // "cast.rewriteUrl" is what marks this plugin as one that rewrites Cast URLs.
        metaData = Bundle().apply { putString(BririRoPluginManager.META_CAPABILITIES, "cast.rewriteUrl") }
    }
    // A query for the ACTION_PLUGIN intent now returns this ResolveInfo, whose serviceInfo carries
    // the label the Plugins tab test looks for.
    shadowOf(context.packageManager).addResolveInfoForIntent(Intent(BririRoPluginManager.ACTION_PLUGIN), ResolveInfo().apply { serviceInfo = service })
    // setupService runs the service's creation before onBind, and the binder it returns is handed
    // to any bindService call for this component.
    shadowOf(context).setComponentNameAndServiceForBindService(
        component,
        Robolectric.setupService(UrlRewritePluginStandIn::class.java).onBind(Intent()),
    )
}

@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val graph = context.appGraph

    // The plugin's reply arrives through the main looper, which this thread moves on.
    private fun <T> await(block: suspend () -> T): T {
        // The block runs on Dispatchers.IO so the test thread stays free to run the main looper;
        // awaiting it directly on this thread would block the very looper the reply needs.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            // Each pass moves the main looper's clock 20 ms forward and runs what falls due, so
            // delayed posts fire too; the 5 ms sleep leaves the IO thread time to work. There is
            // no deadline, so a block that never completes keeps the loop going.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // The result is already complete here, so runBlocking only returns its value or rethrows
        // the exception the block ended with.
        return runBlocking { result.await() }
    }

    @Test
    fun aChannelIsCastWithTheUrlThePluginRewrote() {
        val server = ProviderStandIn().apply { start() }
        installRewritePlugin(context)
        val url = server.baseUrl + "/live/demo/demo/101.ts"
        // The cast to Ready makes the test fail with a ClassCastException if the factory refuses
        // this live channel.
        val request = graph.castMediaRequestFactory.create(StreamInfo(url), "Demo News", isLive = true) as CastMediaRequestResult.Ready
        val coordinator = graph.castPlaybackCoordinatorFactory.get()
        await { coordinator.cast(request.request) }

        // The expected request is the factory's one with "?token=" and TOKEN appended to the URL,
        // e.g. ".../live/demo/demo/101.ts?token=" followed by the token.
        val rewritten = request.request.copy(url = "$url?token=${UrlRewritePluginStandIn.TOKEN}")
        // The first event must be Started with the rewritten request and, beside it, the URL as it
        // was before the plugin changed it.
        assertEquals(CastPlaybackEvent.Started(rewritten, url), runBlocking { coordinator.events.first() })
        // The receiver from the graph is cast to CastReceiverStandIn to read the request it ended
        // up playing.
        assertEquals(rewritten, (graph.castReceiver as CastReceiverStandIn).playing)
        server.stop()
    }

    @Test
    fun whatOnlyThisAppCanAddToARequestRefusesTheCast() {
        val factory = graph.castMediaRequestFactory
        // The cast to Unsupported fails the test if any of these inputs yields a Ready request.
        fun refusal(info: StreamInfo) = (factory.create(info, "Item", isLive = false) as CastMediaRequestResult.Unsupported).messageResId
        // Each case changes one thing from a plain http URL and expects the message naming it: a
        // file URL, an rtmp scheme, a header, a user agent, a proxy, and last an .avi file with
        // nothing else set.
        assertEquals(R.string.cast_local_url_unsupported, refusal(StreamInfo("file:///sdcard/Movies/a.mp4")))
        assertEquals(R.string.cast_protocol_unsupported, refusal(StreamInfo("rtmp://example.com/live/a.ts")))
        assertEquals(R.string.cast_headers_unsupported, refusal(StreamInfo("http://example.com/a.mp4", headers = mapOf("Referer" to "x"))))
        assertEquals(R.string.cast_user_agent_unsupported, refusal(StreamInfo("http://example.com/a.mp4", userAgent = "Box")))
        assertEquals(R.string.cast_proxy_unsupported, refusal(StreamInfo("http://example.com/a.mp4", proxyHost = "10.0.0.1", proxyPort = 8080)))
        assertEquals(R.string.cast_stream_unsupported, refusal(StreamInfo("http://example.com/a.avi")))
    }
}

@RunWith(RobolectricTestRunner::class)
class PluginsTabTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The tabs are stored before the activity starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The outer rule runs before the compose rule launches the activity, so these two
                // tabs are what MainActivity reads on start.
                storePreferences { setAppTopLevelDestinations(listOf(AppTopLevelDestination.LIVE_TV, AppTopLevelDestination.PLUGINS)) }
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun thePluginsTabListsTheInstalledPlugins() {
        // The plugin is installed after the activity is up; the test expects the tab to list it
        // once opened, so the list must not be fixed at launch.
        installRewritePlugin(compose.activity.application)
        compose.awaitText("Plugins").performClick()
        compose.awaitText("URL rewrite stand-in")
    }
}
