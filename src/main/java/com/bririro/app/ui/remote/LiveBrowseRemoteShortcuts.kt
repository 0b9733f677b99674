/*
 * Turns a remote's colour key into an action on the live browse screen. A key code maps to one of
 * four colour buttons. A shortcut action is then dispatched to the handler for whatever is
 * focused, a channel or a category, and that handler picks one of its callbacks.
 */
package com.bririro.app.ui.remote

import android.view.KeyEvent
import com.bririro.domain.model.RemoteColorButton
import com.bririro.domain.model.RemoteShortcutAction

/**
 * Only the four programme colour keys map to a button; any other code gives null.
 */
fun remoteColorButtonForKeyCode(keyCode: Int): RemoteColorButton? = when (keyCode) {
    KeyEvent.KEYCODE_PROG_RED -> RemoteColorButton.RED
    KeyEvent.KEYCODE_PROG_GREEN -> RemoteColorButton.GREEN
    KeyEvent.KEYCODE_PROG_YELLOW -> RemoteColorButton.YELLOW
    KeyEvent.KEYCODE_PROG_BLUE -> RemoteColorButton.BLUE
    else -> null
}

/** What a colour key can do on the live browse screen, for the focused channel or category. */
sealed class LiveBrowseRemoteShortcutHandler {
    /**
     * Callbacks for a focused channel; the dispatcher calls at most one of them per action.
     */
    class Channel(
        val onToggleFavorite: () -> Unit,
        val onOpenInSplit: () -> Unit,
        val onOpenSplitPlanner: () -> Unit,
        val onOpenEpg: () -> Unit,
    ) : LiveBrowseRemoteShortcutHandler()

    class Category(
        val onTogglePinned: () -> Unit,
        val onToggleProtection: () -> Unit,
        val onHideCategory: () -> Unit,
        val onOpenEpg: () -> Unit,
    ) : LiveBrowseRemoteShortcutHandler()
}

/** Runs [action] on [handler]; false, and the key goes on, when the action means nothing for it. */
fun dispatchLiveBrowseRemoteShortcut(action: RemoteShortcutAction, handler: LiveBrowseRemoteShortcutHandler): Boolean {
    // Action names and callbacks do not pair by name: ADD_TO_SPLIT_SCREEN opens the split planner,
    // while PLAY_CHANNEL opens the channel in split. OPEN_GUIDE is the one action both handler
    // kinds accept.
    val run: (() -> Unit)? = when (handler) {
        is LiveBrowseRemoteShortcutHandler.Channel -> when (action) {
            RemoteShortcutAction.TOGGLE_FAVORITE -> handler.onToggleFavorite
            RemoteShortcutAction.ADD_TO_SPLIT_SCREEN -> handler.onOpenSplitPlanner
            RemoteShortcutAction.PLAY_CHANNEL -> handler.onOpenInSplit
            RemoteShortcutAction.OPEN_GUIDE -> handler.onOpenEpg
            else -> null
        }
        is LiveBrowseRemoteShortcutHandler.Category -> when (action) {
            RemoteShortcutAction.PIN_CATEGORY -> handler.onTogglePinned
            RemoteShortcutAction.HIDE_CATEGORY -> handler.onHideCategory
            RemoteShortcutAction.TOGGLE_CATEGORY_LOCK -> handler.onToggleProtection
            RemoteShortcutAction.OPEN_GUIDE -> handler.onOpenEpg
            else -> null
        }
    }
    // The callback has already run by the time true is returned; an action outside this handler's
    // four runs nothing and gives false.
    run?.invoke()
    return run != null
}
