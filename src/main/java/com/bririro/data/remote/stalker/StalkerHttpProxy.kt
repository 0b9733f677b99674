/*
 * Holds an immutable host and port pair with value-based equality, and checks neither field.
 */
package com.bririro.data.remote.stalker

internal data class StalkerHttpProxy(
    val host: String,
    val port: Int
)
