/*
 * Exercises the SMS shop, the story lock, the revive offer, pause, and the granting of paid
 * rewards. send presses FIRE, then polls game.messageKind up to 100 times, 20 ms apart, because
 * the payment answer can arrive after the press. It then expects the send screen, scene 9. paid
 * instead writes the private pendingAction, lastScene and scene fields by reflection and sets
 * messageKind to 1, so a single FIRE applies the reward. A refused send leaves messageKind at 2.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The SMS offers, all refused by the payment stand-in; pause; game over. */
public class PaidOffersTest extends GameTestBase {

    @Before
    public void start() throws Exception {
        newGame();
    }

    /** FIRE sends; waits for the payment answer on the send screen. */
    private void send() throws Exception {
        press(FIRE);
        for (int i = 0; i < 100 && game.messageKind == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(9, scene());
        frame();
    }

    /** A test's own stand-in for a paid send: the result the send screen reads. */
    private void paid(int reward) throws Exception {
        set(game, "pendingAction", new Integer(reward));
        set(game, "lastScene", new Short((short) 4));
        set(game, "scene", new Short((short) 9));
        game.messageKind = 1;
        press(FIRE);
    }

    /**
     * Walks from the start to tile (18, 15) and presses FIRE on the lock, which takes the game to
     * phase 11, the offer screen.
     */
    private void faceStoryLock() throws Exception {
        step(LEFT);
        walk(DOWN, 2);
        step(LEFT);
        assertAt(18, 15);
        press(FIRE);
        frames(2);
        assertEquals(11, game.phase);
    }

    @Test
    public void smsShopSendsAreRefusedAndBoughtUnlocksAreNotSoldAgain() throws Exception {
        int gold = hero.gold;
        // SOFT_RIGHT opens the SMS shop at phase 30. Three DOWN presses leave shopCursor at 2.
        press(SOFT_RIGHT);
        assertEquals(30, game.phase);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(2, game.shopCursor);
        press(UP);
        press(UP);
        frame();
        // FIRE on the first offer opens its page (phase 31), and SOFT_RIGHT returns to play (phase
        // 2).
        press(FIRE);
        assertEquals(31, game.phase);
        frame();
        press(SOFT_RIGHT);
        assertEquals(2, game.phase);

        // A refused send leaves messageKind at 2. FIRE then returns to scene 4 and phase 2, with
        // gold unchanged.
        press(SOFT_RIGHT);
        press(FIRE);
        send();
        assertEquals(2, game.messageKind);
        press(FIRE);
        assertEquals(4, scene());
        assertEquals(2, game.phase);
        assertEquals(gold, hero.gold);

        // Flags 2 and 3 are the ones set by rewards 4 and 5. With both set, those offers show a
        // message instead of sending, and the shop stays at phase 30.
        game.saveData.flags[2] = 1;
        game.saveData.flags[3] = 1;
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals("你已经解除等级限制了", text.message);
        press(DOWN);
        press(FIRE);
        assertEquals("你已经开通双倍经验了", text.message);
        assertEquals(30, game.phase);
        frame();
        press(SOFT_RIGHT);
        assertEquals(2, game.phase);
    }

    @Test
    public void storyLockOfferRefusedKeepsTheWayLocked() throws Exception {
        // After the refusal, the lock tile mapData[3][15][17] keeps the value 9 and flags[1] stays
        // 0. Facing the lock again reopens the offer, and SOFT_RIGHT from it reaches scene 2.
        faceStoryLock();
        frame();
        send();
        press(FIRE);
        assertEquals(2, game.phase);
        assertEquals(9, map.mapData[3][15][17]);
        assertEquals(0, game.saveData.flags[1]);

        press(FIRE);
        frames(2);
        assertEquals(11, game.phase);
        press(SOFT_RIGHT);
        assertEquals(2, scene());
    }

    @Test
    public void reviveOfferRefusedEndsInGameOver() throws Exception {
        // HP is set to 1, then up to 600 frames run in the field until the hero dies (phase 12,
        // stats[5] at 0). Refusing the revive leads to scene 124, then to scene 2.
        walkToField();
        hero.stats[6] = 1;
        for (int i = 0; i < 600 && game.phase != 12; i++) {
            frame();
        }
        assertEquals(12, game.phase);
        assertEquals(0, hero.stats[5]);
        send();
        press(FIRE);
        assertEquals(124, scene());
        frame();
        press(FIRE);
        assertEquals(2, scene());
    }

    @Test
    public void pauseClearsHeldKeysAndFireResumes() throws Exception {
        // This reads the private sound field. hideNotify must switch to scene 9, clear upHeld and
        // stop the player. FIRE then restarts the music and play, and the hero is still at (19,
        // 13) because the held UP was cleared.
        MusicManager sound = (MusicManager) get(game, "sound");
        assertEquals(Player.STARTED, sound.player.player.getState());
        game.keyPressed(UP);
        game.hideNotify();
        assertEquals(9, scene());
        assertEquals(0, game.upHeld);
        assertTrue(sound.player.player.getState() != Player.STARTED);
        frame();
        press(FIRE);
        assertEquals(Player.STARTED, sound.player.player.getState());
        assertEquals(4, scene());
        assertEquals(2, game.phase);
        assertEquals(0, game.busy);
        frame();
        assertAt(19, 13);
    }

    @Test
    public void paidRewardsAreGrantedAndUnlocksPersist() throws Exception {
        // Reward 1 lifts the lock: it sets flags[1] and turns the tile to 1. Reward 2 adds 3000
        // gold. Reward 3, given after takeDamage sets status[11], revives the hero with full HP,
        // clears status[11] and adds 200 more gold, 3200 in all.
        faceStoryLock();
        paid(1);
        assertEquals(1, game.saveData.flags[1]);
        assertEquals(1, map.mapData[3][15][17]);
        assertEquals(2, game.phase);

        int gold = hero.gold;
        paid(2);
        assertEquals(gold + 3000, hero.gold);

        hero.takeDamage(1000);
        assertEquals(1, hero.status[11]);
        paid(3);
        assertEquals(1, hero.stats[5]);
        assertEquals(0, hero.status[11]);
        assertEquals(hero.stats[7], hero.stats[6]);
        assertEquals(gold + 3200, hero.gold);

        // Reward 4 lets the level rise past levelCap. Reward 5 doubles experience, so a grant of
        // 10 adds 20.
        paid(4);
        hero.stats[14] = GameConstants.levelCap;
        hero.stats[16] = GameConstants.levelCap * 100;
        hero.grantReward(game, hero.stats[16]);
        assertEquals(GameConstants.levelCap + 1, hero.stats[14]);

        paid(5);
        int exp = hero.stats[15];
        hero.grantReward(game, 10);
        assertEquals(exp + 20, hero.stats[15]);

        // A new GameCanvas reads the stored save, so the three flags prove the unlocks were
        // written out.
        ByteTable saved = new GameCanvas(gts).saveData;
        assertEquals(1, saved.flags[1]);
        assertEquals(1, saved.flags[2]);
        assertEquals(1, saved.flags[3]);
    }
}
