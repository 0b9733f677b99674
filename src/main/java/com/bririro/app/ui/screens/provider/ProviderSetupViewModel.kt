/*
 * Drives the add-or-edit provider form through one immutable state in _uiState, which every action
 * replaces by copy and the screen reads through uiState. At construction it starts collectors over
 * the provider list and the Drive auth state. When the route carries a positive providerId, it
 * also watches that provider so startEditing can fill the form once. save builds a Provider draft
 * from the form and, for a new Jellyfin server, runs Quick Connect first. It then saves through
 * the repository and records either the saved id or an error text picked by a per-type message
 * function. Phone pairing starts and stops a local server whose events move pairingStatus from
 * READY through RECEIVING to COMPLETE, and onCleared stops that server.
 */
package com.bririro.app.ui.screens.provider

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.pairing.PairingPayload
import com.bririro.app.pairing.PhonePairingServer
import com.bririro.data.remote.xtream.XtreamRequestException
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.domain.manager.DriveAuthManager
import com.bririro.domain.model.ChannelLogoSourcePolicy
import com.bririro.domain.model.GuideSourcePolicy
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.ProviderXtreamLiveSyncMode
import com.bririro.domain.model.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Adds a provider, or edits the one whose id the route carries: validates it against its server,
 * saves it as the active provider and starts its first sync.
 */
