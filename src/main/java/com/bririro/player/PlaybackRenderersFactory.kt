/*
 * Customises Media3 renderer construction from a PlaybackRendererPlan. The audio sink is the
 * default sink, optionally wrapped in an AV offset sink, then always wrapped outermost in a live
 * audio tap sink whose providers read the engine's current offset and tap at call time. Audio and
 * video renderers use the factory's own codec selectors and the plan's extension modes instead of
 * the values passed in. The plan can also replace the standard video renderers with one that
 * refuses codec reuse.
 */
package com.bririro.player

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

import com.bririro.player.playback.AudioVideoOffsetAudioSink
import com.bririro.player.playback.LiveAudioTapAudioSink
import com.bririro.player.playback.PlaybackRendererPlan

import java.util.ArrayList

@OptIn(UnstableApi::class)
internal class PlaybackRenderersFactory(
    private val rendererPlan: PlaybackRendererPlan,
    private val playerEngine: Media3PlayerEngine,
    private val audioMediaCodecSelector: MediaCodecSelector,
    private val videoMediaCodecSelector: MediaCodecSelector,
    context: Context,
) : DefaultRenderersFactory(context) {

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // The parent's sink is required, so a null result fails here with this message rather than
        // later inside a wrapper.
        val base = requireNotNull(
            super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
        ) { "DefaultRenderersFactory did not provide an AudioSink." }
        val avSyncSink: AudioSink = if (rendererPlan.useAudioVideoSyncSink) {
            // Both branches set this flag, so the engine always knows whether the most recently
            // built sink chain contains the sync sink.
            playerEngine.audioVideoSyncSinkActive = true
            // The lambda reads the engine's offset holder on every call, so later offset changes
            // take effect without rebuilding the sink.
            AudioVideoOffsetAudioSink(
                delegate = base,
                offsetProvider = { playerEngine.audioVideoOffsetUs.get() },
            )
        } else {
            playerEngine.audioVideoSyncSinkActive = false
            base
        }
        return LiveAudioTapAudioSink(
            delegate = avSyncSink,
            tapProvider = { playerEngine.liveAudioTap },
        )
    }

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: android.os.Handler,
        eventListener: androidx.media3.exoplayer.audio.AudioRendererEventListener,
        out: ArrayList<androidx.media3.exoplayer.Renderer>,
    ) {
        // The incoming extensionRendererMode and mediaCodecSelector are ignored; the plan's audio
        // mode, converted by the engine, and the dedicated audio selector are used instead.
        super.buildAudioRenderers(
            context,
            playerEngine.toMedia3ExtensionRendererMode(rendererPlan.audioExtensionRendererMode),
            audioMediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: android.os.Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<androidx.media3.exoplayer.Renderer>,
    ) {
        // With the workaround off, the default video renderers are built from the plan's video
        // mode and the video selector. With it on, only one VideoRendererWorkaround is added, so
        // no extension video renderers are created.
        if (!rendererPlan.useVideoRendererWorkaround) {
            super.buildVideoRenderers(
                context,
                playerEngine.toMedia3ExtensionRendererMode(rendererPlan.videoExtensionRendererMode),
                videoMediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                allowedVideoJoiningTimeMs,
                out,
            )
            return
        }

        out.add(
            VideoRendererWorkaround(
                context = context,
                mediaCodecSelector = videoMediaCodecSelector,
                allowedJoiningTimeMs = allowedVideoJoiningTimeMs,
                enableDecoderFallback = enableDecoderFallback,
                eventHandler = eventHandler,
                eventListener = eventListener,
            ),
        )
    }
}
