/*
 * Transforms a successful Result's data while passing errors through unchanged; a Loading state is
 * turned into an error.
 */
package com.bririro.data.remote.stalker

import com.bririro.domain.model.Result

internal inline fun <T, R> Result<T>.mapData(transform: (T) -> R): Result<R> {
    return when (this) {
        is Result.Success -> Result.success(transform(data))
        is Result.Error -> Result.error(message, exception)
        is Result.Loading -> Result.error("Unexpected loading state")
    }
}
