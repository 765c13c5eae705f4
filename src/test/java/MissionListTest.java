/*
 * Checks MissionList's status steps and its filters on a five-row table whose column 3 holds each
 * mission's status. A mark call changes the status only from its expected predecessor: markActive
 * goes 0 to 1, markStarted 1 to 2 and markDone 2 to 3. Filters copy the rows of one status into
 * filtered and reset the cursor index.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MissionListTest extends GameTestBase {
    private MissionList missions;

    /** Missions with ids 0-4 in column 0 and statuses 1, 2, 1, 3, 0 in column 3. */
    @Before
    public void fill() {
        missions = new MissionList();
        missions.allocate(5, 15);
        int[] statuses = {1, 2, 1, 3, 0};
        for (int i = 0; i < statuses.length; i++) {
            int[] row = new int[15];
            row[0] = i;
            row[3] = statuses[i];
            missions.addRow(row);
        }
    }

    @Test
    public void statusStepsOnlyFromTheExpectedPreviousStatus() {
        int m = 4;
        // From status 0, markStarted and markDone change nothing; only markActive moves the status
        // to 1.
        missions.markStarted(m);
        missions.markDone(m);
        assertEquals(0, missions.cells[m][3]);
        missions.markActive(m);
        assertEquals(1, missions.cells[m][3]);

        missions.markActive(m);
        missions.markDone(m);
        assertEquals(1, missions.cells[m][3]);
        missions.markStarted(m);
        assertEquals(2, missions.cells[m][3]);

        missions.markActive(m);
        missions.markStarted(m);
        assertEquals(2, missions.cells[m][3]);
        missions.markDone(m);
        assertEquals(3, missions.cells[m][3]);

        missions.markActive(m);
        missions.markStarted(m);
        missions.markDone(m);
        assertEquals(3, missions.cells[m][3]);
    }

    @Test
    public void filtersSelectOneStatusAndResetIndex() {
        missions.index = 3;
        // filterAvailable keeps the status 1 rows, ids 0 and 2. filterCompleted keeps the one
        // status 2 row, id 1. Both put index back to 0.
        missions.filterAvailable();
        assertEquals(2, missions.filteredCount);
        assertEquals(0, missions.filtered[0][0]);
        assertEquals(2, missions.filtered[1][0]);
        assertEquals(0, missions.index);

        missions.index = 1;
        missions.filterCompleted();
        assertEquals(1, missions.filteredCount);
        assertEquals(1, missions.filtered[0][0]);
        assertEquals(0, missions.index);
    }
}
