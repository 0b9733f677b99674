package com.bririro.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.CombinedM3uProfileDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.ChannelEpgMappingDao
import com.bririro.data.local.dao.EpgChannelDao
import com.bririro.data.local.dao.EpgProgrammeDao
import com.bririro.data.local.dao.EpgSourceDao
import com.bririro.data.local.dao.FavoriteDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.ProviderEpgSourceDao
import com.bririro.data.local.dao.RecordingScheduleDao
import com.bririro.data.local.dao.RecordingStorageDao
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.local.dao.XtreamIndexJobDao
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.ChannelFtsEntity
import com.bririro.data.local.entity.ChannelEpgMappingEntity
import com.bririro.data.local.entity.CombinedM3uProfileEntity
import com.bririro.data.local.entity.CombinedM3uProfileMemberEntity
import com.bririro.data.local.entity.EpgChannelEntity
import com.bririro.data.local.entity.EpgProgrammeEntity
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.ProgramEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.data.local.entity.RecordingStorageEntity
import com.bririro.data.local.entity.SeriesEntity
import com.bririro.data.local.entity.VirtualGroupEntity
import com.bririro.data.local.entity.XtreamIndexJobEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingStateEntity

// Rows point at providers without foreign keys: ProviderDao.insert replaces rows, and a cascade
// would wipe a provider's catalog each time a backup restore writes the provider again.
@Database(
    entities = [
        ProviderEntity::class,
        CategoryEntity::class,
        ChannelEntity::class,
        ChannelFtsEntity::class,
        MovieEntity::class,
        SeriesEntity::class,
        ProgramEntity::class,
        FavoriteEntity::class,
        VirtualGroupEntity::class,
        PlaybackHistoryEntity::class,
        EpgSourceEntity::class,
        ProviderEpgSourceEntity::class,
        EpgChannelEntity::class,
        EpgProgrammeEntity::class,
        ChannelEpgMappingEntity::class,
        XtreamIndexJobEntity::class,
        XtreamLiveOnboardingStateEntity::class,
        RecordingScheduleEntity::class,
        RecordingStorageEntity::class,
        CombinedM3uProfileEntity::class,
        CombinedM3uProfileMemberEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class BririRoDatabase : RoomDatabase() {
    abstract fun providerDao(): ProviderDao
    abstract fun providerEpgSourceDao(): ProviderEpgSourceDao
    abstract fun categoryDao(): CategoryDao
    abstract fun channelDao(): ChannelDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao
    abstract fun programDao(): ProgramDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun playbackHistoryDao(): PlaybackHistoryDao
    abstract fun epgSourceDao(): EpgSourceDao
    abstract fun epgChannelDao(): EpgChannelDao
    abstract fun epgProgrammeDao(): EpgProgrammeDao
    abstract fun channelEpgMappingDao(): ChannelEpgMappingDao
    abstract fun xtreamIndexJobDao(): XtreamIndexJobDao
    abstract fun xtreamLiveOnboardingDao(): XtreamLiveOnboardingDao
    abstract fun recordingScheduleDao(): RecordingScheduleDao
    abstract fun recordingStorageDao(): RecordingStorageDao
    abstract fun combinedM3uProfileDao(): CombinedM3uProfileDao
}
