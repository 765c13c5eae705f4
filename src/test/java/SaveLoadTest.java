/*
 * Plays a short stretch of a new game and changes gold, HP and weapons. It then saves to slot one
 * from the system tab, restarts the game and loads the slot to check that position, stats,
 * inventory, missions, encounters, event scripts and map tiles come back. A second test makes the
 * record store report no free space during the save and checks that nothing is marked saved.
 * saveToFirstSlot walks scene 120, an extra scene 121 that appears once the slot is already used,
 * and scene 122, then expects play again at scene 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Saving to a slot from the system tab and loading it from the main menu after a restart. */
public class SaveLoadTest extends GameTestBase {
    private void saveToFirstSlot() throws Exception {
        press(FIRE);
        assertEquals(120, scene());
        frame();
        press(FIRE);
        if (scene() == 121) {
            frame();
            press(FIRE);
        }
        assertEquals(122, scene());
        frame();
        press(FIRE);
        assertEquals(4, scene());
    }

    @Test
    public void aSavedGameComesBackAfterARestart() throws Exception {
        newGame();
        // These events change missions, encounters, scripts and map tiles, so the save holds more
        // than starting values.
        step(RIGHT);
        press(FIRE);
        playUntilIdle();
        walk(DOWN, 2);
        step(RIGHT);
        step(DOWN);
        press(FIRE);
        frame();
        press(FIRE);
        playUntilIdle();
        hero.weapons.addUpgrade(3);
        hero.gold = 41234;
        hero.stats[6] = 33;
        assertAt(21, 15);

        // This opens the menu, goes left to the system tab and moves down to the save entry.
        press(SOFT_LEFT);
        press(LEFT);
        walk(DOWN, 4);
        saveToFirstSlot();
        // grid[0][1] marks the slot as used, which is why saving again now passes through scene
        // 121.
        assertEquals(1, game.saveData.grid[0][1]);
        press(FIRE);
        frame();
        press(FIRE);
        assertEquals(121, scene());
        frame();
        press(FIRE);
        assertEquals(122, scene());

        // After the restart, this key sequence from the title picks the saved slot and loads it.
        startGame();
        press(FIRE);
        frames(42);
        press(RIGHT);
        press(FIRE);
        frame();
        press(FIRE);
        playUntilIdle();
        // Loading builds a new map and hero, so the test's references are refreshed before the
        // checks.
        map = game.battle;
        hero = map.player;
        assertEquals(1, map.mapId);
        assertAt(21, 15);
        assertEquals(GameConstants.A_PLAYERMONSTER, map.mapData[1][15][21]);
        assertEquals(41234, hero.gold);
        assertEquals(33, hero.stats[6]);
        assertEquals(3, hero.inventory.getCountById(1));
        assertEquals(3, hero.weapons.cells[1][0]);
        assertEquals(2, map.bag.cells[1][3]);
        assertEquals(2, map.encounter.cells[5][1]);
        assertEquals(0, map.eventScripts[1].cells[3][6]);
        assertEquals(1, map.mapData[3][13][21]);
        assertEquals(5, map.mapData[3][15][19]);
    }

    @Test
    public void aSaveThatCannotBeWrittenLeavesTheSlotEmpty() throws Exception {
        final boolean[] full = {false};
        // The manager reports zero free space only after full[0] is set, so the earlier setup can
        // still write. The finally block puts back a plain manager whether or not the save throws.
        common.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return full[0] ? 0 : super.getSizeAvailable(store);
            }
        });
        try {
            newGame();
            press(SOFT_LEFT);
            press(LEFT);
            walk(DOWN, 4);
            full[0] = true;
            saveToFirstSlot();
        } finally {
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        // Neither the slot marker nor flags[0] was set by the failed save.
        assertEquals(0, game.saveData.grid[0][1]);
        assertEquals(0, game.saveData.flags[0]);
    }
}
