// A stand-in for IPTV provider servers, for tests and the start command: an HTTP server on 127.0.0.1 that
// answers the Xtream Codes API, its M3U and XMLTV outputs, a plain M3U playlist with XMLTV, a Stalker
// portal, a Jellyfin server, short streams, an app update release file with its download and a speed test
// download, all computed from the catalog file (stubs/server/catalog.json) and the request.
package stubs.server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves a fake IPTV provider over HTTP on the loopback interface, with every answer built from a
 * JSON catalog read once at construction, the request's query string, and its Host, Cookie and
 * Authorization headers. handle parses the query, takes the base for links from the Host header,
 * and dispatches by path to the Xtream player API, M3U and XMLTV outputs, the Stalker portal, the
 * Jellyfin endpoints, the release file and the media paths. Three concurrent maps hold the only
 * state that changes between requests: Stalker tokens by MAC, pending Quick Connect requests by
 * secret, and Jellyfin tokens by account, all in memory only. start must run before baseUrl is
 * read; Stalker calls need a handshake first, and Jellyfin library calls need Initiate, Authorize
 * and AuthenticateWithQuickConnect in that order. Guide slots are whole clock hours counted from
 * the current time.
 */
private class Account(val username: String, val password: String, val expDate: Long, val maxConnections: Int)
private class Category(val id: String, val name: String)
private class Channel(
    val id: Int, val name: String, val epgId: String, val logo: String, val categoryId: String, val archive: Int, val added: Long,
)
private class Movie(
    val id: Int, val name: String, val categoryId: String, val icon: String, val rating: String, val added: Long,
    val ext: String, val plot: String, val releaseDate: String, val duration: Int,
)
private class Episode(val id: Int, val title: String, val ext: String)
private class Season(val number: Int, val episodes: List<Episode>)
private class Series(
    val id: Int, val name: String, val categoryId: String, val cover: String, val plot: String, val releaseDate: String,
    val rating: String, val lastModified: Long, val seasons: List<Season>,
)
private class Catalog(
    val accounts: List<Account>, val liveCategories: List<Category>, val channels: List<Channel>,
    val programmes: Map<String, List<String>>, val vodCategories: List<Category>, val movies: List<Movie>,
    val seriesCategories: List<Category>, val series: List<Series>, val stalkerMacs: List<String>?,
    val release: Release,
)
private class Release(val versionName: String, val versionCode: Int, val publishedAt: String, val notes: String)

/** A Quick Connect request; [user] is set once someone approves its code. */
private class QuickConnect(val code: String, val secret: String, var user: Account? = null)

private class Programme(val channel: Channel, val start: Long, val title: String) {
    // Every programme here lasts exactly one hour from a slot boundary, whereas real guide data
    // has programmes of any length and start time.
    val stop get() = start + 3600
    val description get() = "$title on ${channel.name}."
}

private const val M3U = "audio/x-mpegurl"
private const val STALKER_PAGE_SIZE = 2
private val gson = GsonBuilder().disableHtmlEscaping().create()
private val epgTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
private val xmltvTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)

