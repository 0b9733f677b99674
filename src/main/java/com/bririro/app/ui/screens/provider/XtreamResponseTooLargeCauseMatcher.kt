/*
 * Returns true only when the cause is an XtreamResponseTooLargeException; any other value, null
 * included, yields false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamResponseTooLargeException

internal object XtreamResponseTooLargeCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean {
        return cause is XtreamResponseTooLargeException
    }
}
