package com.bririro.app.ui.components

/** The fraction that progress text such as "3/8" or "40%" states, or null when it states none. */
fun extractProgressFraction(text: String): Float? {
    Regex("(\\d+)\\s*/\\s*(\\d+)").find(text)?.let { match ->
        val (done, total) = match.destructured
        return total.toFloat().takeIf { it > 0f }?.let { (done.toFloat() / it).coerceIn(0f, 1f) }
    }
    return Regex("(\\d+(?:\\.\\d+)?)\\s*%").find(text)?.groupValues?.get(1)?.toFloat()?.div(100f)?.coerceIn(0f, 1f)
}
