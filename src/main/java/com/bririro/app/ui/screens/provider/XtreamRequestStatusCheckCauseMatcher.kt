/*
 * Predicate that is true only for an XtreamRequestException or subclass, and false for null or
 * anything else.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamRequestException

object XtreamRequestStatusCheckCauseMatcher : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is XtreamRequestException
                        
}
