/*
 * Draws the TV guide and sends every guarded user action through a PIN gate. An action on a locked
 * category or channel is stored as a LockedGuideAction while the PIN dialog shows. The dialog's
 * submit hands the pin and the pending action to verifyPinAndRunLockedAction; an action with
 * nothing locked runs at once through executeLockedGuideAction, against the view model or the play
 * callbacks. Focusing a channel starts a preview, and focusing a programme feeds the details
 * panel, which offers watching, reminders, recordings and the guide-source dialog. The grid draws
 * each channel's programmes clipped to the guide window and asks for more channels when its last
 * row is composed.
 */
package com.bririro.app.ui.screens.epg

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.bririro.app.LocalAppTimeFormat
import com.bririro.app.R
import com.bririro.app.dateFormat
import com.bririro.app.ui.components.PlayerRenderView
import com.bririro.app.ui.components.dialogs.PinDialog
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceHighlight
import com.bririro.data.epg.EpgResolutionEngine
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.player.PlayerSurfaceResizeMode
import kotlinx.coroutines.launch
import java.util.Date

/**
 * These setters and the reader below only write or read the given state; a write recomposes
 * whatever reads that state.
 */
internal fun setSelectedProgram(selectedProgram: MutableState<Pair<Channel, Program>?>, value: Pair<Channel, Program>?) {
    selectedProgram.value = value
}

internal fun readPendingLockedAction(pendingLockedAction: MutableState<LockedGuideAction?>): LockedGuideAction? = pendingLockedAction.value

internal fun setShowPinDialog(showPinDialog: MutableState<Boolean>, value: Boolean) {
    showPinDialog.value = value
}

internal fun setPinError(pinError: MutableState<String?>, value: String?) {
    pinError.value = value
}

internal fun setPendingLockedAction(pendingLockedAction: MutableState<LockedGuideAction?>, value: LockedGuideAction?) {
    pendingLockedAction.value = value
}

/** The player route of a guide channel; a combined profile ([profileId] above -1) adds its id and members. */
fun guidePlayerRoute(channel: Channel, categoryId: Long, profileId: Long, providerIds: String): String =
    "player?channelId=${channel.id}&providerId=${channel.providerId}&categoryId=$categoryId" +
        if (profileId >= 0L) "&combinedProfileId=$profileId&combinedProviderIds=$providerIds" else ""

/** Runs an action once its category is unlocked or was never locked. */
internal fun executeLockedGuideAction(
    viewModel: EpgViewModel,
    onPlayChannel: (Channel, Long, Boolean, Long, String) -> Unit,
    playerCategoryId: Long,
    playerIsVirtualCategory: Boolean,
    onPlayArchive: (Channel, Program, Long, Boolean, Long, String) -> Unit,
    selectedProgram: MutableState<Pair<Channel, Program>?>,
    uiState: State<EpgUiState>,
    action: LockedGuideAction,
) {
    // A combined profile hands the player its id and member providers; a single provider passes -1 and "".
    val profileId = uiState.value.selectedProfileId ?: -1L
    // Member providers come from the channels now listed, each taken once in first-seen order:
    // channels of providers 2, 3, 2 give "2,3". A selected profile with no channels listed gives
    // an empty string.
    val providerIds = if (uiState.value.selectedProfileId != null) {
        uiState.value.channels.map { it.providerId }.distinct().joinToString(",")
    } else {
        ""
    }
    // Each case maps to exactly one call: category selection, opening the details, playback,
    // archive playback or the override dialog.
    when (action) {
        is LockedGuideAction.SelectCategory -> viewModel.selectCategory(action.category.id)
        is LockedGuideAction.OpenProgram -> setSelectedProgram(selectedProgram, action.channel to action.program)
        is LockedGuideAction.PlayChannel -> {
            // The preview's engine goes on playing in the player; any other preview stops first.
            if (!viewModel.beginPreviewHandoff(action.channel)) viewModel.clearPreview()
            // The category and its virtual flag are those of the category selected at the screen's
            // last recomposition.
            onPlayChannel(action.channel, playerCategoryId, playerIsVirtualCategory, profileId, providerIds)
        }
        is LockedGuideAction.PlayArchive ->
            onPlayArchive(action.channel, action.program, playerCategoryId, playerIsVirtualCategory, profileId, providerIds)
        is LockedGuideAction.OpenOverride -> viewModel.openEpgOverride(action.channel)
    }
}

