// Stand-in for a Cast receiver device on the network: Play services and a Chromecast cannot run
// here. Like a receiver it fetches the start of the URL it is sent, plays it when the server
// answers, and keeps what it plays.
package stubs.cast

import com.bririro.app.cast.CastMediaRequest
import com.bririro.app.cast.CastReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class CastReceiverStandIn(override val deviceName: String? = "Living room TV") : CastReceiver {
    @Volatile
    var playing: CastMediaRequest? = null
        private set

    override suspend fun load(request: CastMediaRequest): Boolean = withContext(Dispatchers.IO) {
        val answered = runCatching {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Range", "bytes=0-0")
            try {
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
        if (answered) playing = request
        answered
    }

    override fun stop() {
        playing = null
    }
}
