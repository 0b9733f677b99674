/*
 * Turns remote color-button presses on the browse screen into configured shortcut actions for
 * whichever channel or category currently holds focus. Only key-down events are handled, and
 * nothing is handled while an overlay is shown or reorder mode is on. The focus target comes from
 * shared state that focus handlers such as CategoryFocusChangedHandler keep current, and it
 * decides which set of callbacks is built. The resolved action and those callbacks go to
 * dispatchLiveBrowseRemoteShortcut, whose answer tells the caller whether the key was consumed.
 * Some callbacks call the view model directly, while others only set pending state (split planner
 * channel, lock toggle category plus PIN dialog) for the screen to act on.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import com.bririro.app.ui.remote.LiveBrowseRemoteShortcutHandler
import com.bririro.app.ui.remote.dispatchLiveBrowseRemoteShortcut
import com.bririro.app.ui.remote.remoteColorButtonForKeyCode
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider
import com.bririro.domain.model.RemoteShortcutAction
import com.bririro.domain.model.RemoteShortcutPreferences
import com.bririro.domain.model.RemoteShortcutProfile

internal class BrowseShortcutKeyListener(
    private val hasOverlay: Boolean,
    private val isReorderMode: Boolean,
    private val isCategoryLocked: (Category) -> Boolean,
    private val remoteShortcutPreferences: State<RemoteShortcutPreferences>,
    private val focusedRemoteShortcutTarget: MutableState<FocusedRemoteShortcutTarget?>,
    private val viewModel: HomeViewModel,
    private val onChannelClick: (Channel, Category?, Provider?, Long?, Long?) -> Unit,
    private val resolveProviderForChannel: (Channel) -> Provider?,
    private val uiState: State<HomeUiState>,
    private val pendingSplitPlannerChannel: MutableState<Channel?>,
    private val onNavigate: (String) -> Unit,
    private val pendingLockToggleCategory: MutableState<Category?>,
    private val showPinDialog: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // Returning false leaves the key unconsumed, so other key handlers still receive it.
        if (keyEvent.type != KeyEventType.KeyDown || hasOverlay || isReorderMode) {
            return false
        }
        // Keys that do not map to a color button fall through unconsumed.
        val button = remoteColorButtonForKeyCode(event.keyCode) ?: return false
        val prefs = remoteShortcutPreferences.value
        // The action is looked up per button under the BROWSE profile, from the preference
        // snapshot at the moment of the press.
        val action = prefs.resolvedAction(RemoteShortcutProfile.BROWSE, button)
        // The callbacks are rebuilt on every press and capture the current target, so they always
        // act on the row focused when the key went down.
        val handler = when (val target = focusedRemoteShortcutTarget.value) {
            is FocusedRemoteShortcutTarget.ChannelTarget -> LiveBrowseRemoteShortcutHandler.Channel(
                onToggleFavorite = {
                    if (target.channel.isFavorite) {
                        // The channel's own isFavorite flag picks the direction, so pressing the
                        // same button again undoes the previous toggle.
                        viewModel.removeFavorite(target.channel)
                    } else {
                        viewModel.addFavorite(target.channel)
                    }
                },
                onOpenInSplit = {
                    onChannelClick(
                        target.channel,
                        uiState.value.selectedCategory,
                        resolveProviderForChannel(target.channel),
                        (uiState.value.activeLiveSource as? ActiveLiveSource.CombinedM3uSource)?.profileId,
                        uiState.value.selectedCombinedSourceProviderId
                    )
                },
                onOpenSplitPlanner = { pendingSplitPlannerChannel.value = target.channel },
                onOpenEpg = { onNavigate("epg") }
            )

            is FocusedRemoteShortcutTarget.CategoryTarget -> {
                val category = target.category
                val locked = isCategoryLocked(category)
                // Locked categories cannot be pinned or hidden from the remote.
                if (locked && action in setOf(RemoteShortcutAction.PIN_CATEGORY, RemoteShortcutAction.HIDE_CATEGORY)) {
                    null
                } else {
                    LiveBrowseRemoteShortcutHandler.Category(
                        onTogglePinned = { viewModel.toggleCategoryPinned(category) },
                        onToggleProtection = {
                            pendingLockToggleCategory.value = category
                            showPinDialog.value = true
                        },
                        onHideCategory = { viewModel.hideCategory(category) },
                        onOpenEpg = { onNavigate("epg") }
                    )
                }
            }

            // With no focused target the handler is null and the press is reported as unconsumed.
            null -> null
        }
        // Comparing with true turns a null handler, as in the blocked locked-category case, into
        // false.
        return handler?.let { shortcuts ->
            dispatchLiveBrowseRemoteShortcut(action, shortcuts)
        } == true
    }
}
