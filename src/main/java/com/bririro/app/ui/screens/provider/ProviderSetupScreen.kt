package com.bririro.app.ui.screens.provider

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.OsConstants
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.device.rememberIsTelevisionDevice
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.ChannelLogoSourcePolicy
import com.bririro.domain.model.GuideSourcePolicy
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderXtreamLiveSyncMode
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Subdirectory of filesDir that holds copied playlists. importM3uFile writes into it and
 * cleanupOldImportedM3uFilesAsync prunes it, so both depend on this one name.
 */
private const val IMPORTED_M3U_DIR = "imported_m3u"
/**
 * The number of unreferenced imported playlists kept after a save. For example, with five
 * unreferenced files, only the two newest survive a cleanup by cleanupOldImportedM3uFilesAsync.
 */
private const val IMPORTED_M3U_RETAIN_COUNT = 2

/** Adds or edits a provider; [onDone] runs once it is saved and its first sync has started. */
@Composable
fun ProviderSetupScreen(viewModel: ProviderSetupViewModel, onDone: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object itself is kept, not just its value, so that callbacks created once, such as
    // onSourceType, can read the latest state when they run later. state below is only this
    // composition's snapshot.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    val selectedTab = rememberSaveable { mutableStateOf(SourceType.XTREAM.ordinal) }
    val name = rememberSaveable { mutableStateOf("") }
    val serverUrl = rememberSaveable { mutableStateOf("") }
    val username = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val m3uUrl = rememberSaveable { mutableStateOf("") }
    val macAddress = rememberSaveable { mutableStateOf("") }
    // Unlike the form fields, the import error uses plain remember and is lost if the screen is
    // recreated.
    val fileImportError = remember { mutableStateOf<String?>(null) }
    var showAdvanced by rememberSaveable { mutableStateOf(false) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    // Created once per view model. Both the chips and the pairing effect call it with a
    // SourceType.
    val onSourceType = remember(viewModel) { PrimarySourceTypeSelected(viewModel, uiState, selectedTab) }

    // Runs each time the provider being edited changes, and copies that provider's stored fields
    // into the form.
    LaunchedEffect(state.editingProvider) {
        val provider = state.editingProvider ?: return@LaunchedEffect
        name.value = provider.name
        serverUrl.value = provider.serverUrl
        username.value = provider.username
        m3uUrl.value = provider.m3uUrl
        macAddress.value = provider.stalkerMacAddress
        selectedTab.value = when (state.sourceType) {
            // An M3U provider picks the file tab when m3uTab is 1 and the URL tab otherwise. Every
            // other type is mapped by enum name, and valueOf throws if SourceType has no constant
            // with the same name.
            ProviderSetupViewModel.SetupSourceType.M3U -> if (state.m3uTab == 1) SourceType.M3U_FILE.ordinal else SourceType.M3U_URL.ordinal
            else -> SourceType.valueOf(state.sourceType.name).ordinal
        }
    }
    // Runs when a phone-pairing payload arrives. The source type is switched before the fields are
    // overwritten.
    LaunchedEffect(state.pairingPayload) {
        val payload = state.pairingPayload ?: return@LaunchedEffect
        // Only the exact type string "m3u" selects the M3U URL tab; any other payload type selects
        // Xtream.
        onSourceType(if (payload.type == "m3u") SourceType.M3U_URL else SourceType.XTREAM)
        name.value = payload.name
        serverUrl.value = payload.serverUrl
        username.value = payload.username
        password.value = payload.password
        m3uUrl.value = payload.m3uUrl
    }
    // savedProviderId is null until a save succeeds, so this effect does nothing on the first
    // composition.
    LaunchedEffect(state.savedProviderId) {
        if (state.savedProviderId == null) return@LaunchedEffect
        // Known imports are file:// URLs; the cleanup compares plain paths.
        val preservePaths = (viewModel.knownLocalM3uUrls.value + m3uUrl.value).map { it.removePrefix("file://") }.toSet()
        ProviderSetupCompletionCleanup(context.filesDir, preservePaths, IMPORTED_M3U_RETAIN_COUNT)
        // onDone runs on the main dispatcher, and only after the cleanup call has returned.
        withContext(Dispatchers.Main) { onDone() }
    }

    // A draft counts only when adding a new provider and at least one of the six fields has
    // non-blank text. Only then is Back intercepted; otherwise it falls through to the default
    // back handling.
    val hasDraft = !state.isEditing && listOf(name, serverUrl, username, password, m3uUrl, macAddress).any { it.value.isNotBlank() }
    BackHandler(enabled = hasDraft) { showDiscardDialog = true }
    if (showDiscardDialog) {
        // Confirming closes the dialog and leaves through onBack. Dismissing only closes the
        // dialog and keeps the draft.
        DiscardDraftDialog(onConfirm = { showDiscardDialog = false; onBack() }, onDismiss = { showDiscardDialog = false })
    }

    // OpenDocument gives null when the picker is cancelled, and then nothing happens. The copy
    // runs in the composition's scope, so leaving the screen cancels an import still in progress.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importM3uFile(context, uri, viewModel, m3uUrl, name, fileImportError) }
    }

    // The whole form scrolls vertically, which gives the text fields' bring-into-view requests a
    // scroll container to act on.
    Column(
        Modifier.fillMaxSize().background(AppColors.canvas).verticalScroll(rememberScrollState()).padding(horizontal = 48.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(if (state.isEditing) R.string.setup_edit_provider else R.string.setup_provider_title),
            style = MaterialTheme.typography.titleLarge,
            color = AppColors.textPrimary,
        )
        Text(stringResource(R.string.setup_form_subtitle), style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
        // The chips are shown only when adding a provider, so an edited provider cannot change its
        // source type from here.
        if (!state.isEditing) {
            Text(stringResource(R.string.setup_source_type_label), style = MaterialTheme.typography.labelMedium, color = AppColors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are shown in this order. A chip is selected when its type's ordinal equals
                // selectedTab.
                listOf(
                    SourceType.XTREAM to R.string.setup_xtream,
                    SourceType.STALKER to R.string.setup_stalker,
                    SourceType.M3U_URL to R.string.setup_tab_url,
                    SourceType.M3U_FILE to R.string.setup_tab_file,
                    SourceType.JELLYFIN to R.string.setup_tab_jellyfin,
                ).forEach { (type, label) ->
                    ChoiceChip(stringResource(label), selected = selectedTab.value == type.ordinal) { onSourceType(type) }
                }
            }
        }
        ProviderTextField(name.value, { name.value = it }, stringResource(R.string.setup_name), stringResource(R.string.setup_name_hint))
        // Switching tabs hides fields but does not clear them. XTREAM falls to the else branch,
        // which shows server, username and password.
        when (SourceType.entries[selectedTab.value]) {
            SourceType.M3U_URL -> ProviderTextField(m3uUrl.value, { m3uUrl.value = it }, stringResource(R.string.setup_m3u), stringResource(R.string.setup_m3u_hint))
            SourceType.M3U_FILE -> {
                Text(
                    if (m3uUrl.value.startsWith("file://")) stringResource(R.string.setup_file_replace_hint) else stringResource(R.string.setup_file_browse_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = AppColors.textSecondary,
                )
                // Any MIME type can be picked. The content is not checked as a playlist at this
                // step.
                OutlinedButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) { Text(stringResource(R.string.setup_choose_file)) }
                fileImportError.value?.let { Text(it, color = AppColors.live, style = MaterialTheme.typography.bodySmall) }
            }
            SourceType.STALKER -> {
                ProviderTextField(serverUrl.value, { serverUrl.value = it }, stringResource(R.string.setup_server_url), stringResource(R.string.setup_server_hint))
                ProviderTextField(macAddress.value, { macAddress.value = it }, stringResource(R.string.setup_mac_address), stringResource(R.string.setup_mac_address_hint))
            }
            SourceType.JELLYFIN -> {
                ProviderTextField(serverUrl.value, { serverUrl.value = it }, stringResource(R.string.setup_server_url), stringResource(R.string.setup_server_hint))
                // The Quick Connect code and its instructions show only while the view model
                // provides a code.
                state.jellyfinQuickConnectCode?.let { code ->
                    Text(stringResource(R.string.setup_jellyfin_quick_connect_code, code), style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
                    Text(stringResource(R.string.setup_jellyfin_quick_connect_code_instructions), style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
                }
            }
            else -> {
                ProviderTextField(serverUrl.value, { serverUrl.value = it }, stringResource(R.string.setup_server_url), stringResource(R.string.setup_server_hint))
                ProviderTextField(username.value, { username.value = it }, stringResource(R.string.setup_username), stringResource(R.string.setup_user_hint))
                ProviderTextField(password.value, { password.value = it }, stringResource(R.string.setup_password), stringResource(R.string.setup_pass_hint), isPassword = true)
            }
        }
        OutlinedButton(onClick = { showAdvanced = !showAdvanced }) {
            Text(stringResource(if (showAdvanced) R.string.setup_advanced_options_hide else R.string.setup_advanced_options_show))
        }
        // showAdvanced is saveable, so an open options section stays open after the screen is
        // recreated.
        if (showAdvanced) AdvancedOptions(viewModel, state)
        state.error?.let { Text(it, color = AppColors.live, style = MaterialTheme.typography.bodySmall) }
        // All six fields are passed whatever the selected tab, including text left over from other
        // tabs.
        Button(
            onClick = { viewModel.save(name.value, serverUrl.value, username.value, password.value, m3uUrl.value, macAddress.value) },
            colors = ButtonDefaults.colors(containerColor = AppColors.brand, contentColor = Color.White, focusedContainerColor = AppColors.focus, focusedContentColor = AppColors.canvas),
        ) {
            // A new Jellyfin provider gets the Quick Connect label, and an edit gets Save. While
            // loading, the validating label overrides both.
            val quickConnect = state.sourceType == ProviderSetupViewModel.SetupSourceType.JELLYFIN && !state.isEditing
            Text(stringResource(if (state.isLoading) R.string.setup_validating else if (quickConnect) R.string.setup_jellyfin_quick_connect else R.string.setup_save))
        }
        PhonePairingPanel(viewModel, state)
    }
}

@Composable
private fun AdvancedOptions(viewModel: ProviderSetupViewModel, state: ProviderSetupState) {
    // Each handler is created once per view model and takes the enum value of the chip that was
    // tapped.
    val onEpgSyncMode = remember(viewModel) { PrimaryUpdateEpgSyncMode(viewModel) }
    val onLiveSyncMode = remember(viewModel) { PrimaryUpdateXtreamLiveSyncMode(viewModel) }
    val onGuideSourcePolicy = remember(viewModel) { PrimaryUpdateGuideSourcePolicy(viewModel) }
    val onLogoSourcePolicy = remember(viewModel) { PrimaryUpdateChannelLogoSourcePolicy(viewModel) }
    Text(stringResource(R.string.setup_advanced_options_helper), style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
    // The labels are built by mapping over ProviderEpgSyncMode.entries, so the chip at index i
    // always matches entries[i] when the tap is converted back.
    OptionGroup(
        stringResource(R.string.setup_epg_sync_mode_label),
        ProviderEpgSyncMode.entries.map { mode ->
            stringResource(
                when (mode) {
                    ProviderEpgSyncMode.UPFRONT -> R.string.setup_epg_sync_mode_upfront_title
                    ProviderEpgSyncMode.BACKGROUND -> R.string.setup_epg_sync_mode_background_title
                    ProviderEpgSyncMode.SKIP -> R.string.setup_epg_sync_mode_skip_title
                },
            )
        },
        state.epgSyncMode.ordinal,
    ) { onEpgSyncMode(ProviderEpgSyncMode.entries[it]) }
    // Live sync mode is offered only for Xtream. Its three labels are listed by hand, so they must
    // stay in ProviderXtreamLiveSyncMode.entries order, because the tapped index is looked up in
    // entries.
    if (state.sourceType == ProviderSetupViewModel.SetupSourceType.XTREAM) {
        OptionGroup(
            stringResource(R.string.setup_xtream_live_sync_mode_label),
            listOf(
                stringResource(R.string.setup_xtream_live_sync_mode_auto_title),
                stringResource(R.string.setup_xtream_live_sync_mode_category_title),
                stringResource(R.string.setup_xtream_live_sync_mode_stream_all_title),
            ),
            state.xtreamLiveSyncMode.ordinal,
        ) { onLiveSyncMode(ProviderXtreamLiveSyncMode.entries[it]) }
    }
    // The guide and logo policies use labels generated from the enum constant names instead of
    // string resources.
    OptionGroup(
        stringResource(R.string.setup_guide_source_policy_label),
        GuideSourcePolicy.entries.map { it.label() },
        state.guideSourcePolicy.ordinal,
    ) { onGuideSourcePolicy(GuideSourcePolicy.entries[it]) }
    OptionGroup(
        stringResource(R.string.setup_channel_logo_source_policy_label),
        ChannelLogoSourcePolicy.entries.map { it.label() },
        state.channelLogoSourcePolicy.ordinal,
    ) { onLogoSourcePolicy(ChannelLogoSourcePolicy.entries[it]) }
}

/**
 * Lowercases the name, turns underscores into spaces and capitalises the first letter; for example
 * SOME_VALUE becomes "Some value".
 */
private fun Enum<*>.label() = name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)

/**
 * One chip per option, with the index reported on tap. If selected is outside the list, no chip
 * shows as selected.
 */
@Composable
private fun OptionGroup(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelMedium, color = AppColors.textSecondary)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEachIndexed { index, option -> ChoiceChip(option, selected = index == selected) { onSelect(index) } }
    }
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which gives a pill shape. The selected state
 * changes only the resting color, while focus always uses the focus colors.
 */
@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) AppColors.brandMuted else AppColors.surface,
            contentColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.focus,
            focusedContentColor = AppColors.canvas,
        ),
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun PhonePairingPanel(viewModel: ProviderSetupViewModel, state: ProviderSetupState) {
    // Start and stop are created once per view model, like the other handlers.
    val onStart = remember(viewModel) { PrimaryStartPhonePairing(viewModel) }
    val onStop = remember(viewModel) { PrimaryStopPhonePairing(viewModel) }
    Text(stringResource(R.string.setup_phone_pairing_title), style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
    Text(stringResource(R.string.setup_phone_pairing_body), style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
    Text(
        stringResource(
            when (state.pairingStatus) {
                PhonePairingStatus.IDLE -> R.string.setup_phone_pairing_idle
                PhonePairingStatus.READY -> R.string.setup_phone_pairing_ready
                PhonePairingStatus.RECEIVING -> R.string.setup_phone_pairing_receiving
                PhonePairingStatus.COMPLETE -> R.string.setup_phone_pairing_complete
                PhonePairingStatus.ERROR -> R.string.setup_phone_pairing_error
            },
        ),
        style = MaterialTheme.typography.bodySmall,
        color = AppColors.textSecondary,
    )
    // The QR code and URL appear only while the view model has a pairing URL. remember(url)
    // rebuilds the bitmap only when the URL changes.
    state.pairingUrl?.let { url ->
        val qr = remember(url) { qrCode(url) }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(qr.asImageBitmap(), stringResource(R.string.setup_phone_pairing_qr_description), Modifier.size(160.dp))
            Column {
                Text(url, color = AppColors.textPrimary)
                Text(stringResource(R.string.setup_phone_pairing_same_wifi), style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onStart) {
            // Once pairing has left IDLE, the start button reads as restart and a stop button
            // appears next to it.
            Text(stringResource(if (state.pairingStatus == PhonePairingStatus.IDLE) R.string.setup_phone_pairing_start else R.string.setup_phone_pairing_restart))
        }
        if (state.pairingStatus != PhonePairingStatus.IDLE) OutlinedButton(onClick = onStop) { Text(stringResource(R.string.setup_phone_pairing_stop)) }
    }
}

/**
 * Draws the QR matrix as black and white pixels in a bitmap the same size as the matrix.
 */
private fun qrCode(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
    // Pixels are laid out row by row: index i maps to x = i % width and y = i / width. For
    // example, with width 256, i = 513 reads the module at x 1, y 2.
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

@Composable
private fun DiscardDraftDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing Back calls onDismiss, which keeps the draft.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), colors = SurfaceDefaults.colors(containerColor = AppColors.surfaceElevated)) {
            Column(Modifier.padding(24.dp).widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.setup_discard_draft_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.setup_discard_draft_body), style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onConfirm) { Text(stringResource(R.string.setup_discard_draft_confirm)) }
                    OutlinedButton(onClick = onDismiss) { Text(stringResource(R.string.setup_discard_draft_cancel)) }
                }
            }
        }
    }
}

