package com.bririro.app.ui.model

import com.bririro.domain.model.Channel

/** Each raw id of a channel and of its variants to that channel; the first channel listed wins a shared id. */
fun List<Channel>.associateByAnyRawId(): Map<Long, Channel> {
    val byRawId = HashMap<Long, Channel>()
    forEach { channel -> channel.allVariantRawIds().forEach { byRawId.putIfAbsent(it, channel) } }
    return byRawId
}
