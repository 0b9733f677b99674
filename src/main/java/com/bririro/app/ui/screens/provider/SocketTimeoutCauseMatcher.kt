/*
 * Returns true only for a SocketTimeoutException cause; null yields false.
 */
package com.bririro.app.ui.screens.provider

import java.net.SocketTimeoutException

internal object SocketTimeoutCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean = cause is SocketTimeoutException
}
