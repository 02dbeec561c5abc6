/*
 * Empty interface that EventDaoImpl implements; it declares no methods.
 */
package app.stats;

public interface EventDao {
}
