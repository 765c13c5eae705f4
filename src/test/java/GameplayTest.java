/*
 * A new game on map 1, starting at tile 19,13, played by key presses; results are read from
 * MapScene's layers and the hero's fields. Layer 1 holds the hero's mark and the NPCs, layer 3 the
 * event rows that change once used, scripts advance one line per FIRE, doors switch to map 3 in
 * mode 1 and back in mode 0, and the elder's mission moves bag row 1 column 3 from 1 to 3 while
 * paying gold. Every path and tile in the asserts depends on map 1's data.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** A new game on map 1: loading, walking, talking, events, doors and a mission. */
public class GameplayTest extends GameTestBase {

    @Before
    public void start() throws Exception {
        newGame();
    }

    /**
     * FIRE, then frames until the pending action or script it started is over.
     */
    private void use() throws Exception {
        press(FIRE);
        playUntilIdle();
    }

    private int event(int x, int y) {
        // Masked with 255 because the layer holds signed bytes, as confirmAction does; 1 marks a
        // walkable tile, higher values are events.
        return map.mapData[3][y][x] & 255;
    }

    @Test
    public void newGameLoadsMapOneWithTheHeroAndTheMapName() throws Exception {
        // Starts over, although @Before already ran newGame, to watch the load from the title
        // onward.
        startGame();
        press(FIRE);
        frames(42);
        press(FIRE);
        assertEquals(4, scene());
        // Phase 1 is loading with the map name pending; it is still loading after 25 frames, with
        // progress shown.
        assertEquals(1, game.phase);
        assertTrue(text.pendingText.length() > 0);
        frames(25);
        assertEquals(1, game.phase);
        assertTrue(game.progress > 0);
        playUntilIdle();
        assertEquals(2, game.phase);
        map = game.battle;
        assertEquals(1, map.mapId);
        assertEquals(19, map.player.stats[1]);
        assertEquals(13, map.player.stats[2]);
        // Layers are indexed [y][x], so the hero's mark sits at [13][19].
        assertEquals(GameConstants.A_PLAYERMONSTER, map.mapData[1][13][19]);
        assertTrue(map.messageTimer > 0);
        assertTrue(text.sceneNames[1].length() > 0);
    }

    @Test
    public void walkingStepsATileAndStopsAtEventsAndNpcs() throws Exception {
        // The first RIGHT moves and clears the old tile in layer 1; a second RIGHT is blocked by
        // the chest at 21,13.
        step(RIGHT);
        assertAt(20, 13);
        assertEquals(0, map.mapData[1][13][19]);
        step(RIGHT);
        assertAt(20, 13);
        // KEY_NUM4 moves like LEFT and KEY_NUM2 like UP.
        step(Canvas.KEY_NUM4);
        assertAt(19, 13);
        step(UP);
        step(LEFT);
        step(LEFT);
        step(Canvas.KEY_NUM2);
        assertAt(17, 11);
        // A blocked step still turns the hero, because step sets the facing before any check.
        step(UP);
        assertAt(17, 11);
        assertEquals(0, hero.status[0]);
        step(DOWN);
        assertAt(17, 12);
        frames(10);
        // The camera targets the hero's pixel position less half the 240x320 screen, and after 10
        // frames cameraY is within 1 of its target.
        assertEquals(hero.status[1] - 120, map.cameraTargetX);
        assertEquals(hero.status[2] - 160, map.cameraTargetY);
        assertTrue(Math.abs(map.cameraY - map.cameraTargetY) <= 1);
    }

    @Test
    public void talkingRunsTheNpcScriptLineByLine() throws Exception {
        // Ends at 17,11 facing up, toward the blocked tile above.
        walk(UP, 1);
        walk(LEFT, 2);
        walk(UP, 1);
        press(FIRE);
        frame();
        assertEquals(2, map.encounter.activeScript);
        // The first script line's speaker column holds playerId, so the hero's portrait and name
        // are shown.
        assertEquals(GameConstants.playerId, map.encounter.scriptData.cells[map.encounter.actionIndex - 1][1]);
        assertNotNull(map.encounter.portrait);
        assertEquals("陆小舟", map.encounter.speakerName);
        press(FIRE);
        frames(2);
        // The second line's speaker is NPC name 9.
        assertEquals(map.textBox.npcNames[9], map.encounter.speakerName);
        assertNotNull(map.encounter.portrait);
        assertEquals(1, map.encounter.faceShown);
        press(FIRE);
        frames(2);
        assertEquals(0, map.encounter.activeScript);
        // When its last line is done the script ends, encounter row 2 column 1 becomes 0, and the
        // hero can walk again.
        assertEquals(0, map.encounter.cells[2][1]);
        step(DOWN);
        assertAt(17, 12);
    }

    @Test
    public void aScriptWithoutAnEndingActionStopsAfterItsLastRow() throws Exception {
        walk(UP, 1);
        walk(LEFT, 2);
        walk(UP, 1);
        press(FIRE);
        frame();
        Table script = map.encounter.scriptData;
        // Keeps all rows but the last, so the script has no ending action; it must still stop
        // after running out of rows.
        int[][] rows = new int[script.rowCount - 1][];
        System.arraycopy(script.cells, 0, rows, 0, rows.length);
        script.cells = rows;
        script.rowCount = rows.length;
        press(FIRE);
        frames(2);
        press(FIRE);
        frames(2);
        assertEquals(0, map.encounter.activeScript);
        step(DOWN);
        assertAt(17, 12);
    }

