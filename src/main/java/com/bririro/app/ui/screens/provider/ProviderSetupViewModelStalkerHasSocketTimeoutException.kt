/*
 * Predicate that is true only for a java.net SocketTimeoutException or subclass; null gives false.
 */
package com.bririro.app.ui.screens.provider

import java.net.SocketTimeoutException

object ProviderSetupViewModelStalkerHasSocketTimeoutException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is SocketTimeoutException
                
}
