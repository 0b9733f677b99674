/*
 * Returns true only for an SSLException cause; null yields false.
 */
package com.bririro.app.ui.screens.provider

import javax.net.ssl.SSLException

internal object SslCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean = cause is SSLException
}
