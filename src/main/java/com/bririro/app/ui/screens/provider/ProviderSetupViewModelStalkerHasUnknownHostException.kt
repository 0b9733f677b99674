/*
 * Predicate that is true only for a java.net UnknownHostException or subclass; null gives false.
 */
package com.bririro.app.ui.screens.provider

import java.net.UnknownHostException

object ProviderSetupViewModelStalkerHasUnknownHostException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is UnknownHostException
                
}