/**
 * The TV guide: categories on the left, and for each channel of the selected one a row of its
 * programmes in the window. Locked categories and channels ask for the PIN first.
 */
@Composable
fun EpgScreen(
    viewModel: EpgViewModel,
    onPlayChannel: (Channel, Long, Boolean, Long, String) -> Unit,
    onPlayArchive: (Channel, Program, Long, Boolean, Long, String) -> Unit,
) {
    // The context serves both the keep-screen-on flag, when it is an Activity, and the time
    // format.
    val context = LocalContext.current
    // PIN checks run in this scope and are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Kept as a State and not only as the value below, so executeLockedGuideAction reads the
    // newest state when a held-back action finally runs.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    // selectedProgram fills the details panel. focusedProgram is only the cell under focus; the
    // effect further down passes it to selectProgramAfterDelay.
    val selectedProgram = remember { mutableStateOf<Pair<Channel, Program>?>(null) }
    val focusedProgram = remember { mutableStateOf<Pair<Channel, Program>?>(null) }
    // The action held back while the PIN dialog is open; dismissing the dialog clears it.
    val pendingLockedAction = remember { mutableStateOf<LockedGuideAction?>(null) }
    val showPinDialog = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf<String?>(null) }
    val firstCategoryFocusRequester = remember { FocusRequester() }
    // Passed to the player with every play action. A category id not found in the list counts as
    // not virtual.
    val playerCategoryId = state.selectedCategoryId
    val playerIsVirtualCategory = state.categories.firstOrNull { it.id == playerCategoryId }?.isVirtual == true

    // The single gate for every guarded action: locked ones wait for the PIN, and the others run
    // at once.
    fun run(action: LockedGuideAction, locked: Boolean) {
        if (locked) {
            setPendingLockedAction(pendingLockedAction, action)
            setShowPinDialog(showPinDialog, true)
        } else {
            executeLockedGuideAction(viewModel, onPlayChannel, playerCategoryId, playerIsVirtualCategory, onPlayArchive, selectedProgram, uiState, action)
        }
    }

    // Null until the view model's engine flow emits. The preview view is drawn only when there is
    // both an engine and a preview channel.
    val previewEngine = viewModel.previewEngine.collectAsState(null).value
    val hasActivePreview = state.previewChannelId != null
    // Keyed on the view model, so the preview resumes when the screen enters the composition and
    // its clean-up result runs when the screen leaves it.
    LaunchedEffect(viewModel) { viewModel.resumePreview() }
    DisposableEffect(viewModel) { ClearPreviewOnDispose(viewModel) }
    // Re-keyed each time a preview starts or stops. The keep-screen-on flag is added only while a
    // preview is active, and the dispose result receives the old value and the window. A context
    // that is not an Activity gives no window, so the flag is skipped.
    DisposableEffect(hasActivePreview) {
        val window = (context as? Activity)?.window
        if (hasActivePreview) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearFullscreenFlagOnDispose(hasActivePreview, window)
    }
    // Keyed on channel and start time, so moving focus to another programme cancels the pending
    // run and starts a new one.
    focusedProgram.value?.let { (channel, program) ->
        LaunchedEffect(channel.id, program.startTime) { selectProgramAfterDelay(channel, program, selectedProgram) }
    }
    // Reloads the reminder flag each time a different programme is selected.
    selectedProgram.value?.let { (channel, program) ->
        LaunchedEffect(channel.id, program.startTime) { loadReminderStateAction(viewModel, channel, program) }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank parts are dropped, so a name with no source label shows the name alone,
            // without the separator.
            Text(
                text = listOf(state.providerName, state.providerSourceLabel).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.titleLarge,
                color = onSurface,
                modifier = Modifier.padding(end = 16.dp),
            )
            OutlinedButton(onClick = { viewModel.shiftGuideWindow(-1) }) { Text(stringResource(R.string.epg_jump_back)) }
            OutlinedButton(onClick = viewModel::jumpToNow) { Text(stringResource(R.string.epg_jump_now)) }
            OutlinedButton(onClick = { viewModel.shiftGuideWindow(1) }) { Text(stringResource(R.string.epg_jump_forward)) }
            // The label names the mode a press switches to: while favourites only is on, the
            // button offers all channels.
            OutlinedButton(onClick = { viewModel.setFavoritesOnly(!state.showFavoritesOnly) }) {
                Text(stringResource(if (state.showFavoritesOnly) R.string.epg_favorites_filter_all else R.string.epg_favorites_filter_favorites))
            }
        }
        state.statusMessage?.let { message ->
            Text(message, color = primary, style = MaterialTheme.typography.bodyMedium)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (hasActivePreview && previewEngine != null) {
                PlayerRenderView(previewEngine, PlayerSurfaceResizeMode.FIT, Modifier.width(320.dp).height(180.dp))
            }
            state.previewErrorMessage?.let { Text(it, color = onSurfaceDim) }
            selectedProgram.value?.let { (channel, program) ->
                ProgramDetails(
                    channel = channel,
                    program = program,
                    isReminderScheduled = state.isReminderScheduled,
                    onWatch = { run(LockedGuideAction.PlayChannel(channel), viewModel.isChannelLocked(channel)) },
                    onToggleReminder = { viewModel.toggleProgramReminder(channel, program) },
                    onRecord = { recurrence -> viewModel.scheduleRecording(channel, program, recurrence) },
                    onOverride = { run(LockedGuideAction.OpenOverride(channel), viewModel.isChannelLocked(channel)) },
                )
            }
        }
        when {
            // The error text "NO_ACTIVE_PROVIDER" is a fixed marker with its own message. Any
            // other error shows the generic message, never the raw text.
            state.errorMessage == "NO_ACTIVE_PROVIDER" -> Text(stringResource(R.string.epg_no_provider), color = onSurfaceDim)
            state.errorMessage != null -> Text(stringResource(R.string.epg_error), color = onSurfaceDim)
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            val categories = state.categories
            LazyColumn(Modifier.width(260.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(categories.size) { index ->
                    with(
                        GuideCategoryItemContent(categories, state.selectedCategoryId, state.parentalControlLevel, categories, firstCategoryFocusRequester) {
                            // Selecting a locked category asks for the PIN before the view model
                            // switches to it.
                            run(LockedGuideAction.SelectCategory(it), viewModel.isCategoryLocked(it))
                        },
                    ) { invoke(index) }
                }
            }
            // Every grid callback that plays, opens or edits goes through run, so a locked channel
            // always reaches the PIN dialog first.
            GuideGrid(
                state = state,
                onChannelClick = { run(LockedGuideAction.PlayChannel(it), viewModel.isChannelLocked(it)) },
                // A locked channel is not previewed before its PIN is given.
                onChannelFocus = { if (!viewModel.isChannelLocked(it)) viewModel.startPreview(it) },
                // A locked channel's programme opens only through the PIN its click asks for.
                onProgramFocus = { channel, program -> focusedProgram.value = (channel to program).takeUnless { viewModel.isChannelLocked(channel) } },
                onProgramClick = { channel, program -> run(LockedGuideAction.OpenProgram(channel, program), viewModel.isChannelLocked(channel)) },
                onLoadMore = viewModel::loadMoreChannels,
                onOverride = { run(LockedGuideAction.OpenOverride(it), viewModel.isChannelLocked(it)) },
            )
        }
    }

    // Shown while the view model holds a conflict; both the cancel button and a dismiss call
    // dismissRecordingConflict.
    state.recordingConflictInfo?.let { info ->
        GuideDialog(onDismiss = viewModel::dismissRecordingConflict) {
            Text(stringResource(R.string.epg_recording_conflict_title), style = MaterialTheme.typography.titleLarge)
            // The body gets the new programme's title and the number of recordings that conflict
            // with it.
            Text(stringResource(R.string.epg_recording_conflict_body, info.pendingProgramTitle, info.conflictingRecordings.size))
            info.conflictingRecordings.forEach { Text("${it.programTitle} · ${it.channelName}", color = onSurfaceDim) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = viewModel::replaceConflictingRecordings) { Text(stringResource(R.string.epg_recording_conflict_replace)) }
                OutlinedButton(onClick = viewModel::dismissRecordingConflict) { Text(stringResource(R.string.epg_recording_conflict_cancel)) }
            }
        }
    }
    // The dialog shows while the override state names a channel, and closeEpgOverride dismisses
    // it.
    val override = viewModel.overrideUiState.collectAsState().value
    override.channel?.let { channel -> EpgOverrideDialog(viewModel, channel, override) }
    // Dismissing clears the error and the pending action, so a later PIN cannot run an old action.
    if (showPinDialog.value) {
        PinDialog(
            error = pinError.value,
            onDismiss = {
                setShowPinDialog(showPinDialog, false)
                setPinError(pinError, null)
                setPendingLockedAction(pendingLockedAction, null)
            },
            onSubmit = { pin ->
                scope.launch {
                    // Runs in the screen's scope so the check can suspend. It receives what
                    // executeLockedGuideAction needs, plus the pin, the context and the dialog
                    // states.
                    verifyPinAndRunLockedAction(
                        viewModel, pin, context, pendingLockedAction, showPinDialog, pinError, onPlayChannel,
                        playerCategoryId, playerIsVirtualCategory, onPlayArchive, selectedProgram, uiState,
                    )
                }
            },
        )
    }
}

