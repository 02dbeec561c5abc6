package com.pelririx.android.stats.storage

import androidx.room.RoomDatabase
import app.stats.EventDao
import app.stats.IapEventDao
import app.stats.StatsDao

/**
 * Room generates the subclass and the DAO instances these getters return.
 */
abstract class StatsDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao
    abstract fun configDao(): StatsDao
    abstract fun referralDao(): IapEventDao
}
