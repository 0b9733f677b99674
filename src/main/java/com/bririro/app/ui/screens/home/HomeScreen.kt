/*
 * Draws the live TV browser as a row of up to three columns. The left column holds the source
 * chips, the quick-filter chips and the category list. The middle column holds the channel list of
 * the selected category, and in PRO mode a third column shows the preview pane. Local UI state is
 * held in remembered MutableStates created at the top, which the many LaunchedEffects and handler
 * objects read and write to move focus, restore it after dialogs, load more channels and run
 * reordering. Key events go first through the root row's preview handlers, then to each row's own
 * handlers. HomeDialogsHost receives current values and setters for the same states.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.ChannelProgressTicker
import com.bririro.app.ui.components.ChipRowItem
import com.bririro.app.ui.components.FocusedMarqueeText
import com.bririro.app.ui.components.PlayerRenderView
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.app.ui.screens.multiview.MultiViewViewModel
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider
import com.bririro.domain.model.RemoteShortcutPreferences
import com.bririro.player.PlayerSurfaceResizeMode
import kotlin.math.abs

/**
 * Live TV: the source switcher and quick filters, the category column, the channel list of the
 * selected category and, in PRO mode, the preview pane. [onChannelClick] gets the channel, its
 * category, its provider, the combined profile id and the combined member provider id.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    multiViewViewModel: MultiViewViewModel,
    onChannelClick: (Channel, Category?, Provider?, Long?, Long?) -> Unit,
    onNavigate: (String) -> Unit,
) {
    // uiState is kept as a State so that effects and handlers can read the latest value later,
    // while state is this composition's snapshot.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    val scope = rememberCoroutineScope()
    // These plain remembered states are lost when the screen leaves composition; only
    // preferredRestoreTarget uses rememberSaveable, and it is stored as the enum's name so that it
    // can be saved.
    val lastFocusedChannelId = remember { mutableStateOf<Long?>(null) }
    val lastFocusedCategoryId = remember { mutableStateOf<Long?>(null) }
    val pendingCategoryContentJumpCategoryId = remember { mutableStateOf<Long?>(null) }
    val preferredRestoreTarget = rememberSaveable { mutableStateOf(FocusRestoreTarget.CHANNEL.name) }
    val pendingRestoreTarget = remember { mutableStateOf<FocusRestoreTarget?>(null) }
    // Changing this counter restarts the focus-restore effect keyed on it, even when the restore
    // target itself stays the same.
    val focusRestoreNonce = remember { mutableStateOf(0) }
    val focusedRemoteShortcutTarget = remember { mutableStateOf<FocusedRemoteShortcutTarget?>(null) }
    val pendingSplitPlannerChannel = remember { mutableStateOf<Channel?>(null) }
    val pendingUnlockChannel = remember { mutableStateOf<Channel?>(null) }
    val draggingChannel = remember { mutableStateOf<Channel?>(null) }
    val pendingUnlockCategory = remember { mutableStateOf<Category?>(null) }
    val pendingLockToggleCategory = remember { mutableStateOf<Category?>(null) }
    val showPinDialog = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf<String?>(null) }
    val showAddQuickFilterDialog = remember { mutableStateOf(false) }
    val showSplitManagerDialog = remember { mutableStateOf(false) }
    // Set by the channel handlers and cleared again by the effect keyed on its value.
    val ignoreNextClick = remember { mutableStateOf(false) }
    val activeQuickFilter = remember { mutableStateOf<String?>(null) }
    // FocusRequesters are looked up by category or channel id, survive recomposition, and are
    // pruned when the lists they belong to change.
    val channelFocusRequesters = remember { mutableStateMapOf<Long, FocusRequester>() }
    val categoryFocusRequesters = remember { mutableStateMapOf<Long, FocusRequester>() }
    val channelListState = rememberLazyListState()
    val remoteShortcutPreferences = viewModel.preferencesRepository.remoteShortcutPreferences.collectAsState(RemoteShortcutPreferences())
    // This is null before the preference emits, and the chip logic below treats null like the
    // available mode.
    val quickFilterVisibility by viewModel.preferencesRepository.liveTvQuickFilterVisibility.collectAsState(null)
    val previewEngine by viewModel.previewEngine.collectAsState()
    val showSourceSwitcher by viewModel.preferencesRepository.showLiveSourceSwitcher.collectAsState(false)

    // True while any dialog from view model state or from local flags is open. It feeds the
    // shortcut listener and the entry auto-focus, and turning false triggers a focus-restore
    // update.
    val hasOverlay = state.showDialog || showPinDialog.value || showAddQuickFilterDialog.value || showSplitManagerDialog.value ||
        pendingSplitPlannerChannel.value != null || state.selectedCategoryForOptions != null ||
        state.showRenameGroupDialog || state.showDeleteGroupDialog
    val isReorderMode = state.isChannelReorderMode
    val isProMode = state.liveTvChannelMode == LiveTvChannelMode.PRO
    // A category is locked when it is adult or user-protected, the parental level is 1 or 2, and
    // its absolute id is not in the unlocked set. At level 0 or 3 nothing is locked here. Because
    // the id is compared as abs(id), a negated id shares its unlock with the positive one.
    val isCategoryLocked: (Category) -> Boolean = { category ->
        (category.isAdult || category.isUserProtected) && state.parentalControlLevel in 1..2 &&
            abs(category.id) !in state.unlockedCategoryIds
    }
    // A channel's lock follows its category's unlock. With no categoryId, the let yields null,
    // null != true holds, and a protected channel stays locked.
    val isChannelLocked: (Channel) -> Boolean = { channel ->
        (channel.isAdult || channel.isUserProtected) && state.parentalControlLevel in 1..2 &&
            channel.categoryId?.let { abs(it) in state.unlockedCategoryIds } != true
    }
    // Virtual categories always stay visible, and the others match by case-insensitive substring.
    // For example, the filter "news" keeps "World News" and drops "Sports".
    val visibleCategories = activeQuickFilter.value?.let { filter ->
        state.categories.filter { it.isVirtual || it.name.contains(filter, ignoreCase = true) }
    } ?: state.categories
    // Only this lock-free list is handed to the focus-restore effect, next to the full visible
    // list.
    val unlockedVisibleCategories = visibleCategories.filterNot(isCategoryLocked)
    // With a current provider set, every channel maps to it; otherwise the channel's providerId is
    // looked up among all providers, giving null when no provider matches.
    val resolveProviderForChannel: (Channel) -> Provider? = { channel ->
        state.currentProvider ?: state.allProviders.firstOrNull { it.id == channel.providerId }
    }

    // Re-runs when loading finishes, when the channel list changes, or when an overlay opens or
    // closes.
    LaunchedEffect(state.shouldAutoFocusFirstChannelOnEntry, state.isLoading, state.filteredChannels, hasOverlay) {
        autoFocusFirstChannelOnEntry(
            hasOverlay, isReorderMode, viewModel, uiState, lastFocusedChannelId, preferredRestoreTarget, pendingRestoreTarget, focusRestoreNonce,
        )
    }
    // Re-runs whenever the selection, the category list, the unlocked ids or the parental level
    // changes, so that a locked selection can be replaced.
    LaunchedEffect(state.selectedCategory, state.categories, state.unlockedCategoryIds, state.parentalControlLevel) {
        autoSelectUnlockedCategory(isReorderMode, isCategoryLocked, viewModel, uiState)
    }
    LaunchedEffect(isReorderMode) { clearDraggingEffect(isReorderMode, draggingChannel) }
    LaunchedEffect(ignoreNextClick.value) { ignoreClickResetEffect(ignoreNextClick) }
    // Both effects are keyed on the list state object, which stays the same, so each one starts
    // once and keeps running for the screen's lifetime.
    LaunchedEffect(channelListState) { loadMoreEffect(channelListState, uiState, viewModel) }
    LaunchedEffect(channelListState) { visibleChannelWindowEffect(channelListState, uiState, lastFocusedChannelId, viewModel) }
    // Restarts when reordering is switched, when a different channel is being dragged, or when the
    // list changes.
    LaunchedEffect(isReorderMode, draggingChannel.value, state.filteredChannels) {
        reorderFocusEffect(isReorderMode, channelListState, draggingChannel, uiState, channelFocusRequesters)
    }
    LaunchedEffect(focusRestoreNonce.value) {
        restoreFocusAfterDelay(
            unlockedVisibleCategories, visibleCategories, pendingRestoreTarget, lastFocusedChannelId, channelFocusRequesters,
            lastFocusedCategoryId, categoryFocusRequesters, uiState,
        )
    }
    // Keyed on the pending jump as well as on loading and the channel list, so a jump made before
    // the channels arrive is retried once they do.
    LaunchedEffect(pendingCategoryContentJumpCategoryId.value, state.isLoading, state.filteredChannels) {
        restoreChannelFocusForCategoryJump(
            pendingCategoryContentJumpCategoryId, uiState, scope, lastFocusedChannelId, preferredRestoreTarget, pendingRestoreTarget,
            focusRestoreNonce, channelFocusRequesters,
        )
    }
    // Acts only when the last overlay closes, so that focus can go back to a channel or category
    // afterwards.
    LaunchedEffect(hasOverlay) {
        if (!hasOverlay) {
            scope.updateFocusRestoreTarget(
                isReorderMode, visibleCategories, uiState, showPinDialog, showAddQuickFilterDialog, showSplitManagerDialog,
                pendingSplitPlannerChannel, lastFocusedChannelId, lastFocusedCategoryId, preferredRestoreTarget, pendingRestoreTarget,
                focusRestoreNonce,
            )
        }
    }
    // Prunes focus requesters whenever the category or channel list changes.
    LaunchedEffect(state.categories) { pruneCategoryFocusRequesters(categoryFocusRequesters, uiState) }
    LaunchedEffect(state.filteredChannels) { pruneChannelFocusRequesters(channelFocusRequesters, uiState) }

    // Rebuilt on each composition, so the listener always sees the current overlay, reorder and
    // lock values.
    val browseShortcuts = BrowseShortcutKeyListener(
        hasOverlay, isReorderMode, isCategoryLocked, remoteShortcutPreferences, focusedRemoteShortcutTarget, viewModel, onChannelClick,
        resolveProviderForChannel, uiState, pendingSplitPlannerChannel, onNavigate, pendingLockToggleCategory, showPinDialog,
    )
    val reorderBack = ReorderBackKeyHandler(viewModel, uiState, draggingChannel)
    // onPreviewKeyEvent sees a key before the focused row does. Shortcuts are tried first, and the
    // reorder back handler runs only when they did not consume the event, because ||
    // short-circuits.
    Row(
        Modifier.fillMaxSize().background(AppColors.canvas).padding(horizontal = 24.dp)
            .onPreviewKeyEvent { browseShortcuts(it) || reorderBack(it) },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(Modifier.width(280.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The source switcher appears only when the preference is on and there is more than
            // one source option.
            if (showSourceSwitcher && state.liveSourceOptions.size > 1) {
                val switchSource = SwitchLiveSourceAction(viewModel)
                ChipRow(state.liveSourceOptions.map { option ->
                    ChipRowItem(option.source.toString(), sourceLabel(option.source, state), onClick = { switchSource(option.source) })
                }, selectedKey = state.activeLiveSource?.toString())
            }
            // Unset is "AVAILABLE": a filter's chip shows while some category matches it.
            val quickFilters = if (quickFilterVisibility == "ALWAYS") state.savedCategoryFilters else state.savedCategoryFilters.filter { filter ->
                state.categories.any { !it.isVirtual && it.name.contains(filter, ignoreCase = true) }
            }
            // HIDE removes the whole row. The "All" chip, keyed by an empty string, clears the
            // filter and is highlighted when no filter is active, and the "+" chip opens the add
            // dialog.
            if (quickFilterVisibility != "HIDE") ChipRow(
                listOf(ChipRowItem("", stringResource(R.string.home_quick_filters_all), onClick = { activeQuickFilter.value = null })) +
                    quickFilters.map { filter -> ChipRowItem(filter, filter, onClick = { activeQuickFilter.value = filter }) } +
                    ChipRowItem("+", stringResource(R.string.home_quick_filters_add_chip), onClick = { showAddQuickFilterDialog.value = true }),
                selectedKey = activeQuickFilter.value ?: "",
            )
            Text(stringResource(R.string.home_categories_title), color = AppColors.textSecondary)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keying rows by category id keeps focus and item state attached to the same
                // category when the list changes.
                items(visibleCategories, key = { it.id }) { category ->
                    val locked = isCategoryLocked(category)
                    // A requester is created the first time a category row is composed and reused
                    // afterwards.
                    val requester = categoryFocusRequesters.getOrPut(category.id) { FocusRequester() }
                    val jump = CategoryJumpAction(
                        locked, category, viewModel, pendingCategoryContentJumpCategoryId, uiState, scope, lastFocusedChannelId,
                        preferredRestoreTarget, pendingRestoreTarget, focusRestoreNonce, channelFocusRequesters,
                    )
                    val focusCategory = FocusCategoryAction(category, lastFocusedCategoryId)
                    val focusChanged = CategoryFocusChangedHandler(category, focusedRemoteShortcutTarget)
                    ListRow(
                        onClick = CategoryLockedTapHandler(isReorderMode, locked, category, viewModel, pendingUnlockCategory, showPinDialog),
                        onLongClick = CategoryOptionsAction(isReorderMode, locked, viewModel, category, preferredRestoreTarget),
                        selected = state.selectedCategory?.id == category.id,
                        modifier = Modifier.focusRequester(requester)
                            .onFocusChanged { if (it.isFocused) focusCategory(); focusChanged(it.isFocused) }
                            .onPreviewKeyEvent { it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight && jump() },
                    ) {
                        Text(category.name, modifier = Modifier.weight(1f), maxLines = 1)
                        if (locked) Icon(Icons.Default.Lock, stringResource(R.string.home_locked_short))
                        // A dot marks a category whose id is in the pinned set.
                        if (category.id in state.pinnedCategoryIds) Text("•", color = AppColors.brand)
                        Text(category.count.toString(), color = AppColors.textTertiary)
                    }
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title shows the reorder title in reorder mode, otherwise the selected category's
            // name, and the source label when nothing is selected.
            Text(
                if (isReorderMode) stringResource(R.string.live_reorder_title) else state.selectedCategory?.name ?: state.sourceLabel,
                color = AppColors.textPrimary,
            )
            SearchInput(
                query = state.channelSearchQuery,
                onQueryChange = viewModel::updateChannelSearchQuery,
                placeholder = stringResource(R.string.home_search_channels),
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown only when channels aren't loading, so the message does not flash while a list
            // is on its way.
            if (state.filteredChannels.isEmpty() && !state.isLoadingChannels) {
                Text(stringResource(R.string.home_no_channels_found), color = AppColors.textSecondary)
            }
            // Each tick of the shared clock recomposes the list, which refreshes the minute
            // counters.
            val nowMs by ChannelProgressTicker.nowMs.collectAsState()
            LazyColumn(state = channelListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(state.filteredChannels, key = { it.id }) { channel ->
                    val isDraggingThis = draggingChannel.value?.id == channel.id
                    val requester = channelFocusRequesters.getOrPut(channel.id) { FocusRequester() }
                    // A per-row focus flag that drives the marquee text of the channel name.
                    val focused = remember { mutableStateOf(false) }
                    val focusHandler = ChannelFocusHandler(channel, lastFocusedChannelId, focusedRemoteShortcutTarget)
                    ListRow(
                        onClick = ChannelClickHandler(
                            isReorderMode, isDraggingThis, channel, isChannelLocked(channel), isProMode, viewModel, onChannelClick,
                            resolveProviderForChannel, draggingChannel, ignoreNextClick, uiState, pendingUnlockChannel, showPinDialog,
                        ),
                        onLongClick = ChannelDialogHandler(isReorderMode, viewModel, channel, ignoreNextClick, preferredRestoreTarget),
                        selected = isDraggingThis || state.previewChannelId == channel.id,
                        modifier = Modifier.focusRequester(requester)
                            .onFocusChanged { focused.value = it.isFocused; focusHandler(it) }
                            .onKeyEvent(ReorderKeyHandler(isDraggingThis, viewModel, channel, uiState)),
                    ) {
                        // Channel numbers of zero or less are left out.
                        if (channel.number > 0) Text(channel.number.toString(), color = AppColors.textTertiary, modifier = Modifier.width(48.dp))
                        FocusedMarqueeText(channel.name, focused.value, Modifier.weight(1f))
                        if (isChannelLocked(channel)) Icon(Icons.Default.Lock, stringResource(R.string.home_locked_short))
                        if (channel.isFavorite) Icon(Icons.Default.Star, null, tint = AppColors.warning)
                        // Minutes into the current programme, where the channel reports its start.
                        if (channel.programStartUtcMillis in 1..nowMs) {
                            Text("${(nowMs - channel.programStartUtcMillis) / 60_000}′", color = AppColors.textTertiary)
                        }
                    }
                }
            }
        }
        // Only PRO mode adds the preview column.
        if (isProMode) {
            Box(Modifier.weight(0.8f).fillMaxHeight().padding(vertical = 16.dp).background(AppColors.surface, RoundedCornerShape(16.dp))) {
                val engine = previewEngine
                // Without a preview engine, a placeholder title and subtitle are shown instead of
                // the player surface.
                if (engine != null) {
                    PlayerRenderView(engine, PlayerSurfaceResizeMode.FIT, Modifier.fillMaxSize())
                } else {
                    Column(Modifier.align(Alignment.Center).padding(24.dp)) {
                        Text(stringResource(R.string.live_preview_placeholder_title), color = AppColors.textPrimary)
                        Text(stringResource(R.string.live_preview_placeholder_subtitle), color = AppColors.textSecondary)
                    }
                }
            }
        }
    }

    // The host gets this composition's values and a setter for each state, so a dialog's outcome
    // writes back into the same remembered states this screen reads.
    HomeDialogsHost(
        uiState = state,
        multiViewViewModel = multiViewViewModel,
        viewModel = viewModel,
        showPinDialog = showPinDialog.value,
        pinError = pinError.value,
        pendingUnlockCategory = pendingUnlockCategory.value,
        pendingUnlockChannel = pendingUnlockChannel.value,
        pendingLockToggleCategory = pendingLockToggleCategory.value,
        showAddQuickFilterDialog = showAddQuickFilterDialog.value,
        showSplitManagerDialog = showSplitManagerDialog.value,
        pendingSplitPlannerChannel = pendingSplitPlannerChannel.value,
        onShowPinDialogChange = showPinDialog.setter(),
        onPinErrorChange = pinError.setter(),
        onPendingUnlockCategoryChange = pendingUnlockCategory.setter(),
        onPendingUnlockChannelChange = pendingUnlockChannel.setter(),
        onPendingLockToggleCategoryChange = pendingLockToggleCategory.setter(),
        onShowAddQuickFilterDialogChange = showAddQuickFilterDialog.setter(),
        onShowSplitManagerDialogChange = showSplitManagerDialog.setter(),
        onPendingSplitPlannerChannelChange = pendingSplitPlannerChannel.setter(),
        onChannelClick = onChannelClick,
        resolveProviderForChannel = resolveProviderForChannel,
        onNavigate = onNavigate,
        scope = scope,
    )
}

/**
 * Turns a MutableState into a callback that replaces its value.
 */
private fun <T> MutableState<T>.setter(): (T) -> Unit = { value = it }

@Composable
private fun sourceLabel(source: ActiveLiveSource, state: HomeUiState): String = when (source) {
    is ActiveLiveSource.ProviderSource -> state.providers.firstOrNull { it.id == source.providerId }?.name.orEmpty()
    is ActiveLiveSource.CombinedM3uSource -> if (source == state.activeLiveSource) state.sourceLabel else stringResource(R.string.live_source_label)
}

@Composable
private fun ChipRow(items: List<ChipRowItem>, selectedKey: String?) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items, key = { it.key }) { item ->
            ListRow(onClick = item.onClick, selected = item.key == selectedKey) { Text(item.label, maxLines = 1) }
        }
    }
}

/**
 * The clickable surface shared by every chip and list row. selected tints the container with
 * brandMuted, and focus replaces the colours with the focus pair and scales the row to 1.02.
 */
@Composable
private fun ListRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    Surface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) AppColors.brandMuted else AppColors.surface,
            contentColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.focus,
            focusedContentColor = AppColors.canvas,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
