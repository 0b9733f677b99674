/*
 * Drives provider setup through MainActivity's Compose UI under Robolectric, one provider type or
 * flow per test, against a ProviderStandIn that runs for each test instance. A test fills the
 * form's text fields by position, picks a type by clicking its label, saves, and then polls the
 * database through the app graph until the save and the sync have landed. The save finishes on a
 * main-thread coroutine, so the polling helper idles the main looper before every check.
 * Assertions then read the providers, channels, movies, categories, series, index jobs and guide
 * programmes that the sync stored.
 */
package com.bririro.app.ui.screens.provider

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import androidx.datastore.preferences.core.edit
import com.bririro.data.preferences.dataStore
import com.bririro.app.di.appGraph
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProviderSetupTest {
    /**
     * Launches MainActivity for each test; the activity and its appGraph are read through this
     * rule.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Started when JUnit creates the test instance, so each test has its own running server and
     * base URL.
     */
    private val server = ProviderStandIn().apply { start() }
    /**
     * A getter, so each read uses the graph of the activity that is current at that moment.
     */
    private val graph get() = compose.activity.appGraph

    @After
    fun stopServer() = server.stop()

    // The start reads the stored providers before it picks provider setup.
    private fun fill(vararg values: String) {
        // Waits until editable fields exist, then types each value into the field at the same
        // position in screen order. Called with no values it only waits, which the tests do before
        // switching the provider type.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        values.forEachIndexed { index, value -> compose.onAllNodes(hasSetTextAction())[index].performTextInput(value) }
    }

    /**
     * Scrolls first because the target may lie below the visible part of the form.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun save() = click("Save")

    // The save resumes on the main thread's coroutine, which runs once its looper does.
    private fun waitFor(condition: suspend () -> Boolean) = compose.waitUntil(30_000) {
        // Idles the main looper before each check, then runs the suspend condition while blocking;
        // the wait gives up after 30 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { condition() }
    }

    /**
     * Returns the DAO's flow of raw channel counts; callers read only its first value.
     */
    private fun channelCount(providerId: Long) = graph.database.channelDao().getRawCount(providerId)

    @Test
    fun anXtreamProviderIsCheckedSavedActiveAndSynced() {
        // The failure test later sends the same values with a different password, which the server
        // refuses.
        fill("Demo", server.baseUrl, "demo", "demo")
        // Tabs that an earlier test stored (DataStore outlives a test's app) give way to the default ones.
        runBlocking { graph.preferencesRepository.context.dataStore.edit { it.clear() } }
        save()
        // The provider counts as synced once lastSyncedAt is above zero; singleOrNull keeps the
        // wait going while there is no provider or more than one.
        waitFor { graph.providerDao.getAllSync().singleOrNull()?.lastSyncedAt?.let { it > 0 } == true }
        val provider = runBlocking { graph.providerDao.getAllSync().single() }
        assertEquals(ProviderType.XTREAM_CODES, provider.type)
        assertTrue(provider.isActive)
        // The stored password differs from the typed one yet decrypts back to it, which shows the
        // form saves it encrypted.
        assertNotEquals("demo", provider.password)
        assertEquals("demo", graph.credentialCrypto.decryptIfNeeded(provider.password))
        runBlocking {
            assertEquals(8, channelCount(provider.id).first())
            assertEquals(5, graph.database.movieDao().getByProvider(provider.id).first().size)
            assertEquals(3, graph.database.categoryDao().getCount(provider.id, ContentType.LIVE))
            // Series are counted with raw SQL on the series table rather than through a DAO.
            graph.database.query("SELECT COUNT(*) FROM series WHERE providerId = ?", arrayOf(provider.id)).use {
                it.moveToFirst()
                assertEquals(2, it.getInt(0))
            }
        }
        // The earlier wait covers only lastSyncedAt, so the guide gets its own wait: a programme
        // for the listed channel id anywhere between 0 and Long.MAX_VALUE.
        waitFor { graph.database.programDao().getForChannels(provider.id, listOf("demonews.st"), 0, Long.MAX_VALUE).first().isNotEmpty() }
        // After the save the app moves on to the Live TV screen.
        compose.awaitText("Live TV")
    }

    @Test
    fun anM3uProviderComesFromAPlaylistUrl() {
        // With no values this only waits for the form; the fields for the chosen type are filled
        // after the click.
        fill()
        click("M3U URL")
        fill("Playlist", "${server.baseUrl}/playlist.m3u")
        save()
        // The playlist from the server yields the same 8 channels as the Xtream catalogue.
        waitFor { graph.providerDao.getAllSync().firstOrNull()?.let { channelCount(it.id).first() == 8 } == true }
    }

    @Test
    fun anM3uProviderComesFromAnImportedFile() {
        // A one-entry playlist whose group title contains a comma, written to a temporary file.
        val file = File.createTempFile("list", ".m3u").apply {
            writeText("#EXTM3U\n#EXTINF:-1 tvg-id=\"a\" group-title=\"News, local\",Channel A\nhttp://example.com/a.ts\n")
        }
        fill()
        click("M3U file")
        fill("From file")
        click("Choose file")
        // The file picker never runs: Robolectric records the started activity, and its result is
        // handed back with the temporary file's URI.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The button label changes once a file has been chosen, so this wait confirms the result
        // reached the form before Save is pressed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Choose another file", substring = true).fetchSemanticsNodes().isNotEmpty() }
        save()
        waitFor { graph.providerDao.getAllSync().firstOrNull()?.let { channelCount(it.id).first() == 1 } == true }
        val provider = runBlocking { graph.providerDao.getAllSync().single() }
        // The saved playlist URL must point under the activity's own files directory, whatever URI
        // the picker returned.
        assertTrue(provider.m3uUrl.startsWith("file://${compose.activity.filesDir}"))
    }

    @Test
    fun eachFailureShowsItsOwnMessage() {
        // Waits up to 30 seconds for the message to appear anywhere on screen.
        fun expect(message: String) = compose.waitUntil(30_000) {
            compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty()
        }
        fill("Demo", server.baseUrl, "demo", "wrong")
        save()
        expect("The server refused the username or password.")
        // Field 1 holds the server URL; port 1 on the loopback address is expected to refuse the
        // connection.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("http://127.0.0.1:1")
        save()
        expect("The server refused the connection. Check the server URL and port.")
        click("M3U URL")
        // After switching to M3U URL, field 1 gets the guide's address, so the download works but
        // the XML content is rejected by the playlist parser.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("${server.baseUrl}/epg.xml")
        save()
        expect("The file is not an M3U playlist")
        // None of the three failures may leave a provider behind.
        assertTrue(runBlocking { graph.providerDao.getAllSync().isEmpty() })
    }

    @Test
    fun aPhoneSendsTheDetailsThatTheFormSaves() {
        fill()
        click("Start pairing")
        val address = compose.onAllNodes(hasText("http://", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].single().text }.single { it.endsWith("/") }
        // The form a phone would post, with an empty m3u field for an Xtream provider.
        val form = FormBody.Builder().add("type", "xtream").add("name", "From phone").add("server", server.baseUrl)
            .add("username", "demo").add("password", "demo").add("m3u", "").build()
        OkHttpClient().newCall(Request.Builder().url(address).post(form).build()).execute().close()
        // The sent name appearing on screen shows the details reached the form; they are stored
        // only when Save is pressed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("From phone")).fetchSemanticsNodes().isNotEmpty() }
        save()
        waitFor { graph.providerDao.getAllSync().singleOrNull()?.name == "From phone" }
    }

    @Test
    fun aStalkerPortalIsCheckedByItsMacAndIndexedInTheBackground() {
        fill()
        click("Stalker portal")
        // The first MAC is one the portal refuses; field 2, the MAC, is then replaced by an
        // accepted one typed in lower case.
        fill("Portal", "${server.baseUrl}/c/", "00:1A:79:00:00:99")
        save()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("The portal does not accept this MAC address.").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("00:1a:79:00:00:01")
        save()
        // Portal content is indexed by background jobs; the wait ends when three of this
        // provider's jobs report SUCCESS.
        waitFor {
            graph.providerDao.getAllSync().singleOrNull()?.let { provider ->
                graph.database.xtreamIndexJobDao().getByProvider(provider.id).count { it.state == "SUCCESS" } == 3
            } == true
        }
        val provider = runBlocking { graph.providerDao.getAllSync().single() }
        assertEquals(ProviderType.STALKER_PORTAL, provider.type)
        // The MAC is stored in upper case whatever case was typed.
        assertEquals("00:1A:79:00:00:01", provider.stalkerMacAddress)
        runBlocking {
            // Two channels a page: every page of every category is read, the "All" list only once.
            assertEquals(8, channelCount(provider.id).first())
            assertEquals(5, graph.database.movieDao().getByProvider(provider.id).first().size)
        }
        // The guide for a portal channel is looked up under channel id 101.
        waitFor { graph.database.programDao().getForChannels(provider.id, listOf("101"), 0, Long.MAX_VALUE).first().isNotEmpty() }
    }

    @Test
    fun aJellyfinServerIsAddedByQuickConnect() {
        fill()
        click("Jellyfin")
        fill("Media", server.baseUrl)
        click("Connect with Quick Connect")
        // Quick Connect asks for no password: the app shows a code and waits for it to be
        // approved.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Quick Connect code:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The code is the part of the label after ": ".
        val code = compose.onAllNodesWithText("Quick Connect code:", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text.substringAfter(": ")
        // Approving the code with a direct POST to the server lets the waiting app finish sign-in
        // and save the provider without Save being pressed.
        val approve = Request.Builder().url("${server.baseUrl}/QuickConnect/Authorize?code=$code").post(FormBody.Builder().build()).build()
        OkHttpClient().newCall(approve).execute().close()
        waitFor { graph.providerDao.getAllSync().singleOrNull()?.let { it.lastSyncedAt > 0L && graph.database.movieDao().getByProvider(it.id).first().size == 5 } == true }
        val provider = runBlocking { graph.providerDao.getAllSync().single() }
        // Series get their own wait through the DAO flow and are then counted again with raw SQL.
        waitFor { graph.database.seriesDao().getRawCount(provider.id).first() == 2 }
        assertEquals(ProviderType.JELLYFIN, provider.type)
        assertTrue(provider.isActive)
        runBlocking {
            graph.database.query("SELECT COUNT(*) FROM series WHERE providerId = ?", arrayOf(provider.id)).use {
                it.moveToFirst()
                assertEquals(2, it.getInt(0))
            }
        }
    }
}
