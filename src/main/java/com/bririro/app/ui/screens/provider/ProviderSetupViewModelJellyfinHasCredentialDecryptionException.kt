/*
 * Predicate that is true only when the argument is a CredentialDecryptionException or a subclass
 * of it.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.security.CredentialDecryptionException

object ProviderSetupViewModelJellyfinHasCredentialDecryptionException : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is CredentialDecryptionException
                
}
