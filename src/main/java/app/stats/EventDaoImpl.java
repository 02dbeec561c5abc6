/*
 * Stores, reads, counts and deletes rows of the event table through Room's DBUtil.performBlocking.
 * Each public method hands a worker to performBlocking and gets back whatever that worker returns:
 * writes run as a transaction, reads as read-only work outside one. Inserts go through the
 * EventInsertAdapter built with this DAO. Reads turn each row into an Event, mapping the stored
 * event_name text back to an InternalEventKey with stringToInternalEventKey. Deletes build one
 * placeholder per id before the database is entered, so the SQL and the ids bound later always
 * line up. Every worker closes its prepared statement in a finally block, even when binding or
 * stepping throws.
 */
package app.stats;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl implements EventDao {
    /**
     * Database that every DBUtil call runs against; set once in the constructor.
     */
    public final StatsDatabase_Impl __db;
    /**
     * Built with this DAO as its argument and reused for every insertEvents call.
     */
    public final EventInsertAdapter __insertAdapterOfEvent;

    public EventDaoImpl(StatsDatabase_Impl __db) {
        this.__db = __db;
        __insertAdapterOfEvent = new EventInsertAdapter(this);
        new EventDeleteAdapter();
    }

    // Binds every id (or NULL) to the prepared DELETE statement and runs it.
    public static Object runDeleteEvents(String sql, List eventIds, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        // SQLite parameters are numbered from 1, so the list order must match the placeholders
        // built in deleteEvents; for ids ["a", null] the statement gets ?1 = 'a' and ?2 = NULL.
        int index = 1;
        try {
            for (String eventId : (List<String>) eventIds) {
                // Under SQL rules a NULL in an IN list never compares equal, so a null id removes
                // no row.
                if (eventId == null) {
                    statement.bindNull(index);
                } else {
                    statement.bindText(index, eventId);
                }
                index++;
            }
            // One step runs the DELETE and nothing is read back; null is returned only because the
            // block given to performBlocking must yield a value.
            statement.step();
        } finally {
            statement.close();
        }
        return null;
    }

    public static Boolean queryIsEmpty(SQLiteConnection connection) {
        // The inner COUNT is compared with 0 in SQL, so the single column is 1 for an empty table
        // and 0 otherwise; with three rows it is 3 == 0, which gives 0 and so false.
        SQLiteStatement statement = connection.prepare("SELECT (SELECT COUNT(*) FROM event) == 0");
        try {
            // If step finds no row, the && stops there and the result is false.
            return statement.step() && statement.getLong(0) != 0;
        } finally {
            statement.close();
        }
    }

    /**
     * Matches the stored text exactly and case-sensitively; an unknown name throws
     * IllegalArgumentException and a null one throws NullPointerException from the string switch,
     * and either aborts the whole queryEvents read.
     */
    public static InternalEventKey stringToInternalEventKey(String value) {
        switch (value) {
            case "PERMISSION_CONTACTS_GRANTED":
                return InternalEventKey.PERMISSION_CONTACTS_GRANTED;
            case "FIRST_HOME_SCREEN":
                return InternalEventKey.FIRST_HOME_SCREEN;
            case "IAS_PAYWALL_NO_SUBSCRIBE":
                return InternalEventKey.IAS_PAYWALL_NO_SUBSCRIBE;
            case "CUSTOM_REVENUE":
                return InternalEventKey.CUSTOM_REVENUE;
            case "PERMISSION_CAMERA_GRANTED":
                return InternalEventKey.PERMISSION_CAMERA_GRANTED;
            case "APP_SESSION":
                return InternalEventKey.APP_SESSION;
            case "APP_SESSION_DURATION":
                return InternalEventKey.APP_SESSION_DURATION;
            case "PURCHASE_UPDATE":
                return InternalEventKey.PURCHASE_UPDATE;
            case "PERMISSION_PHONE_GRANTED":
                return InternalEventKey.PERMISSION_PHONE_GRANTED;
            case "APP_DAU_DAY_8_TO_14":
                return InternalEventKey.APP_DAU_DAY_8_TO_14;
            case "AV_STATS_CONVERSION":
                return InternalEventKey.AV_STATS_CONVERSION;
            case "PERMISSION_MICROPHONE_GRANTED":
                return InternalEventKey.PERMISSION_MICROPHONE_GRANTED;
            case "AD_PURCHASE_ERROR":
                return InternalEventKey.AD_PURCHASE_ERROR;
            case "AD_SUBSCRIPTION":
                return InternalEventKey.AD_SUBSCRIPTION;
            case "PRODUCTS":
                return InternalEventKey.PRODUCTS;
            case "APP_DAU_DAY_2_TO_7":
                return InternalEventKey.APP_DAU_DAY_2_TO_7;
            case "APP_DAU_DAY_15_TO_30":
                return InternalEventKey.APP_DAU_DAY_15_TO_30;
            case "APP_DAU":
                return InternalEventKey.APP_DAU;
            case "PERMISSION_STORAGE_GRANTED":
                return InternalEventKey.PERMISSION_STORAGE_GRANTED;
            case "AD_IMPRESSION":
                return InternalEventKey.AD_IMPRESSION;
            case "DAU":
                return InternalEventKey.DAU;
            case "APP_DAU_DAY_1":
                return InternalEventKey.APP_DAU_DAY_1;
            case "FIRST_APP_OPEN":
                return InternalEventKey.FIRST_APP_OPEN;
            case "PURCHASE_HISTORY":
                return InternalEventKey.PURCHASE_HISTORY;
            case "PURCHASE_CURRENT":
                return InternalEventKey.PURCHASE_CURRENT;
            case "PERMISSION_SMS_GRANTED":
                return InternalEventKey.PERMISSION_SMS_GRANTED;
            case "AD_PURCHASE":
                return InternalEventKey.AD_PURCHASE;
            case "AD_CLICKED":
                return InternalEventKey.AD_CLICKED;
            case "IAS_PAYWALL_SHOWN":
                return InternalEventKey.IAS_PAYWALL_SHOWN;
            case "AD_SUBSCRIPTION_ERROR":
                return InternalEventKey.AD_SUBSCRIPTION_ERROR;
            case "AD_IMPRESSION_ERROR":
                return InternalEventKey.AD_IMPRESSION_ERROR;
            case "PERMISSION_LOCATION_GRANTED":
                return InternalEventKey.PERMISSION_LOCATION_GRANTED;
            case "PERMISSION_NOTIFICATION_GRANTED":
                return InternalEventKey.PERMISSION_NOTIFICATION_GRANTED;
            case "AD_VIEWED":
                return InternalEventKey.AD_VIEWED;
            case "FIRST_APP_SESSION_DURATION":
                return InternalEventKey.FIRST_APP_SESSION_DURATION;
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: ".concat(value));
        }
    }

    /**
     * Runs as a writable transaction, so all events of one call are inserted together, and the
     * transaction is rolled back if the adapter throws.
     */
    public final void insertEvents(Event... events) {
        DBUtil.performBlocking(__db, false, true, connection -> performInsertEvents(events, connection));
    }

    /**
     * Read-only and outside a transaction; returns at most limit events in whatever order SQLite
     * yields, since the query has no ORDER BY.
     */
    public final List getEvents(int limit) {
        return DBUtil.performBlocking(__db, true, false, connection -> queryEvents(limit, connection));
    }

    /**
     * Read-only check that is true only when the event table has no rows.
     */
    public final boolean isEmpty() {
        return DBUtil.performBlocking(__db, true, false, connection -> queryIsEmpty(connection));
    }

    public final void deleteEvents(List eventIds) {
        // The SQL is built before entering the database so that it carries exactly one placeholder
        // per id; for three ids it reads DELETE FROM event WHERE event_id IN (?,?,?).
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM event WHERE event_id IN (");
        StringUtil.appendPlaceholders(builder, eventIds.size());
        builder.append(")");
        String sql = builder.toString();
        // runDeleteEvents then binds the same list in the same order inside a write transaction.
        DBUtil.performBlocking(__db, false, true, connection -> runDeleteEvents(sql, eventIds, connection));
    }

    public final List queryEvents(int limit, SQLiteConnection connection) {
        // The bound limit feeds LIMIT; SQLite treats a negative limit as no limit.
        SQLiteStatement statement = connection.prepare("SELECT * FROM event LIMIT (?)");
        ArrayList list;
        try {
            statement.bindLong(1, limit);
            // Columns are found by name once before the loop, so the table's column order does not
            // matter, but a missing column throws before any row is read.
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int eventNameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "event_name");
            int eventIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "event_id");
            int timeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "time");
            int cgidIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "cgid");
            int optionalParamsIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "optional_params");
            list = new ArrayList<>();
            while (statement.step()) {
                // The id is read as a 64-bit integer and narrowed to int here.
                int id = (int) statement.getLong(idIndex);
                // event_name is read without a null check and goes straight to the name switch.
                InternalEventKey key = stringToInternalEventKey(statement.getText(eventNameIndex));
                String eventId;
                // event_id, cgid and optional_params may be NULL, so each is read only after an
                // isNull check.
                if (statement.isNull(eventIdIndex)) {
                    eventId = null;
                } else {
                    eventId = statement.getText(eventIdIndex);
                }
                long time = statement.getLong(timeIndex);
                String cgid;
                if (statement.isNull(cgidIndex)) {
                    cgid = null;
                } else {
                    cgid = statement.getText(cgidIndex);
                }
                String optionalParams;
                if (statement.isNull(optionalParamsIndex)) {
                    optionalParams = null;
                } else {
                    optionalParams = statement.getText(optionalParamsIndex);
                }
                list.add(new Event(id, key, eventId, time, cgid, optionalParams));
            }
        } finally {
            statement.close();
        }
        return list;
    }

    /**
     * Hands the whole array to the adapter in one call; the null return only satisfies the block's
     * return type.
     */
    public final Object performInsertEvents(Event[] events, SQLiteConnection connection) {
        __insertAdapterOfEvent.insert(connection, events);
        return null;
    }
}
