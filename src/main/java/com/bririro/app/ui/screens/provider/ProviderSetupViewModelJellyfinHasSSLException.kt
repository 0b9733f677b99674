/*
 * Predicate matching any SSLException, including subclasses such as SSLPeerUnverifiedException;
 * null gives false.
 */
package com.bririro.app.ui.screens.provider

import javax.net.ssl.SSLException

object ProviderSetupViewModelJellyfinHasSSLException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is SSLException
                
}
