/*
 * Checks the rules under provider setup one component at a time, without the UI. The playlist and
 * guide parsers get inline text, the credential crypto and provider repository come from the
 * application's dependency graph, and the setup view model is built by hand to test only its error
 * messages. Only the duplicate-account test starts a ProviderStandIn, because the repository has
 * to reach a server to check the account.
 */
package com.bririro.app.ui.screens.provider

import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.appGraph
import com.bririro.app.pairing.PhonePairingServer
import com.bririro.data.epg.XmltvParser
import com.bririro.data.epg.XmltvProgramme
import com.bririro.data.remote.m3u.M3uParseException
import com.bririro.data.remote.m3u.M3uParser
import com.bririro.data.remote.xtream.XtreamNetworkException
import com.bririro.data.remote.xtream.XtreamRequestException
import com.bririro.data.security.CredentialDecryptionException
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ProviderStandIn
import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException
import java.util.zip.GZIPOutputStream
import javax.net.ssl.SSLPeerUnverifiedException

/** The rules under provider setup: playlist and guide parsing, stored passwords, error messages, duplicates. */
@RunWith(RobolectricTestRunner::class)
class ProviderRulesTest {
    /**
     * The dependency graph of the application that Robolectric starts; the crypto and repository
     * used below come from it.
     */
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph

    @Test
    fun m3uEntriesTakeTheirAttributesAndTheNameAfterTheQuotedValues() {
        // The group title and the name after the attributes both contain a comma, so the name has
        // to be taken after the quoted values and not at the first comma. The second URL has no
        // #EXTINF line before it, which is why exactly one entry is expected.
        val playlist = M3uParser.parse(
            """
            #EXTM3U url-tvg="http://guide/epg.xml"
            #EXTINF:-1 tvg-id="one" tvg-logo="" group-title="News, local",One, the first
            http://streams/1.ts
            http://streams/orphan.ts
            """.trimIndent().reader().buffered(),
        )
        assertEquals("http://guide/epg.xml", playlist.epgUrl)
        val entry = playlist.entries.single()
        // An empty tvg-logo comes back as null, while the comma inside group-title stays part of
        // the group.
        assertEquals(listOf("One, the first", "one", null, "News, local"), listOf(entry.name, entry.tvgId, entry.logo, entry.group))
        // XML input is rejected with M3uParseException rather than being read as a playlist
        // without entries.
        assertThrows(M3uParseException::class.java) { M3uParser.parse("<tv></tv>".reader().buffered()) }
    }

    @Test
    fun guideTimesKeepTheirOffsetAndGzippedGuidesAreRead() {
        // The first programme carries a +0200 offset, so its start and stop in milliseconds lie
        // two hours before the same clock times read as UTC, and they are 3,600,000 ms apart. The
        // second programme has no stop attribute.
        val xml = """<tv><programme start="20260101120000 +0200" stop="20260101130000 +0200" channel="one"><title>Noon</title></programme>
            <programme start="20260101130000 +0000" channel="one"><title>No end</title></programme></tv>"""
        // The parser receives only a stream of gzip bytes, with no file name or header, so it has
        // to recognise the compression from the content itself.
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml.toByteArray()) } }.toByteArray()
        val programmes = mutableListOf<XmltvProgramme>()
        XmltvParser.parse(gzipped.inputStream()) { programmes += it }
        // Only the programme with both times reaches the callback, and its third field is null.
        assertEquals(listOf(XmltvProgramme("one", "Noon", null, 1_767_261_600_000, 1_767_265_200_000)), programmes)
    }

    @Test
    fun storedPasswordsAreEncryptedAndAnUnreadableOneIsReported() {
        val crypto = graph.credentialCrypto
        val stored = crypto.encrypt("secret")
        assertEquals("secret", crypto.decryptIfNeeded(stored))
        // A value that is not in the encrypted form is returned as it is.
        assertEquals("plain", crypto.decryptIfNeeded("plain"))
        // Replacing the last four characters corrupts the stored value, and decryption must then
        // throw CredentialDecryptionException instead of returning a string.
        assertThrows(CredentialDecryptionException::class.java) { crypto.decryptIfNeeded(stored.dropLast(4) + "AAAA") }
    }

    @Test
    fun errorMessagesFollowTheMostSpecificCause() {
        // Built with a new PhonePairingServer and an empty SavedStateHandle; only
        // xtreamErrorMessage is used.
        val viewModel = ProviderSetupViewModel(graph.providerRepository, graph.driveAuthManager, PhonePairingServer(), SavedStateHandle())
        // The timeout is only the cause of an XtreamNetworkException, and the expected text names
        // the timeout, so the mapping looks at the cause rather than at the outer message.
        assertEquals(
            "The server did not answer in time.",
            viewModel.xtreamErrorMessage(XtreamNetworkException("Could not reach the server", SocketTimeoutException())),
        )
        assertEquals("The server's certificate does not match its address.", viewModel.xtreamErrorMessage(SSLPeerUnverifiedException("peer")))
        // The request exception's status code, 503 here, is copied into the message.
        assertEquals("The server answered with HTTP error 503.", viewModel.xtreamErrorMessage(XtreamRequestException("busy", statusCode = 503)))
        // The decryption failure sits one level down inside an IllegalStateException and still
        // produces its own message asking for the password again.
        assertEquals(
            "Stored credentials can no longer be decrypted. Enter the password again.",
            viewModel.xtreamErrorMessage(IllegalStateException(CredentialDecryptionException("Stored credentials can no longer be decrypted"))),
        )
    }

    @Test
    fun aSecondProviderForTheSameAccountIsRefused() = runBlocking {
        val server = ProviderStandIn().apply { start() }
        val draft = Provider(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo", password = "demo")
        assertTrue(graph.providerRepository.saveProvider(draft) is Result.Success)
        // Only the name differs from the saved draft. The refusal names the provider that was
        // saved first, so duplicates are matched on server and account, not on name.
        val again = graph.providerRepository.saveProvider(draft.copy(name = "Again"))
        assertEquals("Demo already uses this server and account.", (again as Result.Error).message)
        server.stop()
    }
}
