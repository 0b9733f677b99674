/*
 * Returns true only for a NoRouteToHostException cause; null yields false.
 */
package com.bririro.app.ui.screens.provider

import java.net.NoRouteToHostException

internal object NoRouteToHostCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean = cause is NoRouteToHostException
}
