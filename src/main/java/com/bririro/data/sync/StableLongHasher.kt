package com.bririro.data.sync

import java.security.MessageDigest

internal class StableLongHasher {
    /**
     * MessageDigest instances are not thread-safe, so one hasher must not be used concurrently.
     */
    private val digest = MessageDigest.getInstance("SHA-256")

    // Folds the first 8 bytes of the SHA-256 digest into a non-negative long.
    fun hash(input: String): Long {
        val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
        var result = 0L
        repeat(Long.SIZE_BYTES) { index ->
            result = (result shl 8) or (hash[index].toLong() and 0xffL)
        }
        return result and Long.MAX_VALUE
    }
}
