/*
 * Wraps SeriesEntity.seriesId as a Kotlin property reference object, read through its get
 * override.
 */
package com.bririro.data.sync

import com.bririro.data.local.entity.SeriesEntity
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to SeriesEntity.seriesId.
private object SeriesIdProperty : PropertyReference1Impl(
    SeriesEntity::class.java,
    "seriesId",
    "getSeriesId()J",
    0,
) {
    /**
     * The unchecked cast makes any receiver that is not a SeriesEntity throw ClassCastException.
     */
    override fun get(receiver: Any?): Any {
        return (receiver as SeriesEntity).seriesId
    }
}
