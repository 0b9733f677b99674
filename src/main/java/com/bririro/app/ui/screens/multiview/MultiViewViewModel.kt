/*
 * Plays the planned split-screen channels, each slot on its own PlayerEngine. The number of slots
 * that may play at once is capped by several inputs: the performance policy (from the mode
 * preference and the device's RAM tier), the thermal status and the provider's connection limit.
 * startSlots rebuilds every slot from MultiViewManager's plan. It bumps slotInitVersion so that
 * errors from older engines are ignored, then launches one startup job for each playable slot.
 * Only one engine is unmuted at a time: the pinned slot's, otherwise the focused slot's. Presets
 * store channel ids in preferences and turn them back into a plan.
 */
package com.bririro.app.ui.screens.multiview

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.R
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.domain.model.Channel
import com.bririro.player.PlayerEngine
import dagger.internal.Provider
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * AUTO resolves to detectedTier in resolvePolicy.
 */
enum class MultiViewPerformanceMode { AUTO, CONSERVATIVE, BALANCED, MAXIMUM }

/**
 * UNKNOWN is the starting value and covers any level that applyThermalStatus does not map.
 */
enum class MultiViewThermalStatus { NORMAL, LIGHT, MODERATE, SEVERE, CRITICAL, UNKNOWN }

/**
 * A policy as chosen by resolvePolicy.
 */
data class MultiViewPerformancePolicyUiModel(val startupDelayMs: Int, val maxActiveSlots: Int)

/**
 * One preset button's data: its position, label and channel count.
 */
data class MultiViewPresetUiModel(val index: Int, val label: String, val hasChannels: Boolean, val channelCount: Int)

/**
 * Until a thermal update arrives, the limit shows all four slots and no warning.
 */
data class MultiViewTelemetryUiModel(
    val activeSlotLimit: Int = MultiViewManager.SLOT_COUNT,
    val thermalStatus: MultiViewThermalStatus = MultiViewThermalStatus.UNKNOWN,
    val recommendation: String? = null,
)

/**
 * hasError with errorMessage also marks a planned slot that was blocked by the limit, not only a
 * failed stream.
 */
data class MultiViewSlot(
    val index: Int,
    val channel: Channel?,
    val title: String,
    val playerEngine: PlayerEngine? = null,
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val errorMessage: String? = null,
)

/**
 * The default policy allows 300 ms and all four slots.
 */
data class MultiViewUiState(
    val slots: List<MultiViewSlot> = emptyList(),
    val focusedSlotIndex: Int = 0,
    val centerTwoSlotLayout: Boolean = false,
    val presets: List<MultiViewPresetUiModel> = emptyList(),
    val pinnedAudioSlotIndex: Int? = null,
    val performancePolicy: MultiViewPerformancePolicyUiModel = MultiViewPerformancePolicyUiModel(300, MultiViewManager.SLOT_COUNT),
    val telemetry: MultiViewTelemetryUiModel = MultiViewTelemetryUiModel(),
    val thermalLevel: Int = 0,
)

/** The channels planned for the split screen; one for the app, so Home's planner and the screen share them. */
class MultiViewManager {
    /**
     * Always holds exactly SLOT_COUNT entries; null marks an empty slot.
     */
    private val _channels = MutableStateFlow<List<Channel?>>(List(SLOT_COUNT) { null })
    val channels: StateFlow<List<Channel?>> = _channels.asStateFlow()
    val hasAnyChannel: Boolean get() = _channels.value.any { it != null }

    fun setChannel(index: Int, channel: Channel?) {
        // Replaces the list rather than editing it, so the StateFlow emits. An index outside 0 to
        // 3 throws.
        _channels.value = _channels.value.toMutableList().also { it[index] = channel }
    }

    fun setChannels(channels: List<Channel?>) {
        // Pads with nulls or truncates to four. [a, b] becomes [a, b, null, null], and six
        // channels keep the first four.
        _channels.value = List(SLOT_COUNT) { channels.getOrNull(it) }
    }

    companion object {
        const val SLOT_COUNT = 4
    }
}