class ProviderSetupViewModel(
    private val providerRepository: ProviderRepositoryImpl,
    driveAuthManager: DriveAuthManager,
    private val pairingServer: PhonePairingServer,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Each choice maps one-to-one to a ProviderType: save maps it forward and startEditing maps it
     * back.
     */
    enum class SetupSourceType { XTREAM, STALKER, M3U, JELLYFIN }

    /**
     * Internal rather than private, so the collector classes in this package can update the state;
     * the editing collector sets isEditing through it.
     */
    internal val _uiState = MutableStateFlow(ProviderSetupState())
    val uiState: StateFlow<ProviderSetupState> = _uiState.asStateFlow()

    /**
     * Starts empty, and nothing in this class assigns it; being internal, it can be written from
     * elsewhere in the module while the screen sees only the read-only flow.
     */
    internal val _knownLocalM3uUrls = MutableStateFlow<Set<String>>(emptySet())
    val knownLocalM3uUrls: StateFlow<Set<String>> = _knownLocalM3uUrls.asStateFlow()

    /**
     * A missing id, 0 or a negative id all mean a new provider. For example, providerId = 0 gives
     * null, so the editing watcher below is never started.
     */
    private val editingProviderId = savedStateHandle.get<Long>("providerId")?.takeIf { it > 0 }

    init {
        // Hands every emission of the full provider list to the local M3U collector for as long as
        // the view model lives.
        viewModelScope.launch { providerRepository.getProviders().collect(ProviderSetupViewModelLocalM3uCollector(this@ProviderSetupViewModel)) }
        viewModelScope.launch { driveAuthManager.authState.collect(ProviderSetupViewModelDriveAuthCollector(this@ProviderSetupViewModel)) }
        // Only an edit route watches for its provider.
        if (editingProviderId != null) {
            viewModelScope.launch {
                // Each list emission is reduced to the provider with the edited id, or null if it
                // is absent. onEach runs startEditing before the collector sets isEditing, so
                // editingProvider is already set when isEditing turns true.
                providerRepository.getProviders()
                    .map { providers -> providers.firstOrNull { it.id == editingProviderId } }
                    .onEach { provider -> provider?.let(::startEditing) }
                    .collect(ProviderSetupViewModelEditingProviderCollector(this@ProviderSetupViewModel))
            }
        }
    }

    private fun startEditing(provider: Provider) {
        // Only the first provider found fills the form. Later emissions of the same provider, such
        // as after a save or a sync, don't overwrite choices the user has changed since.
        if (_uiState.value.editingProvider != null) return
        _uiState.update {
            it.copy(
                editingProvider = provider,
                sourceType = when (provider.type) {
                    ProviderType.XTREAM_CODES -> SetupSourceType.XTREAM
                    ProviderType.M3U -> SetupSourceType.M3U
                    ProviderType.STALKER_PORTAL -> SetupSourceType.STALKER
                    ProviderType.JELLYFIN -> SetupSourceType.JELLYFIN
                },
                m3uTab = if (provider.m3uUrl.startsWith("file://")) 1 else 0,
                epgSyncMode = provider.epgSyncMode,
                xtreamLiveSyncMode = provider.xtreamLiveSyncMode,
                guideSourcePolicy = provider.guideSourcePolicy,
                channelLogoSourcePolicy = provider.channelLogoSourcePolicy,
            )
        }
    }

    /**
     * Switching type resets epgSyncMode to that type's default and clears a shown error. The other
     * policies keep their current values.
     */
    fun selectSourceType(type: SetupSourceType) {
        _uiState.update { it.copy(sourceType = type, epgSyncMode = defaultEpgSyncModeFor(type), error = null) }
    }

    /**
     * These setters only change the form state; nothing is stored until save runs.
     */
    fun updateM3uTab(tab: Int) = _uiState.update { it.copy(m3uTab = tab) }

    fun updateEpgSyncMode(mode: ProviderEpgSyncMode) = _uiState.update { it.copy(epgSyncMode = mode) }

    fun updateXtreamLiveSyncMode(mode: ProviderXtreamLiveSyncMode) = _uiState.update { it.copy(xtreamLiveSyncMode = mode) }

    fun updateGuideSourcePolicy(policy: GuideSourcePolicy) = _uiState.update { it.copy(guideSourcePolicy = policy) }

    fun updateChannelLogoSourcePolicy(policy: ChannelLogoSourcePolicy) = _uiState.update { it.copy(channelLogoSourcePolicy = policy) }

    /**
     * Validates and saves the form; a blank password while editing keeps the stored one. A new
     * Jellyfin server is signed in to by Quick Connect first.
     */
    fun save(name: String, serverUrl: String, username: String, password: String, m3uUrl: String, macAddress: String = "") {
        // One snapshot serves the whole save. The draft and the new-versus-edit decision both come
        // from it, even if the state changes while the request runs.
        val state = _uiState.value
        // A second save while one is running is dropped. isLoading is set further down, before the
        // coroutine starts.
        if (state.isLoading) return
        val type = when (state.sourceType) {
            SetupSourceType.XTREAM -> ProviderType.XTREAM_CODES
            SetupSourceType.M3U -> ProviderType.M3U
            SetupSourceType.STALKER -> ProviderType.STALKER_PORTAL
            SetupSourceType.JELLYFIN -> ProviderType.JELLYFIN
        }
        // Only Xtream and Jellyfin keep a username and password; every other type stores both as
        // "".
        val hasAccount = type == ProviderType.XTREAM_CODES || type == ProviderType.JELLYFIN
        // Starting from the edited provider carries over its id and every field not listed here.
        // Fields that don't apply to the chosen type are blanked. For example, a Stalker MAC of "
        // 00:1a:79:ab " is stored as "00:1A:79:AB", and an M3U provider gets serverUrl "".
        val draft = (state.editingProvider ?: Provider(name = name, type = type)).copy(
            name = name.trim(),
            type = type,
            serverUrl = if (type == ProviderType.M3U) "" else serverUrl.trim(),
            username = if (hasAccount) username.trim() else "",
            password = if (hasAccount) password else "",
            stalkerMacAddress = if (type == ProviderType.STALKER_PORTAL) macAddress.trim().uppercase() else "",
            m3uUrl = if (type == ProviderType.M3U) m3uUrl.trim() else "",
            epgSyncMode = state.epgSyncMode,
            xtreamLiveSyncMode = state.xtreamLiveSyncMode,
            guideSourcePolicy = state.guideSourcePolicy,
            channelLogoSourcePolicy = state.channelLogoSourcePolicy,
        )
        // The message function is chosen by type. M3U falls into the else branch, so it shares the
        // Xtream texts.
        val errorMessage: (Throwable) -> String = when (type) {
            ProviderType.STALKER_PORTAL -> ::stalkerErrorMessage
            ProviderType.JELLYFIN -> ::jellyfinErrorMessage
            else -> ::xtreamErrorMessage
        }
        // Clearing the old error and Quick Connect code first means a stale code is never shown
        // during the new attempt.
        _uiState.update { it.copy(isLoading = true, error = null, jellyfinQuickConnectCode = null) }
        viewModelScope.launch {
            // Quick Connect runs only for a new Jellyfin provider. An edited Jellyfin provider is
            // saved with the username and password from the form.
            val result = if (type == ProviderType.JELLYFIN && state.editingProvider == null) {
                try {
                    // The callback stores each code as it arrives, so the screen can show it while
                    // connectJellyfin is still waiting for approval.
                    val account = providerRepository.connectJellyfin(draft.serverUrl) { code ->
                        _uiState.update { it.copy(jellyfinQuickConnectCode = code) }
                    }
                    // The Jellyfin user id and access token stand as the account's username and password.
                    providerRepository.saveProvider(
                        draft.copy(name = draft.name.ifEmpty { account.userName }, username = account.userId, password = account.accessToken),
                    )
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the coroutine end when viewModelScope is
                    // cancelled, instead of reporting an error.
                    throw e
                } catch (e: Exception) {
                    // The exception is kept inside the Result so errorMessage can walk its causes
                    // when the error is shown.
                    Result.error(e.message ?: "The server could not be added.", e)
                }
            } else {
                providerRepository.saveProvider(draft)
            }
            when (result) {
                is Result.Success -> _uiState.update { it.copy(isLoading = false, savedProviderId = result.data) }
                is Result.Error -> _uiState.update {
                    // With an exception, the type's message function picks the text from its cause
                    // chain; without one, the repository's own message is shown.
                    it.copy(isLoading = false, jellyfinQuickConnectCode = null, error = result.exception?.let(errorMessage) ?: result.message)
                }
                // A Loading result leaves the state as it is, including isLoading.
                Result.Loading -> Unit
            }
        }
    }

    /**
     * Any failure from start becomes a null url, which gives ERROR with no pairingUrl; a returned
     * url gives READY. onPairingEvent is passed to the server as its callback.
     */
    fun startPhonePairing() {
        val url = runCatching { pairingServer.start(::onPairingEvent) }.getOrNull()
        _uiState.update {
            it.copy(pairingStatus = if (url != null) PhonePairingStatus.READY else PhonePairingStatus.ERROR, pairingUrl = url)
        }
    }

    fun stopPhonePairing() {
        // pairingPayload is left in place, so a received payload can still be used after pairing
        // stops.
        pairingServer.stop()
        _uiState.update { it.copy(pairingStatus = PhonePairingStatus.IDLE, pairingUrl = null) }
    }

    private fun onPairingEvent(payload: PairingPayload?) {
        // update retries its copy if the state changed concurrently, so an event arriving from
        // another thread keeps the other fields. A null payload means data is still arriving; a
        // non-null one completes pairing and stores it.
        _uiState.update {
            if (payload == null) {
                it.copy(pairingStatus = PhonePairingStatus.RECEIVING)
            } else {
                it.copy(pairingStatus = PhonePairingStatus.COMPLETE, pairingPayload = payload)
            }
        }
    }

    override fun onCleared() {
        // Stopping here keeps the pairing server from outliving the view model.
        pairingServer.stop()
    }

    // Causes are matched in order: a timeout is also an InterruptedIOException, and an unverified
    // peer is also an SSLException.
    internal fun xtreamErrorMessage(error: Throwable): String = when {
        // hasCause walks the whole cause chain, so each check here matches at any depth, and the
        // first check in this order that matches decides the text. The credential case is tested
        // first and reuses the found exception's own message.
        hasCause(error, ProviderSetupViewModelXtreamHasCredentialDecryptionException) ->
            "${findCause(error, ProviderSetupViewModelXtreamFindCredentialDecryptionException)?.message}. Enter the password again."
        hasCause(error, XtreamAuthenticationCauseMatcher) -> "The server refused the username or password."
        hasCause(error, XtreamResponseTooLargeCauseMatcher) -> "The provider's catalog is too large to load."
        hasCause(error, XtreamParsingCauseMatcher) -> "The server's answer could not be read. Check the server URL."
        hasCause(error, UnknownHostCauseMatcher) -> "The server could not be found. Check the server URL."
        hasCause(error, NoRouteToHostCauseMatcher) -> "There is no route to the server. Check the network."
        hasCause(error, ConnectCauseMatcher) -> "The server refused the connection. Check the server URL and port."
        hasCause(error, SocketTimeoutCauseMatcher) -> "The server did not answer in time."
        hasCause(error, InterruptedIoCauseMatcher) -> "The connection was interrupted."
        hasCause(error, SslPeerUnverifiedCauseMatcher) -> "The server's certificate does not match its address."
        hasCause(error, SslCauseMatcher) -> "A secure connection to the server could not be made."
        hasCause(error, CertificateCauseMatcher) -> "The server's certificate is not trusted."
        (findCause(error, XtreamRequestStatusCheckCauseMatcher) as XtreamRequestException?)?.statusCode != null ->
            "The server answered with HTTP error ${(findCause(error, XtreamRequestStatusCodeCauseMatcher) as XtreamRequestException).statusCode}."
        // This line is reached only when no XtreamRequestException in the chain has a statusCode.
        // The branch above looks for the first such exception and, because both of its matchers
        // accept the same type, reads the code from that same exception; for example, statusCode
        // 404 gives "The server answered with HTTP error 404.". If nothing matches at all, the
        // else branch falls back in turn to the first XtreamRequestException's message, then the
        // error's own message, then a fixed text.
        hasCause(error, XtreamNetworkCauseMatcher) -> "The server could not be reached."
        else -> findCause(error, XtreamRequestMessageCauseMatcher)?.message
            ?: error.message
            ?: "The provider could not be added."
    }

    /**
     * Follows the same ordered cause matching as the Xtream texts, but with no authentication,
     * parsing or HTTP status cases. Anything unmatched shows the error's own message or a fixed
     * text.
     */
    internal fun stalkerErrorMessage(error: Throwable): String = when {
        hasCause(error, ProviderSetupViewModelStalkerHasCredentialDecryptionException) ->
            "${findCause(error, ProviderSetupViewModelStalkerFindCredentialDecryptionException)?.message}. Enter the portal details again."
        hasCause(error, ProviderSetupViewModelStalkerHasUnknownHostException) -> "The portal could not be found. Check the portal URL."
        hasCause(error, ProviderSetupViewModelStalkerHasNoRouteToHostException) -> "There is no route to the portal. Check the network."
        hasCause(error, ProviderSetupViewModelStalkerHasConnectException) -> "The portal refused the connection. Check the portal URL and port."
        hasCause(error, ProviderSetupViewModelStalkerHasSocketTimeoutException) -> "The portal did not answer in time."
        hasCause(error, ProviderSetupViewModelStalkerHasInterruptedIOException) -> "The connection to the portal was interrupted."
        hasCause(error, ProviderSetupViewModelStalkerHasSSLPeerUnverifiedException) -> "The portal's certificate does not match its address."
        hasCause(error, ProviderSetupViewModelStalkerHasSSLException) -> "A secure connection to the portal could not be made."
        hasCause(error, ProviderSetupViewModelStalkerHasCertificateException) -> "The portal's certificate is not trusted."
        else -> error.message ?: "The portal could not be added."
    }

    /**
     * Follows the same ordered cause matching, with texts about the server and a closing hint to
     * connect again after a credential failure.
     */
    internal fun jellyfinErrorMessage(error: Throwable): String = when {
        hasCause(error, ProviderSetupViewModelJellyfinHasCredentialDecryptionException) ->
            "${findCause(error, ProviderSetupViewModelJellyfinFindCredentialDecryptionException)?.message}. Connect to the server again."
        hasCause(error, ProviderSetupViewModelJellyfinHasUnknownHostException) -> "The server could not be found. Check the server URL."
        hasCause(error, ProviderSetupViewModelJellyfinHasNoRouteToHostException) -> "There is no route to the server. Check the network."
        hasCause(error, ProviderSetupViewModelJellyfinHasConnectException) -> "The server refused the connection. Check the server URL and port."
        hasCause(error, ProviderSetupViewModelJellyfinHasSocketTimeoutException) -> "The server did not answer in time."
        hasCause(error, ProviderSetupViewModelJellyfinHasInterruptedIOException) -> "The connection was interrupted."
        hasCause(error, ProviderSetupViewModelJellyfinHasSSLPeerUnverifiedException) -> "The server's certificate does not match its address."
        hasCause(error, ProviderSetupViewModelJellyfinHasSSLException) -> "A secure connection to the server could not be made."
        hasCause(error, ProviderSetupViewModelJellyfinHasCertificateException) -> "The server's certificate is not trusted."
        else -> error.message ?: "The server could not be added."
    }

    /**
     * Walks from error through each cause until a cause is null. Because the sequence is lazy, the
     * walk stops at the first element that passes both filters, which is the match nearest the top
     * of the chain.
     */
    private fun findCause(error: Throwable, matcher: (Any?) -> Boolean): Throwable? =
        generateSequence(error) { it.cause }.filter(matcher).filter(IsNonNullCause).firstOrNull()

    /**
     * Runs the same walk as findCause and hands its result to IsCauseFound for the yes-or-no
     * answer.
     */
    private fun hasCause(error: Throwable, matcher: (Any?) -> Boolean): Boolean =
        IsCauseFound(findCause(error, matcher))
}
