/*
 * Binds an Event to Room's insert statement for the event table; EventDaoImpl creates it and the
 * reference is kept in dao. The six placeholders are bound in the order of the column list.
 * bindNullableText turns a null string into SQL NULL for the nullable text columns.
 */
package app.stats;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.Event;

/**
 * Inserts one event row; an id of 0 lets SQLite assign the next one.
 */
public final class EventInsertAdapter extends EntityInsertAdapter<Event> {
    public final EventDaoImpl dao;

    public EventInsertAdapter(EventDaoImpl dao) {
        this.dao = dao;
    }

    @Override
    protected String createQuery() {
        // OR ABORT makes a constraint failure abort this statement and raise an error.
        return "INSERT OR ABORT INTO `event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }

    @Override
    protected void bind(SQLiteStatement statement, Event entity) {
        statement.bindLong(1, entity.getId());
        // Stores the enum constant's name, which InternalEventKey.fromString maps back to a key.
        statement.bindText(2, entity.getKey().name());
        bindNullableText(statement, 3, entity.getEventId());
        statement.bindLong(4, entity.getTime());
        bindNullableText(statement, 5, entity.getCgid());
        bindNullableText(statement, 6, entity.getOptionalParams());
    }

    /**
     * Shared with IapEventInsertAdapter; binds SQL NULL for null, otherwise the text.
     */
    static void bindNullableText(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindText(index, value);
        }
    }
}
