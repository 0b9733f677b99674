/*
 * Shows a modal list of actions for one item: a favorite toggle, optional split-screen, hide and
 * remove-from-recent rows, one row per group to add or remove membership, and an optional
 * create-group entry. Every action callback is wrapped in a guard that does nothing until
 * `canInteract` turns true, 500 ms after the dialog enters composition. Until then, a preview key
 * handler on the dialog surface swallows the key-up of confirm keys. Together these keep the press
 * that opened the dialog from also firing a row. The `showCreateGroup` flag swaps this dialog out
 * for `CreateGroupDialog` and back. The dialog is a fixed width on television devices and a share
 * of the available width elsewhere.
 */
package com.bririro.app.ui.components.dialogs

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text

import com.bririro.app.R
import com.bririro.app.device.rememberIsTelevisionDevice
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.mouseClickable
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel

import kotlinx.coroutines.delay

/**
 * `memberOfGroups` holds group ids compared against `Category.id`. Each nullable callback hides
 * its row when null. The split-screen and hide rows also need a non-null `channel`, but `channel`
 * is only checked against null and never read.
 */
@Composable
fun AddToGroupDialog(
    contentTitle: String,
    channel: Channel? = null,
    groups: List<Category>,
    isFavorite: Boolean,
    memberOfGroups: List<Long>,
    onDismiss: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToGroup: (Category) -> Unit,
    onRemoveFromGroup: (Category) -> Unit,
    onCreateGroup: ((String) -> Unit)? = null,
    isQueuedForSplitScreen: Boolean = false,
    onOpenSplitScreenPlanner: (() -> Unit)? = null,
    onRemoveFromRecent: (() -> Unit)? = null,
    onHideChannel: (() -> Unit)? = null
) {
    // When this is true, the main `Dialog` is not composed at all. The create dialog replaces it
    // rather than stacking on top of it.
    var showCreateGroup by remember { mutableStateOf(false) }
    val isTelevisionDevice = rememberIsTelevisionDevice()
    val contentFocusRequester = remember { FocusRequester() }
    // This flag is read by every `safe*` wrapper and by `blockOpenGesture`. It starts false and
    // flips once, in the effect below.
    var canInteract by remember { mutableStateOf(false) }

    // Keyed on `Unit`, this effect runs only once per time this composable enters composition.
    // Showing and hiding the create-group dialog does not restart it, so focus is not requested
    // again and the 500 ms window does not reopen. `FocusRequester.requestFocus` throws if no
    // focus node is attached yet. `runCatching` absorbs that, so the delay and the flag flip still
    // happen even if initial focus fails.
    LaunchedEffect(Unit) {
        runCatching { contentFocusRequester.requestFocus() }
        // For 500 ms after opening, clicks, dismisses and confirm-key releases are ignored.
        delay(500)
        canInteract = true
    }

    // Swallows the key-up of the press that opened the dialog until it becomes interactive
    val blockOpenGesture: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = remember {
        { keyEvent ->
            val nativeEvent = keyEvent.nativeKeyEvent
            // Returning true consumes the event. Only key-up events of the four confirm keys are
            // consumed, and only inside the window. Key-downs and D-pad movement pass through, so
            // focus can still move during the window.
            if (!canInteract && nativeEvent.action == KeyEvent.ACTION_UP) {
                when (nativeEvent.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_BUTTON_A -> true
                    else -> false
                }
            } else {
                // Once `canInteract` is true, nothing is filtered and keys reach the focused
                // button normally.
                false
            }
        }
    }
    // The wrapper reads `canInteract` through its state delegate when it is called, not when it is
    // remembered. So a lambda built while the flag was false still acts after it turns true.
    // Keying `remember` on the callback rebuilds the wrapper when the caller passes a new lambda.
    val safeDismiss = remember(onDismiss) {
        {
            if (canInteract) {
                onDismiss()
            }
        }
    }
    // The same gate applies: a click on the favorite row in the first 500 ms is dropped, not
    // deferred.
    val safeToggleFavorite = remember(onToggleFavorite) {
        {
            if (canInteract) {
                onToggleFavorite()
            }
        }
    }
    // The safe call makes this a no-op if the callback is null. The row that uses it is only
    // emitted when the callback is non-null anyway.
    val safeOpenSplitScreenPlanner = remember(onOpenSplitScreenPlanner) {
        {
            if (canInteract) {
                onOpenSplitScreenPlanner?.invoke()
            }
        }
    }
    // This row is shown whenever `onRemoveFromRecent` is non-null, independent of `channel`.
    val safeRemoveFromRecent = remember(onRemoveFromRecent) {
        {
            if (canInteract) {
                onRemoveFromRecent?.invoke()
            }
        }
    }
    // This is reached only from the hide row, which requires both `channel` and `onHideChannel`.
    val safeHideChannel = remember(onHideChannel) {
        {
            if (canInteract) {
                onHideChannel?.invoke()
            }
        }
    }
    // This does not call `onCreateGroup`. It only opens the create dialog, and the null check
    // keeps a missing callback from switching to an empty screen.
    val safeCreateGroup = remember(onCreateGroup) {
        {
            if (canInteract && onCreateGroup != null) {
                showCreateGroup = true
            }
        }
    }
    // The explicit function type is needed because this lambda takes the group as a parameter,
    // unlike the no-argument wrappers above.
    val safeAddToGroup: (Category) -> Unit = remember(onAddToGroup) {
        { group ->
            if (canInteract) {
                onAddToGroup(group)
            }
        }
    }
    // Together with `safeAddToGroup`, this is chosen per row by the row's membership at
    // composition time.
    val safeRemoveFromGroup: (Category) -> Unit = remember(onRemoveFromGroup) {
        { group ->
            if (canInteract) {
                onRemoveFromGroup(group)
            }
        }
    }

    // The create dialog's actions are not gated by `canInteract`. By the time it can be opened,
    // the flag is already true. After `onCreate` passes the name up, the flag is cleared and the
    // main dialog is composed again with its list state rebuilt.
    if (showCreateGroup && onCreateGroup != null) {
        CreateGroupDialog(
            onDismiss = { showCreateGroup = false },
            onCreate = { name ->
                onCreateGroup(name)
                showCreateGroup = false
            }
        )
    }
    // The two dialogs are mutually exclusive: exactly one of them is composed while
    // `onCreateGroup` is non-null and `showCreateGroup` is true.
    if (!showCreateGroup) {
        // Back presses and outside taps go through `safeDismiss`, so they are ignored during the
        // opening window. Turning off the platform default width lets the modifiers below set the
        // dialog width.
        Dialog(
            onDismissRequest = safeDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // This modifier is used only by the television branch. The other branch computes its
            // own.
            val dialogModifier = if (isTelevisionDevice) Modifier.width(400.dp) else Modifier
            // The content takes its width modifier as a parameter so both layout branches below
            // render the same tree.
            val dialogContent = @Composable { resolvedModifier: Modifier ->
                Surface(
                    modifier = resolvedModifier.padding(16.dp).onPreviewKeyEvent(blockOpenGesture),
                    shape = RoundedCornerShape(16.dp),
                    colors = SurfaceDefaults.colors(containerColor = AppColors.surfaceElevated)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // `weight(1f)` lets the title take the remaining row width, so the
                            // close button stays at the end even with a long `contentTitle`.
                            Text(
                                text = stringResource(R.string.add_group_manage_title, contentTitle),
                                style = MaterialTheme.typography.titleLarge,
                                color = AppColors.textPrimary,
                                modifier = Modifier.weight(1f)
                            )
                            // The close button and its mouse handler both route through the guard,
                            // so neither dismisses during the opening window.
                            IconButton(onClick = safeDismiss, modifier = Modifier.mouseClickable(onClick = safeDismiss)) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }

                        // Weighting the list inside the `Column` bounds its height to what is left
                        // after the header, so a long group list scrolls instead of growing the
                        // dialog.
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.weight(1f)
                        ) {
                            // Add to Favorites Toggle
                            item {
                                var isFocused by remember { mutableStateOf(false) }
                                // Only this button carries `contentFocusRequester`, so it is the
                                // target of the initial focus request.
                                Button(
                                    onClick = safeToggleFavorite,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(contentFocusRequester)
                                        .onFocusChanged { isFocused = it.isFocused }
                                        .background(if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                        .border(if (isFocused) 3.dp else 0.dp, if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                        .mouseClickable(onClick = safeToggleFavorite),
                                    colors = ButtonDefaults.colors(
                                        containerColor = if (isFocused) {
                                            // The focus colour wins over favorite state. The
                                            // warning colour marks an existing favorite, and the
                                            // brand colour marks a non-favorite.
                                            AppColors.focus
                                        } else if (isFavorite) {
                                            AppColors.warning
                                        } else {
                                            AppColors.brand
                                        },
                                        contentColor = Color.Black
                                    )
                                ) {
                                    Icon(Icons.Default.Star, if (isFavorite) stringResource(R.string.add_group_remove_favorites) else stringResource(R.string.add_group_add_favorites), tint = Color.Black)
                                    Spacer(Modifier.width(8.dp))
                                    Text(if (isFavorite) stringResource(R.string.add_group_remove_favorites) else stringResource(R.string.add_group_add_favorites), color = Color.Black)
                                }
                            }

                            // Both conditions must hold. A non-null channel with no planner
                            // callback, or the reverse, emits no row.
                            if (channel != null && onOpenSplitScreenPlanner != null) {
                                item {
                                    var isFocused by remember { mutableStateOf(false) }
                                    Button(
                                        onClick = safeOpenSplitScreenPlanner,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                            .border(if (isFocused) 3.dp else 0.dp, if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                            .mouseClickable(onClick = safeOpenSplitScreenPlanner),
                                        colors = ButtonDefaults.colors(
                                            containerColor = if (isFocused) {
                                                AppColors.focus
                                            } else if (isQueuedForSplitScreen) {
                                                // A queued item keeps the success colour at 0.8
                                                // alpha and switches its label to the queued text.
                                                // Clicks still call the planner either way.
                                                AppColors.success.copy(alpha = 0.8f)
                                            } else {
                                                AppColors.success
                                            }
                                        )
                                    ) {
                                        Icon(Icons.Default.Add, stringResource(R.string.multiview_add_to_split), tint = if (isFocused) Color.Black else Color.White)
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            if (isQueuedForSplitScreen) stringResource(R.string.multiview_queued)
                                            else stringResource(R.string.multiview_add_to_split),
                                            color = if (isFocused) Color.Black else Color.White
                                        )
                                    }
                                }
                            }

                            // Like the split-screen row, hiding needs both a channel and a
                            // callback.
                            if (channel != null && onHideChannel != null) {
                                item {
                                    var isFocused by remember { mutableStateOf(false) }
                                    Button(
                                        onClick = safeHideChannel,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                            .border(if (isFocused) 3.dp else 0.dp, if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                            .mouseClickable(onClick = safeHideChannel),
                                        colors = ButtonDefaults.colors(
                                            containerColor = if (isFocused) AppColors.focus else AppColors.surfaceAccent,
                                            contentColor = if (isFocused) Color.Black else AppColors.textPrimary
                                        )
                                    ) {
                                        Icon(Icons.Default.Lock, stringResource(R.string.channel_action_hide), tint = if (isFocused) Color.Black else AppColors.textPrimary)
                                        Spacer(Modifier.width(8.dp))
                                        Text(stringResource(R.string.channel_action_hide), color = if (isFocused) Color.Black else AppColors.textPrimary)
                                    }
                                }
                            }

                            // This row depends only on its callback, so it can appear for content
                            // without a channel.
                            if (onRemoveFromRecent != null) {
                                item {
                                    var isFocused by remember { mutableStateOf(false) }
                                    Button(
                                        onClick = safeRemoveFromRecent,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                            .border(if (isFocused) 3.dp else 0.dp, if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                            .mouseClickable(onClick = safeRemoveFromRecent),
                                        colors = ButtonDefaults.colors(
                                            containerColor = if (isFocused) AppColors.focus else MaterialTheme.colorScheme.errorContainer,
                                            contentColor = if (isFocused) Color.Black else MaterialTheme.colorScheme.onErrorContainer
                                        )
                                    ) {
                                        Icon(Icons.Default.Close, stringResource(R.string.channel_options_remove_from_recent), tint = if (isFocused) Color.Black else MaterialTheme.colorScheme.onErrorContainer)
                                        Spacer(Modifier.width(8.dp))
                                        Text(stringResource(R.string.channel_options_remove_from_recent), color = if (isFocused) Color.Black else MaterialTheme.colorScheme.onErrorContainer)
                                    }
                                }
                            }

                            item {
                                // This is a plain, non-clickable header between the action rows
                                // and the group rows.
                                Text(stringResource(R.string.add_group_manage_section), color = AppColors.textSecondary)
                            }

                            // Items are addressed by index without keys. Membership is a linear
                            // search of `memberOfGroups` per row: with ids [3, 7], group 7 is a
                            // member and a click removes it, while group 5 is not and a click adds
                            // it.
                            items(groups.size) { index ->
                                val group = groups[index]
                                val isMember = group.id in memberOfGroups
                                // `isMember` is fixed for this composition. The row flips only
                                // after the caller updates `memberOfGroups`, so a second click
                                // before that repeats the same add or remove.
                                Button(
                                    onClick = { if (isMember) safeRemoveFromGroup(group) else safeAddToGroup(group) },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.colors(
                                        containerColor = if (isMember) AppColors.brandSoft.copy(alpha = 0.35f) else AppColors.surface,
                                        contentColor = if (isMember) AppColors.textPrimary else AppColors.textSecondary
                                    )
                                ) {
                                    Icon(if (isMember) Icons.Default.Lock else Icons.Default.Add, if (isMember) stringResource(R.string.add_group_already_member) else stringResource(R.string.add_group_add_to))
                                    Spacer(Modifier.width(8.dp))
                                    Text(group.name, modifier = Modifier.weight(1f))
                                    if (isMember) {
                                        // Only the first word of the already-member string is
                                        // shown as a badge. If the string has no space,
                                        // `substringBefore` returns it whole.
                                        Text(
                                            text = stringResource(R.string.add_group_already_member).substringBefore(" "),
                                            color = AppColors.textPrimary,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }

                            // The create entry appears only when a create callback exists,
                            // matching the null check in `safeCreateGroup`.
                            if (onCreateGroup != null) {
                                item {
                                    var isFocused by remember { mutableStateOf(false) }
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // Unfocused, this button has a 1 dp muted border instead of
                                    // the transparent 0 dp border the action rows use, so it stays
                                    // visible as an outline.
                                    OutlinedButton(
                                        onClick = safeCreateGroup,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(if (isFocused) AppColors.focus else Color.Transparent, CircleShape)
                                            .border(
                                                if (isFocused) 3.dp else 1.dp,
                                                if (isFocused) AppColors.focus else AppColors.brandMuted.copy(alpha = 0.55f),
                                                CircleShape
                                            )
                                            .mouseClickable(onClick = safeCreateGroup),
                                        colors = ButtonDefaults.colors(
                                            containerColor = if (isFocused) AppColors.focus else Color.Transparent,
                                            contentColor = if (isFocused) Color.Black else AppColors.textPrimary
                                        )
                                    ) {
                                        Icon(Icons.Default.Add, stringResource(R.string.add_group_create_title))
                                        Spacer(Modifier.width(8.dp))
                                        Text(stringResource(R.string.add_group_create_title))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Television devices get the fixed 400 dp width regardless of screen size.
            if (isTelevisionDevice) {
                dialogContent(dialogModifier)
            } else {
                // `BoxWithConstraints` exposes the dialog window's available width as `maxWidth`
                // for the breakpoints below.
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    dialogContent(
                        when {
                            // The breakpoints work out as follows. At a 600 dp width, 92 % gives
                            // about 552 dp. At 1000 dp, 58 % gives 580 dp. At 700 dp exactly, the
                            // second branch applies and gives 406 dp. Widths of 1280 dp and above
                            // get a fixed 400 dp.
                            maxWidth < 700.dp -> Modifier.fillMaxWidth(0.92f)
                            maxWidth < 1280.dp -> Modifier.fillMaxWidth(0.58f)
                            else -> Modifier.width(400.dp)
                        }
                    )
                }
            }
        }
    }
}
