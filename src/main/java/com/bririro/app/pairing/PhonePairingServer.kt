package com.bririro.app.pairing

import fi.iki.elonen.NanoHTTPD
import java.net.Inet4Address
import java.net.NetworkInterface

/** Provider details that a phone sends to the TV while pairing. */
data class PairingPayload(
    val type: String,
    val name: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val m3uUrl: String,
)

/**
 * The TV's side of phone pairing: a small HTTP server on the local network that serves a form to
 * the phone and hands the details it posts to the setup screen.
 */
class PhonePairingServer {
    private var server: NanoHTTPD? = null

    /** Starts listening and returns the URL for the phone; [onEvent] gets null when a post arrives, then its payload. */
    fun start(onEvent: (PairingPayload?) -> Unit): String {
        stop()
        val started = object : NanoHTTPD(0) {
            override fun serve(session: IHTTPSession): Response {
                if (session.method != Method.POST) return newFixedLengthResponse(Response.Status.OK, MIME_HTML, FORM)
                onEvent(null)
                session.parseBody(HashMap())
                val field = { key: String -> session.parameters[key]?.firstOrNull()?.trim().orEmpty() }
                onEvent(PairingPayload(field("type"), field("name"), field("server"), field("username"), field("password"), field("m3u")))
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<p>Sent to the TV.</p>")
            }
        }
        started.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        server = started
        return "http://${localAddress()}:${started.listeningPort}/"
    }

    fun stop() {
        server?.stop()
        server = null
    }

    private fun localAddress(): String = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
        ?.hostAddress ?: "127.0.0.1"

    private companion object {
        const val FORM = """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width"></head><body>
<form method="post"><p><select name="type"><option value="xtream">Xtream Codes</option><option value="m3u">M3U playlist</option></select></p>
<p><input name="name" placeholder="Name"></p><p><input name="server" placeholder="Server URL"></p>
<p><input name="username" placeholder="Username"></p><p><input name="password" type="password" placeholder="Password"></p>
<p><input name="m3u" placeholder="Playlist URL"></p><p><button type="submit">Send to TV</button></p></form></body></html>"""
    }
}
