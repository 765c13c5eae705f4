/*
 * Checks two start-up cases. After showGame and pauseApp, the display must still show the game
 * canvas on title scene 0. splitText on text with no separators must return 0 and leave the whole
 * text as the single part.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void exitGameShowsTheGameCanvasOnTheTitle() throws Exception {
        startGame();
        gts.showGame();
        // The display may switch to the game after showGame returns, so this polls up to 100
        // times, 20 ms apart.
        for (int i = 0; i < 100 && Display.getDisplay(gts).getCurrent() != game; i++) {
            Thread.sleep(20);
        }
        gts.pauseApp();
        assertSame(game, Display.getDisplay(gts).getCurrent());
        assertEquals(0, scene());
    }

    @Test
    public void aTextWithoutSeparatorsSplitsIntoOneEntry() throws Exception {
        startGame();
        assertEquals(0, text.splitText("one"));
        assertArrayEquals(new String[] {"one"}, text.parts);
    }
}
