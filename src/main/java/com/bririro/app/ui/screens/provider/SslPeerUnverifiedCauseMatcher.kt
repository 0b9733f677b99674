/*
 * Returns true only when the cause is an SSLPeerUnverifiedException; null yields false.
 */
package com.bririro.app.ui.screens.provider

import javax.net.ssl.SSLPeerUnverifiedException

internal object SslPeerUnverifiedCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean {
        return cause is SSLPeerUnverifiedException
    }
}
