/*
 * Predicate that is true only for an SSLPeerUnverifiedException or subclass, not for other
 * SSLException types.
 */
package com.bririro.app.ui.screens.provider

import javax.net.ssl.SSLPeerUnverifiedException

object ProviderSetupViewModelStalkerHasSSLPeerUnverifiedException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is SSLPeerUnverifiedException
                
}
