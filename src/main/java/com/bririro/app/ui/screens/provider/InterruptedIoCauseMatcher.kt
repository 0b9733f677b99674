/*
 * Returns true only for an InterruptedIOException cause; null yields false.
 */
package com.bririro.app.ui.screens.provider

import java.io.InterruptedIOException

internal object InterruptedIoCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean = cause is InterruptedIOException
}
