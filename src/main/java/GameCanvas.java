/*
 * Runs a MIDP game inside one full-screen canvas, in two stages that the static `stage` counter
 * separates. In the first stage, the canvas decrypts a bundled resource into a table of numbers
 * and a splash image. It shows the splash for a fixed count of visible frames and then hands
 * control to the MIDlet. In the second stage, `scene` selects the screen and `phase` selects the
 * step inside map play (scene 4). `keyPressed` changes these values, the `run` loop advances them
 * every frame through `updateLevel`, and `paint` draws whatever they currently select. Purchases
 * run on worker threads that report through `messageKind` and `pendingAction`. Progress is kept in
 * RMS record stores: a summary record plus three full save slots.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is both the `Runnable` of its own frame loop and the key handler. Its `int` and
 * `short` fields are the state that input, timing and drawing share.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // 主MIDlet
    private GTS gameMidlet;
    /**
     * Default size, used when /SYS/def.pp names no known size. `configureScreen` may replace it
     * before `UiRenderer` is built with these values.
     */
    public int screenWidth = 240;   // 屏幕宽度
    public int screenHeight = 320;   // 屏幕高度
    /**
     * Counts splash paints that have decoded a `stringTable` entry. It stops at 20, which is the
     * table's length.
     */
    private int paintCount=0;
    
    // 主循环每帧毫秒数
    private int frameDelay = 50;
    
    // 软键码
    private int softKeyLeft = -6; 
    /**
     * The right soft key is compared against both this code and `altSoftKeyRight`. The left soft
     * key is compared against both its code and `altSoftKeyLeft`.
     */
    private int softKeyRight = -7;
    /**
     * These alternates are checked in addition to the configured codes, whatever device profile
     * `configureScreen` selects.
     */
    private int altSoftKeyLeft = -21;
    private int altSoftKeyRight = -22;

    // 暂停标志
    public 	byte  busy = 0;
    
    // 主线程
    private volatile Thread loopThread = null;
    /**
     * The splash frame length in ms. The splash loop sleeps out the rest of each frame and adds
     * this amount to `elapsedMillis`, however long the frame really took.
     */
    private  int frameMillis;
    /**
     * The splash runs until `elapsedMillis` reaches this value. With 64 ms frames and 2048 ms,
     * that is 32 visible frames.
     */
    private  long runMillis;
    /**
     * This is static, so the integrity checks can read it after the splash. It counts nominal
     * splash time only, never wall-clock time.
     */
    private  static  long elapsedMillis = 0;

    
    // 各功能界面
    private int stepCount = 0;
    /**
     * Reset on entering scenes 0, 1 and 2, and on starting a level. `drawIntro` uses it as a frame
     * clock.
     */
    private int sceneTicks = 0; 
    private int menuIndex = 0;
    /**
     * `menuIndex` runs from 0 to this value, inclusive, and wraps at both ends. It must match the
     * six cases in `confirm` and `drawMenu`.
     */
    private int maxMenuIndex = 5;
    /**
     * Each held flag is 1 from key press until key release. `updateLevel` reads them every frame,
     * so movement continues while a key is held.
     */
    public int fireHeld = 0;
    public int upHeld = 0;
    public int rightHeld = 0;
    public int downHeld = 0;
    public int leftHeld = 0;

    /**
     * Read by `keyPressed`, `run` and `paint` to choose behaviour. Write it only through
     * `setScene`, so that each scene's entry effects run.
     */
    private  short scene = 0;
    /**
     * The scene to return to when scene 9 is confirmed.
     */
    private  short lastScene = 0;
    /**
     * Sub-state of scene 4: 1 is loading, 2 is free play, 11 and 12 are purchase offers, 23 is
     * waiting for a send, and 30 to 33 are the shop and its offers.
     */
    public 	short		phase = 1;			// loading
    /**
     * The phase that loading switches to once both loading counters reach 50.
     */
    public 	short		nextPhase = 2;
    /**
     * Loading counter that climbs by one per frame toward `screen.loadProgress`. The bar draws it
     * doubled, so 50 fills 100 pixels.
     */
    public int progress = 0;
    private TextBox  text;
    public MapScene battle;
    private UiRenderer screen;
    private MusicManager sound;
    public  ByteTable  saveData;
    private PayRecord config;
    
    /**
     * Chooses which reward `runPendingAction` grants after a successful send. It is set together
     * with phase 23, just before the purchase thread starts.
     */
    public  int pendingAction = 0;
    /**
     * Shop cursor, 0 to 2. It is only moved while `phase` is 30.
     */
    public  int shopCursor = 0;
    /**
     * 0 while no result has come back yet, 1 after a successful send, 2 after a failed or
     * cancelled send.
     */
    public  int messageKind = 0;
    /**
     * Selected save slot, 0 to 2. Slot record stores are indexed by `slotIndex + 1`.
     */
    public  int slotIndex = 0;
    
    // 存档记录名
    public String[] recordNames = {"HS_HEAD", "HS_SAVE1", "HS_SAVE2", "HS_SAVE3"};
    
    //游戏启动画面
    private static byte[] data = new byte[1946];
    /**
     * Twenty numbers parsed from the payload, stored as decimal text. `paint` rewrites each entry
     * through `decodeString` during the splash.
     */
    private static String[] stringTable = new String[20];
    /**
     * 0 during the splash. The splash loop raises it to 1, and the first `hideNotify` after that
     * raises it to 2. Pausing on hide only happens from 2 on.
     */
    private static  int stage = 0;
    private Image splash;
    /**
     * The first byte of the encrypted buffer must equal this, or decryption is refused.
     */
    private byte magicByte = (byte)2;
    
	/**
	 * Created once in the static initializer and shared by `randomBelow` and `randomRange`.
	 */
	public static 	Random 	random;

	/**
	 * Stored by the splash constructor. It is used for the `Display` and for ending or handing
	 * over the application.
	 */
	private static MIDlet app = null;
	
	/**
	 * Sets up the main game. `text` must exist before `configureScreen` reads the device file
	 * through it. `config` must exist before `loadMenuText` writes into it. `UiRenderer` is built
	 * only after the screen size is settled. `saveData` must exist before `loadProgress` fills it.
	 */
	public GameCanvas(GTS gameMidlet) {
		setFullScreenMode(true);
		this.gameMidlet = gameMidlet;
		text = new TextBox();
		text.loadLists();
		configureScreen();
		config = new PayRecord();
		loadMenuText();
		loadTextResources();
		sound = new MusicManager();
		sound.playTitle();
		screen = new UiRenderer(screenWidth, screenHeight);
		screen.loadStage(0);
		saveData = new ByteTable();
		loadProgress();
		setScene((short) 0);
	}
	
	/**
	 * Sets up the splash. 2048 ms of 64 ms frames gives 32 visible frames. The static
	 * `elapsedMillis` is reset so the splash always runs its full length.
	 */
	public GameCanvas(MIDlet midlet, int i) {
        frameMillis = 64;
        runMillis = 2048L;
        elapsedMillis = 0L;
        app = midlet;
        loadResources();
        setFullScreenMode(true);
         Display.getDisplay(app).setCurrent(this);
	}
	
    /**
     * Starts a thread on `run`. While `stage` is still below 1, that thread runs the splash
     * branch.
     */
    public void launch() {
        (new Thread(this)).start();
    }

    /**
     * Decrypts the payload and splits it. Bytes 0 to 79 hold twenty big-endian ints, and the image
     * starts at byte 80. If decryption failed and returned null, the first index throws, and the
     * catch ends the MIDlet.
     */
    private void loadResources() {
        try {
            data = loadEncryptedData();
            int off = 0;
            for(int i = 0; i < stringTable.length; i++) {
                // Packs four bytes big-endian into an int and keeps its decimal text. For example,
                // bytes 0,0,1,2 give 258, stored as "258".
                stringTable[i] = (new StringBuffer()).append("").append((data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff).toString();
				off += 4;
			}
            // 80 is 20 entries times 4 bytes, so the image bytes follow the number table directly.
            splash = Image.createImage(data, 80, data.length - 80);
            // The payload is no longer needed once the table and image have been taken from it.
            data = null;
           	if(splash == null) {
                app.notifyDestroyed();
            }
		} 
		catch(Exception e) {
            data = null;
            app.notifyDestroyed();
		}
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings. Each string must yield at least 8
     * bytes from `getBytes`, or `arraycopy` throws. Any failure turns into a null return.
     */
    private byte[] loadEncryptedData() {
        try {
            byte keypart[] = new byte[16];
            System.arraycopy(decodeString("2h57g>f2").getBytes(), 0, keypart, 0, 8);
            System.arraycopy(decodeString("b336bb25").getBytes(), 0, keypart, 8, 8);
            return decryptData(keypart, data);
		} 
		catch(Exception exception) {
            return null;
		}
    }

    /**
     * Decrypts a buffer laid out as: one magic byte, seven header bytes, then an RC4 body. The RC4
     * key is SHA-1 over header bytes 1 to 7 plus the key. The decrypted body ends in a 20-byte
     * SHA-1 over the 8 header bytes and the rest of the body. Inside the body come a payload
     * length, a marker that must be -1, and the payload.
     */
    private byte[] decryptData(byte[] keypart, byte[] buf)
     {
        int i = buf.length;
        // 36 bytes is the smallest buffer that can hold the header, a 20-byte digest and the two
        // ints.
        if(i < 32 + 4 || buf[0] != magicByte) {
            throw new IllegalArgumentException();
		}

        sha1Init();
        sha1Update(buf, 1, 7);
        sha1Update(keypart, 0, keypart.length);
        // The 20-byte digest is the RC4 key. `rc4Init` cycles it across the 256-byte state.
        rc4Init(sha1Digest());

        // Everything after the 8 header bytes is decrypted. For a 1946-byte buffer, that is 1938
        // bytes.
        byte abyte2[] = new byte[i - 8];
        rc4Crypt(buf, 8, abyte2, 0, i - 8);
        sha1Init();
        sha1Update(buf, 0, 8);
        // `sha1Init` must come before this second hash, because `sha1Finish` dropped the buffers
        // of the first one.
        sha1Update(abyte2, 0, i - 20 - 8);
        byte digest[] = sha1Digest();
        // Compares the computed digest with the last 20 decrypted bytes. For 1946 bytes, those sit
        // at body offsets 1918 to 1937. Any difference rejects the buffer.
        for(int i1 = 0; i1 < digest.length; i1++)
            if(digest[i1] != abyte2[i - 20 - 8 + i1]) {
                throw new IllegalArgumentException();
			}

        int off = 0;
        int resLen = readInt(abyte2, off);
        off += 4;
        int check = readInt(abyte2, off);
        off += 4;
        byte res[] = new byte[resLen];
        if(check == -1) {
            // Copies `n - 36` bytes from body offset 8, where 8 covers the length and marker ints.
            // For a 1946-byte buffer, that is 1910 bytes. If the declared length is smaller,
            // `arraycopy` throws, and `loadEncryptedData` returns null.
            System.arraycopy(abyte2, 8, res, 0, i - 20 - 8 - 8);
        } 
        else {
            throw new IllegalArgumentException();
		}
        return res;
    }

    //==========================================================================	
	/**
	 * 设置软键
	 */
	private void configureScreen() {
			// Reads the device profile file. `parts[0]` chooses the soft-key codes and `parts[1]`
			// chooses the screen size, both by suffix. The checks are independent `if` statements,
			// so an unmatched suffix keeps the defaults.
			if (text == null) {
				return;
			}

			text.readText("/SYS/def.pp");
			text.splitText(text.text);

			if (text.parts[0].endsWith("NK")) {
				softKeyLeft = -6;
				softKeyRight = -7;

				if (text.parts[1].endsWith("640")) {
					screenWidth = 640;
					screenHeight = 360;
				}

				if (text.parts[1].endsWith("352")) {
					screenWidth = 352;
					screenHeight = 416;
				}

				if (text.parts[1].endsWith("320")) {
					screenWidth = 320;
					screenHeight = 240;
				}

				if (text.parts[1].endsWith("240")) {
					screenWidth = 240;
					screenHeight = 320;
				}

				if (text.parts[1].endsWith("208")) {
					screenWidth = 208;
					screenHeight = 208;
				}

				if (text.parts[1].endsWith("176")) {
					screenWidth = 176;
					screenHeight = 208;
				}

			}

			if (text.parts[0].endsWith("SE")) {
				softKeyLeft = -6;
				softKeyRight = -7;

				if (text.parts[1].endsWith("240")) {
					screenWidth = 240;
					screenHeight = 320;
				}

				if (text.parts[1].endsWith("176")) {
					screenWidth = 176;
					screenHeight = 220;
				}

			}

			// This profile uses positive soft-key codes. The negative alternates are still
			// accepted by `keyPressed`.
			if (text.parts[0].endsWith("MT")) {
				softKeyLeft = 21;
				softKeyRight = 22;

				if (text.parts[1].endsWith("240")) {
					screenWidth = 240;
					screenHeight = 320;
				}

				if (text.parts[1].endsWith("176")) {
					screenWidth = 176;
					screenHeight = 204;
				}

			}

	}

	private void loadMenuText() {
		if (text == null) {
			return;
		}

		// Takes fields 1 and 2 of /SYS/koe.pp as the payment record's channel and product
		// identifiers.
		text.readText("/SYS/koe.pp");
		text.splitText(text.text);
		config.channelId = String.valueOf(text.parts[1]);
		config.productCode = String.valueOf(text.parts[2]);
	}

	private void loadTextResources() {
		if (text == null) {
			return;
		}

		// Help and about texts are read once here and drawn by `drawHelp` and `drawAbout`.
		text.helpText = text.readText("/SYS/he.pp");
		text.aboutText = text.readText("/SYS/ab.pp");
	}

	private void purchaseItem(int itemType) {
		// Runs on a worker thread, so the payment call does not block key handling or painting. It
		// opens scene 9 before asking, so the screen shows the pending state at once.
		setScene((short) 9);
		busy = 1;

		byte result = 0;

		// Maps the offer to a payment code. An `itemType` outside 1 to 5 leaves `result` at 0,
		// which reports failure.
		switch (itemType) {
			case 1 :
				result = (byte) config.queryPaymentWithFallback(31);

				break;

			case 2 :
				result = (byte) config.queryPayment(13);

				break;

			case 3 :
				result = (byte) config.queryPayment(16);

				break;

			case 4 :
				result = (byte) config.queryPayment(30);
				break;

			case 5 :
				result = (byte) config.queryPayment(18);

				break;
		}

		// PayRecord answers 0 for a failed or unpaid send (kind 2); only a non-zero result is a
		// success (kind 1). drawSendResult and confirm() both rely on this mapping.
		messageKind = (result != 0) ? 1 : 2;
	}

	/**
	 * Grants the reward picked by `pendingAction` after a successful send. Rewards 1, 4 and 5 set
	 * permanent flags in the summary and save it at once, so they hold even if no slot is ever
	 * saved.
	 */
	private void runPendingAction() {
		switch (pendingAction) {
			case 1 :
				saveData.flags[1] = 1;
				saveProgress();
				// Reward 1 also reveals a tile through the event script and argument that the map
				// stored in its `pendingAction` array.
				battle.eventScripts[battle.pendingAction[1]].revealTile(battle.pendingAction[2], battle);

				break;

			case 2 :
				battle.player.gold += 3000;

				break;

			// Reward 3 is the revive offer. It copies `stats[7]` into `stats[6]`, clears
			// `status[11]`, sets `stats[5]` to 1 and adds 200 gold.
			case 3 :
				battle.player.stats[5] = 1;
				battle.player.status[11] = 0;
				battle.player.stats[6] = battle.player.stats[7];
				battle.player.gold += 200;

				break;

			case 4 :
				saveData.flags[2] = 1;
				saveProgress();

				break;

			case 5 :
				saveData.flags[3] = 1;
				saveProgress();

				break;
		}
	}

	/**
	 * Handles input in up to three passes. First, game actions: if one matches, the method
	 * repaints and returns. Then digit and symbol codes. Then the soft keys. It is `synchronized`,
	 * like the frame loop's wait on this object, so key handling runs between frames rather than
	 * in the middle of one.
	 */
	public final synchronized void keyPressed(int keyCode) {
		// A key code of 0 carries no key and is ignored.
		if (keyCode == 0) {
			return;
		}

		boolean handled = true;

		// On devices that map 2, 4, 5, 6 and 8 to game actions, those keys are handled here. They
		// never reach the digit switch below.
		switch (getGameAction(keyCode)) {
			case UP :
				upHeld = 1;

				// Scene 4 is map play. There, arrows drive the in-game menus and cursors. In every
				// other scene, they drive the full-screen menus.
				if (4 == scene) {
					moveCursorUp();
				} else {
					moveUp();
				}
				break;

			case LEFT :
				leftHeld = 1;

				if (4 == scene) {
					cycleMenuBack();
				} else {
					moveLeft();
				}
				break;

			case RIGHT :
				rightHeld = 1;

				if (4 == scene) {
					cycleMenuForward();
				} else {
					moveRight();
				}
				break;

			case DOWN :
				downHeld = 1;

				if (4 == scene) {
					moveCursorDown();
				} else {
					moveDown();
				}
				break;

			case FIRE :
				fireHeld = 1;

				if (4 == scene) {
					handleSelect();
				} else {
					confirm();
				}
				break;

			default:
				handled = false;
		}

		if (handled) {
			repaint();

			return;
		}

		switch (keyCode) {
			case KEY_POUND :

				if (4 == scene) {
					useHotkey(11);
				}
				break;

			case KEY_STAR :

				if (4 == scene) {
					useHotkey(10);
				}
				break;

			case KEY_NUM0 :

				if (4 == scene) {
					useHotkey(0);
				}

				break;

			case KEY_NUM1 :

				if (4 == scene) {
					useHotkey(1);
				}
				break;

			// Outside scene 4, a digit only sets its held flag. The arrow and FIRE path above also
			// moves or confirms.
			case KEY_NUM2 :

				upHeld = 1;
				if (4 == scene) {
					moveCursorUp();
				}
				break;

			case KEY_NUM3 :

				if (4 == scene) {
					useHotkey(3);
				}
				break;

			case KEY_NUM4 :
				leftHeld = 1;
				if (4 == scene) {
					cycleMenuBack();
				}
				break;

			case KEY_NUM5 :
				fireHeld = 1;
				if (4 == scene) {
					handleSelect();
				} else {
					confirm();
				}
				break;

			case KEY_NUM6 :

				rightHeld = 1;
				if (4 == scene) {
					cycleMenuForward();
				}
				break;

			case KEY_NUM7 :

				if (4 == scene) {
					useHotkey(7);
				}
				break;

			case KEY_NUM8 :
				downHeld = 1;
				if (4 == scene) {
					moveCursorDown();
				}
				break;

			case KEY_NUM9 :

				if (4 == scene) {
					useHotkey(9);
				}
				break;
		}

		// Left soft key: in scene 4 it confirms in-game dialogs. Everywhere else it acts like
		// FIRE.
		if ((keyCode == softKeyLeft) || (keyCode == altSoftKeyLeft)) {

			if (4 == scene) {
				handleLeftSoftKey();
			} else {
				confirm();
			}
		}

		// Right soft key: backs out one level, depending on the scene.
		if ((keyCode == softKeyRight) || (keyCode == altSoftKeyRight)) {

			switch (scene) {
				case 0 :
					// On the title screen, this key lowers the volume by 5 before going on.
					// `confirm` raises it by 5 instead.
					sound.changeVolume(-5);
					setScene((short) 1);

					break;

				case 4 :
					cancelBack();

					break;

				case 5 :
				case 6 :
				case 7 :
					setScene((short) 2);

					break;

				// Scenes 81, 82 and 120 are the volume, help and save screens opened from the
				// in-game system menu, so back returns to map play.
				case 81 :
				case 82 :
				case 120 :
					setScene((short) 4);

					break;

				case 110 :
					setScene((short) 2);

					break;

				case 121 :

					setScene((short) 4);
					break;
			}
		}

		// `serviceRepaints` makes the repaint finish before the key event returns.
		repaint();
		serviceRepaints();
	}

    /**
     * Clears held flags through both the game action and the digit code, mirroring the two paths
     * in `keyPressed`. A key released under either mapping stops movement.
     */
    public final void keyReleased(int keyCode)
    {
        if(keyCode == 0)
        {
            return;
        }
        switch(getGameAction(keyCode))
        {
        case UP:
            upHeld = 0;
            break;

        case LEFT:
            leftHeld = 0;
            break;

        case RIGHT:
            rightHeld = 0;
            break;

        case DOWN:
            downHeld = 0;
            break;

        case FIRE:
            fireHeld = 0;
            break;
        }
        switch(keyCode)
        {
        case KEY_NUM2:
            upHeld = 0;
            break;

        case KEY_NUM4:
            leftHeld = 0;
            break;

        case KEY_NUM5:
            fireHeld = 0;
            break;

        case KEY_NUM6:
            rightHeld = 0;
            break;

        case KEY_NUM8:
            downHeld = 0;
            break;
        }
    }

    /**
     * A repeat is handled as a new press, so holding a key keeps moving cursors and menus.
     */
    public final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }
	
	//==========================================================================	

	/**
	 * 设置当前游戏场景
	 */
	private void setScene(short newScene) {
		// Runs the new scene's entry effects, then switches `scene`. The switch still sees the old
		// scene, which case 9 relies on.
		switch (newScene) {
			case 0 :
			case 1 :
				sceneTicks = 0;

				break;

			case 2 :

				sound.playTrack(0);

				stepCount = 0;
				sceneTicks = 0;
				menuIndex = 0;

				break;

			case 4 :
				// Reads a random tip file, named by `tipPrefix` plus a number from 0 to 23.
				text.readText(text.tipPrefix + String.valueOf(randomBelow(24)));

				break;

			case 5 :
				text.invalidate();


				break;

			case 6 :
				text.invalidate();


				break;

			case 82:
				text.invalidate();

				break;

			case 9 :
				// Re-entering scene 9 from scene 9 must not overwrite the return target with 9
				// itself.
				if (scene != 9) {
					lastScene = scene;
				}

				// Clears held keys so a key that was down when the dialog opened does not keep
				// moving the player after it closes.
				leftHeld = 0;
				rightHeld = 0;
				upHeld = 0;
				downHeld = 0;
				fireHeld = 0;

				sound.stopMusic();

				break;

			case 110 :
			case 11:
				// Reloads the summary so the slot list shows what is stored now.
				loadProgress();

				break;

			case 124 :
				// Scene 124 is game over. Its picture is loaded into the shared `tileImage` here
				// and drawn by `drawGameOver`.
				screen.tileImage = UiRenderer.loadImage("/SYS/over.png");

				break;
		}

		scene = newScene;
	}

	/**
	 * 确认键处理
	 */
	private void confirm() {
		// Handles FIRE outside map play. Most scenes fall through to `setScene(nextScene)`, which
		// defaults to 4. Scenes not listed here return without any change, so for example FIRE
		// does nothing on help or volume.
		short nextScene = 4;
		
		switch (scene) {
			case 0 :
				sound.changeVolume(5);

				nextScene = 1;
				break;

			case 2 :
	
				// Main menu entries: 0 starts a new game, 1 opens the load list, 2 volume, 3 help,
				// 4 about, 5 quits. Each entry sets its scene itself, hence the early return.
				switch (menuIndex) {
					case 0 :
						loadSlotScene(0);
						setScene((short) 4);
	
						break;
	
					case 1 :
						setScene((short) 110);
	
						break;
	
					case 2 :
						setScene((short) 7);
	
						break;
	
					case 3 :
						setScene((short) 5);
	
						break;
	
					case 4 :
						setScene((short) 6);
	
						break;
						
					case 5 :
						 
						gameMidlet.exit();
				}
				
				return;
	
			case 6 :
				nextScene = 2;
	
				break;
	
			case 9 :
				// Confirming the send screen always clears the pause and resumes music.
				busy = 0;
				sound.resumeMusic();
	
				switch (messageKind) {
					case 1 :
						messageKind = 0;
						runPendingAction();
						phase = 2;
	
						break;
	
					// A failed or cancelled revive (offer 3) ends the game. Any other failure
					// returns to free play.
					case 2 :
						messageKind = 0;
	
						if (pendingAction == 3) {
							setScene((short) 124);
	
							return;
						} else {
							phase = 2;
						}
	
						break;
				}
	
				// This is also reached while `messageKind` is still 0, so the screen can be left
				// before a result arrives.
				setScene(lastScene);
	
				return;
	
			case 11 :
				nextScene = 2;
	
				break;
	
			case 110 :
				// Grid column 1 is 0 for an empty slot. An empty slot gets the "cannot load"
				// notice (scene 111) instead of loading.
				if (saveData.grid[slotIndex][1] == 0) {
					nextScene = 111;
				} else {
					loadSlotScene(1);
					nextScene = 4;
				}
	
				break;
	
			case 111 :
	
				nextScene = 110;
	
				break;
	
			case 120 :
				// An empty slot is written straight away. A used slot first asks to overwrite
				// (scene 121).
				if (saveData.grid[slotIndex][1] == 0) {
					saveSlot(slotIndex + 1);
					nextScene = 122;
				} else {
					nextScene = 121;
				}
	
				break;
	
			case 121 :
				saveSlot(slotIndex + 1);
				nextScene = 122;
	
				break;
	
			case 122 :
	
				nextScene = 4;
	
				break;
	
			case 123 :
				nextScene = 4;
	
				break;
	
			case 124 :
	
				// Stage 0 is reloaded before showing the main menu again.
				screen.loadStage(0);
				nextScene = 2;
	
				break;

			default :
				return;
		}

		setScene(nextScene);
	}

	/**
	 * 左软键确认处理
	 */
	private void handleLeftSoftKey() {
		// Confirms the open shop or smith step, then the open menu step, then any purchase offer
		// for the current phase. Outside every overlay, this key opens the game menu.
		if (battle.uiState > 0) {
			switch (battle.uiState) {
				case 1110 :
					// The cost is quantity times unit price. For example, 3 items at 50 cost 150,
					// and with 140 gold the purchase is refused.
					if (battle.player.gold < battle.uiIndex * battle.uiValues[1]) {
						text.showMessage("您的钱不够");

						return;
					}

					battle.player.gold -= battle.uiIndex * battle.uiValues[1];
					battle.player.inventory.placeUnit(battle.itemTable.cells[battle.uiValues[0]][0], battle.uiIndex);
					text.showMessage("购买成功");
					battle.uiState = 1100;

					break;

				case 1210 :
					// The sale price in `uiValues[1]` was already halved when the item was chosen.
					battle.player.inventory.reduceCount(battle.uiValues[0], battle.uiIndex);
					battle.player.gold += battle.uiIndex * battle.uiValues[1];
					text.showMessage("成功卖出物品");
					battle.uiState = 1200;

					break;

				case 2110 :
					// The equipped index is saved before the row is removed. If it came after the
					// sold row, it is moved down by one so it still points at the same weapon. For
					// example, equipped 3 with row 1 sold becomes 2.
					battle.uiValues[3] = battle.player.stats[23];
					battle.player.weapons.removeRowIfValid(battle.uiValues[0]);

					if (battle.uiValues[3] > battle.uiRow) {
						battle.player.stats[23] = battle.uiValues[3] - 1;
					}

					battle.player.gold += battle.uiValues[1];
					text.showMessage("成功卖出武器");
					battle.uiState = 2100;

					break;

				case 2211 :
					// Forging uses one gem (`uiValues[2]` is 1) and 200 gold. It upgrades weapon
					// `uiValues[3]` with gem id `uiValues[1]`, then recomputes stats.
					battle.player.inventory.reduceCount(battle.uiValues[0], battle.uiValues[2]);
					battle.player.gold -= 200;
					battle.player.weapons.applyUpgrade(battle.uiValues[3], battle.uiValues[1]);
					battle.player.recalcStats();
					text.showMessage("武器锻造成功");
					battle.uiState = 2000;

					break;

				default :
					return;
			}

			return;
		}

		// The menu opens only when no action panel, UI, menu or dialog script is active.
		if ((battle.menuState == 0) && (battle.pendingAction[0] == 0) && (battle.menuState == 0)
				&& (battle.uiState == 0) && (battle.encounter.activeScript == 0)) {
			battle.openMenu();
		}

		switch (battle.menuState) {
			case 11 :
				// State 11 is the attribute confirmation. It spends one point from `stats[17]` and
				// adds it to `stats[19]` to `stats[22]`, chosen by `menuSub` from 1 to 4.
				battle.player.stats[17]--;

				switch (battle.menuSub) {
					case 1 :
						battle.player.stats[19]++;

						break;

					case 2 :
						battle.player.stats[20]++;

						break;

					case 3 :
						battle.player.stats[21]++;

						break;

					case 4 :
						battle.player.stats[22]++;

						break;
				}

				battle.player.recalcStats();
				battle.menuState = 10;

				break;

			case 21 :
				// State 21 is the skill confirmation. It moves one point from `stats[18]` to
				// `stats[24 + menuItem]`.
				battle.player.stats[18]--;
				battle.player.stats[24 + battle.menuItem]++;
				battle.menuState = 20;

				break;
		}

		switch (phase) {
			case 11 :
				phase = 23;
				pendingAction = 1;

				// Each payment runs on its own thread. Phase 23 and `pendingAction` are set first,
				// so the waiting screen and the reward are in place before the result arrives.
				new Thread() {
					public final void run() {
						purchaseItem(1);
					}
				}
				.start();

				return;

			case 12 :
				phase = 23;
				pendingAction = 3;

				new Thread() {
					public final void run() {
						purchaseItem(3);
					}
				}
				.start();

				return;

			case 30 :

				if (shopCursor == 0) {
					phase = 31;
				} else if (shopCursor == 1) {
					// Flags 2 and 3 record one-time purchases, so the matching offer is refused
					// once bought.
					if (saveData.flags[2] == 1) {
						text.showMessage("你已经解除等级限制了");

						return;
					}

					phase = 32;
				} else if (shopCursor == 2) {
					if (saveData.flags[3] == 1) {
						text.showMessage("你已经开通双倍经验了");

						return;
					}

					phase = 33;
				}

				return;

			case 31 :
				phase = 23;
				pendingAction = 2;

				new Thread() {
					public final void run() {
						purchaseItem(2);
					}
				}
				.start();

				return;

			case 32 :
				phase = 23;
				pendingAction = 4;

				new Thread() {
					public final void run() {
						purchaseItem(4);
					}
				}
				.start();

				return;

			case 33 :
				phase = 23;
				pendingAction = 5;

				new Thread() {
					public final void run() {
						purchaseItem(5);
					}
				}
				.start();

				return;
		}
	}

	/**
	 * In the help screens, up scrolls the text with code -1. In the slot lists, it moves the
	 * selection, stopping at 0.
	 */
	private void moveUp() {

		switch (scene) {
			case 5 :
	
				text.scroll(-1);

				break;
	
			case 82 :
	
				text.scroll(-1);

				break;
	
			case 110 :
				if (slotIndex > 0) {
					slotIndex--;
				}
	
				break;
	
			case 120 :
				if (slotIndex > 0) {
					slotIndex--;
				}
	
				break;
		}
	}

	/**
	 * Down uses scroll code -2 in help, and stops the slot selection at 2.
	 */
	private void moveDown() {

		switch (scene) {
			case 5 :
	
				text.scroll(-2);
	
				break;
	
			case 82 :
	
				text.scroll(-2);
	
				break;
	
			case 110 :
				if (slotIndex < 2) {
					slotIndex++;
				}
	
				break;
	
			case 120 :
				if (slotIndex < 2) {
					slotIndex++;
				}
	
				break;
		}
	}

	/**
	 * On the volume screens (scenes 7 and 81), left stops the music, lowers the volume by one and
	 * restarts the current track. On the main menu, it wraps from entry 0 to entry 5.
	 */
	private void moveLeft() {

		switch (scene) {
			case 7 :
	
				sound.stopMusic();
				sound.changeVolume(-1);
				sound.playTrack(sound.currentTrack);
	
				break;
	
			case 81 :
	
				sound.stopMusic();
				sound.changeVolume(-1);
				sound.playTrack(sound.currentTrack);
	
				break;
	
			case 2 :
	
				menuIndex--;
	
				if (menuIndex < 0) {
					menuIndex = maxMenuIndex;
				}
	
				break;
		}
	}

	/**
	 * The mirror of `moveLeft`: raises the volume by one, or wraps the main menu from 5 back to 0.
	 */
	private void moveRight() {

		switch (scene) {
			case 7 :
	
				sound.stopMusic();
				sound.changeVolume(1);
				sound.playTrack(sound.currentTrack);
	
				break;
	
			case 81 :
	
				sound.stopMusic();
				sound.changeVolume(1);
				sound.playTrack(sound.currentTrack);
	
				break;
	
			case 2 :
	
				menuIndex++;
	
				if (menuIndex > maxMenuIndex) {
					menuIndex = 0;
				}
	
				break;
		}
	}

	/**
	 * 游戏线程启动
	 */
	public final synchronized void startLoop() {
		// The thread stored here is the one whose `run` keeps looping. Starting another one
		// replaces it, and the old thread stops after its current frame.
		loopThread = new Thread(this);
		loopThread.start();
	}

	/**
	 * 游戏线程停止
	 */
	public final void stopLoop() {
		// Only clears the reference. The loop sees the change at its next check, after any wait of
		// up to `frameDelay` ms.
		loopThread = null;
	}

	/**
	 * 游戏被掩盖通知 .
	 */
	public final void hideNotify() {
		// The first hide after the splash only moves `stage` from 1 to 2. Later hides open the
		// pause screen (scene 9), unless it is already busy.
		if(stage == 1){
			stage++;
		}
		else if(stage > 1){
			if (busy == 0) {
				busy = 1;
				setScene((short) 9);
			}
		}
	}

	/**
	 * 游戏被显示通知 .
	 */
	public final void showNotify() {
	}

	/**
	 * Two loops share this method. While `stage` is below 1, it times the splash and then hands
	 * over. Otherwise, it is the game loop, which runs until `loopThread` no longer names this
	 * thread.
	 */
	public final void run() {
        if(stage < 1) {
            // 启动画面：只有画面可见时才计时
            while(elapsedMillis < runMillis)
            {
                // Frames are counted only while the canvas is shown, so a hidden splash does not
                // use up its time.
                if(isShown()) {
                    long millis = System.currentTimeMillis();
                    tick();
                    repaint();
                    serviceRepaints();
                    int dt = (int)(System.currentTimeMillis() - millis);
                    if(dt < frameMillis) {
                        try {
                            Thread.sleep(frameMillis - dt);
						} 
						catch(Exception _ex) {
						}
					}
                    // Adds the nominal frame length, not the measured time, so the splash always
                    // ends after 2048 / 64 = 32 counted frames.
                    elapsedMillis += frameMillis;
				}
			}

            // `stage` becomes 1 before `exitGame` switches to the game MIDlet screens.
            // `currentTime` and `openResource` start working from then on.
            advanceStage();
            try {
                exitGame();
			} 
			catch(Exception _ex) {
			}
        } 
        else {
            Thread thread = Thread.currentThread();
            try {
                while(thread == loopThread) {
                    long frameStart = System.currentTimeMillis();
                    // Scene 2 counts steps. Scene 4 runs one game update per frame.
                    sceneTicks++;

                    switch(scene) {
                    case 2:
                        stepCount++;
                        break;

                    case 4:
                        updateLevel();
                        break;
                    }

                    repaint();
                    long dt = System.currentTimeMillis() - frameStart;
                    if(dt < frameDelay) {
                        // A frame that took 12 ms waits 38 ms more of the 50 ms budget. `wait`
                        // gives up this object's lock, so the synchronized `keyPressed` can run in
                        // the meantime.
                        synchronized(this) {
                            wait(frameDelay - dt);
                        }
                    } else {
                        Thread.yield();
                    }
                }
            } catch(InterruptedException e) {
                e.printStackTrace();
            }

		}
    }

    /**
     * During the splash, each paint decodes one `stringTable` entry in place until all 20 are
     * done, then draws the splash centred on black. Afterwards, the current scene is drawn.
     */
    public final void paint(Graphics graphics) {
		if(stage < 1) {
            if(paintCount < 20)
            {
                stringTable[paintCount] = decodeString(stringTable[paintCount]);
                paintCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if(splash != null){
                // Anchor 3 is `HCENTER | VCENTER`, so the image is centred on the screen midpoint.
                graphics.drawImage(splash, getWidth() / 2, getHeight() / 2, 3);
            }
        } 
        else{
            // The back-icon position, 20 by 16 pixels in from the bottom-right corner.
            int iconX = screenWidth - 20;
            int iconY = screenHeight - 16;
            switch(scene) {
            case 0:
                drawTitle(graphics);
                break;

            case 1:
                drawIntro(graphics);
                break;

            case 2:
                drawMenu(graphics);
                text.drawMessage(graphics);
                break;

            case 4:
                drawGameScene(graphics);
                break;

            case 5:
            case 82:
                drawHelp(graphics);
                screen.drawIconH(graphics, iconX, iconY);
                break;

            case 6:
                drawAbout(graphics);
                screen.drawIconH(graphics, iconX, iconY);
                break;

            case 7:
            case 81:
                drawVolumeScreen(graphics);
                screen.drawIconH(graphics, iconX, iconY);
                break;

            case 9:
                drawSendResult(graphics);
                break;
            
            case 11:
            	drawBlank(graphics);
            	break;

            case 110:
            case 120:
                drawSlotSelect(graphics);
                screen.drawIconH(graphics, iconX, iconY);
                break;

			case 111:
                screen.drawDialog(graphics, 0, 100, screenWidth, 80, 1);
				text.drawShadowText(graphics, "\u7a7a\u5b58\u6863,\u4e0d\u80fd\u8f7d\u5165"  , 10, 110, -1044464);
				break;

            case 121:
                screen.drawDialog(graphics, 0, 100, screenWidth, 80, 2);
                text.drawShadowText(graphics, "\u5df2\u6709\u5b58\u6863,\u662f\u5426\u8986\u76d6?"  , 10, 110, -1044464);
                break;

            case 122:
                screen.drawDialog(graphics, 0, 100, screenWidth, 80, 1);
				text.drawShadowText(graphics, "\u4fdd\u5b58\u6210\u529f!"  , 10, 110, -15663344);
                break;

            case 123:
                screen.drawDialog(graphics, 0, 100, screenWidth, 80, 1);
				text.drawShadowText(graphics, "\u6559\u5b66\u6a21\u5f0f\u4e0d\u53ef\u4fdd\u5b58!"  , 10, 110, -15663344 );
                break;

            case 124:
                drawGameOver(graphics);
                break;

            default:
                break;
            
            }

        }
    }

    //==========================================================================
    /**
	 * 绘制游戏覆盖层界面
	 */
    private void drawGameOver(Graphics graphics) {
        // The game-over picture was loaded into `screen.tileImage` when scene 124 was entered.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(screen.tileImage, screenWidth / 2,
                screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        screen.drawIconF(graphics, 1, screenHeight - 20);
    }

    private void drawTitle(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        screen.drawCentered(graphics, 0);

        screen.drawIconF(graphics, 1, screenHeight - 20);
        screen.drawIconE(graphics, screenWidth - 20, screenHeight - 20);
    }

    /**
	 * 绘制游戏介绍界面
	 */
    private void drawIntro(Graphics graphics) {
        // Uses `sceneTicks` as a clock. Frames 0 to 9 show picture 1, 10 to 20 picture 2, and 21
        // to 40 picture 3. After that, the screen switches to the main menu from inside `paint`.
        if (sceneTicks < 10) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            screen.drawCentered(graphics, 1);
        } else if ((sceneTicks >= 10) && (sceneTicks <= 20)) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            screen.drawCentered(graphics, 2);
        } else if ((sceneTicks > 20) && (sceneTicks <= 40)) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            screen.drawCentered(graphics, 3);
        } else if (sceneTicks > 40) {
            setScene((short) 2);
        }
    }

    /**
	 * 绘剧主菜单界面
	 */
	private void drawMenu(Graphics graphics) {
		// Draws the menu background, then the label for `menuIndex` at y 280. Every index from 0
		// to 5 has its own row in the table.
		screen.drawCenteredX(graphics, 4, 0);

		switch (menuIndex) {
			case 0 :
				screen.drawTableCentered(graphics, 0, 280);

				break;

			case 1 :
				screen.drawTableCentered(graphics, 1, 280);

				break;

			case 2 :
				screen.drawTableCentered(graphics, 2, 280);

				break;

			case 3 :
				screen.drawTableCentered(graphics, 3, 280);

				break;

			case 4 :
				screen.drawTableCentered(graphics, 4, 280);

				break;

			case 5 :
				screen.drawTableCentered(graphics, 5, 280);

				break;
		}
	}

	/**
	 * 绘制帮助界面
	 */
	private void drawHelp(Graphics graphics) {
		screen.drawFrame(graphics);
		// The text area is fixed at 220 by 300 from (10, 10), whatever the screen size.
		text.drawWrapped(graphics, text.helpText, 10, 10, 220, 300);
	}

	/**
	 * 绘制关于界面
	 */
	private void drawAbout(Graphics graphics) {
		screen.drawFrame(graphics);
		text.drawWrapped(graphics, text.aboutText, 10, 10, 220, 300);
	}
	
	private void drawBlank(Graphics g) {
    	screen.drawFrame(g);
	}

	/**
	 * 绘制选择菜单界面
	 */
	private void drawVolumeScreen(Graphics graphics) {
		screen.drawFrame(graphics);

		screen.drawIconA(graphics, 30, 103);
		// The gauge shows `sound.volume`, which the left and right keys change one step at a time.
		screen.drawGauge(graphics, 60, 100, sound.volume);
		screen.drawIconB(graphics, 100, 103);
	}

	private void drawSlotSelect(Graphics graphics) {
		screen.drawFrame(graphics);
		// The title is centred on the assumption that it is four characters of `charWidth` each.
		text.drawShadowText(graphics, "选择存档",  (screenWidth - 4 * text.charWidth) / 2, 10, -986896);
		int startY[] = {100, 150, 200};
		String slotStates[] = {"等级:","等级:","等级:"};
		int height = 40;
		// Draws three boxes, each 170 pixels wide, centred at y 100, 150 and 200, and highlights
		// `slotIndex`. A used slot shows the scene name from grid column 0 and the value from
		// column 2.
		for (int i = 0; i < 3; ++i) {
			if (i == slotIndex) {
				UiRenderer.drawBox(graphics, (screenWidth - 170) / 2, startY[i], 170, height,
						-6521493);
			} else {
				UiRenderer.drawBox(graphics, (screenWidth - 170) / 2, startY[i], 170, height,
						-13819622);
			}
			if (saveData.grid[i][1] < 1) {
				slotStates[i] = "空";
			} else {
				slotStates[i] = "场景:" + text.sceneNames[saveData.grid[i][0]] + ", " + slotStates[i] + String.valueOf(saveData.grid[i][2]);
			}
			text.drawShadowText(graphics, slotStates[i],  (screenWidth - 170) / 2 + 5, startY[i] + 10, -986896);
		}
	}

	/**
	 * 绘制发送结果界面
	 */
	private void drawSendResult(Graphics graphics) {
		screen.drawPanel(graphics, 0, 0, screenWidth, screenHeight, -9875648);

		// Kind 0 means no result has arrived yet, so only the prompt to continue is shown.
		switch (messageKind) {
			case 1 :
				text.drawWrapped(graphics,
						"短信发送成功。请及时保存游戏!&&&按确认键继续游戏...", 20,
						20, screenWidth - 20, screenHeight - 50);

				break;

			case 2 :
				text.drawWrapped(graphics,
						"短信发送失败或被取消!&&&按确认键返回游戏...",
						20, 20, screenWidth - 20, screenHeight - 50);

				break;

			default :
				text.drawShadowText(graphics, "请按确认键继续游戏...",
						10, 100, -986896);

				break;
		}
	}

	/**
	 * 载入关卡
	 */
	private void loadSlotScene(int mode) {
		// Mode 0 starts a new game on map 1 at (19, 13). Mode 1 restores slot `slotIndex + 1` and
		// re-enters the saved map at the position in `stats[1]` and `stats[2]`. Both modes build a
		// new `MapScene` and begin with a loading phase that leads to play.
		screen.loadStage(99);

		if (mode == 0) {
			sceneTicks = 0;

			enterLevel((short) 2);

			battle = null;
			battle = new MapScene(this, screen, text, sound, 27);
			battle.enterMap(1, 19, 13);
		}

		if (mode == 1) {
			sceneTicks = 0;

			enterLevel((short) 2);

			battle = null;
			battle = new MapScene(this, screen, text, sound, 27);

			loadSlot(slotIndex + 1);
			battle.enterMap(battle.mapId, battle.player.stats[1],
					battle.player.stats[2]);
		}
	}

	/**
	 * 进入游戏关卡
	 */
	public final void enterLevel(short phaseAfterLoad) {
		// Starts a loading phase: both counters go to 0, music stops, a random tip from 0 to 19 is
		// prepared for the loading screen, and play begins at `phaseAfterLoad` once loading
		// finishes.
		progress = 0;
		screen.loadProgress = 0;
		nextPhase = phaseAfterLoad;

		sound.stopMusic();

		text.pendingText = text.readText(text.tipPrefix + String.valueOf(randomBelow(20)));
		
		phase = 1;
	}

	/**
	 * 游戏关卡更新
	 */
	private void updateLevel() {

		// Phase 1 shows the bar climbing one step per frame until both counters reach 50. If
		// `loadProgress` jumps straight to 50, that takes 50 frames, about 2.5 s at 50 ms each.
		// Then the town or field track starts.
		switch (phase) {
			case 1 :

				if (progress < screen.loadProgress) {
					progress++;
				}

				if ((progress >= 50) && (screen.loadProgress >= 50)) {
					if (MapScene.townMaps[battle.mapId] == 1) {
						sound.playTrack(2);
					} else {
						sound.playTrack(1);
					}

					phase = nextPhase;

					return;
				}

				break;

			case 2 :
				// In free play, the checks run in order, and any open overlay ends the frame
				// before the player can move.
				battle.clampCamera();

				// A result of 1 from the map's pending action opens purchase offer 1 (phase 11).
				if (battle.runPendingAction(this) == 1) {
					phase = 11;

					break;
				}

				if (battle.pendingAction[0] > 0) {
					return;
				}

				if (battle.menuState > 0) {
					return;
				}

				if (battle.uiState > 0) {
					return;
				}

				// A result of 1 from the encounter ends the game.
				if (battle.encounter.executeAction(battle)==1)
					setScene((short) 124);
				if (battle.encounter.activeScript > 0) {
					return;
				}

				// A result of 1 from the map tick opens the revive offer (phase 12).
				if (battle.tick() == 1) {
					phase = 12;
				}

				if (!battle.player.canAct()) {
					return;
				}

				// Only one held key acts per frame, in the order up, down, left, right, fire. If
				// none is held, the player gets its idle update.
				if (upHeld == 1) {
					battle.player.pressUp(battle);

					return;
				}

				if (downHeld == 1) {
					battle.player.pressDown(battle);

					return;
				}

				if (leftHeld == 1) {
					battle.player.pressLeft(battle);

					return;
				}

				if (rightHeld == 1) {
					battle.player.pressRight(battle);

					return;
				}

				if (fireHeld == 1) {
					battle.player.pressFire(battle);

					return;
				}

				battle.player.update();

				break;
		}
	}

	private void drawGameScene(Graphics graphics) {

		// Phases 11, 12, 23 and 30 to 33 cover the whole screen with an offer or the shop. Phase 2
		// draws the map and then its overlays, with later ones on top. Phase 1 is the loading
		// screen.
		switch (phase) {
			case 30 :
				drawShopMenu(graphics);

				return;

			case 31 :
				drawMessage(graphics, 2);

				return;

			case 32 :
				drawMessage(graphics, 4);

				return;

			case 33 :
				drawMessage(graphics, 5);

				return;

			case 11 :
				drawMessage(graphics, 1);

				return;

			case 23 :
				drawMessage(graphics, 0);

				return;

			case 12 :
				drawMessage(graphics, 3);

				return;

			case 2 :

				battle.drawMap(graphics);

				if (battle.encounter.activeScript > 0) {
					battle.encounter.drawDialog(graphics);
				}

				if (battle.pendingAction[0] > 0) {
					battle.drawActionPanel(graphics);
				}

				if (battle.menuState > 0) {
					battle.drawMenu(graphics);
				}

				if (battle.uiState > 0) {
					battle.drawUi(graphics);
				}

				text.drawMessage(graphics);
				graphics.drawImage(screen.mjImage, screen.screenWidth - 26,
						screen.screenHeight - 13, 0);

				break;

			case 1 :
				graphics.setColor(-12566464);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				text.drawShadowText(graphics, "游戏提示", 90, 5, -240);
				text.drawShadowText(graphics, "尽可能多的完成支线任务，", 10, 30,
						-16711894);
				text.drawShadowText(graphics, "能得到丰厚的回报", 10, 50, -16711894);
				text.drawWrapped(graphics, text.pendingText, 10, 80,
						screen.screenWidth - 20, screen.screenHeight);

				// The bar is 100 wide, and `progress * 2` fills it at 50.
				screen.drawProgressBar(graphics, (screenWidth - 100) / 2, 250,
						1, progress * 2, 100);

				break;
		}
	}

	private void drawShopMenu(Graphics graphics) {
		String shopItems[] = { "购买金币", "等级限制",  "双倍经验" };
		int shopLayout[][] = { { 80, 100 }, 
				{ 80, 150 }, 
				{ 80, 200 } };

		screen.drawPanel(graphics, 0, 0, screenWidth, screenHeight, -9875648);

		// Draws three fixed 80 by 30 boxes at x 80 and y 100, 150 and 200, and highlights
		// `shopCursor`.
		for (int i = 0; i < 3; ++i) {
			if (shopCursor == i) {
				screen.drawPanel(graphics, shopLayout[i][0],
						shopLayout[i][1], 80, 30, -13819622);
			} else {
				screen.drawPanel(graphics, shopLayout[i][0],
						shopLayout[i][1], 80, 30, -9875648);
			}

			text.drawShadowText(graphics, shopItems[i], shopLayout[i][0] + 10, shopLayout[i][1] + 5, -986896);
		}

		text.drawShadowText(graphics, "返回", screenWidth - text.charWidth * 2 - 5, screenHeight - text.fontHeight - 5, -986896);
		text.drawMessage(graphics);
	}

	/**
	 * 绘制消息界面
	 */
	private void drawMessage(Graphics graphics, int messageType) {
		String content = "";

		// Message types by phase: 0 is sending (23), 1 is the story offer (11), 2 gold (31), 3
		// revive (12), 4 level limit (32), 5 double experience (33).
		switch (messageType) {
			case 0 :
				content = "短信发送中......& &请稍候!";

				break;

			case 1 :
				
				content = "陆小舟下山后会遇到什么样的人？发生一些什么样的事？他与女主角又是怎样邂逅的？只需4元激活游戏，享受完整的游戏故事！发送2条短信，2元/条，不含通信费，客服电话000-00000000（注：剧情收费仅此一处）";

				break;

			case 2 :
				content = "立刻获得3000金，锻造、强化武器随心所欲！只需发送1条短信，2元/条，不含通信费，客服电话000-00000000";

				break;

			case 3 :
				content = "强敌还在前方等待，侠客怎能就些倒下？发送短信立刻满血复活，附赠200金！只需发送1条短信，2元/条，不含通信费，客服电话000-00000000";

				break;

			case 4 :
				content = "开通等级限制，随心所欲的使用属性点增强体质和防御力；使用技能点增加武器攻击强度。只需发送1条短信，2元/条，不含通信费，客服电话000-00000000";
				break;

			case 5 :
				content = "居家旅行，杀怪必备！只需发送1条短信，2元/条，不含通信费。战斗后获得“经验永久翻倍”！开通本功能即可获赠200金！客服电话000-00000000";

				break;
		}

		screen.drawPanel(graphics, 0, 0, screenWidth, screenHeight, -9875648);
		text.drawWrapped(graphics, content, 8, 8, screenWidth - 16,
				screenHeight - 32);
		// The confirm label sits at the left and the back label at the right, matching the two
		// soft keys.
		text.drawShadowText(graphics, "确认", 5, screenHeight - text.fontHeight - 5, -986896);
		text.drawShadowText(graphics, "返回", screenWidth - text.charWidth * 2 - 5,
				screenHeight - text.fontHeight - 5, -986896);
	}

	/**
	 * 数值减少处理
	 */
	private void moveCursorUp() {

		// Up in map play. An open menu takes it first, then an open shop or smith UI. The shop
		// cursor moves separately whenever the phase is 30.
		if (battle.menuState > 0) {
			switch (battle.menuState) {
				case 10 :
				case 20 :
				case 30 :
				case 40 :
				case 50 :
				case 60 :
					// On the tab rows, `menuSub` cannot go below 0. In the item action lists (31
					// and 41), `menuOffset` cannot go below 0.
					if (battle.menuSub > 0) {
						battle.menuSub--;
					}

					break;

				case 31 :
				case 41 :
					if (battle.menuOffset > 0) {
						battle.menuOffset--;
					}

					break;
			}

			battle.updateMenuInfo();
		} else if (battle.uiState > 0) {
			switch (battle.uiState) {
				case 1000 :
					battle.uiSubIndex = 0;

					break;

				case 2000 :
					battle.uiSubIndex = 0;

					break;

				// In the item grids, `uiCol` 0 is the left column. Together with `uiRow`, it gives
				// the index `col * 10 + row`.
				case 1100 :
				case 1200 :
				case 2200 :
					battle.uiCol = 0;
					battle.updateItemInfo();

					break;
			}
		}

		if ((phase == 30) && (shopCursor > 0)) {
			shopCursor--;
		}
	}

	/**
	 * 数值增加处理
	 */
	private void moveCursorDown() {

		// Down uses a separate limit for each menu tab: 10 up to 4, 20 up to 1, 30 up to 2, 40 up
		// to 1, 50 up to 1, 60 up to 5. In the action lists, `menuOffset` goes up to 2.
		if (battle.menuState > 0) {
			switch (battle.menuState) {
				case 10 :
					if (battle.menuSub < 4) {
						battle.menuSub++;
					}

					break;

				case 20 :
					if (battle.menuSub < 1) {
						battle.menuSub++;
					}

					break;

				case 30 :
					if (battle.menuSub < 2) {
						battle.menuSub++;
					}

					break;

				case 31 :
				case 41 :
					if (battle.menuOffset < 2) {
						battle.menuOffset++;
					}

					break;

				case 40 :
					if (battle.menuSub < 1) {
						battle.menuSub++;
					}

					break;

				case 50 :
					if (battle.menuSub < 1) {
						battle.menuSub++;
					}

					break;

				case 60 :
					if (battle.menuSub < 5) {
						battle.menuSub++;
					}

					break;
			}

			battle.updateMenuInfo();
		} else if (battle.uiState > 0) {
			switch (battle.uiState) {
				case 1000 :
					battle.uiSubIndex = 1;

					break;

				case 2000 :
					battle.uiSubIndex = 1;

					break;

				case 1100 :
				case 1200 :
				case 2200 :
					battle.uiCol = 1;
					battle.updateItemInfo();

					break;
			}
		}

		if ((phase == 30) && (shopCursor < 2)) {
			shopCursor++;
		}
	}

	/**
	 * 菜单显示处理
	 */
	private void cycleMenuBack() {

		// Left on the top row (`menuSub` 0) cycles the tabs backward: 10 to 60, 20 to 10, and so
		// on. Further down, it moves the item selection within the tab.
		if (battle.menuState > 0) {
			switch (battle.menuState) {
				case 10 :
					if (battle.menuSub == 0) {
						battle.menuState = 60;
						battle.menuItem = 0;
					}

					break;

				case 20 :
					if (battle.menuSub == 0) {
						battle.menuState = 10;
						battle.menuItem = 0;
					} else if ((battle.menuSub == 1) && (battle.menuItem > 0)) {
						battle.menuItem--;
					}

					break;

				case 30 :
					if (battle.menuSub == 0) {
						battle.menuState = 20;
						battle.menuItem = 0;
					} else if ((battle.menuSub > 0) && (battle.menuItem > 0)) {
						battle.menuItem--;
					}

					break;

				case 40 :
					if (battle.menuSub == 0) {
						battle.menuState = 30;
						battle.menuItem = 0;
					} else if ((battle.menuSub == 1) && (battle.menuItem > 0)) {
						battle.menuItem--;
					}

					break;

				case 50 :
					if (battle.menuSub == 0) {
						battle.menuState = 40;
						battle.menuItem = 0;
					} else if (battle.menuSub == 1) {
						battle.bag.previous();
					}

					break;

				case 60 :
					if (battle.menuSub == 0) {
						battle.menuState = 50;
						battle.menuItem = 0;
					}

					break;
			}

			battle.updateMenuInfo();
		} else if (battle.uiState > 0) {
			// In the grids, the row stops at 0. The buy and sell quantity stops at 1. The forge
			// weapon choice stops at 0.
			switch (battle.uiState) {
				case 1100 :
				case 1200 :
				case 2200 :
					if (battle.uiRow > 0) {
						battle.uiRow--;
					}

					battle.updateItemInfo();

					break;

				case 1110 :
				case 1210 :
					if (battle.uiIndex > 1) {
						battle.uiIndex--;
					}

					break;

				case 2100 :
					if (battle.uiRow > 0) {
						battle.uiRow--;
					}

					battle.updateItemInfo();

					break;

				case 2210 :
					if (battle.uiIndex > 0) {
						battle.uiIndex--;
					}

					break;
			}
		}
	}

	/**
	 * 菜单前进处理
	 */
	private void cycleMenuForward() {

		// Right cycles the tabs forward, from 10 to 20 and on through 60 back to 10. Inside a tab,
		// it moves the item up to that tab's limit: 5, 9 or 4.
		if (battle.menuState > 0) {
			switch (battle.menuState) {
				case 10 :
					if (battle.menuSub == 0) {
						battle.menuState = 20;
						battle.menuItem = 0;
					}

					break;

				case 20 :
					if (battle.menuSub == 0) {
						battle.menuState = 30;
						battle.menuItem = 0;
					} else if ((battle.menuSub == 1) && (battle.menuItem < 5)) {
						battle.menuItem++;
					}

					break;

				case 30 :
					if (battle.menuSub == 0) {
						battle.menuState = 40;
						battle.menuItem = 0;
					} else if ((battle.menuSub > 0) && (battle.menuItem < 9)) {
						battle.menuItem++;
					}

					break;

				case 40 :
					if (battle.menuSub == 0) {
						battle.menuState = 50;
						battle.menuItem = 0;
					} else if ((battle.menuSub == 1) && (battle.menuItem < 4)) {
						battle.menuItem++;
					}

					break;

				case 50 :
					if (battle.menuSub == 0) {
						battle.menuState = 60;
						battle.menuItem = 0;
					} else if (battle.menuSub == 1) {
						battle.bag.next();
					}

					break;

				case 60 :
					if (battle.menuSub == 0) {
						battle.menuState = 10;
						battle.menuItem = 0;
					}

					break;
			}

			battle.updateMenuInfo();
		} else if (battle.uiState > 0) {
			switch (battle.uiState) {
				case 1100 :
				case 1200 :
				case 2200 :
					// Item grids have 10 rows (0 to 9). The weapon list has 5 (0 to 4).
					if (battle.uiRow < 9) {
						battle.uiRow++;
					}

					battle.updateItemInfo();

					break;

				case 1110 :
				case 1210 :
					// The buy or sell quantity cannot exceed the stock or held count stored in
					// `uiValues[2]`.
					if (battle.uiIndex < battle.uiValues[2]) {
						battle.uiIndex++;
					}

					break;

				case 2100 :
					if (battle.uiRow < 4) {
						battle.uiRow++;
					}

					battle.updateItemInfo();

					break;

				case 2210 :
					if (battle.uiIndex < 4) {
						battle.uiIndex++;
					}

					battle.updateItemInfo();

					break;
			}
		}
	}

	/**
	 * 菜单选择处理
	 */
	private void handleSelect() {

		// FIRE in map play. First the purchase and shop phases, then, in free play only, the open
		// dialog, menu or UI. With nothing open, it is the player's own action.
		switch (phase) {
			case 11 :
				phase = 23;
				pendingAction = 1;

				new Thread() {
					public final void run() {
						purchaseItem(1);
					}
				}
				.start();

				return;

			case 30 :

				if (shopCursor == 0) {
					phase = 31;
				} else if (shopCursor == 1) {
					if (saveData.flags[2] == 1) {
						text.showMessage("你已经解除等级限制了");

						return;
					}

					phase = 32;
				} else if (shopCursor == 2) {
					if (saveData.flags[3] == 1) {
						text.showMessage("你已经开通双倍经验了");

						return;
					}

					phase = 33;
				}
				
				return;
			case 12 :
				phase = 23;
				pendingAction = 3;

				new Thread() {
					public final void run() {
						purchaseItem(3);
					}
				}
				.start();

				return;

			case 31 :
				phase = 23;
				pendingAction = 2;

				new Thread() {
					public final void run() {
						purchaseItem(2);
					}
				}
				.start();

				return;

			case 32 :
				phase = 23;
				pendingAction = 4;

				new Thread() {
					public final void run() {
						purchaseItem(4);
					}
				}
				.start();

				return;

			case 33 :
				phase = 23;
				pendingAction = 5;

				new Thread() {
					public final void run() {
						purchaseItem(5);
					}
				}
				.start();

				return;
		}

		if (phase != 2) {
			return;
		}

		// While a dialog script runs, FIRE only hides a shown face and does nothing else.
		if (battle.encounter.activeScript > 0) {
			if (battle.encounter.faceShown > 0) {
				battle.encounter.faceShown = 0;
			}

			return;
		}

		if (battle.menuState > 0) {
			int itemIndex = 0;

			switch (battle.menuState) {
				case 10 :
					// Attribute rows 1 to 4 need a free point in `stats[17]`. Choosing one sets a
					// prompt and waits in state 11 for the left soft key.
					if ((battle.menuSub > 0)
							&& (battle.player.stats[17] == 0)) {
						text.showMessage("没有属性点,等待升级吧");

						return;
					}

					switch (battle.menuSub) {
						case 1 :
							text.pendingText = "要把1个属性点加到强壮上吗?";

							break;

						case 2 :
							text.pendingText = "要把1个属性点加到体质上吗?";

							break;
	
						case 3 :
							text.pendingText = "要把1个属性点加到敏捷上吗?";

							break;
	
						case 4 :
							text.pendingText = "要把1个属性点加到内力上吗?";

							break;
	
						default :
							return;
					}

					battle.menuState = 11;

					break;

				case 20 :
					if ((battle.menuSub > 0)
							&& (battle.player.stats[18] == 0)) {
						text.showMessage("没有技能点,等待升级吧");

						return;
					}

					// Only a skill the player already has (value above 0) can be raised. Row 0
					// does nothing.
					if ((battle.menuSub == 1)
							&& (battle.player.stats[24 + battle.menuItem] > 0)) {
						text.pendingText = "要升级此技能吗?";
						battle.menuState = 21;

						break;
					}

					return;

				case 30 :

					if (battle.menuSub == 0) {
						return;
					}

					// Each bag row holds 10 cells, so row 2 with item 3 gives index 13.
					itemIndex = (battle.menuSub * 10) - 10 + battle.menuItem;

					// Column 0 is the item id and column 4 its count. Both must be positive to
					// open the action list.
					if ((battle.player.inventory.cells[itemIndex][0] > 0)
							&& (battle.player.inventory.cells[itemIndex][4] > 0)) {
						battle.menuOffset = 0;
						battle.menuState = 31;
					}

					break;

				case 31 :
					itemIndex = (battle.menuSub * 10) - 10 + battle.menuItem;

					// Action 0 uses the item, which works only for type 1. Action 1 drops one. Any
					// other action just returns to the list.
					if (battle.menuOffset == 0) {
						if (battle.player.inventory.cells[itemIndex][1] != 1) {
							text.showMessage("此物品不能在这里使用!");

							return;
						} else {
							battle.player.applyItem(itemIndex);
						}
					} else {
						if (battle.menuOffset == 1) {
							battle.player.inventory.reduceCount(itemIndex, 1);
						}
					}

					battle.menuState = 30;
					battle.updateMenuInfo();

					break;

				case 40 :

					if (battle.menuSub == 0) {
						return;
					}

					if ((battle.player.weapons.cells[battle.menuItem][0] > 0)
							&& (battle.player.weapons.cells[battle.menuItem][4] > 0)) {
						battle.menuOffset = 0;
						battle.menuState = 41;
					}

					break;

				case 41 :

					// Action 0 equips the weapon. Action 1 discards it, but never the equipped
					// one, and shifts the equipped index down when an earlier row is removed.
					if (battle.menuOffset == 0) {
						battle.player.stats[23] = battle.menuItem;
						battle.player.recalcStats();
					} else if (battle.menuOffset == 1) {
						if (battle.menuItem == battle.player.stats[23]) {
							text.showMessage("不能丢弃正在装配的武器!");

							return;
						}

						int equippedWeapon = battle.player.stats[23];
						battle.player.weapons.removeRowIfValid(battle.menuItem);

						if (equippedWeapon > battle.menuItem) {
							battle.player.stats[23] = equippedWeapon - 1;
						}
					}

					battle.menuState = 40;
					battle.updateMenuInfo();

					break;

				case 50 :
					return;
					
				case 60:
					// System tab: 1 closes the menu, 2 volume, 3 help, 4 save, 5 back to the title
					// menu.
					switch (battle.menuSub) {
						case 1:
							battle.menuState = 0;
							
							return;
							
						case 2:
							setScene((short)81);
							break;
							
						case 3:
							setScene((short)82);
							break;
							
						case 4:
							setScene((short)120);
							
							break;
							
						case 5:
							screen.loadStage(0);
							setScene((short)2);
							break;
							
							default:
								return;
					}
					
					break;
			}

			return;
		}

		if (battle.uiState > 0) {
			int itemIndex = 0;

			switch (battle.uiState) {
				case 1000 :
					if (battle.uiSubIndex == 0) {
						battle.uiState = 1100;
					} else if (battle.uiSubIndex == 1) {
						battle.uiState = 1200;
					}

					battle.uiRow = 0;
					battle.uiCol = 0;

					battle.updateItemInfo();

					break;

				// Forging checks the 200-gold cost before opening. The same amount is taken in
				// state 2211.
				case 2000 :
					if (battle.uiSubIndex == 0) {
						battle.uiState = 2100;
					} else if (battle.uiSubIndex == 1) {
						// 锻造

						if (battle.player.gold < 200) {
							text.showMessage("金不足,锻造一次需要200金");

							return;
						}

						battle.uiState = 2200;
					}

					battle.uiRow = 0;
					battle.uiCol = 0;
					battle.updateItemInfo();

					break;

				case 1100 :
					itemIndex = (battle.uiCol * 10) + battle.uiRow;

					// A buy record holds the shop index, the unit price from column 5, and the
					// stock from column 4 as the quantity limit. Buying starts at quantity 1.
					if ((battle.itemTable.cells[itemIndex][0] <= 0)
							|| (battle.itemTable.cells[itemIndex][4] <= 0)) {
						text.showMessage("这是空栏,请选择有效物品");

						return;
					}

					battle.uiValues[0] = itemIndex;
					battle.uiValues[1] = battle.itemTable.cells[itemIndex][5];
					battle.uiValues[2] = battle.itemTable.cells[itemIndex][4];
					battle.uiIndex = 1;
					battle.uiState = 1110;

					break;

				case 1200 :
					itemIndex = (battle.uiCol * 10) + battle.uiRow;

					if ((battle.player.inventory.cells[itemIndex][0] <= 0)
							|| (battle.player.inventory.cells[itemIndex][4] <= 0)) {
						text.showMessage("这是空栏,请选择有效物品");

						return;
					}

					// Type 3 items cannot be sold.
					if (battle.player.inventory.cells[itemIndex][1] == 3) {
						text.showMessage("这是任务物品,不能买卖!");

						return;
					}

					battle.uiValues[0] = itemIndex;

					// Items sell for half their column-5 price, rounded down by integer division,
					// so 75 sells for 37. The quantity starts at everything held.
					battle.uiValues[1] = battle.player.inventory.cells[itemIndex][5] / 2;
					battle.uiValues[2] = battle.player.inventory.cells[itemIndex][4];
					battle.uiIndex = battle.player.inventory.cells[itemIndex][4];
					battle.uiState = 1210;

					break;

				case 2100 :
					itemIndex = battle.uiRow;

					if (battle.player.weapons.cells[itemIndex][0] == 0) {
						text.showMessage("这是空栏,请选择有效武器");

						return;
					}

					if (itemIndex == battle.player.stats[23]) {
						text.showMessage("不能卖出已经装备的武器");

						return;
					}

					battle.uiValues[0] = itemIndex;
					// Weapon column 10 is the sale price that state 2110 pays out.
					battle.uiValues[1] = battle.player.weapons.cells[itemIndex][10];
					battle.uiState = 2110;

					break;

				case 2200 :
					itemIndex = (battle.uiCol * 10) + battle.uiRow;

					if ((battle.player.inventory.cells[itemIndex][0] < 1)
							|| (battle.player.inventory.cells[itemIndex][4] < 1)) {
						text.showMessage("这是空栏,请选择有效物品");

						return;
					}

					// Only type-0 items can be used as gems. The gem id goes to `uiValues[1]`, and
					// one gem will be used.
					if (battle.player.inventory.cells[itemIndex][1] != 0) {
						text.showMessage("这个不是宝石");

						return;
					}

					battle.uiValues[0] = itemIndex;
					battle.uiValues[1] = battle.player.inventory.cells[itemIndex][0];
					battle.uiValues[2] = 1;
					battle.uiIndex = 0;
					battle.uiState = 2210;
					battle.updateItemInfo();

					break;

				case 2210 :
					itemIndex = battle.uiIndex;

					if (battle.player.weapons.cells[itemIndex][0] == 0) {
						text.showMessage("这是空栏,请选择有效武器");

						return;
					}

					// A weapon whose column 8 has reached column 9 cannot be forged again.
					if (battle.player.weapons.cells[itemIndex][8] >= battle.player.weapons.cells[itemIndex][9]) {
						text.showMessage("这把武器已经到达锻造上限");

						return;
					}

					battle.uiValues[3] = itemIndex;
					battle.uiState = 2211;

					break;
			}

			return;
		} else if (battle.pendingAction[0] > 0) {
			return;
		}

		battle.player.confirmAction(battle);
	}

	/**
	 * 返回键处理
	 */
	private void cancelBack() {

		// Back leaves the innermost open layer: UI steps go up one level, menu confirmations go
		// back to their tab, and other menu states close. In free play, back opens the shop.
		if (battle.uiState > 0) {
			switch (battle.uiState) {
				case 1000 :
					battle.uiState = 0;

					break;

				case 1100 :
					battle.uiState = 1000;

					break;

				case 1110 :
					battle.uiState = 1100;

					break;

				case 1200 :
					battle.uiState = 1000;

					break;

				case 1210 :
					battle.uiState = 1200;

					break;

				case 2000 :
					battle.uiState = 0;

					break;

				case 2100 :
					battle.uiState = 2000;

					break;

				case 2110 :
					battle.uiState = 2100;

					break;

				case 2200 :
				case 2210 :
				case 2211 :
					battle.uiState = 2000;

					break;
			}

			return;
		}

		if (battle.menuState > 0) {
			switch (battle.menuState) {
				case 11 :
					battle.menuState = 10;

					return;

				case 21 :
					battle.menuState = 20;

					return;

				default :
					battle.menuState = 0;

					return;
			}
		} else if (battle.pendingAction[0] > 0) {
			return;
		}

		switch (phase) {
			case 12 :
				// Declining the revive ends the game. Declining the story offer returns to the
				// title menu.
				setScene((short) 124);

				break;

			case 11 :
				screen.loadStage(0);
				setScene((short) 2);

				break;

			case 2 :
				phase = 30;

				return;

			case 30 :
			case 31 :
			case 32 :
			case 33 :
				phase = 2;

				return;
		}
	}

	/**
	 * 使用物品
	 */
	private void useHotkey(int keyNumber) {

		// Hotkeys work only in free play with no dialog, menu or action panel open. An open shop
		// or smith UI does not block them.
		if (phase != 2) {
			return;
		}

		if (battle.encounter.activeScript > 0) {
			return;
		}

		if (battle.menuState > 0) {
			return;
		}

		if (battle.pendingAction[0] > 0) {
			return;
		}

		int itemRow = 0;

		switch (keyNumber) {
			// Keys 1, 3, 7 and 9 trigger player actions 1 to 4. * heals with an item of kind 1,
			// and # restores with kind 2, each only when the value is below its maximum.
			case 1 :
				battle.player.performAction(battle, 1);

				break;

			case 3 :
				battle.player.performAction(battle, 2);

				break;

			case 7 :
				battle.player.performAction(battle, 3);

				break;

			case 9 :
				battle.player.performAction(battle, 4);

				break;

			case 10 :
				if (battle.player.stats[6] == battle.player.stats[7]) {
					text.showMessage("你不需要治疗");

					return;
				}

				itemRow = battle.player.findItem(1);
				if (itemRow < 0) {
					text.showMessage("没有治伤药了!");

					return;
				}

				battle.player.applyItem(itemRow);

				break;

			case 11 :
				if (battle.player.stats[12] == battle.player.stats[13]) {
					text.showMessage("你的内力是满的");

					return;
				}

				itemRow = battle.player.findItem(2);
				if (itemRow < 0) {
					text.showMessage("没有恢复内力的药了!");

					return;
				}

				battle.player.applyItem(itemRow);

				break;

			default :
				break;
		}
	}

	//==========================================================================
	public static int randomBelow(int bound) {
		// bound must be positive. Zero throws ArithmeticException.
		int roll = random.nextInt();

		// Negative rolls are made positive before the modulo. For example, -47 with bound 20 gives
		// 47, then 7.
		if (roll < 0) {
			roll = -roll;
		}

		return roll % bound;
	}

	public static int randomRange(int min, int max) {

		// An empty or reversed range returns `min`. Otherwise, the result lies from `min` up to
		// `max - 1`. For example, (5, 8) with roll 10 gives 5 + 10 % 3 = 6.
		if (min >= max) {
			return min;
		}

		int roll = random.nextInt();

		if (roll < 0) {
			roll = -roll;
		}

		return min + (roll % (max - min));
	}

	public static int abs(int x) {

		if (x < 0) {
			return -x;
		}

		return x;
	}

	/**
	 * Writes the full game state to the record named by slotNumber, 1..3, then, if the write
	 * succeeded, updates the slot summary. The field order must match loadSlot exactly.
	 */
	private void saveSlot(int slotNumber) { // 保存游戏
		// Without a map scene there is nothing to save. Slot numbers below 1 are ignored, because
		// 0 names the summary store.
		if (battle == null) {
			return;
		}

		if (slotNumber < 1) {
			return;
		}
		// Multi-byte fields are written little-endian. Script cells and stats use 2 bytes each,
		// gold uses 4, and inventory, weapon, bag and encounter cells use 1 byte each.
		byte gameRecordbuf[] = new byte[1024 * 15];
		try {
			// 得到记录管理系统
			int offset = 0;
			// Each slot has its own record store, holding a single record with id 1.
			RecordStore gameRecord = RecordStore.openRecordStore(recordNames[slotNumber], true);

			// 保存数据
			gameRecordbuf[0] = (byte) battle.mapCount;
			offset++;

			gameRecordbuf[1] = (byte) battle.mapId;
			offset++;

			for (int i = 0; i < battle.mapCount; i++) {
				for (int j = 0; j < battle.eventScripts[i].cells.length; j++) {
					for (int k = 0; k < 7; k++) {
						gameRecordbuf[offset] = (byte) battle.eventScripts[i].cells[j][k];
						offset++;
						gameRecordbuf[offset] = (byte) (battle.eventScripts[i].cells[j][k] >> 8);
						offset++;
					}

				}

				for (int j = 0; j < battle.npcScripts[i].cells.length; j++) {
					for (int k = 0; k < 7; k++) {
						gameRecordbuf[offset] = (byte) battle.npcScripts[i].cells[j][k];
						offset++;
						gameRecordbuf[offset] = (byte) (battle.npcScripts[i].cells[j][k] >> 8);
						offset++;
					}

				}
			}

			for (int i = 0; i < 30; i++) {
				gameRecordbuf[offset] = (byte) battle.player.stats[i];
				offset++;
				gameRecordbuf[offset] = (byte) (battle.player.stats[i] >> 8);
				offset++;
			}

			for (int i = 0; i < 17; i++) {
				gameRecordbuf[offset] = (byte) battle.player.status[i];
				offset++;
				gameRecordbuf[offset] = (byte) (battle.player.status[i] >> 8);
				offset++;
			}

			gameRecordbuf[offset] = (byte) battle.player.gold;
			offset++;
			// 70000 (0x11170) is stored as the bytes 0x70, 0x11, 0x01, 0x00.
			gameRecordbuf[offset] = (byte) (battle.player.gold >> 8);
			offset++;
			gameRecordbuf[offset] = (byte) (battle.player.gold >> 16);
			offset++;
			gameRecordbuf[offset] = (byte) (battle.player.gold >> 24);
			offset++;

			for (int j = 0; j < battle.player.inventory.cells.length; j++) {
				for (int k = 0; k < 6; k++) {
					gameRecordbuf[offset] = (byte) battle.player.inventory.cells[j][k];
					offset++;

				}

			}

			gameRecordbuf[offset] = (byte) battle.player.inventory.rowCount;
			offset++;

			for (int j = 0; j < battle.player.weapons.cells.length; j++) {
				for (int k = 0; k < 11; k++) {
					gameRecordbuf[offset] = (byte) battle.player.weapons.cells[j][k];
					offset++;

				}

			}

			gameRecordbuf[offset] = (byte) battle.player.weapons.rowCount;
			offset++;

			for (int j = 0; j < battle.bag.cells.length; j++) {
				for (int k = 0; k < 15; k++) {
					gameRecordbuf[offset] = (byte) battle.bag.cells[j][k];
					offset++;

				}
			}

			for (int j = 0; j < battle.encounter.cells.length; j++) {
				for (int k = 0; k < 7; k++) {
					gameRecordbuf[offset] = (byte) battle.encounter.cells[j][k];
					offset++;

				}
			}

			// Record 1 is overwritten if it exists. Otherwise, it is created.
			if (gameRecord.getNumRecords() > 0) {
				gameRecord.setRecord(1, gameRecordbuf, 0, offset);
			} else {
				gameRecord.addRecord(gameRecordbuf, 0, offset);
			}
			gameRecord.closeRecordStore();
		} catch (Exception ex) {
			// A failed write leaves the slot summary as it was.
			return;
		}

		// `flags[0]` counts saves. The slot's grid row gets the map, an occupied marker and
		// `stats[14]`, which the slot list shows after its label.
		saveData.flags[0]++;
		saveData.grid[slotNumber - 1][0] = (byte) battle.mapId;
		saveData.grid[slotNumber - 1][1] = (byte) 1;
		saveData.grid[slotNumber - 1][2] = (byte) battle.player.stats[14];
		saveProgress();
	}

	/**
	 * Reads slot `slotNumber` in exactly the order `saveSlot` wrote it. Opening with create set to
	 * true means a missing slot gives an empty store, and the fresh map scene is left unchanged.
	 * Any exception stops reading where it happened.
	 */
	private void loadSlot(int slotNumber) { // 读取游戏

		if (slotNumber < 1) {
			return;
		}
		try {
			// 得到记录管理系统

			int offset = 0;

			RecordStore gameRecord = RecordStore.openRecordStore(recordNames[slotNumber], true);
			if (gameRecord.getNumRecords() > 0) {
				byte gameRecordbuf[] = gameRecord.getRecord(1);

				battle.mapCount = gameRecordbuf[0] & 0xFF;
				offset++;
				battle.mapId = gameRecordbuf[1] & 0xFF;
				offset++;

				for (int i = 0; i < battle.mapCount; i++) {
					for (int j = 0; j < battle.eventScripts[i].cells.length; j++) {
						for (int k = 0; k < 7; k++) {
							// The low byte is masked and the high byte keeps its sign, so 2-byte
							// values come back from -32768 to 32767. For example, 0xFF, 0xFF reads
							// as -1.
							battle.eventScripts[i].cells[j][k] = (gameRecordbuf[offset] & 0xFF) + (gameRecordbuf[offset + 1] << 8);
							offset += 2;
						}

					}

					for (int j = 0; j < battle.npcScripts[i].cells.length; j++) {
						for (int k = 0; k < 7; k++) {
							battle.npcScripts[i].cells[j][k] = (gameRecordbuf[offset] & 0xFF) + (gameRecordbuf[offset + 1] << 8);
							offset += 2;
						}

					}

					// Each map's NPC states are reset after its cells are restored.
					battle.npcScripts[i].resetStates();
				}

				for (int i = 0; i < 30; i++) {
					battle.player.stats[i] = (gameRecordbuf[offset] & 0xFF) + (gameRecordbuf[offset + 1] << 8);
					offset += 2;
				}

				for (int i = 0; i < 17; i++) {
					battle.player.status[i] = (gameRecordbuf[offset] & 0xFF) + (gameRecordbuf[offset + 1] << 8);
					offset += 2;
				}

				battle.player.gold = (gameRecordbuf[offset] & 0xFF) + ((gameRecordbuf[offset + 1] & 0xFF) << 8) + ((gameRecordbuf[offset + 2] & 0xFF) << 16) + (gameRecordbuf[offset + 3] << 24);
				offset += 4;

				for (int j = 0; j < battle.player.inventory.cells.length; j++) {
					for (int k = 0; k < 6; k++) {
						// One-byte cells are masked, so they come back from 0 to 255.
						battle.player.inventory.cells[j][k] = gameRecordbuf[offset] & 0xFF;
						offset++;

					}

				}

				battle.player.inventory.rowCount = gameRecordbuf[offset] & 0xFF;
				offset++;

				for (int j = 0; j < battle.player.weapons.cells.length; j++) {
					for (int k = 0; k < 11; k++) {
						battle.player.weapons.cells[j][k] = gameRecordbuf[offset] & 0xFF;
						offset++;

					}

				}

				battle.player.weapons.rowCount = gameRecordbuf[offset] & 0xFF;
				offset++;

				for (int j = 0; j < battle.bag.cells.length; j++) {
					for (int k = 0; k < 15; k++) {
						battle.bag.cells[j][k] = gameRecordbuf[offset] & 0xFF;
						offset++;

					}
				}

				for (int j = 0; j < battle.encounter.cells.length; j++) {
					for (int k = 0; k < 7; k++) {
						battle.encounter.cells[j][k] = gameRecordbuf[offset] & 0xFF;
						offset++;

					}
				}
			}

			gameRecord.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private boolean saveProgress() { // 保存存档概要

		// The summary is 14 bytes: the 3×3 slot grid row by row, then 5 flags. `loadProgress`
		// reads it back in the same order.
		byte gameRecordbuf[] = new byte[256];

		try {
			// 得到记录管理系统
			RecordStore gameRecord;
			gameRecord = RecordStore.openRecordStore(recordNames[0], true);

			// 保存数据
			int offset = 0;

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					gameRecordbuf[offset] = saveData.grid[i][j];
					offset++;
				}
			}

			for (int i = 0; i < 5; i++) {
				gameRecordbuf[offset] = saveData.flags[i];
				offset++;
			}

			if (gameRecord.getNumRecords() > 0) {
				gameRecord.setRecord(1, gameRecordbuf, 0, offset);
			} else {
				gameRecord.addRecord(gameRecordbuf, 0, offset);
			}
			gameRecord.closeRecordStore();

			return true;
		} catch (Exception ex) {
			// Any record store error is reported as `false`.
			return false;
		}
	}

	private boolean loadProgress() { // 读取存档概要

		byte gameRecordbuf[];

		try {
			// 得到记录管理系统

			int offset = 0;

			// Opening without create means a missing summary store throws, and the method returns
			// `false`, leaving `saveData` untouched.
			RecordStore gameRecord = RecordStore.openRecordStore(recordNames[0],
					false);
			if (gameRecord.getNumRecords() <= 0) {
				gameRecord.closeRecordStore();
				return false;
			}

			gameRecordbuf = gameRecord.getRecord(1);
			gameRecord.closeRecordStore();

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					saveData.grid[i][j] = gameRecordbuf[offset];
					offset++;
				}
			}

			for (int i = 0; i < 5; i++) {
				saveData.flags[i] = gameRecordbuf[offset];
				offset++;
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

    private void rc4Init(byte aabyte0[]){
        // RC4 key setup. `+` binds tighter than `&`, so `c + box[i] + key & 0xff` masks the whole
        // sum, which keeps `c` in 0 to 255 even though the bytes are signed.
        for(int i = 0; i < 256; i++) {
            rc4Box[i] = (byte)i;
		}

        int c = 0;
        for(int i = 0; i < 256; i++) {
            c = c + rc4Box[i] + aabyte0[i % aabyte0.length] & 0xff;
            byte b = rc4Box[i];
            rc4Box[i] = rc4Box[c];
            rc4Box[c] = b;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * RC4 state that persists between `rc4Crypt` calls. It stays valid only after `rc4Init`.
     */
    private final byte rc4Box[] = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values. `sha1Block` updates them, and `sha1Finish` writes them out.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * Counts processed bits: 512 per 64-byte block.
     */
    private long hashBytes;
    /**
     * Count of buffered bytes, from 0 to 63, that have not yet filled a block.
     */
    private int hashBufferLen;
    private byte hashBuffer[];
    private int hashWords[];
    
    /**
     * Produces one keystream byte per input byte and XORs it in. The indexes are saved back, so
     * later calls continue the same stream.
     */
    private void rc4Crypt(byte abyte0[], int i, byte abyte1[], int j, int k)
    {
        int l = rc4I;
        int i1 = rc4J;
        for(int j1 = 0; j1 < k; j1++)
        {
            l = l + 1 & 0xff;
            i1 = i1 + rc4Box[l] & 0xff;
            byte b = rc4Box[l];
            rc4Box[l] = rc4Box[i1];
            rc4Box[i1] = b;
            abyte1[j + j1] = (byte)(abyte0[i + j1] ^ rc4Box[rc4Box[l] + rc4Box[i1] & 0xff]);
        }
        rc4I = l;
        rc4J = i1;
    }

    /**
     * Starts a new SHA-1. Fresh buffers are needed because `sha1Finish` sets them to null.
     */
    private final void sha1Init()
    {
        sha1H0 = 0x67452301;
        sha1H1 = 0xefcdab89;
        sha1H2 = 0x98badcfe;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        hashBytes = 0L;
        hashBufferLen = 0;
        sha1H4 = 0xc3d2e1f0;
        hashBuffer = new byte[64];
        hashWords = new int[80];
    }

    /**
     * Writes `j` big-endian at `abyte0[i..i+3]`.
     */
    private static void writeInt(byte abyte0[], int i, int j)
    {
        abyte0[i] = (byte)(j >>> 24);
        abyte0[i + 1] = (byte)(j >>> 16);
        abyte0[i + 2] = (byte)(j >>> 8);
        abyte0[i + 3] = (byte)j;
    }

    /**
     * One 64-byte block: load 16 big-endian words, expand them to 80 with a one-bit left rotation,
     * then run four 20-step rounds with the SHA-1 functions and constants.
     */
    private void sha1Block(byte abyte0[], int i)
    {
        int ai[] = hashWords;
        for(int j = 0; j < 16; j++)
        {
            ai[j] = abyte0[i] << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
            i += 4;
        }

        for(int j = 16; j < 80; j++)
        {
            int k = ai[j - 3] ^ ai[j - 8] ^ ai[j - 14] ^ ai[j - 16];
            ai[j] = k << 1 | k >>> 31;
        }

        int l = sha1H0;
        int i1 = sha1H1;
        int j1 = sha1H2;
        int k1 = sha1H3;
        int l1 = sha1H4;
        int j = 0;
        for(; j < 20; j++)
        {
            int i2 = (l << 5 | l >>> 27) + (i1 & j1 | ~i1 & k1) + l1 + ai[j] + 0x5a827999;
            l1 = k1;
            k1 = j1;
            j1 = i1 << 30 | i1 >>> 2;
            i1 = l;
            l = i2;
        }

        for(; j < 40; j++)
        {
            int j2 = (l << 5 | l >>> 27) + (i1 ^ j1 ^ k1) + l1 + ai[j] + 0x6ed9eba1;
            l1 = k1;
            k1 = j1;
            j1 = i1 << 30 | i1 >>> 2;
            i1 = l;
            l = j2;
        }

        for(; j < 60; j++)
        {
            int k2 = (l << 5 | l >>> 27) + (i1 & j1 | i1 & k1 | j1 & k1) + l1 + ai[j] + 0x8f1bbcdc;
            l1 = k1;
            k1 = j1;
            j1 = i1 << 30 | i1 >>> 2;
            i1 = l;
            l = k2;
        }

        for(; j < 80; j++)
        {
            int l2 = (l << 5 | l >>> 27) + (i1 ^ j1 ^ k1) + l1 + ai[j] + 0xca62c1d6;
            l1 = k1;
            k1 = j1;
            j1 = i1 << 30 | i1 >>> 2;
            i1 = l;
            l = l2;
        }

        // The block's result is added to the chaining values, with 32-bit wrap-around.
        sha1H0 += l;
        sha1H1 += i1;
        sha1H2 += j1;
        sha1H3 += k1;
        sha1H4 += l1;
        hashBytes += 512L;
    }

    /**
     * Pads the message: a 0x80 byte, zeros up to byte 56, then the 64-bit bit count big-endian.
     * With 56 or more bytes buffered, the 0x80 byte pushes past 56, so one extra block is hashed
     * first. After that the buffers are dropped, and a repeat call only writes the same digest
     * again.
     */
    private final void sha1Finish(byte abyte0[], int i)
    {
        byte abyte1[] = hashBuffer;
        if(abyte1 != null)
        {
            int j = hashBufferLen;
            long l = hashBytes + (j << 3);
            abyte1[j++] = -128;
            if(j > 56)
            {
                for(; j < 64; j++) {
                    abyte1[j] = 0;
				}

                sha1Block(abyte1, 0);
                j = 0;
            }
            for(; j < 56; j++) {
                abyte1[j] = 0;
			}

            writeInt(abyte1, 56, (int)(l >> 32));
            writeInt(abyte1, 60, (int)l);
            sha1Block(abyte1, 0);
            hashBuffer = null;
            hashWords = null;
        }
        writeInt(abyte0, i, sha1H0);
        writeInt(abyte0, i + 4, sha1H1);
        writeInt(abyte0, i + 8, sha1H2);
        writeInt(abyte0, i + 12, sha1H3);
        writeInt(abyte0, i + 16, sha1H4);
    }

    private final byte[] sha1Digest()
    {
        byte abyte0[] = new byte[20];
        sha1Finish(abyte0, 0);
        return abyte0;
    }

    /**
     * Completes a partly filled buffer first, then hashes whole blocks straight from the input and
     * buffers the rest. For example, with 60 bytes buffered, adding 10 completes a block using 4
     * and keeps 6.
     */
    private final void sha1Update(byte abyte0[], int i, int j)
    {
        if(hashBufferLen > 0)
        {
            int k = 64 - hashBufferLen;
            if(j >= k)
            {
                System.arraycopy(abyte0, i, hashBuffer, hashBufferLen, k);
                sha1Block(hashBuffer, 0);
                hashBufferLen = 0;
                i += k;
                j -= k;
            }
        }
        for(; j >= 64; j -= 64)
        {
            sha1Block(abyte0, i);
            i += 64;
        }

        System.arraycopy(abyte0, i, hashBuffer, hashBufferLen, j);
        hashBufferLen += j;
    }

    /**
     * Returns null while the splash runs or when nothing is current. Otherwise, it returns the
     * current screen.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(app).getCurrent() == null ? null : stage < 1 ? null : Display.getDisplay(app).getCurrent();
    }
 
    /**
     * The four black copies, offset by one pixel each way, form an outline. The white string is
     * drawn on top of them.
     */
    private static final void DrawEffect(Graphics g, String text, int x, int y) {
		g.setColor(0x000000);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
    
    /**
     * Returns `true` when the stored word does not equal the hash of decoded entry 0 minus
     * `elapsedMillis`. After a full splash, `elapsedMillis` is 2048. The entry must already have
     * been decoded by the splash paints.
     */
    public static boolean checkIntegrity0() {
		if (checkWord0 != (hashString(stringTable[0]) - elapsedMillis)) {
			return true;
		}
		return false;
	}

	public static boolean checkIntegrity1() {
		if (checkWord14 != (hashString(stringTable[14]) - elapsedMillis)) {
			return true;
		}
		return false;
	}

	public static boolean checkIntegrity2() {
		
		if (checkWord2 != (hashString(stringTable[2]) - elapsedMillis)) {
			return true;
		}
		return false;
	}
    /**
     * Walks the bytes from last to first, computing `i * 147 ^ byte` from a seed of 147, with int
     * overflow wrapping. For "A" (65), that is 147 * 147 = 21609, and 21609 ^ 65 = 21544.
     */
    private static final int hashString(String s)
    {
        byte abyte0[] = s.getBytes();
        int i = 147;
        try
        {
            for(int j = abyte0.length; j > 0;)
            {
                j--;
                i = i * 147 ^ abyte0[j];
            }

        }
        catch(Exception _ex) { }
        return i;
    }
    /**
     * Gives 0 during the splash.
     */
    public static long currentTime()
    {
        if(stage >= 1) {
            return System.currentTimeMillis();
		}
        else {
            return 0L;
		}
    }
    /**
     * Returns no stream during the splash. Without a class, a relative name gets a leading slash,
     * so "a.png" becomes "/a.png", and it is loaded through the `String` class.
     */
    public static InputStream openResource(Class cls, String txt_n)
    {
        if(stage >= 1)
        {
            if(cls != null)
                return cls.getResourceAsStream(txt_n);
            String txt = txt_n;
            if(!txt.startsWith("/")) {
                txt = (new StringBuffer()).append("/").append(txt).toString();
			}
            return "".getClass().getResourceAsStream(txt);
        } else
        {
            return null;
        }
    }

    private String decodeString(String s)
    {
        char ac[] = new char[s.length()];
        s.getChars(0, s.length(), ac, 0);
        char c = '\0';
        for(int i = 0; i < ac.length; i++) {
            // Subtraction binds tighter than `^`, so each character becomes `(c - 1) ^ index`. For
            // example, "bb" becomes "a`".
            ac[i] = (char)(ac[i] - 1 ^ c++);
		}

        return new String(ac);
    }

    private final void advanceStage()
    {
    	stage++;
	}

    private void tick() {
    }
    
    /**
     * Reads four bytes at `i` as a big-endian int, the inverse of `writeInt`.
     */
    private static int readInt(byte abyte0[], int i)
    {
        return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
    }
    
    /**
     * The integrity checks compare these stored words with string hashes.
     */
    private static  int checkWord0 = 456141970;
	private static  long checkWord1 = -1757983097L;
	private static  int checkWord2 = -270746416;
	private static  long checkWord3 = -45995613L;
	private static  int checkWord4 = -72193853;
	private static  long checkWord5 = -1407745745L;
	private static  int checkWord6 = -1757983097;
	private static  long checkWord7 = 3173050L;
	private static  int checkWord8 = 1788025160;
	private static  long checkWord9 = -1464659359L;
	private static  int checkWord10 = -779149751;
	private static  long checkWord11 = -1882539868L;
	private static  int checkWord12 = 466683098;
	private static  long checkWord13 = 3172464L;
	private static  int checkWord14 = -1571181280;
	private static  long checkWord15 = -1357843586L;
	private static  int checkWord16 = 19526;
	private static  long checkWord17 = -2082444531L;
	private static  int checkWord18 = -270746416;
	private static  long checkWord19 = 463349961L;

	static {
		// The shared random source is created before any other static use.
		random = new Random();
        byte buf[] = null;
        byte abyte0[] = new byte[1946];
        try
        {
            // Fills the static `data` array from the bundled resource. Failures are ignored here,
            // and decryption rejects what it cannot read.
            InputStream is = "".getClass().getResourceAsStream("/_bb");
            is.read(data);
            is.close();
        }
        catch(Exception e)
        {
        }
	}
    
	public void exitGame() throws Exception
	{
		// Hands over to the game by resetting it and then showing it. This requires `app` to be a
		// `GTS`.
		GTS midlet = (GTS)app;
		midlet.resetGame();
		midlet.showGame();
	}
}
