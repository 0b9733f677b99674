package com.bririro.app.device

/** How far opening a live source has got. */
enum class PlaybackAttemptStatus { CONNECTING }
