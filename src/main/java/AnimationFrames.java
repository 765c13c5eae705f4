/**
 * Clip ids of an actor sprite sheet, by animation mode (0 idle, 1 walk, 2 hit, 3 down, 4 attack)
 * and facing (0 up, 1 down, 2 left, 3 right). Every actor .dat keeps its clips in this order.
 */
public final class AnimationFrames {
    /**
     * Row is the mode and column the facing, so the clip id is 4 * mode + facing: walk left is 4 +
     * 2 = 6.
     */
    public static int[][] animTable = {
            {0, 1, 2, 3},
            {4, 5, 6, 7},
            {8, 9, 10, 11},
            {12, 13, 14, 15},
            {16, 17, 18, 19}
    };
}
