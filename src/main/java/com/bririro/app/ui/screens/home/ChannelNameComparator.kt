package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel

/** Compares two [Channel]s by their display name. */
class ChannelNameComparator : Comparator<Channel> {
    /**
     * Names use their natural ordering; compareValues puts a null before any value.
     */
    override fun compare(a: Channel, b: Channel): Int = compareValues(a.name, b.name)
}
