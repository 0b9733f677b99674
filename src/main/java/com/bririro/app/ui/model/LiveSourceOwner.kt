package com.bririro.app.ui.model

/** What a live source belongs to: one provider or a combined M3U profile. */
enum class LiveSourceOwner { PROVIDER, COMBINED_PROFILE }
