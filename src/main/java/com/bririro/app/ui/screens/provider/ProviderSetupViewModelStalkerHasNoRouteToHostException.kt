/*
 * Predicate that is true only for a java.net NoRouteToHostException or subclass; null gives false.
 */
package com.bririro.app.ui.screens.provider

import java.net.NoRouteToHostException

object ProviderSetupViewModelStalkerHasNoRouteToHostException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is NoRouteToHostException
                
}
