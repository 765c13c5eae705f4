/**
 * Plain holder of an int table and four-slot low and high arrays, all zero at creation.
 */
public final class ActorStats {
    public int[][] table;
    public int[] lows = {0, 0, 0, 0};
    public int[] highs = {0, 0, 0, 0};
}
