package com.bririro.data.util

import com.bririro.domain.model.ContentType
import java.util.Locale

// A provider's name ends in its variant part: a quality mark or a note in brackets, e.g. "Sport One FHD", "Sport One (Backup)".
private val VARIANT_PART = Regex("""(\s*(\([^)]*\)|\[[^\]]*]|\b(SD|HD|FHD|UHD|4K|8K|HEVC|H\.?265|\d{3,4}p)\b))+\s*$""", RegexOption.IGNORE_CASE)

private val QUALITY_MARK = Regex("""\b(SD|HD|FHD|UHD|4K|8K|(\d{3,4})p)\b""", RegexOption.IGNORE_CASE)
private val MARK_HEIGHTS = mapOf("SD" to 480, "HD" to 720, "FHD" to 1080, "UHD" to 2160, "4K" to 2160, "8K" to 4320)

/** The picture height the quality marks of [name]'s variant part stand for, 0 without any. */
fun qualityMark(name: String): Int = VARIANT_PART.find(name)?.value?.let { part ->
    QUALITY_MARK.findAll(part).maxOfOrNull { it.groupValues[2].toIntOrNull() ?: MARK_HEIGHTS.getValue(it.value.uppercase(Locale.ROOT)) }
} ?: 0

/** [name] without its variant part. */
fun commonName(name: String): String = name.replace(VARIANT_PART, "").trim().ifEmpty { name.trim() }

/** Items of one provider and type whose names share the common name form one logical group. */
fun logicalGroupId(providerId: Long, type: ContentType, name: String): String =
    "$providerId:${type.name}:${commonName(name).lowercase(Locale.ROOT)}"
