/*
 * Returns true only when the cause is an XtreamAuthenticationException; any other value, null
 * included, yields false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamAuthenticationException

internal object XtreamAuthenticationCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean {
        return cause is XtreamAuthenticationException
    }
}
