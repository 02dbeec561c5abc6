/*
 * Supplies the SDK's Room database: it creates and validates the event and iapevent tables, keeps
 * Room's invalidation tracker on both, and hands out the DAOs. EventDaoImpl and IapEventDaoImpl
 * are each built lazily on first request and receive this database. configDao always returns one
 * fixed StatsDao. StatsUtils.database casts Room's result to this class and calls these getters.
 */
package com.pelririx.android.stats.storage;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.stats.EventDaoImpl;
import app.stats.IapEventDaoImpl;
import app.stats.StatsDao;

/**
 * The database that Room.databaseBuilder finds by name: the event and iapevent tables, and the
 * DAOs built on it.
 */
public final class StatsDatabase_Impl extends StatsDatabase {
    /**
     * Volatile so the double-checked locking in eventDao publishes a fully built DAO to other
     * threads.
     */
    private volatile EventDaoImpl _eventDao;

    private volatile IapEventDaoImpl _iapEventDao;

    /**
     * An anonymous StatsDao with no members of its own; configDao returns this same instance every
     * time.
     */
    private final StatsDao _statsDao = new StatsDao() {
    };

    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        // Schema version 1; the open delegate creates, drops and validates the tables for that
        // version.
        return new RoomOpenDelegate(1, "6c644594a695eb137be1a8e21b7fb993", "6c644594a695eb137be1a8e21b7fb993") {
            @Override
            public void createAllTables(SQLiteConnection connection) {
                // The columns match the insert adapters. id is AUTOINCREMENT, so nullif(?, 0) in
                // EventInsertAdapter and IapEventInsertAdapter lets SQLite pick it. Besides id,
                // only event_name and time are NOT NULL.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `event_id` TEXT, `time` INTEGER NOT NULL, `cgid` TEXT, `optional_params` TEXT)");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `iapevent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT)");
            }

            @Override
            public void dropAllTables(SQLiteConnection connection) {
                // IF EXISTS keeps the drop from failing when a table is already gone.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `event`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `iapevent`");
            }

            @Override
            public void onCreate(SQLiteConnection connection) {
            }

            @Override
            public void onOpen(SQLiteConnection connection) {
                // Starts Room's invalidation tracking on each opened connection.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(SQLiteConnection connection) {
                // Removes FTS sync triggers before a migration; neither table here is created as
                // an FTS table.
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public void onPostMigrate(SQLiteConnection connection) {
            }

            // Both tables must be present; their columns are the ones createAllTables writes.
            @Override
            public ValidationResult onValidateSchema(SQLiteConnection connection) {
                SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN (?, ?)");
                try {
                    statement.bindText(1, "event");
                    statement.bindText(2, "iapevent");
                    // Valid only when a row comes back and the count is exactly 2. With only event
                    // present the count is 1, and validation fails with the message naming both
                    // tables.
                    boolean found = statement.step() && statement.getLong(0) == 2;
                    return new ValidationResult(found, found ? null : "tables event and iapevent");
                } finally {
                    statement.close();
                }
            }
        };
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers are notified of changes to either table.
        return new InvalidationTracker(this, "event", "iapevent");
    }

    @Override
    public void clearAllTables() {
        // Clears both tables through Room's performClear.
        performClear(false, "event", "iapevent");
    }

    @Override
    public EventDaoImpl eventDao() {
        // Double-checked: once the DAO is built, the unlocked read skips the lock, and the second
        // check under the lock keeps two threads from building two DAOs.
        if (_eventDao == null) {
            synchronized (this) {
                if (_eventDao == null) {
                    _eventDao = new EventDaoImpl(this);
                }
            }
        }
        return _eventDao;
    }

    @Override
    public StatsDao configDao() {
        return _statsDao;
    }

    @Override
    public IapEventDaoImpl iapEventDao() {
        // Same lazy, locked creation as eventDao.
        if (_iapEventDao == null) {
            synchronized (this) {
                if (_iapEventDao == null) {
                    _iapEventDao = new IapEventDaoImpl(this);
                }
            }
        }
        return _iapEventDao;
    }
}
