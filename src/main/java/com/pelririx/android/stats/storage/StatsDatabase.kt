/*
 * Declares the Room database over the Event and IapEvent entities at schema version 1; Room
 * generates the implementation behind the three abstract DAO accessors.
 */
package com.pelririx.android.stats.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import app.stats.EventDao
import app.stats.IapEventDao
import app.stats.StatsDao
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.IapEvent

@Database(entities = [Event::class, IapEvent::class], version = 1)
abstract class StatsDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao
    abstract fun configDao(): StatsDao
    abstract fun iapEventDao(): IapEventDao
}
