/*
 * Holds a serializable name and value pair; the defaults let either field be missing when
 * decoding.
 */
package com.bririro.data.remote.stalker

import kotlinx.serialization.Serializable

@Serializable
internal data class StalkerParamOverride(
    val name: String = "",
    val value: String = ""
)
