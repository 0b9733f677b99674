/*
 * Plays what a PlayerRequest names full-screen: it opens the request on the view model, collects
 * state from the view model and its player engine, and draws the render view with at most one
 * overlay panel, chosen by the local PlayerPanel state. Key presses are handled in a preview
 * handler on the root Box, which opens panels, zaps live channels and runs colour-key shortcuts,
 * or lets the key pass on. Timed effects hide the live info banner and the controls or diagnostics
 * panel, and focus returns to the root Box whenever no panel is open, so its handler keeps
 * receiving keys. When the view model publishes an external stream URL, it goes to another app
 * through a chooser, and the player closes if the launch succeeds.
 */
package com.bririro.app.ui.screens.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.cast.CastPlaybackEvent
import com.bririro.app.ui.components.PlayerRenderView
import com.bririro.app.ui.remote.remoteColorButtonForKeyCode
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.screens.epg.ClearFullscreenFlagOnDispose
import com.bririro.app.ui.screens.player.overlay.PlayerChannelListOverlay
import com.bririro.app.ui.screens.player.overlay.PlayerChoice
import com.bririro.app.ui.screens.player.overlay.PlayerChoiceOverlay
import com.bririro.app.ui.screens.player.overlay.PlayerControlsChrome
import com.bririro.app.ui.screens.player.overlay.PlayerDiagnosticsPanel
import com.bririro.app.ui.screens.player.overlay.PlayerIconBadge
import com.bririro.app.ui.screens.player.overlay.PlayerPlaybackControls
import com.bririro.app.ui.screens.player.overlay.PlayerRecentChannelsOverlay
import com.bririro.app.ui.screens.player.overlay.PlayerSystemOverlays
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.RemoteShortcutAction
import com.bririro.domain.model.RemoteShortcutPreferences
import com.bririro.domain.model.RemoteShortcutProfile
import com.bririro.player.PlayerSurfaceResizeMode
import kotlinx.coroutines.delay

/**
 * NONE means the root Box holds focus and keys reach the zap and shortcut branches; CHOICE shows
 * the list picked by the separate choice state.
 */
private enum class PlayerPanel { NONE, CONTROLS, CHANNELS, RECENT, DIAGNOSTICS, CHOICE }

