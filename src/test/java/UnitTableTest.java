/*
 * Tests UnitTable, where each row copies a unit's stats row from the static unitStats catalog and
 * column 4 holds a count. placeUnit adds to the row already holding the id, or takes a new row,
 * and returns -1 when there is no room. damageUnit works by id and reduceCount by row index; both
 * lower the count and remove the row once the amount reaches the count.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class UnitTableTest extends GameTestBase {
    private UnitTable units;

    @Before
    public void allocate() {
        units = new UnitTable();
        // resetUnit(2) gives room for two rows.
        units.resetUnit(2);
    }

    @Test
    public void placeUnitCopiesTheStatsRowAndAddsToAnExistingCount() {
        // Count 4 goes into column 4 of the copy while the catalog entry stays 0. Placing id 3
        // again adds 2 in the same row, making 6.
        assertEquals(0, units.placeUnit(3, 4));
        assertArrayEquals(new int[] {3, 1, 0, 30, 4, 30}, units.cells[0]);
        assertEquals("the stats table is copied, not changed", 0, UnitTable.unitStats[3][4]);

        assertEquals(0, units.placeUnit(3, 2));
        assertEquals(6, units.cells[0][4]);
        assertEquals(1, units.rowCount);

        // Id 1 takes the second row, and id 2 then gets -1 from the full table. Id 3 still merges
        // into row 0, making 7.
        assertEquals(1, units.placeUnit(1, 1));
        assertEquals(-1, units.placeUnit(2, 1));
        assertEquals(2, units.rowCount);
        assertEquals("a full table still takes an id it holds", 0, units.placeUnit(3, 1));
        assertEquals(7, units.getCountById(3));
    }

    @Test
    public void damageUnitLowersTheCountAndRemovesTheRowAtTheCount() {
        units.placeUnit(1, 5);
        units.placeUnit(2, 3);

        units.damageUnit(1, 2);
        assertEquals(3, units.getCountById(1));

        units.damageUnit(1, 3);
        assertEquals(1, units.rowCount);
        assertEquals(2, units.cells[0][0]);
        assertEquals(0, units.getCountById(1));
    }

    @Test
    public void reduceCountLowersTheRowCountAndRemovesTheRowAtTheCount() {
        units.placeUnit(1, 5);
        units.placeUnit(2, 3);

        units.reduceCount(1, 1);
        assertEquals(2, units.cells[1][4]);

        // Reducing row 0 by 9 while it holds 5 removes it, and the id 2 row moves up to index 0.
        units.reduceCount(0, 9);
        assertEquals(1, units.rowCount);
        assertArrayEquals(new int[] {2, 1, 2, 100, 2, 90}, units.cells[0]);
    }
}
