package com.bririro.app.ui.screens.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.interaction.TvButton
import com.bririro.domain.model.Category

/** A title's options: favourite it, or put it in or out of the user's groups ([memberOfGroups] holds their ids). */
@Composable
internal fun VodOptionsDialog(
    contentTitle: String,
    groups: List<Category>,
    isFavorite: Boolean,
    memberOfGroups: List<Long>,
    onDismiss: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToGroup: (Category) -> Unit,
    onRemoveFromGroup: (Category) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(contentTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TvButton(onClick = onToggleFavorite) {
                    Text(stringResource(if (isFavorite) R.string.favorites_remove else R.string.favorites_add))
                }
                groups.forEach { group ->
                    val isMember = group.id in memberOfGroups
                    TvButton(onClick = { if (isMember) onRemoveFromGroup(group) else onAddToGroup(group) }) {
                        Text((if (isMember) "✓ " else "+ ") + group.name)
                    }
                }
            }
        },
        confirmButton = { TvButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