class ProviderStandIn(
    private val port: Int = 0,
    catalog: File = File(System.getProperty("stubs.catalog") ?: "stubs/server/catalog.json"),
) {
    private val catalog = gson.fromJson(catalog.readText(), Catalog::class.java)
    private val stream by lazy { silentTransportStream(seconds = 8) }
    private var server: HttpServer? = null
    private val stalkerTokens = ConcurrentHashMap<String, String>()
    private val quickConnects = ConcurrentHashMap<String, QuickConnect>()
    private val jellyfinTokens = ConcurrentHashMap<String, Account>()

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        this.server = server
        return server.address.port
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val pair = it.split('=', limit = 2)
            URLDecoder.decode(pair[0], Charsets.UTF_8) to URLDecoder.decode(pair.getOrElse(1) { "" }, Charsets.UTF_8)
        }
        // Links point back at the host the client used, as a panel's do.
        val base = exchange.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: baseUrl
        val account = catalog.accounts.find { it.username == query["username"] && it.password == query["password"] }
        val path = exchange.requestURI.path
        val media = path.split('/').drop(1)
        when {
            path == "/player_api.php" -> exchange.send(200, "application/json", gson.toJson(
                if (account == null) mapOf("user_info" to mapOf("auth" to 0)) else playerApi(account, query, base),
            ))
            path == "/get.php" || path == "/xmltv.php" -> when {
                account == null -> exchange.send(401, "text/plain", "Unauthorized")
                path == "/xmltv.php" -> exchange.send(200, "application/xml", xmltv())
                else -> exchange.send(200, M3U, playlist(base, account, "$base/xmltv.php?${credentials(account)}", query["type"] != "m3u"))
            }
            path == "/playlist.m3u" -> exchange.send(200, M3U, playlist(base, catalog.accounts.first(), "$base/epg.xml", true))
            path == "/epg.xml" -> exchange.send(200, "application/xml", xmltv())
            path == "/release.json" -> exchange.send(200, "application/json", gson.toJson(release(base)))
            path == "/release/app-${catalog.release.versionName}.apk" -> exchange.send(200, "application/vnd.android.package-archive", apk())
            // Any number of bytes up to 64 MB, for a download speed test.
            path == "/speedtest" -> exchange.send(200, "application/octet-stream", ByteArray((query["bytes"]?.toIntOrNull() ?: 4_000_000).coerceIn(0, 64 shl 20)))
            path == "/portal.php" || path == "/stalker_portal/server/load.php" -> stalker(exchange, query, base)
            path.startsWith("/QuickConnect/") || path.startsWith("/Users/") || path == "/Sessions" || path.startsWith("/Shows/") ||
                path.startsWith("/Videos/") -> jellyfin(exchange, path, query)
            // Live channels are found only with a .ts extension, the single output format the
            // account info advertises, and every channel, movie and episode is served the same
            // silent eight-second transport stream, so the content never depends on the id.
            media.size == 4 && media[0] in setOf("live", "movie", "series") -> {
                if (catalog.accounts.none { it.username == media[1] && it.password == media[2] }) {
                    return exchange.send(401, "text/plain", "Unauthorized")
                }
                val id = media[3].substringBeforeLast('.').toIntOrNull()
                val ext = media[3].substringAfterLast('.', "")
                val found = when (media[0]) {
                    "live" -> ext == "ts" && catalog.channels.any { it.id == id }
                    "movie" -> catalog.movies.any { it.id == id && it.ext == ext }
                    else -> catalog.series.flatMap { s -> s.seasons.flatMap { it.episodes } }.any { it.id == id && it.ext == ext }
                }
                if (found) exchange.sendStream() else exchange.send(404, "text/plain", "Not found")
            }
            else -> exchange.send(404, "text/plain", "Not found")
        }
    }

    private fun playerApi(account: Account, query: Map<String, String>, base: String): Any {
        val categoryId = query["category_id"]
        fun <T> List<T>.inCategory(category: (T) -> String) = filter { categoryId == null || category(it) == categoryId }
        fun categories(list: List<Category>) = list.map { mapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) }
        return when (query["action"]) {
            null -> {
                val now = System.currentTimeMillis() / 1000
                val host = base.removePrefix("http://")
                // The account info always gives is_trial and active_cons as "0" and the status
                // from exp_date alone, whatever is playing; a real Xtream panel counts the
                // account's open connections.
                mapOf(
                    "user_info" to mapOf(
                        "username" to account.username, "password" to account.password, "message" to "", "auth" to 1,
                        "status" to if (account.expDate < now) "Expired" else "Active", "exp_date" to account.expDate.toString(),
                        "is_trial" to "0", "active_cons" to "0", "max_connections" to account.maxConnections.toString(),
                        "allowed_output_formats" to listOf("ts"),
                    ),
                    "server_info" to mapOf(
                        "url" to host.substringBefore(':'), "port" to host.substringAfter(':', "80"), "server_protocol" to "http",
                        "timezone" to "UTC", "timestamp_now" to now, "time_now" to epgTime.format(Instant.ofEpochSecond(now)),
                    ),
                )
            }
            "get_live_categories" -> categories(catalog.liveCategories)
            "get_vod_categories" -> categories(catalog.vodCategories)
            "get_series_categories" -> categories(catalog.seriesCategories)
            "get_live_streams" -> catalog.channels.withIndex().toList().inCategory { it.value.categoryId }.map { (i, c) ->
                mapOf(
                    "num" to i + 1, "name" to c.name, "stream_type" to "live", "stream_id" to c.id, "stream_icon" to c.logo,
                    "epg_channel_id" to c.epgId, "added" to c.added.toString(), "category_id" to c.categoryId, "tv_archive" to c.archive,
                )
            }
            "get_vod_streams" -> catalog.movies.withIndex().toList().inCategory { it.value.categoryId }.map { (i, m) ->
                mapOf(
                    "num" to i + 1, "name" to m.name, "stream_type" to "movie", "stream_id" to m.id, "stream_icon" to m.icon,
                    "rating" to m.rating, "added" to m.added.toString(), "category_id" to m.categoryId, "container_extension" to m.ext,
                )
            }
            "get_series" -> catalog.series.withIndex().toList().inCategory { it.value.categoryId }.map { (i, s) ->
                seriesInfo(s) + mapOf("num" to i + 1, "series_id" to s.id)
            }
            "get_series_info" -> catalog.series.find { it.id.toString() == query["series_id"] }?.let { s ->
                mapOf(
                    "info" to seriesInfo(s),
                    "seasons" to s.seasons.map {
                        mapOf("season_number" to it.number, "name" to "Season ${it.number}", "episode_count" to it.episodes.size)
                    },
                    "episodes" to s.seasons.associate { season ->
                        season.number.toString() to season.episodes.mapIndexed { i, e ->
                            mapOf(
                                "id" to e.id.toString(), "episode_num" to i + 1, "title" to e.title,
                                "container_extension" to e.ext, "season" to season.number,
                            )
                        }
                    },
                )
            } ?: emptyList<Any>()
            "get_vod_info" -> catalog.movies.find { it.id.toString() == query["vod_id"] }?.let { m ->
                mapOf(
                    "info" to mapOf(
                        "name" to m.name, "movie_image" to m.icon, "plot" to m.plot, "rating" to m.rating,
                        "releasedate" to m.releaseDate, "duration_secs" to m.duration,
                    ),
                    "movie_data" to mapOf(
                        "stream_id" to m.id, "name" to m.name, "added" to m.added.toString(), "category_id" to m.categoryId,
                        "container_extension" to m.ext,
                    ),
                )
            } ?: emptyList<Any>()
            "get_short_epg" -> {
                val channel = catalog.channels.find { it.id.toString() == query["stream_id"] }?.takeIf { it.epgId.isNotEmpty() }
                val limit = query["limit"]?.toIntOrNull() ?: 4
                val listings = channel?.let { programmes(it, System.currentTimeMillis() / 1000, limit) }.orEmpty()
                mapOf("epg_listings" to listings.map { p ->
                    val b64 = Base64.getEncoder()
                    mapOf(
                        "id" to "${p.channel.id}${p.start / 3600}", "epg_id" to p.channel.id.toString(),
                        "title" to b64.encodeToString(p.title.toByteArray()), "lang" to "en",
                        "start" to epgTime.format(Instant.ofEpochSecond(p.start)), "end" to epgTime.format(Instant.ofEpochSecond(p.stop)),
                        "description" to b64.encodeToString(p.description.toByteArray()), "channel_id" to p.channel.epgId,
                        "start_timestamp" to p.start.toString(), "stop_timestamp" to p.stop.toString(),
                    )
                })
            }
            else -> emptyList<Any>()
        }
    }

    /** The portal: the handshake gives a token for the box's MAC; later calls need both, and lists come in pages. */
    private fun stalker(exchange: HttpExchange, query: Map<String, String>, base: String) {
        val mac = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("mac=") }?.let { URLDecoder.decode(it.removePrefix("mac="), Charsets.UTF_8) }
            ?: return exchange.send(401, "text/plain", "No MAC address")
        val registered = catalog.stalkerMacs.orEmpty().any { it.equals(mac, ignoreCase = true) }
        fun js(value: Any) = exchange.send(200, "application/json", gson.toJson(mapOf("js" to value)))
        if (query["action"] == "handshake") {
            return js(mapOf("token" to UUID.randomUUID().toString().replace("-", "").also { stalkerTokens[it] = mac }))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (stalkerTokens[token] != mac) return exchange.send(401, "text/plain", "Authorization failed.")
        if (query["action"] == "get_profile") {
            return js(if (registered) mapOf("status" to 0, "id" to mac.hashCode()) else mapOf("status" to 1, "msg" to "Device not registered"))
        }
        if (!registered) return exchange.send(403, "text/plain", "Device not registered")
        val account = catalog.accounts.first()
        val credentials = "${account.username}/${account.password}"
        fun categories(list: List<Category>) = listOf(mapOf("id" to "*", "title" to "All")) + list.map { mapOf("id" to it.id, "title" to it.name) }
        when (query["type"] to query["action"]) {
            "itv" to "get_genres" -> js(categories(catalog.liveCategories))
            "vod" to "get_categories" -> js(categories(catalog.vodCategories))
            "series" to "get_categories" -> js(categories(catalog.seriesCategories))
            "itv" to "get_ordered_list" -> js(stalkerPage(query, catalog.channels.filter { query["genre"] in setOf("*", it.categoryId) }) { c ->
                mapOf(
                    "id" to c.id.toString(), "name" to c.name, "number" to (catalog.channels.indexOf(c) + 1).toString(),
                    "cmd" to "ffmpeg $base/live/$credentials/${c.id}.ts", "logo" to c.logo, "tv_genre_id" to c.categoryId, "xmltv_id" to c.epgId,
                )
            })
            "vod" to "get_ordered_list" -> js(stalkerPage(query, catalog.movies.filter { query["category"] in setOf("*", it.categoryId) }) { m ->
                mapOf(
                    "id" to m.id.toString(), "name" to m.name, "cmd" to "ffmpeg $base/movie/$credentials/${m.id}.${m.ext}",
                    "category_id" to m.categoryId, "screenshot_uri" to m.icon, "added" to m.added.toString(),
                )
            })
            "series" to "get_ordered_list" -> {
                // With movie_id a series' seasons, with season_id as well that season's episodes.
                val series = catalog.series.find { it.id.toString() == query["movie_id"] }
                val season = series?.seasons?.find { it.number.toString() == query["season_id"] }
                js(when {
                    season != null -> stalkerPage(query, season.episodes) { e ->
                        mapOf("id" to e.id.toString(), "name" to e.title, "series_number" to (season.episodes.indexOf(e) + 1).toString(),
                            "cmd" to "ffmpeg $base/series/$credentials/${e.id}.${e.ext}")
                    }
                    series != null -> stalkerPage(query, series.seasons) { mapOf("id" to it.number.toString(), "name" to "Season ${it.number}", "season_number" to it.number.toString()) }
                    else -> stalkerPage(query, catalog.series.filter { query["category"] in setOf("*", it.categoryId) }) { s ->
                        mapOf("id" to s.id.toString(), "name" to s.name, "category_id" to s.categoryId, "screenshot_uri" to s.cover)
                    }
                })
            }
            "itv" to "get_epg_info" -> {
                val hours = query["period"]?.toIntOrNull() ?: 3
                js(mapOf("data" to catalog.channels.filter { it.epgId.isNotEmpty() }.associate { c ->
                    c.id.toString() to programmes(c, System.currentTimeMillis() / 1000, hours).map { p ->
                        mapOf("name" to p.title, "start_timestamp" to p.start, "stop_timestamp" to p.stop)
                    }
                }))
            }
            else -> js(emptyList<Any>())
        }
    }

    private fun <T> stalkerPage(query: Map<String, String>, items: List<T>, row: (T) -> Map<String, Any>): Map<String, Any> {
        val page = (query["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val rows = items.drop((page - 1) * STALKER_PAGE_SIZE).take(STALKER_PAGE_SIZE).map(row)
        return mapOf("total_items" to items.size, "max_page_items" to STALKER_PAGE_SIZE, "cur_page" to page, "data" to rows)
    }

    /**
     * The Jellyfin server: a Quick Connect code is approved by `POST /QuickConnect/Authorize?code=`
     * (as the catalog's first account, or `&user=`), then its secret signs in; the libraries hold
     * the catalog's movies and series.
     */
    private fun jellyfin(exchange: HttpExchange, path: String, query: Map<String, String>) {
        fun json(value: Any) = exchange.send(200, "application/json", gson.toJson(value))
        when (path) {
            "/QuickConnect/Initiate" -> return json(
                QuickConnect((100000..999999).random().toString(), UUID.randomUUID().toString()).also { quickConnects[it.secret] = it }
                    .let { mapOf("Code" to it.code, "Secret" to it.secret, "Authenticated" to false) },
            )
            "/QuickConnect/Connect" -> return quickConnects[query["secret"]]?.let { json(mapOf("Authenticated" to (it.user != null))) }
                ?: exchange.send(404, "text/plain", "Unknown secret")
            "/QuickConnect/Authorize" -> {
                val request = quickConnects.values.find { it.code == query["code"] } ?: return exchange.send(404, "text/plain", "Unknown code")
                // Approving a code needs no signed-in user here, unlike Jellyfin, where
                // authorizing a Quick Connect code is a call by an authenticated user; the account
                // comes from the user parameter or else the catalog's first account.
                request.user = catalog.accounts.find { it.username == (query["user"] ?: catalog.accounts.first().username) }
                    ?: return exchange.send(404, "text/plain", "Unknown user")
                return json(true)
            }
            "/Users/AuthenticateWithQuickConnect" -> {
                val secret = gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java)?.get("Secret")
                val user = quickConnects[secret]?.user ?: return exchange.send(401, "text/plain", "Not approved")
                quickConnects.remove(secret)
                val token = UUID.randomUUID().toString().replace("-", "").also { jellyfinTokens[it] = user }
                return json(mapOf("AccessToken" to token, "User" to mapOf("Id" to userId(user), "Name" to user.username)))
            }
        }
        val token = query["api_key"] ?: Regex("Token=\"([^\"]*)\"").find(exchange.requestHeaders.getFirst("Authorization").orEmpty())?.groupValues?.get(1)
        val user = jellyfinTokens[token] ?: return exchange.send(401, "text/plain", "Unauthorized")
        val parts = path.split('/').drop(1)
        val libraries = listOf(
            mapOf("Id" to "movies", "Name" to "Movies", "Type" to "CollectionFolder", "CollectionType" to "movies"),
            mapOf("Id" to "shows", "Name" to "Shows", "Type" to "CollectionFolder", "CollectionType" to "tvshows"),
        )
        when {
            path == "/Sessions" -> json(listOf(mapOf("UserId" to userId(user))))
            parts.getOrNull(1) != null && parts[0] == "Users" && parts[1] != userId(user) -> exchange.send(403, "text/plain", "Forbidden")
            parts.size == 3 && parts[2] == "Views" -> json(mapOf("Items" to libraries, "TotalRecordCount" to libraries.size))
            parts.size == 3 && parts[2] == "Items" -> {
                // Items are listed only for the exact pairs movies with Movie and shows with
                // Series; any other ParentId, another item type or a missing one gives an empty
                // list, where Jellyfin would apply each filter on its own.
                val items = when (query["ParentId"] to query["IncludeItemTypes"]) {
                    "movies" to "Movie" -> catalog.movies.map { m ->
                        mapOf("Id" to "m${m.id}", "Name" to m.name, "Type" to "Movie", "PremiereDate" to "${m.releaseDate}T00:00:00Z",
                            "DateCreated" to Instant.ofEpochSecond(m.added).toString())
                    }
                    "shows" to "Series" -> catalog.series.map { s ->
                        mapOf("Id" to "s${s.id}", "Name" to s.name, "Type" to "Series", "PremiereDate" to "${s.releaseDate}T00:00:00Z")
                    }
                    else -> emptyList()
                }
                val start = query["StartIndex"]?.toIntOrNull() ?: 0
                json(mapOf("Items" to items.drop(start).take(query["Limit"]?.toIntOrNull() ?: items.size), "TotalRecordCount" to items.size))
            }
            parts.size == 3 && parts[0] == "Shows" && parts[2] == "Episodes" -> {
                val series = catalog.series.find { "s${it.id}" == parts[1] } ?: return exchange.send(404, "text/plain", "Not found")
                json(mapOf("Items" to series.seasons.flatMap { season ->
                    season.episodes.mapIndexed { i, e ->
                        mapOf("Id" to "e${e.id}", "Name" to e.title, "Type" to "Episode", "ParentIndexNumber" to season.number, "IndexNumber" to i + 1)
                    }
                }))
            }
            // The stream ignores every query parameter and never transcodes: a known m or e id
            // always gets the same transport stream bytes, while Jellyfin honours options such as
            // the container and static settings.
            parts.size == 3 && parts[0] == "Videos" && parts[2] == "stream" -> {
                val known = catalog.movies.any { "m${it.id}" == parts[1] } ||
                    catalog.series.flatMap { s -> s.seasons.flatMap { it.episodes } }.any { "e${it.id}" == parts[1] }
                if (known) exchange.sendStream() else exchange.send(404, "text/plain", "Not found")
            }
            else -> exchange.send(404, "text/plain", "Not found")
        }
    }

    // Ids are name-based UUIDs made from the username, so the same account keeps the same id
    // across restarts, unlike Jellyfin, which gives each user a GUID of its own.
    private fun userId(account: Account) = UUID.nameUUIDFromBytes(account.username.toByteArray()).toString().replace("-", "")

    private fun seriesInfo(s: Series) = mapOf(
        "name" to s.name, "cover" to s.cover, "plot" to s.plot, "releaseDate" to s.releaseDate, "rating" to s.rating,
        "last_modified" to s.lastModified.toString(), "category_id" to s.categoryId,
    )

    /** Hourly slots from the one holding [from]; titles turn through the category's list, shifted per channel. */
    private fun programmes(channel: Channel, from: Long, count: Int): List<Programme> {
        val titles = catalog.programmes[channel.categoryId].orEmpty().ifEmpty { listOf(channel.name) }
        val first = from / 3600
        return (first until first + count).map { hour ->
            Programme(channel, hour * 3600, titles[((hour + catalog.channels.indexOf(channel)) % titles.size).toInt()])
        }
    }

    private fun credentials(account: Account) = listOf("username" to account.username, "password" to account.password)
        .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }

    private fun playlist(base: String, account: Account, guideUrl: String, plus: Boolean) = buildString {
        append("#EXTM3U url-tvg=\"$guideUrl\"\n")
        for (c in catalog.channels) {
            val group = catalog.liveCategories.find { it.id == c.categoryId }?.name.orEmpty()
            val attributes = if (plus) " tvg-id=\"${c.epgId}\" tvg-name=\"${c.name}\" tvg-logo=\"${c.logo}\" group-title=\"$group\"" else ""
            append("#EXTINF:-1$attributes,${c.name}\n$base/live/${account.username}/${account.password}/${c.id}.ts\n")
        }
    }

    /** Six hours back to a day ahead, for the channels that have a guide id. */
    private fun xmltv() = buildString {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val channels = catalog.channels.filter { it.epgId.isNotEmpty() }
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n")
        for (c in channels) append("  <channel id=\"${esc(c.epgId)}\"><display-name>${esc(c.name)}</display-name></channel>\n")
        val from = System.currentTimeMillis() / 1000 - 6 * 3600
        for (c in channels) for (p in programmes(c, from, 30)) {
            append("  <programme start=\"${xmltvTime.format(Instant.ofEpochSecond(p.start))} +0000\" ")
            append("stop=\"${xmltvTime.format(Instant.ofEpochSecond(p.stop))} +0000\" channel=\"${esc(c.epgId)}\">")
            append("<title lang=\"en\">${esc(p.title)}</title><desc lang=\"en\">${esc(p.description)}</desc></programme>\n")
        }
        append("</tv>\n")
    }

    /** The update release file, in the form the app's update check reads. */
    private fun release(base: String) = mapOf(
        "latestVersionName" to catalog.release.versionName,
        "latestVersionCode" to catalog.release.versionCode,
        "publishedAt" to catalog.release.publishedAt,
        "downloadUrl" to "$base/release/app-${catalog.release.versionName}.apk",
        "downloadSha256" to MessageDigest.getInstance("SHA-256").digest(apk()).joinToString("") { "%02x".format(it) },
        "notes" to catalog.release.notes,
    )

    /** Stands for the release's APK: bytes made from its version, not an installable package. */
    private fun apk() = "stand-in ${catalog.release.versionName} (${catalog.release.versionCode})\n".repeat(256).toByteArray()

    /** The stream, or the part a `Range: bytes=a-b` header asks for. */
    private fun HttpExchange.sendStream() {
        val total = stream.size
        responseHeaders.add("Accept-Ranges", "bytes")
        val range = requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return send(200, "video/mp2t", stream)
        val (a, b) = range.groupValues.drop(1).map { it.toLongOrNull() }
        // "a-b", "a-", or "-b" for the last b bytes
        val start = (a ?: (total - (b ?: 0))).coerceIn(0, total.toLong()).toInt()
        val end = (if (a == null || b == null) total - 1L else minOf(b, total - 1L)).toInt()
        if (start > end) {
            responseHeaders.add("Content-Range", "bytes */$total")
            return send(416, "text/plain", "Range not satisfiable")
        }
        responseHeaders.add("Content-Range", "bytes $start-$end/$total")
        send(206, "video/mp2t", stream.copyOfRange(start, end + 1))
    }

    private fun HttpExchange.send(code: Int, type: String, body: String) = send(code, "$type; charset=utf-8", body.toByteArray())

    private fun HttpExchange.send(code: Int, type: String, body: ByteArray) {
        responseHeaders.add("Content-Type", type)
        if (requestMethod == "HEAD") {
            responseHeaders.add("Content-Length", body.size.toString())
            sendResponseHeaders(code, -1)
        } else {
            sendResponseHeaders(code, body.size.toLong())
            responseBody.write(body)
        }
    }
}

/** Runs the stand-in until killed: `[port (8080)] [catalog file]`. */
fun main(args: Array<String>) {
    val standIn = args.getOrNull(1)?.let { ProviderStandIn(args[0].toInt(), File(it)) }
        ?: ProviderStandIn(args.getOrNull(0)?.toInt() ?: 8080)
    standIn.start()
    println("Provider stand-in at ${standIn.baseUrl} (Xtream/M3U user demo, password demo; Stalker MAC 00:1A:79:00:00:01)")
}
