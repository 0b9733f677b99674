// Stand-in media for the IPTV provider stand-in server (tests and the start command): a short MPEG-TS
// stream built in code, so no media file sits in git.
package stubs.server

import java.io.ByteArrayOutputStream

private const val PMT_PID = 0x1000
private const val AUDIO_PID = 0x100

// MPEG-1 Layer III, 48 kHz, 64 kbit/s, mono, no CRC: 192 bytes and 1152 samples (2160 ticks of 90 kHz) a frame.
// A frame whose side info and main data are all zero decodes to silence.
private val FRAME_HEADER = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x54, 0xC0.toByte())
private const val FRAME_SIZE = 192
private const val FRAME_TICKS = 2160L

/** Silent audio of about [seconds] in a transport stream: PAT, PMT, and one PES per frame with a PCR. */
internal fun silentTransportStream(seconds: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val continuity = HashMap<Int, Int>()
    fun packets(pid: Int, data: ByteArray, pcr: Long? = null) {
        var offset = 0
        var first = true
        while (offset < data.size) {
            val withPcr = first && pcr != null
            val n = minOf(data.size - offset, if (withPcr) 176 else 184)
            val cc = continuity.getOrDefault(pid, 0)
            continuity[pid] = (cc + 1) and 0x0F
            out.write(0x47)
            out.write((if (first) 0x40 else 0) or (pid shr 8))
            out.write(pid and 0xFF)
            out.write((if (n == 184) 0x10 else 0x30) or cc)
            if (n < 184) {
                // Adaptation field: carries the PCR and pads the packet to 188 bytes.
                val field = ByteArray(183 - n) { 0xFF.toByte() }
                if (field.isNotEmpty()) field[0] = if (withPcr) 0x10 else 0
                if (withPcr) {
                    val base = pcr!!
                    intArrayOf(25, 17, 9, 1).forEachIndexed { j, shift -> field[1 + j] = (base shr shift).toByte() }
                    field[5] = (((base and 1L).toInt() shl 7) or 0x7E).toByte()
                    field[6] = 0
                }
                out.write(field.size)
                out.write(field)
            }
            out.write(data, offset, n)
            offset += n
            first = false
        }
    }
    val pat = section(0x00, 0x00, 0x01, 0xC1, 0, 0, 0x00, 0x01, 0xE0 or (PMT_PID shr 8), PMT_PID and 0xFF)
    // One stream of type 0x03 (MPEG-1 audio), which is also the PCR stream.
    val pmt = section(
        0x02, 0x00, 0x01, 0xC1, 0, 0, 0xE0 or (AUDIO_PID shr 8), AUDIO_PID and 0xFF, 0xF0, 0,
        0x03, 0xE0 or (AUDIO_PID shr 8), AUDIO_PID and 0xFF, 0xF0, 0,
    )
    val frames = seconds * 90_000 / FRAME_TICKS.toInt()
    for (i in 0 until frames) {
        // Tables again every second or so, so a reader that starts mid-stream finds them.
        if (i % 40 == 0) {
            packets(0, pat)
            packets(PMT_PID, pmt)
        }
        val pts = 90_000L + i * FRAME_TICKS
        val pes = ByteArray(14 + FRAME_SIZE)
        val head = intArrayOf(
            0, 0, 1, 0xC0, 0, 8 + FRAME_SIZE, 0x80, 0x80, 5,
            0x21 or ((pts shr 29).toInt() and 0x0E), (pts shr 22).toInt() and 0xFF,
            0x01 or ((pts shr 14).toInt() and 0xFE), (pts shr 7).toInt() and 0xFF, 0x01 or ((pts shl 1).toInt() and 0xFE),
        )
        head.forEachIndexed { j, b -> pes[j] = b.toByte() }
        FRAME_HEADER.copyInto(pes, 14)
        packets(AUDIO_PID, pes, pcr = pts - 9_000)
    }
    return out.toByteArray()
}

/** A PSI section after its pointer field: table id, [body] (what follows section_length) and the CRC-32. */
private fun section(tableId: Int, vararg body: Int): ByteArray {
    val length = body.size + 4
    val bytes = (intArrayOf(0, tableId, 0xB0 or (length shr 8), length and 0xFF) + body).map { it.toByte() }.toByteArray()
    var crc = -1
    for (k in 1 until bytes.size) {
        crc = crc xor (bytes[k].toInt() and 0xFF shl 24)
        repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
    }
    return bytes + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
}
