/*
 * Shared setup for the game tests: setUpDevice builds, once per class, a headless MicroEmulator
 * device with a 240x320 display and an in-memory record store. startGame writes the state a passed
 * splash leaves into GameCanvas statics, seeds the game's random, creates a GTS, resets it and
 * picks up its canvas and text box. No loop thread runs, so the game only advances when a test
 * calls keyPressed, keyReleased or frame, the last of which stands in for one loop turn. Private
 * fields and methods are reached by name through the reflection helpers at the end.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Shared setup: a headless MicroEmulator device with an in-memory record store, and the game
 * started behind the splash check, the way a passed splash leaves GameCanvas and calls exitGame.
 */
@RunWith(MidletRunner.class)
public abstract class GameTestBase {
    /**
     * Key codes passed straight to keyPressed and keyReleased; the tests also pass Canvas.KEY_NUM
     * digits.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set by setUpDevice and shared by all tests of the class.
     */
    protected static Common common;
    protected GTS gts;
    protected GameCanvas game;
    protected GameConstants hero;
    protected MapScene map;
    protected TextBox text;
    /**
     * Offscreen surface, the same size as the display rectangle, that each frame paints into;
     * nothing reads it back.
     */
    private final Graphics screen = Image.createImage(240, 320).getGraphics();

    @BeforeClass
    public static void setUpDevice() throws Exception {
        // Minimal emulator context with no window, in which platformRequest always returns false.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources load relative to the class of the MIDlet that MIDletBridge holds as
                // current.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // Saves stay in memory, so they never touch disk and last only as long as the JVM.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(context, DeviceImpl.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        ((J2SEDeviceDisplay) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        DeviceFactory.setDevice(device);
        common.setDevice(device);
    }

    /** The state a passed splash leaves: stage 2, the splash clock run out, checks 0-2 agreeing. */
    protected static void passSplash() throws Exception {
        // Stage 2 and an elapsed time of 2048 ms; the same 2048 is subtracted from each check word
        // below.
        setStatic("stage", new Integer(2));
        setStatic("elapsedMillis", new Long(2048L));
        String[] table = (String[]) getStatic("stringTable");
        // Pairs of a stringTable index and a check word number. Example for i = 1: stringTable[14]
        // becomes "test entry 1" and checkWord14 becomes hashString("test entry 1") - 2048.
        int[][] checks = {{0, 0}, {14, 14}, {2, 2}};
        Method hash = GameCanvas.class.getDeclaredMethod("hashString", new Class[] {String.class});
        hash.setAccessible(true);
        for (int i = 0; i < checks.length; i++) {
            String word = "test entry " + i;
            table[checks[i][0]] = word;
            // The subtraction is done in long and cast back, which wraps exactly like int
            // subtraction.
            long value = ((Integer) hash.invoke(null, new Object[] {word})).intValue() - 2048L;
            setStatic("checkWord" + checks[i][1], new Integer((int) value));
        }
    }

    /** Starts the game where the splash's exitGame would: a new GTS, its canvas, no loop thread. */
    protected void startGame() throws Exception {
        passSplash();
        // A fixed seed makes the game's random rolls repeat from run to run.
        GameCanvas.random = new Random(7);
        gts = new GTS();
        // GameCanvas's static app field must hold this GTS before resetGame runs.
        setStatic("app", gts);
        gts.resetGame();
        game = (GameCanvas) get(gts, "canvas");
        text = (TextBox) get(game, "text");
    }

    /** From the title through the main menu's new game to map 1, with its entry script run. */
    protected void newGame() throws Exception {
        startGame();
        // FIRE leaves the title, 42 frames end the intro, and FIRE on menu entry 0 starts the new
        // game.
        press(FIRE);
        frames(42);
        press(FIRE);
        playUntilIdle();
        map = game.battle;
        hero = map.player;
    }

    /** Frames until loading, scripts and pending actions are over. */
    protected void playUntilIdle() throws Exception {
        // Stops when the game is in phase 2 with no active script and no pending action, or after
        // 200 frames; the extra frame after the loop lets the final state be drawn.
        for (int i = 0; i < 200 && (game.phase != 2 || game.battle.encounter.activeScript > 0
                || game.battle.pendingAction[0] > 0); i++) {
            frame();
        }
        frame();
    }

    /** Holds a key for one frame, then lets go. */
    protected void step(int keyCode) throws Exception {
        // The key is held through one frame, then released before a second frame, so each call
        // gives at most one step or turn.
        game.keyPressed(keyCode);
        frame();
        game.keyReleased(keyCode);
        frame();
    }

    protected void walk(int keyCode, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            step(keyCode);
        }
    }

    /** From the start on map 1 through the south door to the battle map 3. */
    protected void walkToField() throws Exception {
        // From 19,13: right to 20,13, down seven tiles to 20,20, left to 19,20, then DOWN only
        // turns to face the door below, which FIRE uses.
        step(RIGHT);
        walk(DOWN, 7);
        step(LEFT);
        step(DOWN);
        press(FIRE);
        playUntilIdle();
        org.junit.Assert.assertEquals(3, game.battle.mapId);
    }

    protected void assertAt(int x, int y) {
        // Compared as "x,y" strings so a failure shows both coordinates at once.
        org.junit.Assert.assertEquals(x + "," + y, hero.stats[1] + "," + hero.stats[2]);
    }

    protected void press(int keyCode) {
        // No frame runs between press and release, so only what the two handlers do at once takes
        // effect; callers run frames themselves.
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    /** One turn of the game loop (GameCanvas.run) and a paint of the screen. */
    protected void frame() throws Exception {
        set(game, "sceneTicks", new Integer(((Integer) get(game, "sceneTicks")).intValue() + 1));
        if (scene() == 4) {
            call(game, "updateLevel");
        }
        game.paint(screen);
    }

    protected void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    protected int scene() throws Exception {
        // The scene field is a short, boxed here as a Short.
        return ((Short) get(game, "scene")).intValue();
    }

    protected static Object getStatic(String name) throws Exception {
        return field(GameCanvas.class, name).get(null);
    }

    protected static void setStatic(String name, Object value) throws Exception {
        field(GameCanvas.class, name).set(null, value);
    }

    protected static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    protected static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        return method.invoke(target, new Object[0]);
    }

    private static Field field(Class type, String name) throws Exception {
        // getDeclaredField searches only the given class, so get and set find only fields declared
        // on the target's own runtime class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