/**
 * Draws one row per channel: a focusable channel cell, then either its programmes inside the guide
 * window or a no-schedule note with the override button.
 */
@Composable
private fun GuideGrid(
    state: EpgUiState,
    onChannelClick: (Channel) -> Unit,
    onChannelFocus: (Channel) -> Unit,
    onProgramFocus: (Channel, Program) -> Unit,
    onProgramClick: (Channel, Program) -> Unit,
    onLoadMore: () -> Unit,
    onOverride: (Channel) -> Unit,
) {
    val context = LocalContext.current
    // With no channels, the grid shows the loading text while either load flag is set, or the
    // empty-category text otherwise, and draws nothing else.
    if (state.channels.isEmpty()) {
        val text = if (state.isLoading || state.isLoadingGuideWindow) R.string.epg_loading else R.string.epg_no_channels_in_category
        Text(stringResource(text), color = onSurfaceDim)
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are keyed by channel id, so existing rows keep their state when more channels are
        // appended.
        items(state.channels, key = { it.id }) { channel ->
            Row(Modifier.fillMaxWidth().height(64.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Focusing the channel cell starts the preview; clicking it plays the channel.
                TvClickableSurface(
                    onClick = { onChannelClick(channel) },
                    modifier = Modifier.width(200.dp).fillMaxHeight().onFocusChanged { if (it.isFocused) onChannelFocus(channel) },
                    colors = guideCellColors(),
                ) {
                    Text(channel.name, modifier = Modifier.padding(12.dp), maxLines = 2)
                }
                // Keeps the programmes that overlap the window. With a window of 20:00 to 22:00, a
                // programme from 19:30 to 20:30 stays, while one from 22:00 to 23:00 goes, because
                // its start is not before the window's end.
                val programs = state.programsByChannel[channel.guideKey()].orEmpty()
                    .filter { it.endTime > state.guideWindowStart && it.startTime < state.guideWindowEnd }
                // An empty row still composes the LazyRow below, which then simply has no items.
                if (programs.isEmpty()) {
                    Text(stringResource(R.string.epg_no_schedule), color = onSurfaceDim, modifier = Modifier.padding(12.dp))
                    // No programme opens the details here, so the row itself offers the guide source.
                    OutlinedButton(onClick = { onOverride(channel) }) { Text(stringResource(R.string.epg_override_manage)) }
                }
                // A new window shows from its start, not from the programme the row last showed.
                LazyRow(state = remember(state.guideWindowStart) { LazyListState() }, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Start times serve as keys, so they must differ within one channel's row, as
                    // lazy-list keys must be unique.
                    items(programs, key = { it.startTime }) { program ->
                        // Four dp a minute of the part inside the window.
                        val minutes = (minOf(program.endTime, state.guideWindowEnd) - maxOf(program.startTime, state.guideWindowStart)) / 60_000L
                        // Width example: 19:30 to 20:30 in a window starting at 20:00 counts 30
                        // minutes and gets 120 dp. A 10-minute programme is raised to 30 minutes,
                        // also 120 dp, so short cells keep a minimum width. A 90-minute programme
                        // gets 360 dp.
                        TvClickableSurface(
                            onClick = { onProgramClick(channel, program) },
                            modifier = Modifier
                                .width((minutes.coerceAtLeast(30L) * 4).toInt().dp)
                                .fillMaxHeight()
                                .onProgramFocused { onProgramFocus(channel, program) },
                            colors = guideCellColors(),
                        ) {
                            Column(Modifier.padding(8.dp)) {
                                Text(program.title, maxLines = 1)
                                // Dimmed by lowering the alpha of the current content colour, so
                                // the time follows the focused and unfocused text colours.
                                Text(timeRange(context, program), color = LocalContentColor.current.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        // A 1 dp item closes the list while more channels exist. Composing it, once the user
        // scrolls to the end, asks for the next page. Keying on the channel count lets it ask
        // again after each page if it is still in view.
        if (state.hasMoreChannels) {
            item {
                LaunchedEffect(state.channels.size) { onLoadMore() }
                Spacer(Modifier.height(1.dp))
            }
        }
    }
}

/**
 * Fires only when a cell gains focus, not when it loses it.
 */
private fun Modifier.onProgramFocused(onFocus: () -> Unit): Modifier = onFocusChanged { if (it.isFocused) onFocus() }

// A focused cell turns light and its text dark, as the other screens' cards do.
@Composable
private fun guideCellColors() = ClickableSurfaceDefaults.colors(
    containerColor = surfaceHighlight,
    contentColor = onSurface,
    focusedContainerColor = AppColors.focus,
    focusedContentColor = AppColors.canvas,
)

/**
 * Both times use the app's chosen time format.
 */
@Composable
private fun timeRange(context: android.content.Context, program: Program): String {
    val format = LocalAppTimeFormat.current.dateFormat(context)
    return "${format.format(Date(program.startTime))} – ${format.format(Date(program.endTime))}"
}

/** The selected programme with what can be done with it. */
@Composable
private fun ProgramDetails(
    channel: Channel,
    program: Program,
    isReminderScheduled: Boolean,
    onWatch: () -> Unit,
    onToggleReminder: () -> Unit,
    onRecord: (RecordingRecurrence) -> Unit,
    onOverride: () -> Unit,
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(program.title, style = MaterialTheme.typography.titleLarge)
        Text("${channel.name} · ${timeRange(context, program)}", color = onSurfaceDim)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Watch is offered for every programme, past ones included; the caller plays the
            // channel, not the programme.
            Button(onClick = onWatch) { Text(stringResource(R.string.epg_now_playing)) }
            // A reminder is only worth setting for a programme still to come.
            if (program.startTime > System.currentTimeMillis()) {
                OutlinedButton(onClick = onToggleReminder) {
                    Text(stringResource(if (isReminderScheduled) R.string.epg_program_reminder_cancel else R.string.epg_program_reminder_set))
                }
            }
        }
        // Recording is offered until the programme ends, so a programme already running can still
        // be recorded. Each button passes its own recurrence.
        if (program.endTime > System.currentTimeMillis()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onRecord(RecordingRecurrence.NONE) }) { Text(stringResource(R.string.epg_schedule_recording)) }
                OutlinedButton(onClick = { onRecord(RecordingRecurrence.DAILY) }) { Text(stringResource(R.string.epg_schedule_daily_recording)) }
                OutlinedButton(onClick = { onRecord(RecordingRecurrence.WEEKLY) }) { Text(stringResource(R.string.epg_schedule_weekly_recording)) }
            }
        }
        // This override button is always shown, unlike the grid's, which appears only on rows
        // without programmes.
        OutlinedButton(onClick = onOverride) { Text(stringResource(R.string.epg_override_manage)) }
    }
}

/**
 * A shared frame for the conflict and override dialogs; dismissing calls onDismiss.
 */
@Composable
private fun GuideDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), colors = SurfaceDefaults.colors(containerColor = surfaceHighlight)) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
        }
    }
}

