package com.bririro.app.ui.screens.multiview

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The channels queued for the split screen, one per slot; null is an empty slot. */
class MultiViewManager {
    private val _slots = MutableStateFlow<List<Channel?>>(List(4) { null })
    val slots: StateFlow<List<Channel?>> = _slots.asStateFlow()

    val hasAnyChannel: Boolean get() = _slots.value.any { it != null }

    fun isQueued(channelId: Long): Boolean = _slots.value.any { it?.id == channelId }

    /** Puts [channel] in the first empty slot; false when it is queued already or every slot is taken. */
    fun queue(channel: Channel): Boolean {
        val slots = _slots.value
        val free = slots.indexOfFirst { it == null }
        if (isQueued(channel.id) || free < 0) return false
        _slots.update { it.toMutableList().apply { set(free, channel) } }
        return true
    }

    fun clear() = _slots.update { List(it.size) { null } }
}
