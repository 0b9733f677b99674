package com.bririro.app.plugins

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import com.bririro.app.cast.CastMediaRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

data class PluginManifest(val capabilities: Set<String>) {
    fun hasCapability(capability: String): Boolean = capability in capabilities
}

data class Plugin(
    val packageName: String,
    val serviceClassName: String,
    val label: String,
    val enabled: Boolean,
    val manifest: PluginManifest,
)

/** Plugins are services of other apps that answer [ACTION_PLUGIN] and list their capabilities in meta-data. */
class BririRoPluginManager(private val context: Context) {
    val messengerClient = PluginMessengerClient(context)

    fun discoverPlugins(): List<Plugin> =
        context.packageManager.queryIntentServices(Intent(ACTION_PLUGIN), PackageManager.GET_META_DATA).map { info ->
            val service = info.serviceInfo
            Plugin(
                packageName = service.packageName,
                serviceClassName = service.name,
                label = service.loadLabel(context.packageManager).toString(),
                enabled = service.isEnabled,
                manifest = PluginManifest(
                    service.metaData?.getString(META_CAPABILITIES).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
                ),
            )
        }

    companion object {
        const val ACTION_PLUGIN = "com.bririro.plugin.ACTION_PLUGIN"
        const val META_CAPABILITIES = "com.bririro.plugin.capabilities"
    }
}

/** One request to a plugin service over its Messenger and the reply to it. */
class PluginMessengerClient(private val context: Context) {
    private val replyThread by lazy { HandlerThread("plugin-replies").apply { start() } }

    /** Null when the service cannot be bound, goes away, or does not answer within [timeoutMs]. */
    suspend fun send(packageName: String, serviceClassName: String, what: Int, data: Bundle, timeoutMs: Long): Bundle? {
        val reply = CompletableDeferred<Bundle?>()
        val replyTo = Messenger(Handler(replyThread.looper) { reply.complete(it.data); true })
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder?) {
                runCatching {
                    Messenger(service).send(Message.obtain(null, what).also { it.data = data; it.replyTo = replyTo })
                }.onFailure { reply.complete(null) }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                reply.complete(null)
            }
        }
        val intent = Intent().setComponent(ComponentName(packageName, serviceClassName))
        return try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) withTimeoutOrNull(timeoutMs) { reply.await() } else null
        } finally {
            runCatching { context.unbindService(connection) }
        }
    }
}

/** The fields a plugin reads to rewrite a Cast URL. */
fun CastMediaRequest.toCastRewriteBundle(): Bundle = Bundle().apply {
    putString("url", url)
    putString("title", title)
    putString("mime_type", mimeType)
    putBoolean("is_live", isLive)
}