/** Full-screen playback of what [request] names, with its overlays; D-pad up and down zap. */
@Composable
fun PlayerScreen(viewModel: PlayerViewModel, request: PlayerRequest, onBack: () -> Unit, onOpenGuide: () -> Unit) {
    // Keyed on the request, so open runs again only for a new request and not on every
    // recomposition.
    LaunchedEffect(request) { viewModel.open(request) }
    val engine = viewModel.playerEngine
    val surfaceType by engine.renderSurfaceType.collectAsState()
    val channel by viewModel.currentChannel.collectAsState()
    val number by viewModel.displayChannelNumber.collectAsState()
    val notice by viewModel.notice.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val recording by viewModel.currentChannelRecording.collectAsState()
    val castEvent by viewModel.castEvent.collectAsState()
    val playing by engine.isPlaying.collectAsState()
    // Until the preference flow emits, true is used, so the screen is kept on from the start of
    // playback.
    val preventStandby by viewModel.preferencesRepository.preventStandbyDuringPlayback.collectAsState(true)
    val shortcuts by viewModel.preferencesRepository.remoteShortcutPreferences.collectAsState(RemoteShortcutPreferences())
    var panel by remember { mutableStateOf(PlayerPanel.NONE) }
    var choice by remember { mutableStateOf(PlayerChoice.AUDIO) }
    var showLiveInfo by remember { mutableStateOf(true) }
    // A counter rather than a flag: it is an effect key below, so each increment restarts the
    // banner timer even when the channel has not changed.
    var liveInfoRequests by remember { mutableStateOf(0) }
    val focus = remember { FocusRequester() }
    val noticeFocus = remember { FocusRequester() }
    var noticeFocused by remember { mutableStateOf(false) }
    val isLive = request.contentType == ContentType.LIVE

    // A new channel id or a bumped counter cancels the running delay, so the banner stays for a
    // full timeout after the latest trigger.
    LaunchedEffect(channel?.id, liveInfoRequests) {
        showLiveInfo = true
        delay(viewModel.liveOverlayTimeoutMs)
        showLiveInfo = false
    }
    // Only CONTROLS and DIAGNOSTICS close on their own; other panels return here and stay until
    // closed. A panel change cancels the pending timer, so a newly opened panel never inherits the
    // old countdown.
    LaunchedEffect(panel) {
        if (panel == PlayerPanel.NONE) focus.requestFocus()
        val timeout = when (panel) {
            PlayerPanel.CONTROLS -> viewModel.playerControlsTimeoutMs
            PlayerPanel.DIAGNOSTICS -> viewModel.diagnosticsTimeoutMs
            else -> return@LaunchedEffect
        }
        delay(timeout)
        panel = PlayerPanel.NONE
    }
    // A notice's action takes the focus while it shows; the player has it back after.
    LaunchedEffect(notice) {
        // Runs only when no panel is open, so an arriving notice never pulls focus out of a panel;
        // a notice with actions takes focus so its button can be pressed (see the Enter
        // pass-through below).
        if (panel == PlayerPanel.NONE) (if (notice?.actions.orEmpty().isNotEmpty()) noticeFocus else focus).requestFocus()
    }
    // Null when the context is not an Activity; the flag calls are then skipped.
    val window = (LocalContext.current as? Activity)?.window
    // Keyed on the combined condition, so the effect is disposed and started again each time
    // playback starts or stops or the preference flips; the flag is added only while both are
    // true.
    DisposableEffect(playing && preventStandby) {
        val keepOn = playing && preventStandby
        if (keepOn) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearFullscreenFlagOnDispose(keepOn, window)
    }
    // System back closes an open panel first and leaves the player only when none is open.
    BackHandler { if (panel != PlayerPanel.NONE) panel = PlayerPanel.NONE else onBack() }
    val externalStreamUrl by viewModel.externalStreamUrl.collectAsState()
    val context = LocalContext.current
    LaunchedEffect(externalStreamUrl) {
        val url = externalStreamUrl ?: return@LaunchedEffect
        // A null result means the chooser was started, so the player closes; otherwise the
        // returned string resource is shown as a notice and playback stays.
        val failure = openInExternalPlayer(context, url)
        if (failure == null) onBack() else viewModel.showPlayerNotice(context.getString(failure))
    }

    // Preview key events reach this Box before its focused children; returning true consumes the
    // key, false lets it continue to the focused overlay or button.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Every key-down counts as user interaction, including keys that are then passed
                // on.
                viewModel.onUserInteraction()
                // Play/Pause works on timeshift with or without a panel open.
                if (event.key == Key.MediaPlayPause && viewModel.timeshiftUiState.value.available) return@onPreviewKeyEvent true.also { viewModel.toggleTimeshiftPause() }
                // While the notice button has focus, Center and Enter go on to it instead of
                // opening the controls.
                if (noticeFocused && (event.key == Key.DirectionCenter || event.key == Key.Enter)) return@onPreviewKeyEvent false
                // Back closes an open panel before it leaves the player.
                if (panel != PlayerPanel.NONE) return@onPreviewKeyEvent (event.key == Key.Back).also { if (it) panel = PlayerPanel.NONE }
                when (event.key) {
                    // Up and Down are consumed only for live content; for other content they
                    // return false and travel on. Up zaps to the next channel, Down to the
                    // previous one.
                    Key.DirectionUp -> isLive.also { if (it) viewModel.zapNext() }
                    Key.DirectionDown -> isLive.also { if (it) viewModel.zapPrevious() }
                    // Center and Enter open the controls for any content type.
                    Key.DirectionCenter, Key.Enter -> true.also { panel = PlayerPanel.CONTROLS }
                    // A colour key runs the Playback profile's action when the player has it; other keys go on.
                    else -> when (remoteColorButtonForKeyCode(event.nativeKeyEvent.keyCode)?.let { shortcuts.resolvedAction(RemoteShortcutProfile.PLAYBACK, it) }) {
                        RemoteShortcutAction.OPEN_PLAYER_CONTROLS -> true.also { panel = PlayerPanel.CONTROLS }
                        RemoteShortcutAction.OPEN_CHANNEL_LIST -> isLive.also { if (it) panel = PlayerPanel.CHANNELS }
                        RemoteShortcutAction.OPEN_CHANNEL_INFO -> isLive.also { if (it) liveInfoRequests++ }
                        // Plays the first entry of recentChannels; the key counts as consumed only
                        // when content is live and that list is not empty, e.g. an empty list
                        // yields null and so false.
                        RemoteShortcutAction.LAST_CHANNEL -> viewModel.recentChannels.value.firstOrNull()?.takeIf { isLive }?.let(viewModel::playChannel) != null
                        RemoteShortcutAction.PREVIOUS_CHANNEL -> isLive.also { if (it) viewModel.zapPrevious() }
                        RemoteShortcutAction.NEXT_CHANNEL -> isLive.also { if (it) viewModel.zapNext() }
                        RemoteShortcutAction.TOGGLE_FAVORITE -> isLive.also { if (it) viewModel.toggleFavorite() }
                        RemoteShortcutAction.OPEN_GUIDE -> isLive.also { if (it) onOpenGuide() }
                        else -> false
                    }
                }
            }
            .focusable(),
    ) {
        // Drawn first, so every later child of the Box draws over the video.
        PlayerRenderView(engine, PlayerSurfaceResizeMode.FIT, Modifier.fillMaxSize(), surfaceType = surfaceType)

        // The banner needs live content, the timer window and a current channel.
        if (isLive && showLiveInfo && channel != null) {
            Row(
                Modifier.align(Alignment.TopStart).padding(32.dp).background(AppColors.canvas.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A number of zero or less is hidden, leaving only the name.
                if (number > 0) Text(number.toString(), color = AppColors.brand, style = MaterialTheme.typography.titleLarge)
                Text(channel?.name.orEmpty(), color = Color.White, style = MaterialTheme.typography.titleLarge)
                if (recording == RecordingStatus.RECORDING) PlayerIconBadge(stringResource(R.string.player_recording_badge))
            }
        }

        when (panel) {
            PlayerPanel.CONTROLS -> Column(Modifier.align(Alignment.BottomCenter)) {
                // Picking a track kind replaces the controls with the CHOICE list for that kind.
                PlayerPlaybackControls(viewModel, isLive, onChoose = { choice = it; panel = PlayerPanel.CHOICE })
                PlayerControlsChrome(
                    isLive = isLive,
                    onClose = onBack,
                    onChannels = { panel = PlayerPanel.CHANNELS },
                    onRecent = { panel = PlayerPanel.RECENT },
                    onDiagnostics = { panel = PlayerPanel.DIAGNOSTICS },
                )
            }
            PlayerPanel.CHOICE -> PlayerChoicePanel(viewModel, choice, onDone = { panel = PlayerPanel.NONE }, Modifier.align(Alignment.CenterEnd))
            // The channel list is collected only while this panel is shown, since collectAsState
            // sits inside the branch.
            PlayerPanel.CHANNELS -> PlayerChannelListOverlay(
                channels = viewModel.channels.collectAsState().value,
                currentChannelId = channel?.id,
                onSelect = { viewModel.playChannel(it); panel = PlayerPanel.NONE },
                modifier = Modifier.align(Alignment.CenterStart),
            )
            PlayerPanel.RECENT -> PlayerRecentChannelsOverlay(
                channels = viewModel.recentChannels.collectAsState().value,
                onSelect = { viewModel.playChannel(it); panel = PlayerPanel.NONE },
                modifier = Modifier.align(Alignment.CenterEnd),
            )
            PlayerPanel.DIAGNOSTICS -> PlayerDiagnosticsPanel(
                diagnostics = viewModel.playerDiagnostics.collectAsState().value,
                modifier = Modifier.align(Alignment.CenterEnd),
            )
            PlayerPanel.NONE -> Unit
        }

        // System overlays are drawn whatever panel is open.
        PlayerSystemOverlays(viewModel, Modifier.align(Alignment.Center))

        // A launching or started cast shows a badge; a failed one shows its message resource in
        // the same corner.
        when (val cast = castEvent) {
            CastPlaybackEvent.Launching, is CastPlaybackEvent.Started ->
                PlayerIconBadge(stringResource(R.string.player_cast), Modifier.align(Alignment.TopEnd).padding(32.dp))
            is CastPlaybackEvent.Failed -> Text(
                stringResource(cast.messageResId),
                Modifier.align(Alignment.TopEnd).padding(32.dp).background(AppColors.surfaceElevated, RoundedCornerShape(12.dp)).padding(12.dp),
                color = Color.White,
            )
            else -> Unit
        }

        notice?.let { current ->
            Row(
                Modifier.align(Alignment.BottomCenter).padding(32.dp)
                    .background(AppColors.surfaceElevated, RoundedCornerShape(12.dp)).padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(current.message, color = Color.White)
                // The guide button appears only for notices with OPEN_GUIDE; its focus state feeds
                // the Enter pass-through in the key handler.
                if (PlayerNoticeAction.OPEN_GUIDE in current.actions) {
                    Button(onClick = onOpenGuide, Modifier.focusRequester(noticeFocus).onFocusChanged { noticeFocused = it.isFocused }) {
                        Text(stringResource(R.string.player_open_guide_action))
                    }
                }
            }
        }

        // Drawn last, so the error card sits above the video and all other overlays.
        error?.let { message ->
            Column(
                Modifier.align(Alignment.Center).background(AppColors.canvas, RoundedCornerShape(16.dp)).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.player_error_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(message, color = AppColors.textTertiary)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (isLive) {
                        // Retry replays the current channel and does nothing when there is none.
                        Button(onClick = { channel?.let(viewModel::playChannel) }) { Text(stringResource(R.string.player_retry)) }
                    }
                    Button(onClick = onBack) { Text(stringResource(R.string.player_error_back)) }
                }
            }
        }
    }
}

