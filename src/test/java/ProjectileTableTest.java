/*
 * Tests ProjectileTable, a fixed set of shot slots in which slot 0 is never handed out. spawn
 * returns the slot index, or 0 when no slot is free. Column 0 holds the state: 1 when the spawn
 * velocity is non-zero, 2 when it is zero. update counts down each shot's lifetime, writes or
 * clears its tile in an arena grid indexed [y][x], and frees the slot when the lifetime ends.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ProjectileTableTest extends GameTestBase {
    private ProjectileTable shots;
    private byte[][] arena;

    @Before
    public void create() {
        shots = new ProjectileTable();
        arena = new byte[10][10];
    }

    @Test
    public void spawnSkipsSlotZeroAndReturnsZeroWhenAllSlotsAreBusy() {
        // Slots 1 to 49 are handed out in order. The next call finds none free and returns 0, and
        // slot 0 stays empty.
        for (int i = 1; i < 50; i++) {
            assertEquals(i, shots.spawn(1, 1, 0, 0, 0, 0, 1, 0, 5));
        }
        assertEquals(0, shots.spawn(1, 1, 0, 0, 0, 0, 1, 0, 5));
        assertEquals(0, shots.slots[0][0]);
    }

    @Test
    public void spawnSetsStateByVelocityAndStartsAtTheTileCentre() {
        int still = shots.spawn(2, 3, 0, 0, 0, 0, 0, 0, 5);
        int moving = shots.spawn(2, 3, 0, 0, 0, 0, 0, -4, 5);
        assertEquals(2, shots.slots[still][0]);
        assertEquals(1, shots.slots[moving][0]);
        // Pixel x starts at the tile's left edge plus half a tile: 2 << tileShift plus
        // halfTileSize. Column 8 does the same for y.
        assertEquals((2 << MapScene.tileShift) + MapScene.halfTileSize, shots.slots[moving][7]);
        assertEquals((3 << MapScene.tileShift) + MapScene.halfTileSize, shots.slots[moving][8]);
    }

    @Test
    public void stateTwoRewritesItsCellEachFrameAndClearsItWhenItExpires() {
        // With a lifetime of 3, the first two updates write the slot number into the cell and the
        // third clears it and frees the slot.
        int slot = shots.spawn(2, 3, 0, 0, 0, 0, 0, 0, 3);
        shots.update(arena);
        assertEquals(slot, arena[3][2]);

        // Moving one tile right clears the old cell and writes the new one.
        shots.slots[slot][9] = 1 << MapScene.tileShift;
        shots.update(arena);
        assertEquals(0, arena[3][2]);
        assertEquals(slot, arena[3][3]);

        shots.update(arena);
        assertEquals(0, arena[3][3]);
        assertEquals(0, shots.slots[slot][0]);
    }

    @Test
    public void stateOneClearsItsCellOnlyWhenItExpires() {
        // A state 1 shot leaves the 9 in its cell through the first update. When its lifetime of 2
        // ends, it still zeroes the cell.
        int slot = shots.spawn(2, 3, 0, 0, 0, 0, 1, 0, 2);
        arena[3][2] = 9;
        shots.update(arena);
        assertEquals(9, arena[3][2]);
        assertEquals(1, shots.slots[slot][0]);

        shots.update(arena);
        assertEquals(0, arena[3][2]);
        assertEquals(0, shots.slots[slot][0]);
    }
}
