/*
 * Predicate that returns true for every non-null argument and false only for null.
 */
package com.bririro.app.ui.screens.provider

object IsNonNullCause : Function1<Any?, Boolean> {
    
    
    override fun invoke(it: Any?): Boolean =
        it is Any
                        
}
