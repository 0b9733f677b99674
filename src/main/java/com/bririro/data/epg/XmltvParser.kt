/*
 * Reads an XMLTV guide with a pull parser, detects gzip from its two magic bytes and hands each
 * finished programme to a callback instead of building a list. The attributes of a programme start
 * tag and the first title and desc inside it fill per-programme variables. The closing tag emits
 * them when a channel is set and both times parse with stop after start.
 */
package com.bririro.data.epg

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream

/** One `<programme>` of an XMLTV guide, times in epoch milliseconds. */
data class XmltvProgramme(
    val channelId: String,
    val title: String,
    val description: String?,
    val startTime: Long,
    val endTime: Long,
)

object XmltvParser {
    /** Streams the programmes of a plain or gzipped XMLTV document to [onProgramme]; ones without valid times are skipped. */
    fun parse(input: InputStream, onProgramme: (XmltvProgramme) -> Unit) {
        val buffered = BufferedInputStream(input)
        // mark(2) lets the two sniffed bytes be pushed back with reset, so the parser reads from
        // the first byte on either branch.
        buffered.mark(2)
        val gzipped = buffered.read() == 0x1f && buffered.read() == 0x8b
        buffered.reset()
        val parser = Xml.newPullParser()
        parser.setInput(if (gzipped) GZIPInputStream(buffered) else buffered, null)
        // Matches XMLTV times written as 14 digits, a space and a numeric offset such as +0100.
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        var channel = ""
        var start: Long? = null
        var stop: Long? = null
        var title: String? = null
        var description: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "programme" -> {
                        // All per-programme state is reset here, so no value carries over from the
                        // previous programme.
                        channel = parser.getAttributeValue(null, "channel").orEmpty()
                        start = parseTime(format, parser.getAttributeValue(null, "start"))
                        stop = parseTime(format, parser.getAttributeValue(null, "stop"))
                        title = null
                        description = null
                    }
                    "title" -> if (title == null) title = parser.nextText()
                    "desc" -> if (description == null) description = parser.nextText()
                }
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                val from = start
                val to = stop
                // Programmes of zero length, with reversed times or without a channel attribute
                // are dropped; a missing title becomes an empty string.
                if (channel.isNotBlank() && from != null && to != null && to > from) {
                    onProgramme(XmltvProgramme(channel, title.orEmpty(), description, from, to))
                }
            }
        }
    }

    // Times without an offset are taken as UTC.
    private fun parseTime(format: SimpleDateFormat, value: String?): Long? {
        // Fewer than 14 date-time digits cannot be parsed. A longer value must carry its offset
        // after a space, as the pattern requires.
        val text = value?.trim()?.takeIf { it.length >= 14 } ?: return null
        val withZone = if (text.length > 14) text else "$text +0000"
        // Any parse error gives null, so the programme is skipped.
        return runCatching { format.parse(withZone)?.time }.getOrNull()
    }
}
