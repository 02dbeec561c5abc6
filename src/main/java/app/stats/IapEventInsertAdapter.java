/*
 * Binds an IapEvent to Room's insert statement for the iapevent table, reusing
 * EventInsertAdapter's null-aware text binding for the order id.
 */
package app.stats;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.IapEvent;

/**
 * Inserts one iapevent row; an id of 0 lets SQLite assign the next one.
 */
public final class IapEventInsertAdapter extends EntityInsertAdapter<IapEvent> {

    @Override
    protected String createQuery() {
        return "INSERT OR ABORT INTO `iapevent` (`id`,`order_id`) VALUES (nullif(?, 0),?)";
    }

    @Override
    protected void bind(SQLiteStatement statement, IapEvent entity) {
        statement.bindLong(1, entity.getId());
        // A null order id is stored as SQL NULL, which the order_id column allows.
        EventInsertAdapter.bindNullableText(statement, 2, entity.getOrderId());
    }
}
