/*
 * Supplies Room with a DELETE for the Event table that removes one row per entity, matched on id,
 * bound as the statement's only parameter.
 */
package app.stats;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.Event;

public final class EventDeleteAdapter extends EntityDeleteOrUpdateAdapter<Event> {

    @Override
    public final String createQuery() {
        return "DELETE FROM `Event` WHERE `id` = ?";
    }

    @Override
    public final void bind(SQLiteStatement statement, Event entity) {
        statement.bindLong(1, entity.getId());
    }
}
