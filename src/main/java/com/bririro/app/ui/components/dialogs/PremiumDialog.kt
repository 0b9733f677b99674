package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.background
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.Category

/** The app's dialog frame: a title, an optional subtitle, the content and a row of footer buttons. */
@Composable
fun PremiumDialog(
    title: String,
    subtitle: String? = null,
    onDismiss: () -> Unit,
    widthFraction: Float = 0.4f,
    content: @Composable ColumnScope.() -> Unit,
    footer: @Composable RowScope.() -> Unit = {},
) {
    val width = LocalConfiguration.current.screenWidthDp.dp * widthFraction
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.width(width.coerceAtLeast(320.dp)),
            shape = RoundedCornerShape(20.dp),
            colors = SurfaceDefaults.colors(containerColor = AppColors.surfaceElevated, contentColor = AppColors.textPrimary),
        ) {
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(title, style = androidx.tv.material3.MaterialTheme.typography.titleLarge)
                subtitle?.let { Text(it, color = AppColors.textSecondary) }
                content()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, androidx.compose.ui.Alignment.End), content = footer)
            }
        }
    }
}

@Composable
fun PremiumDialogActionButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

@Composable
fun PremiumDialogFooterButton(text: String, onClick: () -> Unit, isDestructive: Boolean = false) {
    Button(
        onClick = onClick,
        colors = if (isDestructive) ButtonDefaults.colors(containerColor = AppColors.live, contentColor = AppColors.textPrimary)
        else ButtonDefaults.colors(),
    ) { Text(text) }
}

@Composable
fun PinDialog(error: String?, onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    var pin by remember { mutableStateOf("") }
    PremiumDialog(
        title = stringResource(R.string.pin_dialog_title),
        subtitle = error,
        onDismiss = onDismiss,
        widthFraction = 0.32f,
        content = {
            BasicTextField(
                value = pin,
                onValueChange = { value -> pin = value.filter(Char::isDigit).take(8) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onSubmit(pin) }),
                textStyle = TextStyle(color = AppColors.textPrimary, fontSize = 24.sp),
                cursorBrush = SolidColor(AppColors.brand),
                modifier = Modifier.fillMaxWidth().background(AppColors.surfaceAccent, RoundedCornerShape(12.dp)).padding(16.dp),
            )
        },
        footer = {
            PremiumDialogFooterButton(stringResource(R.string.pin_dialog_cancel), onDismiss)
            PremiumDialogFooterButton(stringResource(R.string.action_done), { onSubmit(pin) })
        },
    )
}

/** A null action leaves its item out. */
@Composable
fun CategoryOptionsDialog(
    category: Category,
    onDismiss: () -> Unit,
    onSetDefault: (() -> Unit)?,
    isPinned: Boolean,
    onTogglePinned: (() -> Unit)?,
    onRename: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onHide: (() -> Unit)?,
    onHideSystem: (() -> Unit)?,
    onClearSystem: (() -> Unit)?,
    onStartChannelReorder: (() -> Unit)?,
    onToggleLock: () -> Unit,
) {
    PremiumDialog(
        title = category.name,
        onDismiss = onDismiss,
        widthFraction = 0.36f,
        content = {
            onSetDefault?.let { PremiumDialogActionButton(stringResource(R.string.category_options_set_default), it) }
            onTogglePinned?.let {
                PremiumDialogActionButton(stringResource(if (isPinned) R.string.category_options_unpin else R.string.category_options_pin), it)
            }
            onStartChannelReorder?.let { PremiumDialogActionButton(stringResource(R.string.category_options_reorder), it) }
            onRename?.let { PremiumDialogActionButton(stringResource(R.string.category_options_rename), it) }
            onDelete?.let { PremiumDialogActionButton(stringResource(R.string.category_options_delete), it) }
            onHide?.let { PremiumDialogActionButton(stringResource(R.string.category_options_hide), it) }
            onHideSystem?.let { PremiumDialogActionButton(stringResource(R.string.category_options_hide_from_live_tv), it) }
            onClearSystem?.let { PremiumDialogActionButton(stringResource(R.string.category_options_clear_recent), it) }
            PremiumDialogActionButton(
                stringResource(if (category.isUserProtected) R.string.category_options_unlock else R.string.category_options_lock),
                onToggleLock,
            )
        },
        footer = { PremiumDialogFooterButton(stringResource(R.string.category_options_cancel), onDismiss) },
    )
}

/** [error] is a string resource id. */
@Composable
fun RenameGroupDialog(currentName: String, error: Int?, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    GroupNameDialog(stringResource(R.string.add_group_rename), currentName, error, onDismiss, onConfirm)
}

@Composable
fun CreateGroupDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    GroupNameDialog(stringResource(R.string.add_group_create_title), "", null, onDismiss, onCreate)
}

@Composable
private fun GroupNameDialog(title: String, initialName: String, error: Int?, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initialName) }
    PremiumDialog(
        title = title,
        subtitle = error?.let { stringResource(it) },
        onDismiss = onDismiss,
        widthFraction = 0.36f,
        content = { SearchInput(name, { name = it }, stringResource(R.string.add_group_name_hint), Modifier.fillMaxWidth()) },
        footer = {
            PremiumDialogFooterButton(stringResource(R.string.add_group_cancel), onDismiss)
            PremiumDialogFooterButton(stringResource(R.string.action_save), { onConfirm(name) })
        },
    )
}
