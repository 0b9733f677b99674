/*
 * Returns true only when the cause is a CertificateException, otherwise false.
 */
package com.bririro.app.ui.screens.provider

import java.security.cert.CertificateException

internal object CertificateCauseMatcher : (Any?) -> Boolean {
    override fun invoke(cause: Any?): Boolean = cause is CertificateException
}
