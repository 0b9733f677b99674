package com.bririro.data.remote.m3u

import java.io.BufferedReader
import java.io.IOException

/** One `#EXTINF` entry of a playlist: its display name, stream URL and `tvg-*` / `group-title` attributes. */
data class M3uEntry(
    val name: String,
    val url: String,
    val tvgId: String?,
    val logo: String?,
    val group: String?,
)

/** A parsed playlist; epgUrl is the header's `url-tvg` (or `x-tvg-url`). */
data class M3uPlaylist(val epgUrl: String?, val entries: List<M3uEntry>)

class M3uParseException(message: String) : IOException(message)

/** The series an episode entry belongs to and its place in it. */
data class M3uEpisodeMark(val seriesName: String, val season: Int, val episode: Int)

private val episodeMarkPattern = Regex("""^(.*?)[\s._-]*S(\d+)\s*E(\d+)""", RegexOption.IGNORE_CASE)

// An Xtream panel's playlist lists its films under /movie/ and its episodes under /series/.
val M3uEntry.isMovie: Boolean get() = "/movie/" in url.substringBefore('?')

/** The series named before the entry's `SxxEyy` mark, for an entry under `/series/`; null for any other. */
fun M3uEntry.episodeMark(): M3uEpisodeMark? {
    if ("/series/" !in url.substringBefore('?')) return null
    val mark = episodeMarkPattern.find(name) ?: return M3uEpisodeMark(name, 0, 0)
    return M3uEpisodeMark(mark.groupValues[1].trim(), mark.groupValues[2].toInt(), mark.groupValues[3].toInt())
}

object M3uParser {
    private val attribute = Regex("""([\w-]+)="([^"]*)"""")

    /** Reads an extended M3U playlist; text that is neither headed by `#EXTM3U` nor holds entries is refused. */
    fun parse(reader: BufferedReader): M3uPlaylist {
        var header = false
        var epgUrl: String? = null
        var pending: Pair<Map<String, String>, String>? = null
        val entries = mutableListOf<M3uEntry>()
        reader.lineSequence().map { it.trim().removePrefix("\uFEFF") }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                line.startsWith("#EXTM3U") -> {
                    header = true
                    val attributes = attributesOf(line)
                    epgUrl = attributes["url-tvg"] ?: attributes["x-tvg-url"]
                }
                line.startsWith("#EXTINF") -> pending = attributesOf(line) to nameOf(line)
                line.startsWith("#") -> Unit
                else -> pending?.let { (attributes, name) ->
                    entries += M3uEntry(
                        name = name.ifBlank { attributes["tvg-name"].orEmpty() }.ifBlank { line },
                        url = line,
                        tvgId = attributes["tvg-id"]?.takeIf { it.isNotBlank() },
                        logo = attributes["tvg-logo"]?.takeIf { it.isNotBlank() },
                        group = attributes["group-title"]?.takeIf { it.isNotBlank() },
                    )
                    pending = null
                }
            }
        }
        if (!header && entries.isEmpty()) throw M3uParseException("The file is not an M3U playlist")
        return M3uPlaylist(epgUrl?.takeIf { it.isNotBlank() }, entries)
    }

    private fun attributesOf(line: String) = attribute.findAll(line).associate { it.groupValues[1] to it.groupValues[2] }

    // The name follows the first comma outside quoted attribute values.
    private fun nameOf(line: String): String {
        var quoted = false
        line.forEachIndexed { index, char ->
            if (char == '"') quoted = !quoted
            if (char == ',' && !quoted) return line.substring(index + 1).trim()
        }
        return ""
    }
}
