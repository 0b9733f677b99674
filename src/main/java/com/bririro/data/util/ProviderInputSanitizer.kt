package com.bririro.data.util

object ProviderInputSanitizer {
    /** A provider name taken from free text such as a file name: no control characters or playlist extension. */
    fun sanitizeProviderNameForEditing(raw: String?): String =
        raw.orEmpty()
            .filterNot { it.isISOControl() }
            .trim()
            .replace(Regex("\\.m3u8?$", RegexOption.IGNORE_CASE), "")
            .trim()
}
