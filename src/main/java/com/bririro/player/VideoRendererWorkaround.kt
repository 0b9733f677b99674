package com.bririro.player

import android.content.Context
import android.os.Handler

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

// Video renderer that never reuses the codec when the format changes.
internal class VideoRendererWorkaround(
    context: Context,
    mediaCodecSelector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
) : MediaCodecVideoRenderer(
    context,
    mediaCodecSelector,
    allowedJoiningTimeMs,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    50,
) {
    /**
     * Format changes never reuse the codec here: each change releases the current decoder and
     * creates it again, at the cost of a longer switch.
     */
    override fun canReuseCodec(
        codecInfo: MediaCodecInfo,
        oldFormat: Format,
        newFormat: Format,
    ): DecoderReuseEvaluation {
        // Result 0 marks the pair of formats as not reusable; codecInfo.name ties this evaluation
        // to the decoder being replaced.
        return DecoderReuseEvaluation(
            codecInfo.name,
            oldFormat,
            newFormat,
            0,
            DecoderReuseEvaluation.DISCARD_REASON_WORKAROUND,
        )
    }
}
