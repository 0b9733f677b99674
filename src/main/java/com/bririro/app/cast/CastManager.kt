package com.bririro.app.cast

import com.bririro.app.plugins.BririRoPluginManager
import com.bririro.app.plugins.rewriteCastUrl

/** The Cast receiver on the network that a session loads media on. */
interface CastReceiver {
    /** Null while no receiver can be reached. */
    val deviceName: String?

    /** True once the receiver plays the request. */
    suspend fun load(request: CastMediaRequest): Boolean

    fun stop()
}

/** The Cast session: media goes to [receiver] with its URL first rewritten by the plugins that offer it. */
class CastManager(private val receiver: CastReceiver, private val pluginManager: BririRoPluginManager) {
    val isReceiverAvailable: Boolean get() = receiver.deviceName != null

    suspend fun rewriteUrl(request: CastMediaRequest): String? = pluginManager.rewriteCastUrl(request)

    suspend fun load(request: CastMediaRequest): Boolean = receiver.load(request)

    fun endSession() = receiver.stop()
}
