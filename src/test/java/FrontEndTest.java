/*
 * Screens before play, driven by key presses and read through GameTestBase's reflection helpers:
 * title soft keys set the music volume and open the intro (scene 1), which becomes the main menu
 * (scene 2) after 42 frames. The menu wraps over six entries, its last one ending the MIDlet, and
 * help (5), about (6), volume (7) and the load list (110, 111) are each opened from it and left
 * with the right soft key. Each test begins on the title after one frame.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** The title, intro, main menu, help, about, volume and load screens, driven by keys. */
public class FrontEndTest extends GameTestBase {
    /**
     * Read from the canvas's private sound field; tests compare its volume and player.
     */
    private MusicManager sound;

    @Before
    public void start() throws Exception {
        startGame();
        sound = (MusicManager) get(game, "sound");
        frame();
    }

    private void toMenu() throws Exception {
        // The intro is still scene 1 after 40 frames and the menu after 42, so 42 frames are
        // needed.
        press(FIRE);
        frames(42);
        assertEquals(2, scene());
    }

    /**
     * Moves right from entry 0 index times, then FIRE and one frame so the chosen screen is drawn.
     */
    private void openMenuEntry(int index) throws Exception {
        toMenu();
        for (int i = 0; i < index; i++) {
            press(RIGHT);
        }
        press(FIRE);
        frame();
    }

    @Test
    public void titleSoftKeysChooseSoundAndGoToTheIntro() throws Exception {
        // The right soft key starts the intro with the volume at 0, the left one with it at 5.
        press(SOFT_RIGHT);
        assertEquals(0, sound.volume);
        assertEquals(1, scene());

        set(game, "scene", new Short((short) 0));
        press(SOFT_LEFT);
        assertEquals(5, sound.volume);
        assertEquals(1, scene());
    }

    @Test
    public void introShowsThreeFramesThenTheMenu() throws Exception {
        press(FIRE);
        frames(40);
        assertEquals(1, scene());
        frames(2);
        assertEquals(2, scene());
    }

    @Test
    public void mainMenuWrapsAndExitEndsTheMidlet() throws Exception {
        toMenu();
        // LEFT from entry 0 wraps to 5, showing six entries; entry 5 is the one that ends the
        // MIDlet.
        press(LEFT);
        assertEquals(5, get(game, "menuIndex"));
        press(RIGHT);
        assertEquals(0, get(game, "menuIndex"));
        press(LEFT);
        press(FIRE);
        assertEquals(1, game.busy);
        // The emulator's MIDlet keeps a private destroyed flag, read here by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(gts));
    }

    @Test
    public void helpScrollsAndAboutShowsItsText() throws Exception {
        openMenuEntry(3);
        assertEquals(5, scene());
        assertTrue(text.helpText.length() > 0);
        // Each arrow key moves scrollOffset by one line: two downs give 2, one up gives 1.
        press(DOWN);
        press(DOWN);
        frame();
        assertEquals(2, get(text, "scrollOffset"));
        press(UP);
        frame();
        assertEquals(1, get(text, "scrollOffset"));
        press(SOFT_RIGHT);
        assertEquals(2, scene());

        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        press(FIRE);
        frame();
        assertEquals(6, scene());
        assertTrue(text.aboutText.length() > 0);
        press(SOFT_RIGHT);
        assertEquals(2, scene());
    }

    @Test
    public void volumeStaysWithinRangeAndRestartsTheMusic() throws Exception {
        openMenuEntry(2);
        assertEquals(7, scene());
        // Each volume change is expected to replace the SoundPlayer, so the old one is kept for
        // comparison.
        SoundPlayer before = sound.player;
        press(LEFT);
        assertEquals(4, sound.volume);
        assertNotSame(before, sound.player);
        // Six more lefts from 4 stop at 0 and seven rights stop at 5, so the volume is clamped to
        // 0-5.
        for (int i = 0; i < 6; i++) {
            press(LEFT);
        }
        assertEquals(0, sound.volume);
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
        }
        assertEquals(5, sound.volume);
        frame();
        press(SOFT_RIGHT);
        assertEquals(2, scene());
    }

    @Test
    public void loadListKeepsToThreeSlotsAndRefusesAnEmptySlot() throws Exception {
        openMenuEntry(1);
        assertEquals(110, scene());
        // UP on slot 0 stays at 0 and three downs stop at slot 2.
        press(UP);
        assertEquals(0, game.slotIndex);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        assertEquals(2, game.slotIndex);
        // FIRE on slot 2 opens scene 111; the test expects that slot to be empty, so FIRE there
        // returns to the list.
        press(FIRE);
        frame();
        assertEquals(111, scene());
        press(FIRE);
        frame();
        assertEquals(110, scene());
        press(SOFT_RIGHT);
        assertEquals(2, scene());
    }
}
