package com.bririro.data.preferences

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** A fresh random salt for [hashParentalPin], Base64 as it is stored. */
fun newParentalPinSalt(): String = Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)

/** The stored form of a parental PIN: the SHA-256 of the salt and the PIN, Base64. */
fun hashParentalPin(pin: String, saltBase64: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(Base64.decode(saltBase64, Base64.NO_WRAP))
    return Base64.encodeToString(digest.digest(pin.toByteArray()), Base64.NO_WRAP)
}

/** With no PIN stored, any PIN passes. */
fun verifyParentalPin(pin: String, storedHash: String?, storedSaltBase64: String?): Boolean =
    storedHash == null || storedSaltBase64 == null || hashParentalPin(pin, storedSaltBase64) == storedHash
