package com.bririro.app.ui.screens.settings

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.datastore.preferences.core.stringPreferencesKey
import com.bririro.data.sync.openStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File

/** Crash reports, one file per crash, beside the playback support report. */
class CrashReportStore(filesDir: File) {
    private val directory = File(filesDir, "diagnostics/crash")

    fun latest(): File? = directory.listFiles { file -> file.name.startsWith("crash-") }?.maxByOrNull { it.lastModified() }

    fun deleteAll(): Boolean = directory.listFiles { file -> file.name.startsWith("crash-") }.orEmpty().all { it.delete() }

    /** Writes a report of each uncaught exception, then lets the previous handler end the app. */
    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                directory.mkdirs()
                File(directory, "crash-${System.currentTimeMillis()}.txt").writeText("Thread: ${thread.name}\n${error.stackTraceToString()}")
            }
            previous?.uncaughtException(thread, error)
        }
    }
}

/** The download speed in Mbit/s and whether it was measured (true) or the link's estimate (false). */
data class SpeedTestResult(val mbps: Double, val measured: Boolean)

internal val SPEED_TEST_URL_KEY = stringPreferencesKey("speed_test_url")

/** Times a download from the speed test address; without one, or when it fails, the link's own estimate counts. */
class InternetSpeedTester(private val context: Context, private val okHttpClient: OkHttpClient) {
    suspend fun run(url: String): SpeedTestResult? = withContext(Dispatchers.IO) {
        runCatching {
            val started = SystemClock.elapsedRealtimeNanos()
            val buffer = ByteArray(64 * 1024)
            var bytes = 0L
            openStream(okHttpClient, url).use { input ->
                while (true) bytes += input.read(buffer).takeIf { it >= 0 } ?: break
            }
            val seconds = (SystemClock.elapsedRealtimeNanos() - started).coerceAtLeast(1L) / 1e9
            SpeedTestResult(bytes * 8 / seconds / 1e6, measured = true)
        }.getOrNull() ?: estimate()
    }

    private fun estimate(): SpeedTestResult? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val kbps = manager.getNetworkCapabilities(manager.activeNetwork)?.linkDownstreamBandwidthKbps?.takeIf { it > 0 } ?: return null
        return SpeedTestResult(kbps / 1000.0, measured = false)
    }
}

/** The tallest picture that [mbps] carries without stalls, with room for the rest of the network. */
internal fun recommendedMaxVideoHeight(mbps: Double): Int = when {
    mbps >= 25.0 -> 2160
    mbps >= 10.0 -> 1080
    mbps >= 5.0 -> 720
    mbps >= 2.5 -> 480
    else -> 360
}
