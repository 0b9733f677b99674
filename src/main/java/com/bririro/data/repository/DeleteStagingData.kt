package com.bririro.data.repository

/**
 * Removes the staging source together with its programmes and channels.
 */
internal suspend fun deleteStagingData(repository: EpgSourceRepositoryImpl, stagingId: Long) {
    // Programmes and channels go first, so no row is left pointing at an already deleted source.
    repository.epgProgrammeDao.deleteBySource(stagingId)
    repository.epgChannelDao.deleteBySource(stagingId)
    repository.epgSourceDao.delete(stagingId)
}
