/*
 * Tracks focus for one channel row. On gaining focus it records the channel id and makes this
 * channel the remote shortcut target. On losing focus it clears the target only if it still points
 * at this channel.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.bririro.domain.model.Channel

/**
 * Focus change handler for channel rows.
 */
internal class ChannelFocusHandler(
    private val channel: Channel,
    private val lastFocusedChannelId: MutableState<Long?>,
    private val focusedRemoteShortcutTarget: MutableState<FocusedRemoteShortcutTarget?>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            lastFocusedChannelId.value = channel.id
            focusedRemoteShortcutTarget.value = FocusedRemoteShortcutTarget.ChannelTarget(channel)
        } else {
            // Comparing ids keeps a target that another row set when it gained focus from being
            // wiped by this row's late blur.
            if (focusedRemoteShortcutTarget.value is FocusedRemoteShortcutTarget.ChannelTarget &&
                (focusedRemoteShortcutTarget.value as FocusedRemoteShortcutTarget.ChannelTarget).channel.id == channel.id
            ) {
                focusedRemoteShortcutTarget.value = null
            }
        }
    }
}
