/*
 * Exercises Table, a growable grid of int rows with a capacity, a row count and a filtered copy of
 * matching rows. filterWhere picks rows by comparing one column with a value under a mode code,
 * and returns the match count. filterWhereTwo joins two such conditions, and its last argument
 * picks AND (1) or OR (0). removeRow compacts the rows, addRow grows by five when full, and
 * resizeTo can shrink.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TableTest extends GameTestBase {
    private Table table;

    /** Rows {id, a, b}: a = 5, 3, 7, 5, 1 and b = 1, 1, 1, 0, 0. */
    @Before
    public void fill() {
        table = new Table();
        table.allocate(5, 3);
        int[][] rows = {{10, 5, 1}, {11, 3, 1}, {12, 7, 1}, {13, 5, 0}, {14, 1, 0}};
        for (int i = 0; i < rows.length; i++) {
            table.addRow(rows[i]);
        }
    }

    /** The ids of the filtered rows, after checking the count returned agrees with them. */
    private int[] filteredIds(int returned) {
        assertEquals(table.filteredCount, returned);
        assertEquals(returned, table.filtered.length);
        int[] ids = new int[returned];
        for (int i = 0; i < returned; i++) {
            ids[i] = table.filtered[i][0];
        }
        return ids;
    }

    @Test
    public void filterWhereAppliesEachComparisonMode() {
        // Modes traced on column a (5, 3, 7, 5, 1) against 5: mode 0 (equal) gives 10 and 13; 1
        // (greater) gives 12; 2 (less) gives 11 and 14; 11 (at least) gives 10, 12 and 13; 22 (at
        // most) gives 10, 11, 13 and 14; 3 gives none.
        assertArrayEquals(new int[] {10, 13}, filteredIds(table.filterWhere(1, 5, 0)));
        assertArrayEquals(new int[] {12}, filteredIds(table.filterWhere(1, 5, 1)));
        assertArrayEquals(new int[] {11, 14}, filteredIds(table.filterWhere(1, 5, 2)));
        assertArrayEquals(new int[] {10, 12, 13}, filteredIds(table.filterWhere(1, 5, 11)));
        assertArrayEquals(new int[] {10, 11, 13, 14}, filteredIds(table.filterWhere(1, 5, 22)));
        assertArrayEquals(new int[0], filteredIds(table.filterWhere(1, 5, 3)));
    }

    @Test
    public void filterWhereTwoAndKeepsBothOrKeepsEitherInRowOrder() {
        // First condition a >= 5: ids 10, 12, 13. Second condition b == 1: ids 10, 11, 12.
        assertArrayEquals(new int[] {10, 12}, filteredIds(table.filterWhereTwo(1, 5, 11, 2, 1, 0, 1)));
        // 11 matches only the second condition and still comes before 13, as in the table.
        assertArrayEquals(new int[] {10, 11, 12, 13}, filteredIds(table.filterWhereTwo(1, 5, 11, 2, 1, 0, 0)));

        // Editing the table after a filter leaves the filtered rows as they were.
        table.cells[0][0] = 99;
        assertEquals("filtered is a copy", 10, table.filtered[0][0]);
    }

    @Test
    public void removeRowShiftsLaterRowsUpAndZeroesTheFreedRow() {
        // Removing row 1 returns 1, shifts the later rows up and zeroes the old last row. Index 4
        // is then past the count, so it returns 0 and changes nothing.
        assertEquals(1, table.removeRow(1));
        assertEquals(4, table.rowCount);
        assertArrayEquals(new int[] {12, 7, 1}, table.cells[1]);
        assertArrayEquals(new int[] {14, 1, 0}, table.cells[3]);
        assertArrayEquals(new int[3], table.cells[4]);

        assertEquals(0, table.removeRow(4));
        assertEquals(4, table.rowCount);

        assertEquals(1, table.removeRow(3));
        assertEquals(3, table.rowCount);
        assertArrayEquals(new int[3], table.cells[3]);
    }

    @Test
    public void addRowGrowsByFiveWhenFullAndRejectsAnotherWidth() {
        assertEquals(5, table.capacity);
        // The sixth row finds the table full. Capacity grows from 5 to 10, the old rows are kept,
        // and the new row's index 5 is returned. A row of width 2 returns -1.
        assertEquals(5, table.addRow(new int[] {15, 2, 2}));
        assertEquals(10, table.capacity);
        assertEquals(10, table.cells.length);
        assertEquals(6, table.rowCount);
        assertArrayEquals(new int[] {10, 5, 1}, table.cells[0]);
        assertArrayEquals(new int[] {15, 2, 2}, table.cells[5]);

        assertEquals(-1, table.addRow(new int[] {16, 2}));
        assertEquals(6, table.rowCount);
    }

    @Test
    public void resizeToSmallerClampsRowCount() {
        // Shrinking to 3 cuts rowCount from 5 to 3 and keeps the first three rows.
        table.resizeTo(3);
        assertEquals(3, table.capacity);
        assertEquals(3, table.rowCount);
        assertEquals(3, table.cells.length);
        assertArrayEquals(new int[] {12, 7, 1}, table.cells[2]);
    }
}