    @Test
    public void chestsAndGoldGiveTheirContentOnce() throws Exception {
        int gold = hero.gold;
        step(RIGHT);
        use();
        // The chest at 21,13 gives 3 of item 1 and turns into a plain walkable tile, so a second
        // use gives nothing.
        assertEquals(3, hero.inventory.getCountById(1));
        assertEquals(1, event(21, 13));
        use();
        assertEquals(3, hero.inventory.getCountById(1));

        walk(LEFT, 2);
        use();
        // A weapon chest adds a second weapons row, with id 2.
        assertEquals(2, hero.weapons.rowCount);
        assertEquals(2, hero.weapons.cells[1][0]);

        step(RIGHT);
        step(DOWN);
        use();
        // The gold event pays 200 once; its emptied tile becomes walkable, which is why the hero
        // can then stand at 19,15.
        assertEquals(gold + 200, hero.gold);
        step(DOWN);
        assertAt(19, 15);
        step(UP);
        step(DOWN);
        use();
        assertEquals(gold + 200, hero.gold);
    }

    @Test
    public void lockedDoorOpensOnlyWithTheKey() throws Exception {
        step(UP);
        walk(RIGHT, 4);
        step(DOWN);
        step(RIGHT);
        assertAt(23, 13);
        press(FIRE);
        frames(3);
        // Without the key, event 7 at 24,13 only shows this message and stays 7.
        assertEquals("门锁着,需要钥匙", map.textBox.pendingText);
        playUntilIdle();
        assertEquals(7, event(24, 13));

        step(UP);
        walk(LEFT, 4);
        step(UP);
        use();
        // One key (item 5) opens the door: event 24,13 becomes 1 and the hero walks through to
        // 25,13, where item 6 is found.
        assertEquals(1, hero.inventory.getCountById(5));
        walk(RIGHT, 4);
        step(DOWN);
        step(RIGHT);
        use();
        assertEquals(1, event(24, 13));
        walk(RIGHT, 2);
        assertAt(25, 13);
        use();
        assertEquals(1, hero.inventory.getCountById(6));
    }

    @Test
    public void signShowsItsTextAndStays() throws Exception {
        step(UP);
        walk(RIGHT, 2);
        step(UP);
        press(FIRE);
        frames(3);
        // pendingAction[4] is 2 while the sign's text is shown; afterwards the sign stays event
        // 10, so it can be read again.
        assertEquals(2, map.pendingAction[4]);
        assertEquals(map.textBox.readText("/script/110"), map.textBox.pendingText);
        playUntilIdle();
        assertEquals(0, map.pendingAction[0]);
        assertEquals(10, event(21, 11));
    }

    @Test
    public void doorsTakeTheHeroToTheBattleMapAndBack() throws Exception {
        step(RIGHT);
        walk(DOWN, 7);
        step(LEFT);
        step(DOWN);
        assertAt(19, 20);
        use();
        assertEquals(3, map.mapId);
        // Map 3 places the hero at 7,14 in mode 1, the mode that permits attacks and skills.
        assertAt(7, 14);
        assertEquals(1, hero.mode);
        step(DOWN);
        use();
        assertEquals(1, map.mapId);
        assertAt(19, 20);
        assertEquals(0, hero.mode);
    }

    @Test
    public void elderGivesTheMissionAndPaysWhenItsGoalIsMet() throws Exception {
        // Bag row 1 column 3 holds the mission state, 1 before the elder is spoken to;
        // objectStates[13] starts at 1.
        assertEquals(1, map.bag.cells[1][3]);
        assertEquals(1, map.objectStates[13]);
        step(RIGHT);
        walk(DOWN, 2);
        step(RIGHT);
        step(DOWN);
        assertAt(21, 15);
        press(FIRE);
        frame();
        press(FIRE);
        playUntilIdle();
        assertEquals(2, map.bag.cells[1][3]);

        int gold = hero.gold;
        // Speaking again before the goal is met pays nothing and leaves the state at 2.
        press(FIRE);
        frame();
        press(FIRE);
        playUntilIdle();
        assertEquals(2, map.bag.cells[1][3]);
        assertEquals(gold, hero.gold);

        // Giving the hero item 6 and refreshing objectStates makes entry 13 equal 2, the state in
        // which the elder pays.
        hero.inventory.placeUnit(6, 1);
        map.updateObjectStates();
        assertEquals(2, map.objectStates[13]);
        press(FIRE);
        frame();
        press(FIRE);
        playUntilIdle();
        assertEquals(3, map.bag.cells[1][3]);
        // The reward is 300 gold and skill 2 (stats[25]); the state moves to 3 and
        // objectStates[13] falls to 0.
        assertEquals(gold + 300, hero.gold);
        assertEquals(1, hero.stats[25]);
        assertEquals(0, map.objectStates[13]);
    }
}
