/*
 * Returns true only when the cause is an XtreamParsingException; null yields false.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamParsingException

internal object XtreamParsingCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean {
        return cause is XtreamParsingException
    }
}
