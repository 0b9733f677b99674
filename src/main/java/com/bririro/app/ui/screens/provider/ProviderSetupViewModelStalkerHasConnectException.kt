/*
 * Predicate that is true only for a java.net ConnectException or subclass; null gives false.
 */
package com.bririro.app.ui.screens.provider

import java.net.ConnectException

object ProviderSetupViewModelStalkerHasConnectException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is ConnectException
                
}
