/*
 * Persists and queries purchase records in the iapevent table, each an id plus an optional
 * order_id. The public methods pass a worker and a continuation to Room's DBUtil.performSuspending
 * and return the Object that call yields, so callers suspend instead of blocking. Writes run as
 * transactions; reads run read-only outside one. Each worker prepares its statement on the
 * supplied connection and closes it in finally.
 */
package app.stats;

import stats.worker.PurchaseContinuation;
import stats.worker.PurchaseDeleteContinuation;
import stats.worker.PurchaseListContinuation;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.IapEvent;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public final class IapEventDaoImpl implements IapEventDao {
    public final StatsDatabase_Impl __db;

    /**
     * Created once here and reused for each insertIapEvent call.
     */
    public final IapEventInsertAdapter __insertAdapterOfIapEvent;

    public IapEventDaoImpl(StatsDatabase_Impl __db) {
        this.__db = __db;
        __insertAdapterOfIapEvent = new IapEventInsertAdapter();
    }

    public static Unit deleteByOrderIdQuery(String orderId, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare("DELETE FROM iapevent WHERE order_id = ?");
        try {
            // A null order id binds NULL, and order_id = NULL is never true in SQL, so that call
            // deletes nothing.
            if (orderId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, orderId);
            }
            statement.step();
            // Unit is returned because the worker must yield a value for the suspending call.
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }

    // Returns null when the query yields no row or a NULL value.
    public static Boolean queryHasOrderId(String orderId, SQLiteConnection connection) {
        // EXISTS yields 1 or 0, so in practice the result is true or false: a matching row gives
        // 1, which maps to true, while a null id matches nothing and gives false.
        SQLiteStatement statement = connection.prepare("SELECT EXISTS (SELECT 1 FROM iapevent WHERE order_id = ? LIMIT 1)");
        try {
            if (orderId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, orderId);
            }
            Boolean result;
            if (statement.step()) {
                Integer value;
                if (statement.isNull(0)) {
                    value = null;
                } else {
                    value = (int) statement.getLong(0);
                }
                if (value != null) {
                    result = value.intValue() != 0;
                } else {
                    result = null;
                }
            } else {
                result = null;
            }
            return result;
        } finally {
            statement.close();
        }
    }

    /**
     * Reads every row with no limit or ORDER BY; ids are narrowed from long to int, and a NULL
     * order_id stays null.
     */
    public static List queryAllIapEvents(SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare("SELECT * FROM iapevent");
        ArrayList list;
        try {
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int orderIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "order_id");
            list = new ArrayList<>();
            while (statement.step()) {
                int id = (int) statement.getLong(idIndex);
                String orderId;
                if (statement.isNull(orderIdIndex)) {
                    orderId = null;
                } else {
                    orderId = statement.getText(orderIdIndex);
                }
                list.add(new IapEvent(id, orderId));
            }
        } finally {
            statement.close();
        }
        return list;
    }

    /**
     * Write transaction; the continuation receives the outcome once the adapter has inserted the
     * row.
     */
    public final Object insertIapEvent(IapEvent event, PurchaseContinuation continuation) {
        return DBUtil.performSuspending(__db, false, true, connection -> performInsertIapEvent(event, connection),
                continuation);
    }

    public final Object getAllIapEvents(PurchaseListContinuation continuation) {
        return DBUtil.performSuspending(__db, true, false, connection -> queryAllIapEvents(connection), continuation);
    }

    /**
     * Read-only lookup whose Boolean from queryHasOrderId reaches the continuation through
     * performSuspending.
     */
    public final Object hasOrderId(String orderId, PurchaseContinuation continuation) {
        return DBUtil.performSuspending(__db, true, false, connection -> queryHasOrderId(orderId, connection),
                continuation);
    }

    /**
     * Write transaction that removes every row carrying this order id.
     */
    public final Object deleteByOrderId(String orderId, PurchaseDeleteContinuation continuation) {
        return DBUtil.performSuspending(__db, false, true, connection -> deleteByOrderIdQuery(orderId, connection),
                continuation);
    }

    public final Unit performInsertIapEvent(IapEvent event, SQLiteConnection connection) {
        __insertAdapterOfIapEvent.insert(connection, event);
        return Unit.INSTANCE;
    }
}
