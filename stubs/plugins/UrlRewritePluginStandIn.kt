// Stand-in for a plugin app: a bound service that answers the Cast URL rewrite request (what = 6)
// over a Messenger by adding the access token its relay would ask for. Tests register it with the
// package manager as a plugin with the "cast.rewriteUrl" capability.
package stubs.plugins

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger

class UrlRewritePluginStandIn : Service() {
    private val thread = HandlerThread("url-rewrite-plugin").apply { start() }
    private val messenger = Messenger(Handler(thread.looper) { request ->
        val url = request.data.getString("url").orEmpty()
        val reply = Bundle().apply {
            putBoolean("handled", request.what == REWRITE_CAST_URL)
            putBoolean("success", url.isNotBlank())
            putString("output_url", url + (if ('?' in url) "&" else "?") + "token=$TOKEN")
        }
        request.replyTo?.send(Message.obtain(null, request.what).also { it.data = reply })
        true
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        thread.quitSafely()
    }

    companion object {
        const val REWRITE_CAST_URL = 6
        const val TOKEN = "plugin-stand-in"
    }
}
