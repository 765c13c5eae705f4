/*
 * Drives the in-game menu, the item shop, the weapon shop and the quick potion keys through
 * simulated key presses on a new game. After each step it checks hero stats, inventory counts,
 * gold, and the menu or UI state numbers. Every menu test starts through openTab, which opens the
 * menu with SOFT_LEFT and moves right to a tab. Every shop test starts through talkTo, which opens
 * a conversation and expects a given script. The walk sequences work because each test begins from
 * the same newGame position.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu's tabs, the item shop, the weapon shop and forge, and the quick potions. */
public class MenuAndShopTest extends GameTestBase {

    /**
     * Runs before each test, so no test sees another test's changes to the hero or the map.
     */
    @Before
    public void start() throws Exception {
        newGame();
    }

    /**
     * Each tab's menu state is ten times its one-based number, so tab 0 gives 10 and tab 4 gives
     * 50. One frame runs before the check.
     */
    private void openTab(int tab) throws Exception {
        press(SOFT_LEFT);
        for (int i = 0; i < tab; i++) {
            press(RIGHT);
        }
        frame();
        assertEquals(10 * (tab + 1), map.menuState);
    }

    /**
     * The first FIRE must open the expected script. The second FIRE advances it, and three frames
     * let the screen that follows come up.
     */
    private void talkTo(int script) throws Exception {
        press(FIRE);
        frame();
        assertEquals(script, map.encounter.activeScript);
        press(FIRE);
        frames(3);
    }

    @Test
    public void attributeAndSkillPointsRaiseTheirStats() throws Exception {
        openTab(0);
        // With no attribute points, choosing the second entry only shows a message, and the menu
        // stays at state 10.
        press(DOWN);
        press(FIRE);
        assertEquals("没有属性点,等待升级吧", text.message);
        assertEquals(10, map.menuState);

        // This reward leaves 3 attribute points in stats[17], enough to test spending one.
        hero.grantReward(game, 100);
        assertEquals(3, hero.stats[17]);
        int attack = hero.stats[3];
        // State 11 is the confirm step. SOFT_LEFT spends one point: points drop from 3 to 2,
        // stats[19] becomes 6 and attack in stats[3] rises by 2.
        press(FIRE);
        assertEquals(11, map.menuState);
        press(SOFT_LEFT);
        assertEquals(10, map.menuState);
        assertEquals(6, hero.stats[19]);
        assertEquals(2, hero.stats[17]);
        assertEquals(attack + 2, hero.stats[3]);

        // UP then RIGHT reaches the skills tab, and DOWN then FIRE opens entry state 21.
        // Confirming moves stats[24] to 2 and uses up the skill points in stats[18].
        press(UP);
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(21, map.menuState);
        press(SOFT_LEFT);
        assertEquals(2, hero.stats[24]);
        assertEquals(0, hero.stats[18]);
        frame();
        // SOFT_RIGHT from a tab closes the whole menu, back to state 0.
        press(SOFT_RIGHT);
        assertEquals(0, map.menuState);
    }

    @Test
    public void itemsAreUsedOrDiscardedAndWeaponsEquippedOrDropped() throws Exception {
        // The setup gives two units of item 1, lowers HP in stats[6] to 10, and adds weapon 2
        // without equipping it.
        hero.inventory.placeUnit(1, 2);
        hero.stats[6] = 10;
        hero.weapons.addUpgrade(2);
        openTab(2);
        press(DOWN);
        // Using item 1 from the items tab (state 31) refills stats[6] to the maximum in stats[7]
        // and leaves one unit.
        press(FIRE);
        assertEquals(31, map.menuState);
        press(FIRE);
        assertEquals(hero.stats[7], hero.stats[6]);
        assertEquals(1, hero.inventory.getCountById(1));
        // This press sequence picks the discard option, which removes the last unit of item 1.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        frame();
        assertEquals(0, hero.inventory.getCountById(1));

        // This moves to the weapons tab, where state 41 is the action list. Equipping sets
        // stats[23] to 1, and attack becomes stats[19] * 2 + 25.
        press(UP);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        assertEquals(41, map.menuState);
        press(FIRE);
        assertEquals(1, hero.stats[23]);
        assertEquals(hero.stats[19] * 2 + 25, hero.stats[3]);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Discarding the equipped weapon is refused with a message. DOWN then FIRE backs out to
        // state 40.
        assertEquals("不能丢弃正在装配的武器!", text.message);
        press(DOWN);
        press(FIRE);
        assertEquals(40, map.menuState);
        // After this drop one weapon row is left, holding id 2, and stats[23] is back to 0.
        press(LEFT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        frame();
        assertEquals(1, hero.weapons.rowCount);
        assertEquals(0, hero.stats[23]);
        assertEquals(2, hero.weapons.cells[0][0]);
    }

    @Test
    public void missionsTabPagesAndSystemTabResumesSavesAndQuits() throws Exception {
        // Mission 1 is marked started so the missions tab has an entry to show.
        map.bag.markStarted(1);
        openTab(4);
        press(DOWN);
        press(RIGHT);
        frame();
        assertEquals(0, map.bag.index);
        // The mission title shown must begin with the same two characters as the text resource for
        // mission 1.
        assertEquals(map.textBox.readText("/missys/1").substring(0, 2), map.bag.title.substring(0, 2));

        // The system tab's first entry resumes play and closes the menu.
        press(UP);
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(0, map.menuState);
        press(SOFT_LEFT);
        press(LEFT);
        press(DOWN);
        // Sub-entries 2 to 5 each switch scene. The expected-scene array is indexed by sub, so its
        // first two values are never read. From scenes 81, 82 and 120, SOFT_RIGHT returns to scene
        // 4 with the menu at state 60. The last entry leads to scene 2 and is not backed out of.
        for (int sub = 2; sub <= 5; sub++) {
            press(DOWN);
            press(FIRE);
            frame();
            assertEquals(new int[] {0, 0, 81, 82, 120, 2}[sub], scene());
            if (sub < 5) {
                press(SOFT_RIGHT);
                assertEquals(4, scene());
                assertEquals(60, map.menuState);
            }
        }
    }

    @Test
    public void itemShopBuysSellsAndRefuses() throws Exception {
        // This walks to the item shop keeper, script 3. The UI states are 1000 for the shop menu,
        // 1100 for the buy list and 1110 for quantity.
        step(UP);
        walk(LEFT, 7);
        walk(UP, 3);
        talkTo(3);
        assertEquals(1000, map.uiState);
        press(FIRE);
        assertEquals(1100, map.uiState);
        press(FIRE);
        assertEquals(1110, map.uiState);
        // RIGHT raises the quantity to 2, so SOFT_LEFT buys two at 90 each: 500 - 180 leaves 320
        // gold.
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(500 - 2 * 90, hero.gold);
        assertEquals(2, hero.inventory.getCountById(1));
        frame();

        // With 50 gold the purchase is refused. Gold is unchanged and the quantity screen stays
        // open.
        hero.gold = 50;
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals("您的钱不够", text.message);
        assertEquals(50, hero.gold);
        assertEquals(1110, map.uiState);

        // This backs out to the shop menu and opens the sell list (1200). Selling one unit of item
        // 1 returns 45, half its 90 price.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(1200, map.uiState);
        press(FIRE);
        press(LEFT);
        press(SOFT_LEFT);
        assertEquals(50 + 45, hero.gold);
        assertEquals(1, hero.inventory.getCountById(1));
        frame();

        // Selecting item 5 gives the refusal message and keeps the sell list. Two SOFT_RIGHT
        // presses then leave the shop, back to uiState 0.
        hero.inventory.placeUnit(5, 1);
        press(RIGHT);
        press(FIRE);
        assertEquals("这是任务物品,不能买卖!", text.message);
        assertEquals(1200, map.uiState);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, map.uiState);
    }

