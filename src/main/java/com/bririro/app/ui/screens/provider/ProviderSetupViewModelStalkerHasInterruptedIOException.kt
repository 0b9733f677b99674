/*
 * Predicate matching InterruptedIOException, which also covers its subclass
 * SocketTimeoutException; null and other values give false.
 */
package com.bririro.app.ui.screens.provider

import java.io.InterruptedIOException

object ProviderSetupViewModelStalkerHasInterruptedIOException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is InterruptedIOException
                
}