/**
 * A text field that a D-pad can use: on TV it takes input only after OK, left/right move the caret,
 * and Back restores the text from before the edit. A password shows only its last typed character.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProviderTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isPassword: Boolean = false,
) {
    // On a television device this field starts out not accepting input, so D-pad focus rests on
    // the surrounding surface until OK is pressed.
    val isTelevisionDevice = rememberIsTelevisionDevice()
    val keyboardController = LocalSoftwareKeyboardController.current
    val containerFocusRequester = remember { FocusRequester() }
    val fieldFocusRequester = remember { FocusRequester() }
    val visibilityToggleFocusRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // On TV the field starts disabled; on other devices it accepts input from the start.
    val acceptsInput = remember { mutableStateOf(!isTelevisionDevice) }
    // Holds the text together with the caret, which starts at the end of the text.
    val fieldValue = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // The text as it was when editing began, kept so that Back can restore it.
    val editBaselineValue = remember { mutableStateOf(value) }
    // Set by a click and cleared by the activation effect. While true, losing focus does not
    // disable input.
    val pendingInputActivation = remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    // The index of the most recently typed password character, which is shown unmasked until the
    // timer below clears it.
    var revealedIndex by remember { mutableStateOf<Int?>(null) }
    var focused by remember { mutableStateOf(false) }
    // During composition, adopts the caller's value whenever it differs from the local text, for
    // example after the edit or pairing effects fill the form. The caret then moves to the end.
    if (fieldValue.value.text != value) fieldValue.value = TextFieldValue(value, TextRange(value.length))

    // A new typed index restarts this effect, so each character stays visible for 1 second and is
    // then masked again.
    LaunchedEffect(revealedIndex) {
        if (revealedIndex != null) {
            delay(1_000)
            revealedIndex = null
        }
    }
    // Runs after enabling has taken effect in composition. It focuses the inner field, shows the
    // keyboard and only then clears the flag, so the focus change in between is not treated as
    // leaving the field.
    LaunchedEffect(pendingInputActivation.value) {
        if (pendingInputActivation.value) {
            fieldFocusRequester.requestFocus()
            keyboardController?.show()
            pendingInputActivation.value = false
        }
    }
    // When focus enters the field group, it asks the scroll parent to bring the field into view.
    LaunchedEffect(focused) { if (focused) scrollIntoViewAfterDelay(bringIntoViewRequester) }

    Column(Modifier.bringIntoViewRequester(bringIntoViewRequester), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = AppColors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The surface is the D-pad focus target. A click turns on input, records the current
            // value as the baseline and asks for activation.
            Surface(
                onClick = {
                    acceptsInput.value = true
                    editBaselineValue.value = value
                    pendingInputActivation.value = true
                },
                modifier = Modifier.widthIn(min = 320.dp, max = 560.dp).focusRequester(containerFocusRequester).onFocusChanged { focused = it.hasFocus },
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = AppColors.surface,
                    contentColor = AppColors.textPrimary,
                    focusedContainerColor = AppColors.surfaceAccent,
                    focusedContentColor = AppColors.textPrimary,
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
            ) {
                BasicTextField(
                    value = fieldValue.value,
                    onValueChange = { next ->
                        if (isPassword && next.text.length == fieldValue.value.text.length + 1) revealedIndex = next.selection.end - 1
                        fieldValue.value = next
                        if (next.text != value) onValueChange(next.text)
                    },
                    enabled = acceptsInput.value,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = AppColors.textPrimary),
                    cursorBrush = SolidColor(AppColors.brand),
                    visualTransformation = if (isPassword && !passwordVisible) RevealingPasswordVisualTransformation(revealedIndex) else VisualTransformation.None,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                        .focusRequester(fieldFocusRequester)
                        .onFocusChanged { if (isTelevisionDevice && !it.isFocused && !pendingInputActivation.value) acceptsInput.value = false }
                        .onPreviewKeyEvent(
                            ProviderTextFieldKeyHandler(
                                isTelevisionDevice, value, onValueChange, keyboardController, containerFocusRequester, isPassword,
                                visibilityToggleFocusRequester, acceptsInput, fieldValue, editBaselineValue, pendingInputActivation,
                            ),
                        ),
                    decorationBox = { inner ->
                        if (fieldValue.value.text.isEmpty()) Text(placeholder, color = AppColors.textTertiary)
                        inner()
                    },
                )
            }
            // The visibility toggle has its own focus requester, which is also passed to the key
            // handler.
            if (isPassword) {
                OutlinedButton(onClick = { passwordVisible = !passwordVisible }, modifier = Modifier.focusRequester(visibilityToggleFocusRequester)) {
                    Text(stringResource(if (passwordVisible) R.string.setup_hide_password else R.string.setup_show_password))
                }
            }
        }
    }
}

// The by-delegate accessors that the import and key-handler fragments call.
internal fun MutableState<String>.readName() = value
internal fun MutableState<String>.writeName(text: String) { value = text }
internal fun MutableState<String>.writeM3uUrl(url: String) { value = url }
internal fun MutableState<String?>.writeFileImportError(message: String?) { value = message }
internal fun MutableState<Boolean>.isAcceptingInput() = value
internal fun MutableState<Boolean>.setAcceptsInput(accepts: Boolean) { value = accepts }
internal fun MutableState<Boolean>.setPendingInputActivation(pending: Boolean) { value = pending }
internal fun MutableState<TextFieldValue>.readFieldValue() = value
internal fun MutableState<TextFieldValue>.writeFieldValue(next: TextFieldValue) { value = next }
internal fun MutableState<String>.readEditBaselineValue() = value

/** Applies a source type chosen on the form; an edited provider keeps its type. */
internal fun onSourceTypeSelected(
    viewModel: ProviderSetupViewModel,
    uiState: State<ProviderSetupState>,
    selectedTab: MutableState<Int>,
    sourceType: SourceType,
) {
    // An edited provider keeps its type: nothing changes, not even the selected tab.
    if (uiState.value.isEditing) return
    selectedTab.value = sourceType.ordinal
    when (sourceType) {
        // Both M3U tabs map to the single M3U type. The tab number, 1 for file and 0 for URL,
        // matches the number the edit effect reads back.
        SourceType.M3U_URL, SourceType.M3U_FILE -> {
            viewModel.selectSourceType(ProviderSetupViewModel.SetupSourceType.M3U)
            viewModel.updateM3uTab(if (sourceType == SourceType.M3U_FILE) 1 else 0)
        }
        else -> viewModel.selectSourceType(ProviderSetupViewModel.SetupSourceType.valueOf(sourceType.name))
    }
}

