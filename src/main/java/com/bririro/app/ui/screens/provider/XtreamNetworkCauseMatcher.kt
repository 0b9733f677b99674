/*
 * Returns true only when the cause is an XtreamNetworkException; null yields false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamNetworkException

internal object XtreamNetworkCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean {
        return cause is XtreamNetworkException
    }
}
