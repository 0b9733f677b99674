package com.bririro.data.repository

import java.io.FilterInputStream
import java.io.InputStream

import okhttp3.Response

/**
 * An [InputStream] that closes its underlying HTTP [Response] when this stream closes.
 */
internal class RawInputStream(
    bodyStream: InputStream,
    private val response: Response
) : FilterInputStream(bodyStream), AutoCloseable {
    override fun close() {
        try {
            super.close()
        } finally {
            response.close()
        }
    }
}
