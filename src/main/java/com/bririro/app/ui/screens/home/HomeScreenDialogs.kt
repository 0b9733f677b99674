/*
 * Shows the home screen's dialogs and routes their results to HomeViewModel, MultiViewViewModel
 * and the parent screen's callbacks. Some dialogs follow flags and pending items passed in by the
 * parent, and they close by sending new values back through the matching change callbacks. Others
 * follow fields of HomeUiState and close through view-model calls. The category options dialog and
 * the PIN dialog work as a pair: asking to toggle a lock closes the options, records the category
 * as pending and opens the PIN dialog. The PIN dialog then works on whichever pending item is set.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bririro.app.R
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.components.dialogs.AddToGroupDialog
import com.bririro.app.ui.components.dialogs.CategoryOptionsDialog
import com.bririro.app.ui.components.dialogs.PinDialog
import com.bririro.app.ui.components.dialogs.PremiumDialog
import com.bririro.app.ui.components.dialogs.PremiumDialogActionButton
import com.bririro.app.ui.components.dialogs.PremiumDialogFooterButton
import com.bririro.app.ui.components.dialogs.RenameGroupDialog
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.ALL_CHANNELS_ID
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.FAVORITES_ID
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.RECENT_ID
import com.bririro.app.ui.screens.multiview.MultiViewPlannerDialog
import com.bririro.app.ui.screens.multiview.MultiViewViewModel
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
internal fun HomeDialogsHost(
    uiState: HomeUiState,
    multiViewViewModel: MultiViewViewModel,
    viewModel: HomeViewModel,
    showPinDialog: Boolean,
    pinError: String?,
    pendingUnlockCategory: Category?,
    pendingUnlockChannel: Channel?,
    pendingLockToggleCategory: Category?,
    showAddQuickFilterDialog: Boolean,
    showSplitManagerDialog: Boolean,
    pendingSplitPlannerChannel: Channel?,
    onShowPinDialogChange: (Boolean) -> Unit,
    onPinErrorChange: (String?) -> Unit,
    onPendingUnlockCategoryChange: (Category?) -> Unit,
    onPendingUnlockChannelChange: (Channel?) -> Unit,
    onPendingLockToggleCategoryChange: (Category?) -> Unit,
    onShowAddQuickFilterDialogChange: (Boolean) -> Unit,
    onShowSplitManagerDialogChange: (Boolean) -> Unit,
    onPendingSplitPlannerChannelChange: (Channel?) -> Unit,
    onChannelClick: (Channel, Category?, Provider?, Long?, Long?) -> Unit,
    resolveProviderForChannel: (Channel) -> Provider?,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope
) {
    val context = LocalContext.current

    // The dismiss handler clears all three pending items and the error, so a later PIN entry
    // cannot act on a stale request.
    if (showPinDialog) {
        PinDialog(
            error = pinError,
            onDismiss = {
                onShowPinDialogChange(false)
                onPinErrorChange(null)
                onPendingLockToggleCategoryChange(null)
                onPendingUnlockCategoryChange(null)
                onPendingUnlockChannelChange(null)
            },
            onSubmit = { pin ->
                scope.launch {
                    // Pending items are checked in a fixed order: lock toggle first, then category
                    // unlock, then channel. If several are set, only the first is handled. If none
                    // is set, the PIN is not validated at all.
                    if (pendingLockToggleCategory != null) {
                        val success = viewModel.validatePin(pin)
                        if (success) {
                            viewModel.toggleCategoryLocked(pendingLockToggleCategory)
                            onShowPinDialogChange(false)
                            onPinErrorChange(null)
                            onPendingLockToggleCategoryChange(null)
                        } else {
                            // On a wrong PIN, only the error text changes. The dialog and the
                            // pending item stay, so the user can try again against the same
                            // target.
                            onPinErrorChange(context.getString(R.string.error_invalid_pin))
                        }
                        return@launch
                    }
                    val category = pendingUnlockCategory
                    if (category != null) {
                        val success = viewModel.validatePin(pin)
                        if (success) {
                            onShowPinDialogChange(false)
                            onPinErrorChange(null)
                            onPendingUnlockCategoryChange(null)
                            // After the dialog closes, the category is selected first and then
                            // unlocked.
                            viewModel.onCategorySelected(category)
                            viewModel.unlockCategory(category)
                        } else {
                            onPinErrorChange(context.getString(R.string.error_invalid_pin))
                        }
                        return@launch
                    }

                    // This branch is reached only when neither category item is pending.
                    val channel = pendingUnlockChannel ?: return@launch

                    val success = viewModel.validatePin(pin)
                    if (success) {
                        onShowPinDialogChange(false)
                        onPinErrorChange(null)
                        onPendingUnlockChannelChange(null)
                        val provider = resolveProviderForChannel(channel)
                        // The category comes from the loaded list by the channel's categoryId. It
                        // is null if that category is not in uiState.categories.
                        val channelCategory = uiState.categories.find { it.id == channel.categoryId }
                        // The profile id is passed only when the active source is a combined M3U
                        // source; for any other source it is null.
                        onChannelClick(
                            channel,
                            channelCategory,
                            provider,
                            (uiState.activeLiveSource as? ActiveLiveSource.CombinedM3uSource)?.profileId,
                            uiState.selectedCombinedSourceProviderId
                        )
                    } else {
                        onPinErrorChange(context.getString(R.string.error_invalid_pin))
                    }
                }
            }
        )
    }

    // A category counts as locked only if it is adult or user-protected, the parental level is 1
    // or 2, and its absolute id is not in the unlocked set. For example, id -42 counts as unlocked
    // when 42 is stored. At level 0 or 3 nothing counts as locked here. While it is locked, every
    // action except the lock toggle is passed as null.
    uiState.selectedCategoryForOptions?.let { category ->
        val isCategoryLocked = (category.isAdult || category.isUserProtected) &&
            uiState.parentalControlLevel in 1..2 &&
            abs(category.id) !in uiState.unlockedCategoryIds
        // Built-in category ids: -999 favorites, -998 recent channels, -1000000 all channels
        CategoryOptionsDialog(
            category = category,
            onDismiss = { viewModel.dismissCategoryOptions() },
            onSetDefault = if (isCategoryLocked) null else {
                {
                    viewModel.setDefaultCategory(category)
                    viewModel.dismissCategoryOptions()
                }
            },
            isPinned = category.id in uiState.pinnedCategoryIds,
            onTogglePinned = when {
                // Pinning is offered only for unlocked, non-virtual categories other than All
                // Channels.
                isCategoryLocked || category.isVirtual || category.id == ALL_CHANNELS_ID -> null
                else -> { { viewModel.toggleCategoryPinned(category) } }
            },
            onRename = when {
                // Renaming and deleting are offered only for virtual groups that are not Favorites
                // or Recent.
                isCategoryLocked || !category.isVirtual || category.id in setOf(FAVORITES_ID, RECENT_ID) -> null
                else -> { { viewModel.requestRenameGroup(category) } }
            },
            onDelete = when {
                isCategoryLocked || !category.isVirtual || category.id in setOf(FAVORITES_ID, RECENT_ID) -> null
                else -> { { viewModel.requestDeleteGroup(category) } }
            },
            onHide = when {
                // Hiding follows the same rule as pinning. The built-in categories are hidden
                // through onHideSystem instead.
                isCategoryLocked || category.isVirtual || category.id == ALL_CHANNELS_ID -> null
                else -> { { viewModel.hideCategory(category) } }
            },
            onHideSystem = if (!isCategoryLocked && category.id in setOf(
                    FAVORITES_ID,
                    RECENT_ID,
                    ALL_CHANNELS_ID
                )
            ) {
                {
                    // Each built-in category is hidden by turning off its own visibility setting
                    // rather than by hideCategory.
                    when (category.id) {
                        FAVORITES_ID -> viewModel.setShowFavoritesCategory(false)
                        RECENT_ID -> viewModel.setShowRecentChannelsCategory(false)
                        ALL_CHANNELS_ID -> viewModel.setShowAllChannelsCategory(false)
                    }
                    viewModel.dismissCategoryOptions()
                }
            } else null,
            onClearSystem = if (!isCategoryLocked && category.id == RECENT_ID) {
                {
                    viewModel.clearRecentChannels()
                    viewModel.dismissCategoryOptions()
                }
            } else null,
            onStartChannelReorder = when {
                // Reordering is offered for virtual categories other than Recent.
                isCategoryLocked || !category.isVirtual || category.id == RECENT_ID -> null
                else -> { { viewModel.enterChannelReorderMode(category) } }
            },
            onToggleLock = {
                viewModel.dismissCategoryOptions()
                onPendingLockToggleCategoryChange(category)
                onShowPinDialogChange(true)
            }
        )
    }

    if (showAddQuickFilterDialog) {
        // Because this state is created inside the flag check, it leaves composition when the
        // dialog closes. Reopening the dialog starts with empty text, while a configuration change
        // keeps the typed text.
        var pendingFilter by rememberSaveable { mutableStateOf("") }
        val dismissAddQuickFilter = {
            onShowAddQuickFilterDialogChange(false)
        }
        PremiumDialog(
            title = stringResource(R.string.home_quick_filters_add_title),
            subtitle = stringResource(R.string.home_quick_filters_add_subtitle),
            onDismiss = dismissAddQuickFilter,
            widthFraction = 0.42f,
            content = {
                SearchInput(
                    query = pendingFilter,
                    onQueryChange = { pendingFilter = it },
                    placeholder = stringResource(R.string.home_quick_filters_add_placeholder),
                    modifier = Modifier.fillMaxWidth()
                )
                PremiumDialogActionButton(
                    text = stringResource(R.string.home_quick_filters_add_action),
                    onClick = {
                        val normalizedExisting = pendingFilter.trim()
                        val alreadyExists = uiState.savedCategoryFilters.any {
                            // The duplicate check uses the trimmed text, ignores case, and runs
                            // against the list before the add. For example, with "Sports" saved,
                            // typing " sports " counts as a duplicate. The add is still requested,
                            // but the dialog stays open.
                            it.equals(normalizedExisting, ignoreCase = true)
                        }
                        viewModel.addLiveTvCategoryFilter(pendingFilter)
                        if (normalizedExisting.isNotBlank() && !alreadyExists) {
                            // The dialog closes only when the trimmed text is non-blank and not
                            // already saved.
                            dismissAddQuickFilter()
                        }
                    },
                    enabled = pendingFilter.isNotBlank()
                )
            },
            footer = {
                PremiumDialogFooterButton(
                    text = stringResource(R.string.settings_cancel),
                    onClick = dismissAddQuickFilter
                )
            }
        )
    }

    // Seeded planner. Dismissing it only clears the pending channel, so the add-to-group dialog
    // below, still flagged in uiState, shows again. Opening multi-view also closes that dialog and
    // the preview before navigating.
    pendingSplitPlannerChannel?.let { plannerChannel ->
        MultiViewPlannerDialog(
            seedChannel = plannerChannel,
            multiViewViewModel = multiViewViewModel,
            onDismiss = { onPendingSplitPlannerChannelChange(null) },
            onOpenMultiView = {
                onPendingSplitPlannerChannelChange(null)
                viewModel.onDismissDialog()
                viewModel.clearPreview()
                onNavigate("multi_view")
            }
        )
    }

    val selectedChannel = uiState.selectedChannelForDialog
    // The add-to-group dialog is hidden while a planner channel is pending, so the planner it
    // opens replaces it instead of stacking on it.
    if (uiState.showDialog && selectedChannel != null && pendingSplitPlannerChannel == null) {
        AddToGroupDialog(
            contentTitle = selectedChannel.name,
            channel = selectedChannel,
            groups = uiState.categories.filter { it.isVirtual && it.id !in setOf(FAVORITES_ID, RECENT_ID) },
            isFavorite = selectedChannel.isFavorite,
            memberOfGroups = uiState.dialogGroupMemberships,
            onDismiss = { viewModel.onDismissDialog() },
            onToggleFavorite = {
                if (selectedChannel.isFavorite) viewModel.removeFavorite(selectedChannel)
                else viewModel.addFavorite(selectedChannel)
            },
            onAddToGroup = { viewModel.addToGroup(selectedChannel, it) },
            onRemoveFromGroup = { viewModel.removeFromGroup(selectedChannel, it) },
            onCreateGroup = if (
                uiState.isCombinedLiveSource &&
                uiState.selectedCombinedSourceProviderId == null &&
                uiState.currentCombinedProfileMembers.count { it.enabled } > 1
            ) null else {
                { viewModel.createCustomGroup(it) }
            },
            isQueuedForSplitScreen = multiViewViewModel.isQueued(selectedChannel.id),
            onOpenSplitScreenPlanner = {
                onPendingSplitPlannerChannelChange(selectedChannel)
            },
            onRemoveFromRecent = if (uiState.selectedCategory?.id == RECENT_ID) {
                {
                    // Removing from Recent also closes the dialog. The other actions here leave it
                    // open.
                    viewModel.removeChannelFromRecent(selectedChannel)
                    viewModel.onDismissDialog()
                }
            } else null,
            onHideChannel = { viewModel.hideChannel(selectedChannel) }
        )
    }

    // The rename dialog needs both the group and the show flag. A group with the flag off shows
    // nothing.
    uiState.groupToRename?.let { category ->
        if (uiState.showRenameGroupDialog) {
            RenameGroupDialog(
                currentName = category.name,
                error = uiState.renameGroupError,
                onDismiss = { viewModel.cancelRenameGroup() },
                onConfirm = { newName -> viewModel.confirmRenameGroup(newName) }
            )
        }
    }

    if (showSplitManagerDialog) {
        // Unseeded planner opened as a manager. Unlike the seeded one, it does not touch the
        // add-to-group dialog.
        MultiViewPlannerDialog(
            seedChannel = null,
            multiViewViewModel = multiViewViewModel,
            onDismiss = {
                onShowSplitManagerDialogChange(false)
            },
            onOpenMultiView = {
                onShowSplitManagerDialogChange(false)
                viewModel.clearPreview()
                onNavigate("multi_view")
            }
        )
    }

    uiState.groupToDelete?.let { category ->
        if (uiState.showDeleteGroupDialog) {
            // The state is remembered only while the dialog is in composition, so every new
            // showing starts blocked.
            var canInteract by remember { mutableStateOf(false) }
            // Keyed on Unit, this runs once per showing and opens interaction 500 ms later.
            LaunchedEffect(Unit) {
                delay(500)
                canInteract = true
            }

            // Before that time, cancel, confirm and outside dismissal all do nothing. A press in
            // the first half second cannot delete or close the dialog.
            val safeDismiss = {
                if (canInteract) viewModel.cancelDeleteGroup()
            }
            val safeConfirm = {
                if (canInteract) viewModel.confirmDeleteGroup()
            }

            // The body is empty because the subtitle already names the group.
            PremiumDialog(
                title = stringResource(R.string.home_delete_group_title),
                subtitle = stringResource(R.string.home_delete_group_body, category.name),
                onDismiss = safeDismiss,
                widthFraction = 0.36f,
                content = { },
                footer = {
                    PremiumDialogFooterButton(
                        text = stringResource(R.string.home_delete_group_cancel),
                        onClick = safeDismiss
                    )
                    PremiumDialogFooterButton(
                        text = stringResource(R.string.home_delete_group_confirm),
                        onClick = safeConfirm,
                        isDestructive = true
                    )
                }
            )
        }
    }
}
