package com.bririro.domain.model

/** The entry stored under [value] by name; a missing or renamed name gives [default]. */
inline fun <reified E : Enum<E>> enumFromStorage(value: String?, default: E): E =
    enumValues<E>().firstOrNull { it.name == value } ?: default
