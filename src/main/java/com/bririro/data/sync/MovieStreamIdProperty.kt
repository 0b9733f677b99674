/*
 * Wraps MovieEntity.streamId as a Kotlin property reference object, read through its get override.
 */
package com.bririro.data.sync

import com.bririro.data.local.entity.MovieEntity
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to MovieEntity.streamId.
private object MovieStreamIdProperty : PropertyReference1Impl(
    MovieEntity::class.java,
    "streamId",
    "getStreamId()J",
    0,
) {
    /**
     * The unchecked cast makes any receiver that is not a MovieEntity throw ClassCastException.
     */
    override fun get(receiver: Any?): Any {
        return (receiver as MovieEntity).streamId
    }
}
