/*
 * Tests Upgrades, a table of weapon rows copied from the static upgrades catalog. addUpgrade
 * appends a copy, or returns -1 when full. removeById and removeRowIfValid ignore ids or indexes
 * that are not present. applyUpgrade raises the column matching the gem by a random amount from
 * GameCanvas.random, and counts each call in column 8.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class UpgradesTest extends GameTestBase {
    private Upgrades upgrades;

    @Before
    public void allocate() {
        upgrades = new Upgrades();
        upgrades.allocate(3);
    }

    @Test
    public void addUpgradeCopiesTheCatalogRowAndRefusesWhenFull() {
        upgrades.allocate(2);
        // Editing the stored row leaves the catalog value at 30, so the row is a copy.
        assertEquals(0, upgrades.addUpgrade(3));
        assertArrayEquals(Upgrades.upgrades[3], upgrades.cells[0]);
        upgrades.cells[0][2] = 99;
        assertEquals(30, Upgrades.upgrades[3][2]);

        assertEquals(1, upgrades.addUpgrade(1));
        assertEquals(-1, upgrades.addUpgrade(2));
        assertEquals(2, upgrades.rowCount);
        assertEquals(2, upgrades.capacity);
    }

    @Test
    public void removeByIdAndRemoveRow2IgnoreWhatIsNotThere() {
        upgrades.addUpgrade(1);
        upgrades.addUpgrade(2);
        upgrades.addUpgrade(3);

        upgrades.removeById(2);
        upgrades.removeById(5);
        assertEquals(2, upgrades.rowCount);
        assertEquals(3, upgrades.cells[1][0]);

        // Index 2 equals the row count after the removal, so it and -1 are ignored. Index 0
        // removes the first row, and id 3 moves up.
        upgrades.removeRowIfValid(2);
        upgrades.removeRowIfValid(-1);
        assertEquals(2, upgrades.rowCount);

        upgrades.removeRowIfValid(0);
        assertEquals(1, upgrades.rowCount);
        assertEquals(3, upgrades.cells[0][0]);
    }

    /** Applies the gem 200 times and returns the smallest and largest rise of the column. */
    private int[] rises(int gem, int col) {
        // Starting at the integer extremes lets the first rise set both bounds.
        int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < 200; i++) {
            int before = upgrades.cells[0][col];
            upgrades.applyUpgrade(0, gem);
            int rise = upgrades.cells[0][col] - before;
            range[0] = Math.min(range[0], rise);
            range[1] = Math.max(range[1], rise);
        }
        return range;
    }

    @Test
    public void applyUpgradeRaisesTheGemsColumnAndCountsEveryCall() {
        // A fixed seed makes the ranges repeatable. Gem 7 raises column 3 by 6 to 11, gem 8 raises
        // column 5 by 5 to 8, and gem 9 raises column 7 by 5 to 19. Column 6 goes from 0 to 1 only
        // during the gem 9 calls.
        GameCanvas.random = new Random(7);
        upgrades.addUpgrade(1);

        assertArrayEquals(new int[] {6, 11}, rises(7, 3));
        assertArrayEquals(new int[] {5, 8}, rises(8, 5));
        assertEquals(0, upgrades.cells[0][6]);
        assertArrayEquals(new int[] {5, 19}, rises(9, 7));
        assertEquals(1, upgrades.cells[0][6]);

        // Gem 1 changes only column 8, which after 3 × 200 calls plus this one reads 601.
        int[] before = upgrades.getRow(0);
        upgrades.applyUpgrade(0, 1);
        before[8]++;
        assertArrayEquals("another gem only counts the call", before, upgrades.cells[0]);
        assertEquals(601, upgrades.cells[0][8]);
    }
}
