package com.bririro.domain.repository

/** What is known about past syncs of each provider. */
interface SyncMetadataRepository
