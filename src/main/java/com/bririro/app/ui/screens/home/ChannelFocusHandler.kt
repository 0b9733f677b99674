package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState

/**
 * Extracted focus change handler for channel rows.
 */
internal class ChannelFocusHandler(
    private val channel: com.bririro.domain.model.Channel,
    private val lastFocusedChannelId: MutableState<Long?>,
    private val focusedRemoteShortcutTarget: MutableState<FocusedRemoteShortcutTarget?>
) : (androidx.compose.ui.focus.FocusState) -> Unit {
    override fun invoke(focusState: androidx.compose.ui.focus.FocusState) {
        if (focusState.isFocused) {
            lastFocusedChannelId.value = channel.id
            focusedRemoteShortcutTarget.value = FocusedRemoteShortcutTarget.ChannelTarget(channel)
        } else {
            // Clear the target only if it still points at this row. If another row has already set
            // its own target, it stays.
            if (focusedRemoteShortcutTarget.value is FocusedRemoteShortcutTarget.ChannelTarget &&
                (focusedRemoteShortcutTarget.value as FocusedRemoteShortcutTarget.ChannelTarget).channel.id == channel.id
            ) {
                focusedRemoteShortcutTarget.value = null
            }
        }
    }
}