class MultiViewViewModel(
    private val context: Context,
    internal val preferencesRepository: PreferencesRepository,
    internal val channelRepository: ChannelRepositoryImpl,
    providerRepository: ProviderRepositoryImpl,
    internal val multiViewManager: MultiViewManager,
    internal val playerEngineProvider: Provider<PlayerEngine>,
) : ViewModel() {
    internal val _uiState = MutableStateFlow(MultiViewUiState())
    val uiState: StateFlow<MultiViewUiState> = _uiState.asStateFlow()

    /**
     * Generation counter. It rises on every startSlots and in onCleared, and error observers
     * compare against it.
     */
    internal var slotInitVersion = 0L
    internal val slotGenerations = mutableMapOf<Int, Long>()
    /**
     * Engines by slot index. releaseEngines stops, releases and clears all of them.
     */
    internal val playerEngines = mutableMapOf<Int, PlayerEngine>()
    /**
     * At most one error observer per slot.
     */
    internal val slotErrorJobs = mutableMapOf<Int, Job>()
    internal val slotStartupJobs = mutableMapOf<Int, Job>()
    /**
     * Null means no provider cap; activeSlotLimit then uses Int.MAX_VALUE.
     */
    internal var activeProviderConnectionLimit: Int? = null
    internal var lastPerformanceMode: MultiViewPerformanceMode? = null
    /**
     * The thermal cap. It starts at four and is set by applyThermalStatus.
     */
    internal var runtimeActiveSlotLimit = MultiViewManager.SLOT_COUNT
    internal var thermalStatus = MultiViewThermalStatus.UNKNOWN
    /**
     * Kept outside the state so applyFocusAudio can read it; togglePinnedAudio copies it into the
     * state.
     */
    internal var pinnedAudioSlotIndex: Int? = null

    /** What AUTO means on this device: a low-RAM device plays fewer slots. */
    internal val detectedTier: MultiViewPerformanceMode =
        if ((context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice) {
            // Treats the device as low-RAM, so AUTO resolves to two slots.
            MultiViewPerformanceMode.CONSERVATIVE
        } else {
            MultiViewPerformanceMode.BALANCED
        }

    init {
        viewModelScope.launch {
            // Rebuilds the presets, policy and layout setting whenever any of the three presets or
            // the two settings change.
            combine(
                preferencesRepository.multiViewPreset(0),
                preferencesRepository.multiViewPreset(1),
                preferencesRepository.multiViewPreset(2),
                preferencesRepository.multiViewPerformanceMode,
                preferencesRepository.multiViewCenterTwoSlotLayout,
                PresetsCombineLambda(),
            ).collect(PresetsCollector(this@MultiViewViewModel))
        }
        viewModelScope.launch {
            // Follows the active provider and whether its connection limit should be respected.
            combine(
                providerRepository.getActiveProvider(),
                preferencesRepository.multiViewRespectProviderConnectionLimit,
                ConnectionLimitLambda(),
            ).collect(ConnectionLimitCollector(this@MultiViewViewModel))
        }
        viewModelScope.launch {
            // Passes audio/video sync changes on to the playing engines.
            combine(
                preferencesRepository.playerAudioVideoSyncEnabled,
                preferencesRepository.playerAudioVideoOffsetMs,
                OffsetChangeLambda(),
            ).collect(AudioVideoOffsetsCollector(this@MultiViewViewModel))
        }
        // The thermal listener API needs Android Q. Below it, thermalStatus stays UNKNOWN and the
        // thermal cap stays at four.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewModelScope.launch { thermalLevels().collect(ThermalLevelCollector(this@MultiViewViewModel)) }
        }
    }

    private fun thermalLevels() = callbackFlow {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Applies the status before forwarding the level, so the state is already updated when a
        // collector sees it.
        val listener = PowerManager.OnThermalStatusChangedListener { level ->
            applyThermalStatus(level)
            trySend(level)
        }
        powerManager.addThermalStatusListener(listener)
        // Unregisters the listener when collection stops, as happens when viewModelScope is
        // cancelled.
        awaitClose { powerManager.removeThermalStatusListener(listener) }
    }

    /** A hot device plays fewer slots (SEVERE: half, CRITICAL: one); it cools back to the policy's maximum. */
    private fun applyThermalStatus(level: Int) {
        thermalStatus = when (level) {
            PowerManager.THERMAL_STATUS_NONE -> MultiViewThermalStatus.NORMAL
            PowerManager.THERMAL_STATUS_LIGHT -> MultiViewThermalStatus.LIGHT
            PowerManager.THERMAL_STATUS_MODERATE -> MultiViewThermalStatus.MODERATE
            PowerManager.THERMAL_STATUS_SEVERE -> MultiViewThermalStatus.SEVERE
            PowerManager.THERMAL_STATUS_CRITICAL, PowerManager.THERMAL_STATUS_EMERGENCY, PowerManager.THERMAL_STATUS_SHUTDOWN ->
                MultiViewThermalStatus.CRITICAL
            else -> MultiViewThermalStatus.UNKNOWN
        }
        // With a policy maximum of 3, SEVERE gives 1. With 4, it gives 2. With 1, it gives 0,
        // which is raised to 1.
        val maxSlots = _uiState.value.performancePolicy.maxActiveSlots
        val limit = when (thermalStatus) {
            MultiViewThermalStatus.SEVERE -> (maxSlots / 2).coerceAtLeast(1)
            MultiViewThermalStatus.CRITICAL -> 1
            else -> maxSlots
        }
        // Slots restart only when the cap actually moves and a channel is planned. A
        // LIGHT-to-MODERATE change at the same cap leaves playback alone.
        val changed = limit != runtimeActiveSlotLimit
        runtimeActiveSlotLimit = limit
        _uiState.value = _uiState.value.copy(
            telemetry = _uiState.value.telemetry.copy(
                activeSlotLimit = limit,
                thermalStatus = thermalStatus,
                recommendation = buildTelemetryRecommendation(limit, thermalStatus, false, 0, _uiState.value.performancePolicy),
            ),
        )
        if (changed && multiViewManager.hasAnyChannel) restartPlaybackIfActive()
    }

    internal fun resolvePolicy(mode: MultiViewPerformanceMode, tier: MultiViewPerformanceMode): MultiViewPerformancePolicyUiModel =
        when (if (mode == MultiViewPerformanceMode.AUTO) tier else mode) {
            MultiViewPerformanceMode.CONSERVATIVE -> MultiViewPerformancePolicyUiModel(startupDelayMs = 600, maxActiveSlots = 2)
            MultiViewPerformanceMode.MAXIMUM -> MultiViewPerformancePolicyUiModel(startupDelayMs = 150, maxActiveSlots = 4)
            else -> MultiViewPerformancePolicyUiModel(startupDelayMs = 300, maxActiveSlots = 3)
        }

    internal fun buildTelemetryRecommendation(
        activeSlotLimit: Int,
        thermalStatus: MultiViewThermalStatus,
        lowMemory: Boolean,
        cpuCoreCount: Int,
        policy: MultiViewPerformancePolicyUiModel,
    ): String? = when {
        // The first matching case wins: critical heat, severe heat, low memory, then a cap below
        // the policy maximum.
        thermalStatus == MultiViewThermalStatus.CRITICAL -> context.getString(R.string.multiview_thermal_critical)
        thermalStatus == MultiViewThermalStatus.SEVERE -> context.getString(R.string.multiview_thermal_severe)
        lowMemory -> context.getString(R.string.multiview_low_memory_warning)
        // With a cap of 1 and a policy maximum of 3, the message reports 1.
        activeSlotLimit < policy.maxActiveSlots -> context.getString(R.string.multiview_policy_blocked, activeSlotLimit)
        else -> null
    }

    /** Slots that may play at once: the policy, the thermal limit and the provider's connections. */
    private fun activeSlotLimit(): Int =
        minOf(runtimeActiveSlotLimit, _uiState.value.performancePolicy.maxActiveSlots, activeProviderConnectionLimit ?: Int.MAX_VALUE)

    /** Starts the planned channels, each on an engine of its own; slots past the limit stay blocked. */
    fun startSlots() {
        // Bumps the version before releasing, so errors still arriving from the old engines are
        // ignored.
        val version = ++slotInitVersion
        releaseEngines()
        var remaining = activeSlotLimit()
        val slots = multiViewManager.channels.value.mapIndexed { index, channel ->
            val starts = channel != null && remaining-- > 0
            MultiViewSlot(
                index = index,
                channel = channel,
                title = channel?.name.orEmpty(),
                isLoading = starts,
                hasError = channel != null && !starts,
                errorMessage = if (channel != null && !starts) context.getString(R.string.multiview_policy_blocked, activeSlotLimit()) else null,
            )
        }
        // Slots are published before their startup jobs launch, so starting tiles show as loading
        // straight away.
        _uiState.value = _uiState.value.copy(slots = slots)
        slots.filter { it.isLoading }.forEach { slot ->
            slotStartupJobs[slot.index] = viewModelScope.launch { runSlotStartup(slot.index, version, slot) }
        }
    }

    internal fun restartPlaybackIfActive() {
        // Restarts only if the screen has already started slots; a cap change before that waits
        // for the first startSlots.
        if (_uiState.value.slots.isNotEmpty()) startSlots()
    }

    private fun releaseEngines() {
        // Cancels startup jobs before releasing engines, so a job cannot keep setting up an engine
        // that is being torn down.
        slotStartupJobs.values.toList().forEach { it.cancel() }
        slotErrorJobs.values.forEach { it.cancel() }
        slotErrorJobs.clear()
        playerEngines.values.forEach { engine ->
            runCatching { engine.stop() }
            runCatching { engine.release() }
        }
        playerEngines.clear()
    }

    internal fun observeSlotErrors(index: Int, engine: PlayerEngine, initVersion: Long) {
        // Replaces any earlier observer for this slot.
        slotErrorJobs.remove(index)?.cancel()
        slotErrorJobs[index] = viewModelScope.launch {
            engine.error.filterNotNull().collect { error ->
                if (initVersion == slotInitVersion) {
                    updateSlot(index) { it.copy(hasError = true, isLoading = false, errorMessage = error.message) }
                }
            }
        }
    }

    internal suspend fun effectiveAudioVideoOffsetForChannel(channelId: Long): Int =
        preferencesRepository.observeAudioVideoOffsetForChannel(channelId).first()
            ?: preferencesRepository.playerAudioVideoOffsetMs.first()

    internal fun updateSlot(index: Int, transform: (MultiViewSlot) -> MultiViewSlot) {
        // Matches on the slot's own index field, not its position in the list.
        _uiState.value = _uiState.value.copy(slots = _uiState.value.slots.map { if (it.index == index) transform(it) else it })
    }

    /** Only one slot is heard: the pinned one, else the focused one. */
    internal fun applyFocusAudio(index: Int) {
        // All engines except the audible one are muted. If the audible index has no engine, every
        // slot is silent.
        val audible = pinnedAudioSlotIndex ?: index
        playerEngines.forEach { (slotIndex, engine) -> engine.setMuted(slotIndex != audible) }
    }

    internal suspend fun applyAudioVideoOffsetsToActiveEngines() {
        val enabled = preferencesRepository.playerAudioVideoSyncEnabled.first()
        playerEngines.forEach { (index, engine) ->
            val channelId = _uiState.value.slots.getOrNull(index)?.channel?.id ?: return@forEach
            engine.setAudioVideoSyncEnabled(enabled)
            // With sync turned off, the offset is set to 0.
            engine.setAudioVideoOffsetMs(if (enabled) effectiveAudioVideoOffsetForChannel(channelId) else 0)
        }
    }

    fun focusSlot(index: Int) {
        _uiState.value = _uiState.value.copy(focusedSlotIndex = index)
        // Focus also moves the audio, unless a slot is pinned.
        applyFocusAudio(index)
    }

    fun togglePinnedAudio(index: Int) {
        // Pinning the pinned slot again unpins it, so audio goes back to following focus.
        pinnedAudioSlotIndex = if (pinnedAudioSlotIndex == index) null else index
        _uiState.value = _uiState.value.copy(pinnedAudioSlotIndex = pinnedAudioSlotIndex)
        applyFocusAudio(_uiState.value.focusedSlotIndex)
    }

    fun isQueued(channelId: Long): Boolean = multiViewManager.channels.value.any { it?.id == channelId }

    fun savePreset(index: Int) {
        // Saves channel ids in slot order with gaps removed: [a, null, b, null] saves [a, b]. An
        // empty plan writes nothing.
        val ids = multiViewManager.channels.value.mapNotNull { it?.id }
        if (ids.isEmpty()) return
        viewModelScope.launch { preferencesRepository.setMultiViewPreset(index, ids) }
    }

    /** The preset's channels, in its order, become the plan and start playing. */
    fun loadPreset(index: Int) {
        viewModelScope.launch {
            val ids = preferencesRepository.multiViewPreset(index).first().filterNotNull()
            // Ids the repository no longer returns are dropped; the rest keep the preset's order.
            val byId = channelRepository.getChannelsByIds(ids).first().associateBy { it.id }
            multiViewManager.setChannels(ids.mapNotNull { byId[it] })
            // Starts the slots as soon as the plan is replaced.
            startSlots()
        }
    }

    override fun onCleared() {
        // Bumps the version so that late error emissions are ignored while the engines are
        // released.
        slotInitVersion++
        releaseEngines()
    }
}