/** Picks the XMLTV channel a guide channel reads, from the sources assigned to its provider. */
@Composable
private fun EpgOverrideDialog(viewModel: EpgViewModel, channel: Channel, state: EpgOverrideUiState) {
    GuideDialog(onDismiss = viewModel::closeEpgOverride) {
        Text(stringResource(R.string.epg_override_title, channel.name), style = MaterialTheme.typography.titleLarge)
        val mapping = state.currentMapping
        // A manual mapping is named as such whatever its source. Otherwise the source type picks
        // the external or the provider label, and a missing XMLTV id shows as empty text.
        val current = when {
            mapping == null -> stringResource(R.string.epg_override_current_none)
            mapping.isManual -> stringResource(R.string.epg_override_current_manual, mapping.xmltvChannelId.orEmpty())
            mapping.sourceType == EpgResolutionEngine.SOURCE_EXTERNAL -> stringResource(R.string.epg_override_current_external, mapping.xmltvChannelId.orEmpty())
            else -> stringResource(R.string.epg_override_current_provider, mapping.xmltvChannelId.orEmpty())
        }
        Text("${stringResource(R.string.epg_override_current_label)} $current", color = onSurfaceDim)
        // Each keystroke goes to searchOverride, and the placeholder is drawn only while the query
        // is empty.
        BasicTextField(
            value = state.query,
            onValueChange = viewModel::searchOverride,
            singleLine = true,
            textStyle = TextStyle(color = onSurface),
            modifier = Modifier.fillMaxWidth().background(surfaceHighlight).padding(12.dp),
            decorationBox = { field ->
                if (state.query.isEmpty()) Text(stringResource(R.string.epg_override_search_placeholder), color = onSurfaceDim)
                field()
            },
        )
        // The empty message waits until loading ends. A blank query means there are no candidates
        // at all; otherwise none matched the query.
        if (state.candidates.isEmpty() && !state.isLoading) {
            Text(stringResource(if (state.query.isBlank()) R.string.epg_override_no_candidates else R.string.epg_override_no_search_results), color = onSurfaceDim)
        }
        LazyColumn(Modifier.height(240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(state.candidates) { candidate ->
                OutlinedButton(onClick = { viewModel.applyEpgOverride(candidate) }, enabled = !state.isSaving) {
                    Text("${candidate.xmltvChannelId} · ${candidate.sourceName}")
                }
            }
        }
        // Clearing is offered only for a manual mapping, and it passes null to applyEpgOverride.
        if (mapping?.isManual == true) {
            Button(onClick = { viewModel.applyEpgOverride(null) }, enabled = !state.isSaving) { Text(stringResource(R.string.epg_override_clear)) }
        }
    }
}
