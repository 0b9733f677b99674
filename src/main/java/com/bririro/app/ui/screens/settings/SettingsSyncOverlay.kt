/*
 * Shows a full-screen modal sync dialog, and renders nothing while isSyncing is false. Back
 * presses and outside taps are ignored, so the dialog closes only when the caller sets isSyncing
 * to false. The progress text is parsed into a fraction that drives an animated determinate bar,
 * with an indeterminate bar as the fallback. A coroutine keyed on startedAt refreshes an
 * elapsed-time counter each second. When onCancel is given, focus moves to the cancel button.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.extractProgressFraction
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import kotlinx.coroutines.delay

@Composable
internal fun SyncingOverlay(
    isSyncing: Boolean,
    providerName: String? = null,
    progress: String? = null,
    sectionLabel: String? = null,
    startedAt: Long = 0L,
    onCancel: (() -> Unit)? = null
) {
    // The early return removes the Dialog from composition. That discards its remembered state and
    // effects, so a later sync starts the timer again from zero.
    if (!isSyncing) return
    // The empty onDismissRequest and both disabled dismiss flags make the dialog ignore back
    // presses and outside taps. Turning off usePlatformDefaultWidth lets the dimmed Box cover the
    // whole screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        val cancelFocusRequester = remember { FocusRequester() }
        // Keyed on onCancel, so focus is requested again whenever a different lambda instance
        // arrives. Nothing is focused when onCancel is null.
        LaunchedEffect(onCancel) {
            if (onCancel != null) {
                cancelFocusRequester.requestFocus()
            }
        }
        // Live elapsed counter
        val elapsedSnapshot = remember { mutableStateOf(0L) }
        // A new startedAt cancels the previous loop and resets the counter to 0. With startedAt at
        // 0 or below, the counter never ticks and the elapsed row stays hidden. Otherwise the loop
        // runs until the dialog leaves composition.
        LaunchedEffect(startedAt) {
            elapsedSnapshot.value = 0L
            if (startedAt <= 0L) return@LaunchedEffect
            delay(1000) // wait 1 second before showing first tick
            while (true) {
                // Integer division truncates to whole seconds; a start 125,900 ms ago gives 125.
                elapsedSnapshot.value = (System.currentTimeMillis() - startedAt) / 1000
                delay(1000)
            }
        }
        val elapsed = elapsedSnapshot.value
        // For example, 125 gives m=2 and s=5, producing "2m 5s". For 45, minutes are omitted and
        // the result is "45s".
        val elapsedText = remember(elapsed) {
            val m = elapsed / 60
            val s = elapsed % 60
            buildString {
                if (m > 0) append("${m}m ")
                append("${s}s")
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center
        ) {
            // This is null when progress is null or when no fraction can be extracted from the
            // string. The null is what selects the indeterminate bar below.
            val progressFraction = progress?.let(::extractProgressFraction)
            // Eases toward each new fraction over 400 ms. A null fraction targets 0, so a later
            // determinate phase animates up from empty.
            val animatedProgress by animateFloatAsState(
                targetValue = progressFraction ?: 0f,
                animationSpec = tween(durationMillis = 400),
                label = "syncFraction"
            )
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = primary)
                // A sectionLabel replaces the default syncing title.
                Text(
                    text = sectionLabel ?: stringResource(R.string.settings_syncing_title),
                    color = onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                if (providerName != null) {
                    Text(
                        text = providerName,
                        color = onSurfaceDim,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (progress != null) {
                    // A parsed fraction shows a determinate bar. Unparseable text still shows an
                    // indeterminate bar, with the raw text printed beneath it.
                    if (progressFraction != null) {
                        LinearProgressIndicator(
                            progress = { animatedProgress },
                            modifier = Modifier.fillMaxWidth(),
                            color = primary
                        )
                    } else {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = primary
                        )
                    }
                    Text(
                        text = progress,
                        color = onSurfaceDim,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Live elapsed timer
                if (startedAt > 0L) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.settings_sync_elapsed, elapsedText),
                            color = onSurfaceDim,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                if (onCancel != null) {
                    // Focus is re-requested before onCancel runs, so the pressed button keeps
                    // focus while the caller reacts.
                    OutlinedButton(
                        onClick = {
                            cancelFocusRequester.requestFocus()
                            onCancel()
                        },
                        modifier = Modifier.focusRequester(cancelFocusRequester)
                    ) {
                    Text(stringResource(R.string.settings_sync_cancel_button))
                    }
                }
            }
        }
    }
}