    @Test
    public void weaponShopSellsAndForges() throws Exception {
        // This walks to the weapon shop, script 4. The hero holds weapon 2, has stats[23] set to
        // 1, and carries one unit of item 7 for forging.
        step(UP);
        walk(RIGHT, 4);
        walk(UP, 3);
        step(RIGHT);
        step(UP);
        hero.weapons.addUpgrade(2);
        hero.stats[23] = 1;
        hero.inventory.placeUnit(7, 1);
        talkTo(4);
        assertEquals(2000, map.uiState);

        press(FIRE);
        press(FIRE);
        assertEquals(2110, map.uiState);
        // The sale adds 20 gold, leaves weapon 2 in the first row and puts stats[23] back to 0.
        // The next FIRE shows the equipped-weapon refusal.
        press(SOFT_LEFT);
        assertEquals(500 + 20, hero.gold);
        assertEquals(0, hero.stats[23]);
        assertEquals(2, hero.weapons.cells[0][0]);
        press(FIRE);
        assertEquals("不能卖出已经装备的武器", text.message);
        press(SOFT_RIGHT);

        // Forging costs 200 gold, so 199 is refused with a message and the shop menu (2000) stays.
        hero.gold = 199;
        press(DOWN);
        press(FIRE);
        assertEquals("金不足,锻造一次需要200金", text.message);
        assertEquals(2000, map.uiState);

        // With 250 gold, forging leaves 50 and uses up item 7. It sets cells[0][8] to 1 and raises
        // cells[0][3] by at least 6, and that column is added into attack.
        hero.gold = 250;
        press(FIRE);
        press(FIRE);
        assertEquals(2210, map.uiState);
        press(FIRE);
        press(SOFT_LEFT);
        frame();
        assertEquals(50, hero.gold);
        assertEquals(0, hero.inventory.getCountById(7));
        assertEquals(1, hero.weapons.cells[0][8]);
        assertTrue(hero.weapons.cells[0][3] >= 6);
        assertEquals(hero.stats[19] * 2 + 25 + hero.weapons.cells[0][3], hero.stats[3]);
    }

    @Test
    public void quickPotionsHealOrSayWhyNot() throws Exception {
        // KEY_STAR uses healing item 1 and KEY_POUND uses item 2 to refill stats[12] up to
        // stats[13]. Each key shows a message instead when the stat is already full or no item is
        // held.
        press(Canvas.KEY_STAR);
        assertEquals("你不需要治疗", text.message);
        hero.stats[6] = 20;
        press(Canvas.KEY_STAR);
        assertEquals("没有治伤药了!", text.message);
        hero.inventory.placeUnit(1, 1);
        press(Canvas.KEY_STAR);
        assertEquals(hero.stats[7], hero.stats[6]);
        assertEquals(0, hero.inventory.getCountById(1));

        press(Canvas.KEY_POUND);
        assertEquals("你的内力是满的", text.message);
        hero.stats[12] = 0;
        press(Canvas.KEY_POUND);
        assertEquals("没有恢复内力的药了!", text.message);
        hero.inventory.placeUnit(2, 1);
        press(Canvas.KEY_POUND);
        assertEquals(hero.stats[13], hero.stats[12]);
        frame();
    }
}
