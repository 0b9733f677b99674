/*
 * Returns true only for a ConnectException cause; null yields false.
 */
package com.bririro.app.ui.screens.provider

import java.net.ConnectException

internal object ConnectCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean = cause is ConnectException
}