/**
 * Walks the exception and its chain of causes. Storage is treated as full if any link is an
 * ErrnoException with ENOSPC or has a message containing "No space left", in any case. For
 * example, an IOException wrapping ENOSPC gives the storage-full message, and anything else gives
 * the generic failure message.
 */
internal fun resolveFileImportError(context: Context, e: Exception): String {
    val outOfSpace = generateSequence<Throwable>(e) { it.cause }.any {
        (it is ErrnoException && it.errno == OsConstants.ENOSPC) || it.message?.contains("No space left", ignoreCase = true) == true
    }
    return context.getString(if (outOfSpace) R.string.setup_file_import_storage_full else R.string.setup_file_import_failed)
}

/** Deletes imported playlists that no provider uses, keeping the newest [retainCount] of them. */
internal suspend fun cleanupOldImportedM3uFilesAsync(filesDir: File, preservePaths: Set<String>, retainCount: Int) = withContext(Dispatchers.IO) {
    // A missing directory gives null from listFiles, which becomes an empty list. Preserved files
    // are removed before ranking, so they never count toward retainCount. With five other files
    // and a retainCount of 2, the three oldest by lastModified are deleted.
    File(filesDir, IMPORTED_M3U_DIR).listFiles().orEmpty()
        .filter { it.absolutePath !in preservePaths }
        .sortedByDescending { it.lastModified() }
        .drop(retainCount)
        .forEach { it.delete() }
}

