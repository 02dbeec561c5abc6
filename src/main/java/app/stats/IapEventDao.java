/*
 * Empty interface that IapEventDaoImpl implements; it declares no methods.
 */
package app.stats;

public interface IapEventDao {
}
