package com.bririro.data.util

import java.util.Locale

object AdultContentClassifier {
    private val adultWords = setOf("adult", "adults", "xxx", "porn", "18+", "+18", "erotic", "erotica")

    /** True when a word of [name] (split on spaces and punctuation except '+') is an adult marker. */
    fun isAdultCategoryName(name: String): Boolean =
        name.lowercase(Locale.ROOT)
            .split(Regex("[^\\p{L}\\p{N}+]+"))
            .any { it in adultWords }
}