/** Hands [url] to another app; the message to show when no app takes it, else null. */
private fun openInExternalPlayer(context: Context, url: String): Int? {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
    // No app resolves the intent, so the message is returned without trying a launch.
    if (intent.resolveActivity(context.packageManager) == null) return R.string.player_no_external_player
    // Any exception from startActivity becomes the launch-failed message; a normal return yields
    // null.
    return runCatching {
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.player_open_in_external_player)))
    }.exceptionOrNull()?.let { R.string.player_external_launch_failed }
}

/** The tracks of [choice] (subtitles with Off first), the speeds or the channel's variants; picking one applies it and closes the list. */
@Composable
private fun PlayerChoicePanel(viewModel: PlayerViewModel, choice: PlayerChoice, onDone: () -> Unit, modifier: Modifier) {
    val engine = viewModel.playerEngine
    // The video quality choice reads availableVideoTracks through the else branch.
    val tracks by when (choice) {
        PlayerChoice.AUDIO -> engine.availableAudioTracks
        PlayerChoice.SUBTITLES -> engine.availableSubtitleTracks
        else -> engine.availableVideoTracks
    }.collectAsState()
    val speed by engine.playbackSpeed.collectAsState()
    val variants by viewModel.channelVariants.collectAsState()
    // Used to mark the variant that matches the channel now playing.
    val channelId = viewModel.currentChannel.collectAsState().value?.id
    val off = stringResource(R.string.player_track_off)
    // Each branch gives a title resource, the rows as label and selected pairs, and an action
    // taking the row index; the index always counts rows as shown.
    val (title, options, select) = when (choice) {
        PlayerChoice.SPEED -> Triple(
            R.string.player_playback_speed_title,
            PLAYBACK_SPEEDS.map { "${it}x" to (it == speed) },
            { index: Int -> engine.setPlaybackSpeed(PLAYBACK_SPEEDS[index]) },
        )
        // An id that names no track turns subtitles off.
        PlayerChoice.SUBTITLES -> Triple(
            R.string.player_track_subs,
            listOf(off to tracks.none { it.selected }) + tracks.map { it.label to it.selected },
            { index: Int -> engine.selectSubtitleTrack(tracks.getOrNull(index - 1)?.id ?: "off") },
        )
        // Audio and video rows map one to one onto tracks, with no Off row.
        PlayerChoice.AUDIO -> Triple(R.string.player_track_audio, tracks.map { it.label to it.selected }, { index: Int -> engine.selectAudioTrack(tracks[index].id) })
        PlayerChoice.VIDEO -> Triple(R.string.player_video_quality, tracks.map { it.label to it.selected }, { index: Int -> engine.selectVideoTrack(tracks[index].id) })
        // Selecting a variant goes through the view model rather than the engine.
        PlayerChoice.VARIANTS -> Triple(R.string.player_channel_variants, variants.map { it.name to (it.id == channelId) }, { index: Int -> viewModel.selectVariant(variants[index]) })
    }
    // The action runs before onDone, which returns the panel to NONE rather than to the controls.
    PlayerChoiceOverlay(stringResource(title), options, onSelect = { select(it); onDone() }, modifier = modifier)
}

/**
 * The order here is the order of the speed rows, so a row index maps straight to a speed, e.g. row
 * 3 is 1.25f.
 */
private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
