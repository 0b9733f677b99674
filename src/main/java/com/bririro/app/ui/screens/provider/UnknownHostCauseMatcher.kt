/*
 * Returns true only for an UnknownHostException cause; null yields false.
 */
package com.bririro.app.ui.screens.provider

import java.net.UnknownHostException

internal object UnknownHostCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean = cause is UnknownHostException
}
