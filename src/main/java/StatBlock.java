/**
 * Plain holder of an int grid and five counters, each starting at zero.
 */
public final class StatBlock {
    public int[][] grid;
    public int[] counts = {0, 0, 0, 0, 0};

}
