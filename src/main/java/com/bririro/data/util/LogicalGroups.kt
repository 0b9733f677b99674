package com.bririro.data.util

import com.bririro.domain.model.ContentType
import java.util.Locale

// A provider's name ends in its variant part: a quality mark or a note in brackets, e.g. "Sport One FHD", "Sport One (Backup)".
private val VARIANT_PART = Regex("""(\s*(\([^)]*\)|\[[^\]]*]|\b(SD|HD|FHD|UHD|4K|8K|HEVC|H\.?265|\d{3,4}p)\b))+\s*$""", RegexOption.IGNORE_CASE)

/** [name] without its variant part. */
fun commonName(name: String): String = name.replace(VARIANT_PART, "").trim().ifEmpty { name.trim() }

/** Items of one provider and type whose names share the common name form one logical group. */
fun logicalGroupId(providerId: Long, type: ContentType, name: String): String =
    "$providerId:${type.name}:${commonName(name).lowercase(Locale.ROOT)}"
