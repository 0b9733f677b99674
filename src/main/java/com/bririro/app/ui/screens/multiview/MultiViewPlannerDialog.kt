package com.bririro.app.ui.screens.multiview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.dialogs.PremiumDialog
import com.bririro.app.ui.components.dialogs.PremiumDialogActionButton
import com.bririro.app.ui.components.dialogs.PremiumDialogFooterButton
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.Channel

/** Queues [seedChannel] into a free split-screen slot and opens the split screen once a slot is filled. */
@Composable
fun MultiViewPlannerDialog(
    seedChannel: Channel?,
    multiViewViewModel: MultiViewViewModel,
    onDismiss: () -> Unit,
    onOpenMultiView: () -> Unit,
) {
    val slots by multiViewViewModel.slots.collectAsState()
    val manager = multiViewViewModel.multiViewManager
    PremiumDialog(
        title = stringResource(R.string.multiview_planner_title),
        subtitle = stringResource(R.string.multiview_planner_slot_hint),
        onDismiss = onDismiss,
        content = {
            slots.forEachIndexed { index, channel ->
                Text(
                    stringResource(R.string.multiview_slot_label, index + 1) + ": " +
                        (channel?.name ?: stringResource(R.string.multiview_empty_slot)),
                    color = if (channel == null) AppColors.textTertiary else AppColors.textPrimary,
                )
            }
            if (seedChannel != null && seedChannel.id !in slots.mapNotNull { it?.id }) {
                PremiumDialogActionButton(
                    text = stringResource(R.string.multiview_add_to_split),
                    onClick = { manager.queue(seedChannel) },
                    enabled = slots.any { it == null },
                )
            }
        },
        footer = {
            PremiumDialogFooterButton(stringResource(R.string.multiview_planner_clear), { manager.clear() })
            PremiumDialogFooterButton(
                stringResource(if (slots.any { it != null }) R.string.multiview_planner_launch else R.string.multiview_planner_launch_disabled),
                { if (slots.any { it != null }) onOpenMultiView() },
            )
        },
    )
}
