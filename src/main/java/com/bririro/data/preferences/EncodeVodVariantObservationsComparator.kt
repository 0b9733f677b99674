/*
 * Sorts VOD variant observation entries by the time of their latest success or failure.
 */
package com.bririro.data.preferences

import com.bririro.domain.model.VodVariantObservation
import kotlin.comparisons.compareValues

// Orders entries by their latest success or failure time, newest first.
class EncodeVodVariantObservationsComparator : Comparator<Map.Entry<String, VodVariantObservation>> {
    override fun compare(
        a: Map.Entry<String, VodVariantObservation>,
        b: Map.Entry<String, VodVariantObservation>
    ): Int {
        // The arguments are swapped so that larger times sort first: latest times 50 and 90 give
        // 90 then 50, and equal times compare as 0.
        return compareValues(
            b.value.lastSuccessfulAt.coerceAtLeast(b.value.lastFailedAt),
            a.value.lastSuccessfulAt.coerceAtLeast(a.value.lastFailedAt)
        )
    }
}
