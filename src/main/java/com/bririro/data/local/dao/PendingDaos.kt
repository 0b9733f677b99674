package com.bririro.data.local.dao

import androidx.room.Dao

// No first-commit code queries these yet; the repositories and the recording manager add theirs.
@Dao
interface RecordingScheduleDao

@Dao
interface RecordingStorageDao
