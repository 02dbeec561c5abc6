/*
 * Empty interface in the stats package; it declares no methods.
 */
package app.stats;

public interface StatsDao {
}
