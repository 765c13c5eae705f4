/*
 * Fights on the battle map 3, reached through GameTestBase helpers: each test starts a new game,
 * and toField walks to map 3 and keeps its mob table, after which frames run until a monster
 * stands beside the hero. The tests check that monsters hurt the hero, that FIRE damages the faced
 * monster and its death pays statTable column 7 as experience, that skills refuse without level,
 * cooldown or inner power, and that grantReward levels up to levelCap.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Fighting on the battle map 3: monsters, attacks, skills, experience and levels. */
public class CombatTest extends GameTestBase {
    /**
     * Row table of map 3, set only by toField; null in tests that never walk there.
     */
    private MobController mobs;

    @Before
    public void start() throws Exception {
        newGame();
    }

    private void toField() throws Exception {
        walkToField();
        mobs = map.npcScripts[3];
    }

    /**
     * First row from 1 with column 6 equal to 1, kind 4 and a Manhattan distance of 1 from the
     * hero, or -1. Example: hero at 7,14 and mob at 7,15 gives 0 + 1 = 1 and matches, while a
     * diagonal mob at 8,15 gives 2.
     */
    private int adjacentMonster() {
        for (int i = 1; i < mobs.rowCount; i++) {
            if (mobs.cells[i][6] == 1 && mobs.getKind(i) == 4
                    && Math.abs(mobs.cells[i][1] - hero.stats[1]) + Math.abs(mobs.cells[i][2] - hero.stats[2]) == 1) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void monstersCloseInAndHitTheHero() throws Exception {
        toField();
        int hp = hero.stats[6];
        // The 600-frame cap makes a monster that never strikes fail the assert instead of hanging.
        for (int i = 0; i < 600 && hero.stats[6] == hp; i++) {
            frame();
        }
        assertTrue(hero.stats[6] < hp);
        assertEquals(1, hero.status[13]);
        // takeDamage stores the damage left after defence in status[14], which here equals the HP
        // lost.
        assertEquals(hp - hero.stats[6], hero.status[14]);
        assertTrue(adjacentMonster() > 0);
    }

    @Test
    public void fireHitsTheFacedMonsterWhoseDeathGivesExperience() throws Exception {
        toField();
        int mob = -1;
        for (int i = 0; i < 600 && mob < 0; i++) {
            frame();
            mob = adjacentMonster();
        }
        assertTrue(mob > 0);
        int dx = mobs.cells[mob][1] - hero.stats[1];
        int dy = mobs.cells[mob][2] - hero.stats[2];
        // The mob's tile is taken in layer 1, so step only turns the hero toward it.
        step(dy < 0 ? UP : dy > 0 ? DOWN : dx < 0 ? LEFT : RIGHT);
        int hp = mobs.cells[mob][5];
        // FIRE stays pressed until after the kill, and pressFire's damage lands through a trap
        // that strike places in layer 4, so it can take several frames.
        game.keyPressed(FIRE);
        for (int i = 0; i < 30 && mobs.cells[mob][5] == hp; i++) {
            frame();
        }
        assertTrue(mobs.cells[mob][5] < hp);

        mobs.cells[mob][5] = 1;
        for (int i = 0; i < 30 && hero.stats[15] == 0; i++) {
            frame();
        }
        game.keyReleased(FIRE);
        // Holds only while the reward stays under the 100 needed for level 2 and the flags[3]
        // doubling is off; otherwise grantReward would change stats[15].
        assertEquals(MobController.statTable[mobs.cells[mob][0]][7], hero.stats[15]);
        frames(6);
        assertTrue(mobs.cells[mob][6] == 0 || mobs.cells[mob][0] == 1);
    }

    @Test
    public void skillsNeedTheirLevelCooldownAndInnerPower() throws Exception {
        // Still on map 1, where mode is 0, so performAction returns before taking any power.
        int power = hero.stats[12];
        press(Canvas.KEY_NUM1);
        assertEquals(power, hero.stats[12]);

        toField();
        press(Canvas.KEY_NUM1);
        // Skill 1 costs 5 * 1 power and sets cooldown row 1's 20; the hero stands at 7,14 facing
        // down, so k = 1..3 strikes x 7, y 15 to 17.
        assertEquals(power - 5, hero.stats[12]);
        assertEquals(20, hero.cooldowns[0][1]);
        for (int k = 1; k <= 3; k++) {
            assertTrue(map.mapData[4][14 + k][7] > 0);
        }
        press(Canvas.KEY_NUM1);
        assertEquals(power - 5, hero.stats[12]);
        frames(20);
        assertEquals(0, hero.cooldowns[0][1]);

        // KEY_NUM3 reaches skill 2, refused while stats[25] is 0; once learned it costs 10 and
        // sets a cooldown of 40.
        press(Canvas.KEY_NUM3);
        assertEquals(power - 5, hero.stats[12]);
        hero.stats[25] = 1;
        press(Canvas.KEY_NUM3);
        assertEquals(power - 15, hero.stats[12]);
        assertEquals(40, hero.cooldowns[0][2]);

        // 4 is below the 5 that skill 1 needs, so nothing is spent and no cooldown starts.
        hero.stats[12] = 4;
        press(Canvas.KEY_NUM1);
        assertEquals(4, hero.stats[12]);
        assertEquals(0, hero.cooldowns[0][1]);
    }

    @Test
    public void experienceLevelsTheHeroUpToTheCap() throws Exception {
        // 130 exceeds the 100 needed: 30 carries over, the level becomes 2, the next threshold 2 *
        // 100 = 200, with 3 attribute points and 1 skill point added.
        hero.grantReward(game, 130);
        assertEquals(2, hero.stats[14]);
        assertEquals(30, hero.stats[15]);
        assertEquals(200, hero.stats[16]);
        assertEquals(3, hero.stats[17]);
        assertEquals(1, hero.stats[18]);

        hero.stats[14] = GameConstants.levelCap;
        hero.stats[16] = GameConstants.levelCap * 100;
        // At the cap with flags[2] unset, the surplus is dropped and stats[15] is clamped to
        // stats[16].
        hero.grantReward(game, 5000);
        assertEquals(GameConstants.levelCap, hero.stats[14]);
        assertEquals(hero.stats[16], hero.stats[15]);
    }
}
