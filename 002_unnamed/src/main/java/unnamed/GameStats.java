/*
 * Plain holder of four package-visible values, limit starting at 10000.
 */
package unnamed;

public final class GameStats {
    int limit = 10000;
    int counter = 0;
    byte kind = 0;
    byte flag = 0;
}