// Copies the chosen document into the app's storage, where a file:// provider URL can reach it.
private suspend fun importM3uFile(
    context: Context,
    uri: Uri,
    viewModel: ProviderSetupViewModel,
    m3uUrl: MutableState<String>,
    name: MutableState<String>,
    fileImportError: MutableState<String?>,
) = withContext(Dispatchers.Main) {
    // The fields are written back on the main thread, where the screen reads them.
    try {
        // The name lookup and the copy both run on the IO dispatcher. A null result from this
        // block means the document could not be opened.
        val (outFile, fileName) = withContext(Dispatchers.IO) {
            // Only DISPLAY_NAME is requested, so column 0 is the name. A missing cursor or an
            // empty result leaves the name null.
            val fileName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
            val input = context.contentResolver.openInputStream(uri) ?: return@withContext null
            // Each import gets a new file named by timestamp, so an earlier import is never
            // overwritten. mkdirs creates the directory the first time.
            val outFile = File(File(context.filesDir, IMPORTED_M3U_DIR).apply { mkdirs() }, "playlist-${System.currentTimeMillis()}.m3u")
            // Both streams are closed by use, even if the copy throws partway through.
            input.use { source -> outFile.outputStream().use { source.copyTo(it) } }
            outFile to fileName
        } ?: return@withContext reportFileImportFailure(context, fileImportError)
        // Runs back on the main dispatcher with the copied file and the display name, which may be
        // null.
        applyImportedM3uFile(viewModel, outFile, fileName, m3uUrl, name, fileImportError)
    } catch (e: IOException) {
        // Read and write failures, including a full disk, are turned into a user message through
        // resolveFileImportError.
        reportFileImportError(context, e, fileImportError)
    } catch (e: SecurityException) {
        // The content resolver throws this when access to the chosen URI is denied. Exceptions of
        // any other type are not caught here.
        reportFileImportError(context, e, fileImportError)
    }
}
