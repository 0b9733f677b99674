package com.bririro.data.local.dao

import androidx.room.Dao

// No first-commit code queries these yet; the repositories add theirs.
@Dao
interface FavoriteDao

@Dao
interface PlaybackHistoryDao

