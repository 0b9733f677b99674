package com.bririro.domain.model

enum class RemoteColorButton { RED, GREEN, YELLOW, BLUE }

/** GLOBAL applies wherever a screen profile leaves a button on its default. */
enum class RemoteShortcutProfile { GLOBAL, BROWSE, PLAYBACK }

enum class RemoteShortcutAction {
    NONE,
    TOGGLE_FAVORITE,
    ADD_TO_SPLIT_SCREEN,
    OPEN_GUIDE,
    OPEN_CHANNEL_LIST,
    OPEN_CATEGORY_LIST,
    OPEN_CHANNEL_INFO,
    OPEN_PLAYER_CONTROLS,
    PLAY_CHANNEL,
    LAST_CHANNEL,
    PREVIOUS_CHANNEL,
    NEXT_CHANNEL,
    PIN_CATEGORY,
    HIDE_CATEGORY,
    TOGGLE_CATEGORY_LOCK,
}

/** One button's choice within a profile. */
sealed interface RemoteShortcutSelection {
    data object Default : RemoteShortcutSelection
    data class Action(val action: RemoteShortcutAction) : RemoteShortcutSelection
}

data class RemoteShortcutPreferences(
    val actions: Map<Pair<RemoteShortcutProfile, RemoteColorButton>, RemoteShortcutAction> = emptyMap(),
) {
    /** The profile's own choice, else the global one, else the built-in action of the button. */
    fun resolvedAction(profile: RemoteShortcutProfile, button: RemoteColorButton): RemoteShortcutAction =
        actions[profile to button] ?: actions[RemoteShortcutProfile.GLOBAL to button] ?: when (button) {
            RemoteColorButton.RED -> RemoteShortcutAction.TOGGLE_FAVORITE
            RemoteColorButton.GREEN -> RemoteShortcutAction.ADD_TO_SPLIT_SCREEN
            RemoteColorButton.YELLOW -> RemoteShortcutAction.OPEN_GUIDE
            RemoteColorButton.BLUE -> RemoteShortcutAction.LAST_CHANNEL
        }
}
