package com.bririro.app.di

import android.content.Context
import androidx.room.Room
import com.bririro.data.local.BririRoDatabase

/** Builds the database and hands out its DAOs; the checked-in factories call the provide*Dao functions. */
object DatabaseModule {
    fun provideDatabase(context: Context): BririRoDatabase =
        Room.databaseBuilder(context, BririRoDatabase::class.java, "bririro.db").build()

    fun provideProviderDao(db: BririRoDatabase) = db.providerDao()
    fun provideProviderEpgSourceDao(db: BririRoDatabase) = db.providerEpgSourceDao()
    fun provideCategoryDao(db: BririRoDatabase) = db.categoryDao()
    fun provideChannelDao(db: BririRoDatabase) = db.channelDao()
    fun provideMovieDao(db: BririRoDatabase) = db.movieDao()
    fun provideSeriesDao(db: BririRoDatabase) = db.seriesDao()
    fun provideProgramDao(db: BririRoDatabase) = db.programDao()
    fun provideFavoriteDao(db: BririRoDatabase) = db.favoriteDao()
    fun providePlaybackHistoryDao(db: BririRoDatabase) = db.playbackHistoryDao()
    fun provideEpgSourceDao(db: BririRoDatabase) = db.epgSourceDao()
    fun provideEpgChannelDao(db: BririRoDatabase) = db.epgChannelDao()
    fun provideEpgProgrammeDao(db: BririRoDatabase) = db.epgProgrammeDao()
    fun provideChannelEpgMappingDao(db: BririRoDatabase) = db.channelEpgMappingDao()
    fun provideXtreamIndexJobDao(db: BririRoDatabase) = db.xtreamIndexJobDao()
    fun provideXtreamLiveOnboardingDao(db: BririRoDatabase) = db.xtreamLiveOnboardingDao()
    fun provideRecordingScheduleDao(db: BririRoDatabase) = db.recordingScheduleDao()
    fun provideRecordingStorageDao(db: BririRoDatabase) = db.recordingStorageDao()
}
