/*
 * Predicate that is true only when the argument is a java.security.cert CertificateException or
 * subclass.
 */
package com.bririro.app.ui.screens.provider

import java.security.cert.CertificateException

object ProviderSetupViewModelStalkerHasCertificateException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is CertificateException
                
}
