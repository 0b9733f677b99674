package com.bririro.data.remote.xtream

import java.io.IOException

/** A failed Xtream API call; statusCode is the HTTP status when the server answered. */
open class XtreamRequestException(
    message: String,
    cause: Throwable? = null,
    val statusCode: Int? = null,
) : IOException(message, cause)

class XtreamAuthenticationException(message: String, statusCode: Int? = null) :
    XtreamRequestException(message, statusCode = statusCode)

class XtreamNetworkException(message: String, cause: Throwable) : XtreamRequestException(message, cause)

class XtreamParsingException(message: String, cause: Throwable? = null) : XtreamRequestException(message, cause)

class XtreamResponseTooLargeException(message: String) : XtreamRequestException(message)
