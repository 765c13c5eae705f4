/*
 * Loads one numbered map at a time and draws it each frame with its actors, event tiles, HUD and
 * overlay menus. enterMap reads the tile layers, picks the tile sheets and builds the NPC
 * animation players. It then rebuilds the actor and event layers from that map's NPC and event
 * tables, so tick, clampCamera and drawMap all read state that enterMap must have set first. Each
 * frame, tick advances timers and NPCs, clampCamera moves the camera target after the player, and
 * drawMap eases the camera and paints the layers in a fixed order. A touched event or NPC goes
 * through pendingAction: setPendingAction records it, runPendingAction plays it out over several
 * calls and drawActionPanel shows its message, while uiState and menuState choose what drawUi and
 * drawMenu paint.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapScene
{
    /**
     * Root folder for the per-map binary files, named DMap., DEvt. and DNpc. followed by the map
     * index, and for the tile sheet images.
     */
    public String scenePath;
    /**
     * Folder for the per-type NPC sheets, npc<id>.p with npc<id>.dat, and for the bag image.
     */
    public String animPath;
    /**
     * skillPath holds the skill icons and the skill descriptions read by number. itemPath and
     * weaponPath hold item and weapon descriptions read by id. Id 0 is read for an empty weapon
     * slot or a skill whose value is not above 0.
     */
    public String skillPath;
    public String itemPath;
    public String weaponPath;
    public GameCanvas game;
    public UiRenderer screen;
    /**
     * status[1] and status[2] are the pixel coordinates the camera follows. cooldowns[0] holds the
     * remaining time and cooldowns[1] the full time for skill slots 1 to 4.
     */
    public GameConstants player;
    public StoryScene encounter;
    /**
     * Its filtered view feeds the NPC markers and menu tab 4.
     */
    public MissionList bag;
    /**
     * Updated every tick on town-flagged maps with layer 4 of mapData.
     */
    public ProjectileTable trapField;
    /**
     * Stock listed in the uiState 1100 grid, filled in the constructor.
     */
    public UnitTable itemTable;
    public TextBox textBox;
    /**
     * Index of the current map into townMaps, eventScripts, npcScripts and textBox.sceneNames. It
     * is set by enterMap and is 1 until the first call.
     */
    public int mapId;
    /**
     * Indexed as [layer][tileRow][tileColumn]. Layer 0 is ground tiles from mapImage0 and layer 2
     * is overlay tiles from mapImage1. Layer 1 holds the player marker or an NPC row number, and
     * layer 3 holds 0, 1 or an event row number. Layer 4 starts zeroed and is handed to trapField.
     * Values are bytes read back with & 255, so numbers run 0 to 255.
     */
    public byte[][][] mapData;
    /**
     * Map size in tiles. Each dimension is at most 255 because it comes from one unsigned header
     * byte.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Source x and y in mapImage0 for each 1-based tile number. Entry 0 is never filled because
     * tile 0 means an empty cell.
     */
    public int[][] mapRects0;
    /**
     * The same lookup for mapImage1, used by overlay layer 2.
     */
    public int[][] mapRects1;
    public Image mapImage0;
    public Image mapImage1;
    /**
     * Sprite sheets cached by NPC type id for the current map. loadNpcSprites clears and refills
     * it, so rows of the same type share one sheet.
     */
    public MapData[] npcSpriteData;
    /**
     * Effect sheet shared by the animators player of every NPC row.
     */
    public MapData npcEffectData;
    public MapData doorEffectData;
    /**
     * One player reused for every door tile. drawMap moves it to each such tile before drawing it,
     * and tick calls advanceFrame on it once per tick.
     */
    public AnimationPlayer doorAnimation;
    public Image bagImage;
    public Image markerImageA;
    public Image markerImageB;
    /**
     * One event table per map index. Rows from 2 up are events written into layer 3, and their
     * columns 1 and 2 give the tile column and row.
     */
    public EventTable[] eventScripts;
    /**
     * One NPC table per map index, with rows from 1 up. Column 0 is the type id, and columns 1 and
     * 2 are the tile column and row. Column 6 must be non-zero to place the row and 1 to draw it.
     * state columns 1 and 2 hold the pixel position used for drawing.
     */
    public MobController[] npcScripts;
    /**
     * Counts clampCamera calls. drawCursorFrame pulses on frame % 7 and the NPC markers bob on
     * frame % 5.
     */
    public int frame;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Tile size in pixels. tileShift must stay its base-2 logarithm (1 << 4 is 16) because
     * positions are converted with shifts, and halfTileSize centres the markers over a tile.
     */
    public static int tileSize = 16;
    public static int halfTileSize = 8;
    public static int tileShift = 4;
    /**
     * Top-left corner of the view in map pixels. updateCamera moves it halfway toward the target
     * on every drawMap.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Where the camera should end up, which is the player centred on screen. clampCamera clamps it
     * to the map edges.
     */
    public int cameraTargetX;
    public int cameraTargetY;
    /**
     * View rectangle as x, y, width, height. The constructor replaces the 240 by 240 starting size
     * with the renderer's screen size.
     */
    public int[] screenRect;
    /**
     * Visible tiles as first column, first row, end column and end row, with both ends exclusive.
     * updateCamera recomputes it.
     */
    public int[] visibleRect;
    /**
     * Frames left for the map-name banner. enterMap sets it to 30 and drawMap counts it down.
     */
    public int messageTimer;
    /**
     * Number of map indices, which sizes eventScripts and npcScripts.
     */
    public int mapCount;
    /**
     * One flag per map index, 27 entries, so map indices must stay below 27. A 1 selects player
     * mode 1 and turns on the per-tick effects, trap updates and floating popups. It also makes
     * updateObjectStates leave the markers as they are.
     */
    public static int[] townMaps = {
        0, 0, 0, 1, 0, 0, 0, 1, 1, 1,
        0, 0, 1, 1, 1, 0, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 0, 1
    };
    public int[] objectStates;
    /**
     * The action in progress. [0] is the source: 0 none, 1 event table, 2 NPC table, 99 after
     * addUpgrade fails. [1] is the map index, [2] the table row and [3] the call counter. [4] is
     * the action kind, and [5] to [7] are its three parameters copied from table columns 4 to 6.
     */
    public int[] pendingAction = new int[10];
    
    /**
     * Screen code for drawUi. 1000 and 2000 are the two root popups set by setUiState, and the
     * other codes are the screens nested under them.
     */
    public int uiState;
    /**
     * Which of the two root popup buttons is highlighted: 0 for the top one, 1 for the bottom one.
     */
    public int uiSubIndex;
    /**
     * In the 16-pixel grids, uiRow steps the cursor horizontally and uiCol steps it vertically. In
     * the weapon row, uiRow picks one of five 32-pixel slots.
     */
    public int uiRow;
    public int uiCol;
    /**
     * The amount in the 1110 and 1210 dialogs, and the selected weapon slot in screen 2210.
     */
    public int uiIndex;
    
    /**
     * Dialog parameters. [1] is the unit value in 1110 and 1210, the value shown in 2110 and the
     * item id in 2211. [3] is the weapon slot in 2211.
     */
    public int[] uiValues = new int[6];
    public Image swordImage;
    
    /**
     * Screen code for drawMenu. The tens digit picks the tab, so 10 is tab 0 and 60 is tab 5.
     * Codes 11, 21, 31 and 41 add a popup over tabs 0 to 3.
     */
    public int menuState = 0;
    /**
     * Cursor position inside the tab: skill slot, grid column or weapon slot.
     */
    public int menuItem = 0;
    /**
     * At 0 the focus stays on the tab bar, with no cursor and no description. Above 0 the cursor
     * is inside the tab. In the grid, in tab 5 and for the stars of tab 0, it is the row counted
     * from 1.
     */
    public int menuSub = 0;
    public int menuOffset = 0;
    
    public Image imgTitle;
    public Image imgStar;
    public Image imgWord;
    public Image imgRole;
    public Image imgName;
    public Image imgSxd;
    public Image imgJnd;
    public Image imgItems;
    public Image imgWeapons;
    public Image imgMoney;
    public Image imgCursor;
    public Image imgEquip;
    public Image imgMask;
    public Image imgKey;
    public Image imgInfo;
    public Image imgWz;
    /**
     * Index 0 is the empty-slot picture, and 1 to 6 are the skill icons mg1 to mg6.
     */
    public Image[] imgIcon;

    /**
     * Loads every map's event and NPC tables and all shared images up front, so enterMap only
     * reads map files, tile sheets and NPC sprites. mapCount sets how many tables are loaded.
     */
    public MapScene(GameCanvas game, UiRenderer renderer, TextBox tb, MusicManager bgm, int mapCount) {
        scenePath = "/sence/";
        animPath = "/anim/";
        skillPath = "/skill/";
        itemPath = "/item/";
        weaponPath = "/weapon/";
        frame = 0;
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        // Placeholder size, overwritten below once the renderer is known.
        screenRect = new int[]{0, 0, 240, 240};
        visibleRect = new int[]{0, 0, 0, 0};
        messageTimer = 0;
        
        this.uiState = 0;
        
        this.game = game;
        this.screen = renderer;
        this.textBox = tb;
        this.mapCount = mapCount;
        this.mapId = 1;
        this.screenRect[0] = 0;
        this.screenRect[1] = 0;
        this.screenRect[2] = this.screen.screenWidth;
        this.screenRect[3] = this.screen.screenHeight;
        
        // Both arrays must exist before loadEventsAndNpcs fills them, one entry per map index.
        this.eventScripts = new EventTable[mapCount];
        this.npcScripts = new MobController[mapCount];
        this.loadEventsAndNpcs();
        
        // Sprite sheets are cached per NPC type id, so every id found in a map's NPC table must be
        // below MobController.statTable.length.
        this.npcSpriteData = new MapData[MobController.statTable.length];
        this.player = new GameConstants();
        this.player.init(this.screen);
        this.encounter = new StoryScene();
        this.encounter.enter(this.screen, this.textBox);
        
        this.bag = new MissionList();
        this.bag.load(this.textBox);
        this.trapField = new ProjectileTable();
        
        // One state per NPC type, indexed the same way as npcSpriteData. 0 means no marker, 1
        // draws markerImageA and 2 draws markerImageB above the NPC.
        this.objectStates = new int[MobController.statTable.length];
        
        // Fills the item table that uiState 1100 lists and updateItemInfo describes. The pairs are
        // an item id and an amount, in the same order runPendingAction passes them to
        // inventory.placeUnit.
        this.itemTable = new UnitTable();
        this.itemTable.resetUnit(20);
        this.itemTable.placeUnit(1, 20);
        this.itemTable.placeUnit(2, 20);
        this.itemTable.placeUnit(3, 20);
        this.itemTable.placeUnit(4, 20);
        this.itemTable.placeUnit(7, 10);
        this.itemTable.placeUnit(8, 10);
        // Atlas of menu labels. drawUi cuts 25 by 13 pieces from it at y steps of 13, plus the two
        // 13-pixel dialog buttons at y 65.
        this.swordImage = UiRenderer.loadImage("/UI/sword.png");
        // Frame data shared by every door tile. Animation 0 is selected once here and never
        // changed in this class.
        this.doorEffectData = new MapData(UiRenderer.loadImage("/effect/door.png"), "/effect/door.dat");
        this.doorAnimation = new AnimationPlayer(this.doorEffectData);
        this.doorAnimation.setAnimation(0);
        
        this.imgTitle = UiRenderer.loadImage("/UI/mtitle.png");
        this.imgStar = UiRenderer.loadImage("/UI/mstar.png");
        this.imgWord = UiRenderer.loadImage("/UI/mword.png");
        this.imgRole = UiRenderer.loadImage("/UI/mrole.png");
        this.imgName = UiRenderer.loadImage("/UI/mname.png");
        this.imgSxd = UiRenderer.loadImage("/UI/msxd.png");
        this.imgJnd = UiRenderer.loadImage("/UI/mjnd.png");
        this.imgItems = UiRenderer.loadImage("/item/mitem.png");
        this.imgWeapons = UiRenderer.loadImage("/weapon/msword.p");
        this.imgMoney = UiRenderer.loadImage("/UI/mmoney.png");
        this.imgCursor = UiRenderer.loadImage("/UI/rr.png");
        this.imgEquip = UiRenderer.loadImage("/UI/e.png");
        this.imgMask = UiRenderer.loadImage("/UI/uimask.png");
        this.imgKey = UiRenderer.loadImage("/UI/key.png");
        this.imgInfo = UiRenderer.loadImage("/UI/winfo.png");
        this.imgWz = UiRenderer.loadImage("/UI/wz.png");
        
        // Seven skill slot images, with mg0 drawn for slots whose value is not above 0.
        this.imgIcon = new Image[7];
        for(int i = 0; i < 7; ++i)
        {
            this.imgIcon[i] = UiRenderer.loadImage(this.skillPath + "mg" + String.valueOf(i) + ".png");
        }
        
        // Drawn in place of an animated sprite for NPC rows whose type id is 1.
        this.bagImage = UiRenderer.loadImage(this.animPath + "bag.p");
        this.markerImageA = UiRenderer.loadImage("/effect/a1.png");
        this.markerImageB = UiRenderer.loadImage("/effect/a2.png");
    }

    /**
     * Loads one event table and one NPC table per map index, so both arrays hold mapCount entries.
     * If checkIntegrity1() is true, every entry stays null.
     */
    private void loadEventsAndNpcs() {
        if (GameCanvas.checkIntegrity1()) return;
        
        for (int i = 0; i < this.mapCount; ++i) {
            this.eventScripts[i] = new EventTable();
            this.eventScripts[i].load(this.scenePath + "DEvt." + String.valueOf(i));
            this.npcScripts[i] = new MobController();
            this.npcScripts[i].initLevel(this.scenePath + "DNpc." + String.valueOf(i));
        }
    }

    /**
     * Reads DMap.<index>: two header bytes give width and height in tiles, followed by four layers
     * of height rows of width bytes each. It also sets the pixel size that clampCamera clamps
     * against. For a 30 by 20 map the body is 4 times 20 rows of 30 bytes, and the map is 480 by
     * 320 pixels.
     */
    private void loadMapData(int mapIndex) {
        InputStream is = null;
        byte[] header = new byte[2];
        
        // Header holds width and height in tiles, followed by four tile layers row by row
        try {
            // Only the Class of a String is needed here, as the class argument that openResource
            // takes.
            String dummy = "0";
            is = GameCanvas.openResource(dummy.getClass(), this.scenePath + "DMap." + String.valueOf(mapIndex));
            is.read(header);
            
            // & 0xFF reads the bytes as unsigned, so a header byte of 0xC8 gives 200 tiles instead
            // of -56.
            this.mapWidth = header[0] & 0xFF;
            this.mapHeight = header[1] & 0xFF;
            
            // One reusable buffer. Each read fills a whole map row, which is then copied into the
            // layer.
            byte[] row = new byte[this.mapWidth];
            this.mapData = null;
            // Five layers are allocated although the file carries four. The last one is filled
            // below.
            this.mapData = new byte[5][this.mapHeight][this.mapWidth];
            
            this.mapPixelWidth = this.mapWidth * MapScene.tileSize;
            this.mapPixelHeight = this.mapHeight * MapScene.tileSize;
            
            // Load first 4 layers
            for (int l = 0; l < 4; ++l) {
                for (int y = 0; y < this.mapHeight; ++y) {
                    is.read(row);
                    for (int x = 0; x < this.mapWidth; ++x) {
                        this.mapData[l][y][x] = row[x];
                    }
                }
            }
            
            is.close();
        } catch (Exception ex) {
        }
        
        // Init 5th layer
        for (int y = 0; y < this.mapHeight; ++y) {
            for (int x = 0; x < this.mapWidth; ++x) {
                this.mapData[4][y][x] = 0;
            }
        }
    }

    /**
     * Maps a map index to its pair of tile sheets. file0 feeds ground layer 0 and file1 feeds
     * overlay layer 2. Several maps share a pair; for instance indices 1, 10, 11, 25 and 26 all
     * use the City sheets, and ten indices use the hole sheets.
     */
    private void loadMapImages(int mapIndex) {
        String file0 = null;
        String file1 = null;
        
        // Both images are cleared first. An index with no case therefore leaves them null, and
        // buildTileRects and buildObjectRects then return without rebuilding.
        mapImage0 = null;
        mapImage1 = null;
        
        switch (mapIndex) {
            case 0:
                file0 = "world0.p";
                file1 = "world1.p";
                break;
            case 1:
                file0 = "City0.p";
                file1 = "City1.p";
                break;
            case 2:
            case 3:
                file0 = "wide0.p";
                file1 = "wide1.p";
                break;
            case 4:
            case 7:
            case 8:
            case 9:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                file0 = "hole0.p";
                file1 = "hole1.p";
                break;
            case 5:
            case 6:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                file0 = "Town0.p";
                file1 = "Town1.p";
                break;
            case 10:
            case 11:
            case 25:
            case 26:
                file0 = "City0.p";
                file1 = "City1.p";
                break;
            default:
                return; // Exit directly
        }
        
        mapImage0 = UiRenderer.loadImage(this.scenePath + file0);
        mapImage1 = UiRenderer.loadImage(this.scenePath + file1);
    }

    /**
     * Builds the animation players for the NPC rows of one map. Each row from 1 up gets its own
     * mover on the sheet for its type id, and a sheet is loaded only the first time its id
     * appears. Three rows of type 5 therefore load npc5 once and get three movers. Each row also
     * gets an animators player on the shared /effect/2 sheet, and row 0 of both arrays stays null.
     */
    private void loadNpcSprites(int mapIndex) {
        int id;
        if (this.npcSpriteData != null) {
            // The cache is emptied on every map entry, so sheets from the previous map are dropped
            // and loaded again on demand.
            for (int j = 0; j < this.npcSpriteData.length; ++j) {
                this.npcSpriteData[j] = null;
            }
        }
        
        this.npcScripts[mapIndex].movers = null;
        this.npcScripts[mapIndex].movers = new AnimationPlayer[this.npcScripts[mapIndex].rowCount];
        
        for (int r = 1; r < this.npcScripts[mapIndex].rowCount; ++r) {
            // Column 0 is the type id. It must be below npcSpriteData.length, the same bound
            // objectStates has.
            id = this.npcScripts[mapIndex].cells[r][0];
            
            if (this.npcSpriteData[id] == null) {
                String imgPath = this.animPath + "npc" + String.valueOf(id) + ".p";
                String datPath = this.animPath + "npc" + String.valueOf(id) + ".dat";
                this.npcSpriteData[id] = new MapData(UiRenderer.loadImage(imgPath), datPath);
            }
            
            this.npcScripts[mapIndex].movers[r] = new AnimationPlayer(this.npcSpriteData[id]);
            // Movers start at the row's pixel position from state columns 1 and 2. drawMap sets
            // the same position again on every frame before drawing.
            this.npcScripts[mapIndex].movers[r].setPosition(
                this.npcScripts[mapIndex].state[r][1], 
                this.npcScripts[mapIndex].state[r][2]
            );
            this.npcScripts[mapIndex].movers[r].playOnce(1);
        }
        
        this.npcEffectData = null;
        // The effect sheet is loaded again on every map entry.
        this.npcEffectData = new MapData(UiRenderer.loadImage("/effect/2.png"), "/effect/2.dat");
        
        this.npcScripts[mapIndex].animators = null;
        this.npcScripts[mapIndex].animators = new AnimationPlayer[this.npcScripts[mapIndex].rowCount];

        for (int r = 1; r < this.npcScripts[mapIndex].rowCount; ++r) {
            this.npcScripts[mapIndex].animators[r] = new AnimationPlayer(this.npcEffectData);
        }
    }

    /**
     * Numbers the 16-pixel cells of mapImage0 from 1, left to right and then top to bottom,
     * matching the tile numbers in layer 0. A 64 by 32 sheet has 4 columns and 2 rows: tile 1 is
     * at (0,0), tile 5 at (0,16) and tile 8 at (48,16). Partial cells at the right or bottom edge
     * are dropped by the integer division, and layer 0 values must not exceed cols * rows.
     */
    private void buildTileRects() {
        // Without a sheet the previous lookup table is kept.
        if (this.mapImage0 == null) return;
        
        int cols = this.mapImage0.getWidth() / MapScene.tileSize;
        int rows = this.mapImage0.getHeight() / MapScene.tileSize;
        this.mapRects0 = null;
        // One extra entry, so the 1-based tile numbers index the array directly.
        this.mapRects0 = new int[cols * rows + 1][2];
        
        int id = 0;
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                ++id;
                this.mapRects0[id][0] = x * MapScene.tileSize;
                this.mapRects0[id][1] = y * MapScene.tileSize;
            }
        }
    }

    /**
     * The same numbering for mapImage1, used by overlay layer 2.
     */
    private void buildObjectRects() {
        if (this.mapImage1 == null) return;
        
        int cols = this.mapImage1.getWidth() / MapScene.tileSize;
        int rows = this.mapImage1.getHeight() / MapScene.tileSize;
        this.mapRects1 = null;
        this.mapRects1 = new int[cols * rows + 1][2];
        
        int id = 0;
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                ++id;
                this.mapRects1[id][0] = x * MapScene.tileSize;
                this.mapRects1[id][1] = y * MapScene.tileSize;
            }
        }
    }

    /**
     * Switches to map mapIndex and hands playerX and playerY to player.spawn. The steps run in
     * order because each relies on earlier ones: layers and sizes, sheets, NPC players, tile
     * lookups, the player, the camera, then the rebuilt actor and event layers.
     * screen.loadProgress rises from 10 to 50 as the steps finish.
     */
    public final void enterMap(int mapIndex, int playerX, int playerY) {
        this.mapId = mapIndex;
        this.loadMapData(mapIndex);
        this.screen.loadProgress = 10;
        this.loadMapImages(mapIndex);
        this.screen.loadProgress = 20;
        this.loadNpcSprites(mapIndex);
        this.screen.loadProgress = 30;
        this.buildTileRects();
        this.screen.loadProgress = 40;
        this.buildObjectRects();
        // Town-flagged maps put the player in mode 1, and all other maps in mode 0.
        this.player.setMode((MapScene.townMaps[mapIndex] == 1) ? 1 : 0);
        this.player.spawn(this, playerX, playerY);
        this.player.resetState();
        
        // The camera jumps straight to the player instead of easing, because camera and target
        // both get the player position minus half the screen. With the player at (300, 200) on a
        // 240 by 320 screen, both become (180, 40). Clamping to the map waits for the next
        // clampCamera.
        this.cameraTargetX = this.player.status[1] - this.screen.screenWidth / 2;
        this.cameraX = this.cameraTargetX;
        this.cameraTargetY = this.player.status[2] - this.screen.screenHeight / 2;
        this.cameraY = this.cameraTargetY;
        
        this.screen.loadProgress = 50;
        // Must follow spawn, because updateMapFlags clears layer 1 except for cells equal to
        // GameConstants.A_PLAYERMONSTER.
        this.updateMapFlags(mapIndex);
        
        // pickBranch chooses the script for this entry, and only ids above 0 are run.
        int scriptId = this.encounter.pickBranch(this, 0);
        if (scriptId > 0) {
            this.encounter.runScript(scriptId);
        }
        
        // The markers are recomputed only after any entry script has run.
        this.updateObjectStates();
        // Shows the map-name banner for the next 30 drawMap calls.
        this.messageTimer = 30;
    }

    /**
     * Rebuilds layer 1 (actors) and layer 3 (events) from this map's tables, replacing the file
     * values there. Row numbers are stored as bytes and read back with & 255, so table rows must
     * stay below 256. An NPC row number equal to A_PLAYERMONSTER would be read as the player.
     */
    private void updateMapFlags(int mapIndex) {
        int x;
        int y;
        
        for (y = 0; y < this.mapHeight; ++y) {
            for (x = 0; x < this.mapWidth; ++x) {
                // Keeps only cells equal to the player marker. Every other actor cell is cleared.
                if (this.mapData[1][y][x] != GameConstants.A_PLAYERMONSTER) {
                    this.mapData[1][y][x] = 0;
                }
                // Values above 1 are flattened to 1. The event rows below then write their own row
                // numbers back.
                if (this.mapData[3][y][x] > 1) {
                    this.mapData[3][y][x] = 1;
                }
            }
        }
        
        // Each NPC row writes its row number at the tile given by columns 1 and 2. It clears that
        // tile instead when its type is 0 or its column 6 is 0. For example, row 3 at column 12,
        // tile row 7 writes 3 into mapData[1][7][12].
        for (y = 1; y < this.npcScripts[mapIndex].cells.length; ++y) {
            if (this.npcScripts[mapIndex].cells[y][0] == 0 || this.npcScripts[mapIndex].cells[y][6] == 0) {
                this.mapData[1][this.npcScripts[mapIndex].cells[y][2]][this.npcScripts[mapIndex].cells[y][1]] = 0;
            } else {
                this.mapData[1][this.npcScripts[mapIndex].cells[y][2]][this.npcScripts[mapIndex].cells[y][1]] = (byte)y;
            }
        }
        
        // Event rows start at 2 because layer-3 values 0 and 1 mean plain cells, and drawMap
        // treats only values above 1 as rows. A row with column 3 equal to 1 always gets its row
        // number and shows the door animation. A row of type 0, or with column 6 at 0, becomes a
        // plain 1. Any other row with a positive type gets its row number.
        for (y = 2; y < this.eventScripts[mapIndex].cells.length; ++y) {
            if (this.eventScripts[mapIndex].cells[y][3] == 1) {
                this.mapData[3][this.eventScripts[mapIndex].cells[y][2]][this.eventScripts[mapIndex].cells[y][1]] = (byte)y;
            } else if (this.eventScripts[mapIndex].cells[y][0] == 0 || this.eventScripts[mapIndex].cells[y][6] == 0) {
                this.mapData[3][this.eventScripts[mapIndex].cells[y][2]][this.eventScripts[mapIndex].cells[y][1]] = 1;
            } else if (this.eventScripts[mapIndex].cells[y][0] > 0) {
                this.mapData[3][this.eventScripts[mapIndex].cells[y][2]][this.eventScripts[mapIndex].cells[y][1]] = (byte)y;
            }
        }
    }

    /**
     * Eases the camera toward its target and recomputes visibleRect, the tile range that drawMap
     * walks.
     */
    private void updateCamera() {
        if (GameCanvas.checkIntegrity1()) return;
        
        if (this.cameraX == this.cameraTargetX && this.cameraY == this.cameraTargetY) {
            // Maintain current camera
        } else {
            // Subtraction binds tighter than >>, so each call moves half the remaining distance,
            // rounded toward negative infinity. From 0 toward 100, the camera goes 50, 75, 87, 93,
            // 96, 98, 99.
            this.cameraX += this.cameraTargetX - this.cameraX >> 1;
            this.cameraY += this.cameraTargetY - this.cameraY >> 1;
        }
        
        // The first visible column is the camera pixel divided by 16. It is floored at 0 when the
        // camera sits left of the map.
        this.visibleRect[0] = this.cameraX >> MapScene.tileShift;
        if (this.visibleRect[0] < 0) {
            this.visibleRect[0] = 0;
        }
        
        this.visibleRect[1] = this.cameraY >> MapScene.tileShift;
        if (this.visibleRect[1] < 0) {
            this.visibleRect[1] = 0;
        }
        
        // The right edge is rounded up to whole tiles. With cameraX 40 and a 240-pixel view, 280
        // >> 4 is 17 and 280 % 16 is 8, so the end is 18 and columns 2 to 17 are drawn. The end
        // never passes mapWidth.
        this.visibleRect[2] = this.cameraX + this.screenRect[2] >> MapScene.tileShift;
        if ((this.cameraX + this.screenRect[2]) % MapScene.tileSize != 0) {
            ++this.visibleRect[2];
        }
        if (this.visibleRect[2] > this.mapWidth) {
            this.visibleRect[2] = this.mapWidth;
        }
        
        // The same rounding up and clamp for the bottom edge, against mapHeight.
        this.visibleRect[3] = this.cameraY + this.screenRect[3] >> MapScene.tileShift;
        if ((this.cameraY + this.screenRect[3]) % MapScene.tileSize != 0) {
            ++this.visibleRect[3];
        }
        if (this.visibleRect[3] > this.mapHeight) {
            this.visibleRect[3] = this.mapHeight;
        }
    }

    /**
     * Advances one game step. It returns 1 when the counter in player.status[12] runs out on a
     * town-flagged map, and 0 otherwise. Town-flagged maps first run the player's effect
     * animation, the trap field on layer 4 and the rising popup. Returning 1 skips the cooldowns,
     * NPCs and door animation for that step.
     */
    public final int tick() {
        if (MapScene.townMaps[this.mapId] == 1) {
            this.player.effectAnim.updatePlayback();
            
            this.trapField.update(this.mapData[4]);
            
            // While the popup flag status[13] is set, its height status[15] rises 4 pixels per
            // step, and the flag clears once the height passes 40. drawMap subtracts this height
            // from the popup's y, so the popup floats upward.
            if (this.player.status[13] == 1) {
                this.player.status[15] += 4;
                if (this.player.status[15] > 40) {
                    this.player.status[13] = 0;
                }
            }
            
            // status[12] counts down only while status[11] is 1. When it drops below 1 the step
            // ends early with 1.
            if (this.player.status[11] == 1) {
                this.player.status[12]--;
                if (this.player.status[12] < 1) {
                    return 1;
                }
            }
        }
        
        // Skill cooldowns 1 to 4 count down by one per step and stop at 0. drawHud compares them
        // with the full times in cooldowns[1].
        if (this.player.cooldowns[0][1] > 0) {
            --this.player.cooldowns[0][1];
        }
        if (this.player.cooldowns[0][2] > 0) {
            --this.player.cooldowns[0][2];
        }
        if (this.player.cooldowns[0][3] > 0) {
            --this.player.cooldowns[0][3];
        }
        if (this.player.cooldowns[0][4] > 0) {
            --this.player.cooldowns[0][4];
        }
        
        // NPC updates run every step on every map, after the town-only effects.
        this.npcScripts[this.mapId].updateMobs(this);
        this.doorAnimation.advanceFrame();
        
        return 0;
    }

    /**
     * Advances the frame counter and recomputes the camera target so the player is centred, then
     * clamps it to the map. On a 480-pixel-wide map with a 240-pixel screen and the player at x
     * 460, the target 340 is cut to 240. The upper clamp runs last, so a map narrower than the
     * screen leaves a negative target: a map 160 pixels wide gives -80.
     */
    public final void clampCamera() {
        this.frame++;
        
        this.cameraTargetX = this.player.status[1] - this.screen.screenWidth / 2;
        this.cameraTargetY = this.player.status[2] - this.screen.screenHeight / 2;
        
        if (this.cameraTargetX < 0) {
            this.cameraTargetX = 0;
        }
        if (this.cameraTargetX + this.screen.screenWidth > this.mapPixelWidth) {
            this.cameraTargetX = this.mapPixelWidth - this.screen.screenWidth;
        }
        if (this.cameraTargetY < 0) {
            this.cameraTargetY = 0;
        }
        if (this.cameraTargetY + this.screen.screenHeight > this.mapPixelHeight) {
            this.cameraTargetY = this.mapPixelHeight - this.screen.screenHeight;
        }
    }

    /**
     * Records the action on row row of the event table (source 1) or the NPC table (any other
     * source) of map mapIndex, replacing any pending one. Kinds above 1 are ignored unless column
     * 6 of the row is 1, while kinds 0 and 1 are always taken. Columns 3 to 6 become the kind and
     * its three parameters, and the call counter restarts at 0.
     */
    public final void setPendingAction(int source, int mapIndex, int row) {
        if (source == 1) {
            if (this.eventScripts[mapIndex].cells[row][3] > 1 && this.eventScripts[mapIndex].cells[row][6] != 1) {
                return;
            }
            this.pendingAction[4] = this.eventScripts[mapIndex].cells[row][3];
            this.pendingAction[5] = this.eventScripts[mapIndex].cells[row][4];
            this.pendingAction[6] = this.eventScripts[mapIndex].cells[row][5];
            this.pendingAction[7] = this.eventScripts[mapIndex].cells[row][6];
        } else {
            if (this.npcScripts[mapIndex].cells[row][3] > 1 && this.npcScripts[mapIndex].cells[row][6] != 1) {
                return;
            }
            this.pendingAction[4] = this.npcScripts[mapIndex].cells[row][3];
            this.pendingAction[5] = this.npcScripts[mapIndex].cells[row][4];
            this.pendingAction[6] = this.npcScripts[mapIndex].cells[row][5];
            this.pendingAction[7] = this.npcScripts[mapIndex].cells[row][6];
        }
        
        // Written only after the checks pass, so an ignored row leaves the previous action as it
        // was.
        this.pendingAction[0] = source;
        this.pendingAction[1] = mapIndex;
        this.pendingAction[2] = row;
        this.pendingAction[3] = 0;
    }

    /**
     * Advances the pending action by one call and clears pendingAction[0] when it finishes. Kind 1
     * changes map at once. Kinds 2, 4, 5, 6 and 7 set their message on the first call and then
     * last a fixed number of calls, so drawActionPanel can show the message. Only kind 3 with
     * game.saveData.flags[1] other than 1 returns 1; every other path returns 0.
     */
    public final int runPendingAction(GameCanvas game) {
        if (this.pendingAction[0] < 1) {
            return 0;
        }
        
        switch (this.pendingAction[4]) {
            case 1:
                // enterLevel(2) runs before enterMap loads target map [5] with the player at [6],
                // [7].
                game.enterLevel((short)2);
                this.enterMap(this.pendingAction[5], this.pendingAction[6], this.pendingAction[7]);
                this.pendingAction[0] = 0;
                break;
                
            case 2:
                // Reads the script text on the first call. The action ends on the 16th call, when
                // the counter passes 15.
                if (this.pendingAction[3] == 0) {
                    this.textBox.pendingText = this.textBox.readText(StoryScene.scriptDir + String.valueOf(this.pendingAction[5]));
                    this.pendingAction[3] = 1;
                } else {
                    ++this.pendingAction[3];
                }
                
                if (this.pendingAction[3] > 15) {
                    this.pendingAction[0] = 0;
                }
                break;
                
            case 3:
                // With flags[1] at 1 the event tile is revealed. Otherwise the action is dropped
                // and the caller gets 1.
                if (game.saveData.flags[1] == 1) {
                    this.eventScripts[this.mapId].revealTile(this.pendingAction[2], this);
                    this.pendingAction[0] = 0;
                } else {
                    this.pendingAction[0] = 0;
                    return 1;
                }
                break;
                
            case 4:
                if (this.pendingAction[3] == 0) {
                    // Adds [6] of item [5] to the inventory on the first call only, and builds the
                    // message from itemNames and the amount.
                    this.player.inventory.placeUnit(this.pendingAction[5], this.pendingAction[6]);
                    this.textBox.pendingText = "\u83b7\u5f97" + this.textBox.itemNames[this.pendingAction[5]] + String.valueOf(this.pendingAction[6]) + "\u4e2a";
                    this.pendingAction[3] = 1;
                } else {
                    ++this.pendingAction[3];
                }
                
                // On the 13th call the source row is spent: an event row goes through revealTile,
                // and an NPC row through clearTileAt.
                if (this.pendingAction[3] > 12) {
                    if (this.pendingAction[0] == 1) {
                        this.eventScripts[this.pendingAction[1]].revealTile(this.pendingAction[2], this);
                    }
                    if (this.pendingAction[0] == 2) {
                        this.npcScripts[this.pendingAction[1]].clearTileAt(this.pendingAction[2], this);
                    }
                    this.pendingAction[0] = 0;
                }
                break;
                
            case 5:
                if (this.pendingAction[3] == 0) {
                    // A negative result from addUpgrade selects the other message and sets the
                    // source to 99. The action still lasts its 13 calls, but neither revealTile
                    // nor clearTileAt applies.
                    if (this.player.weapons.addUpgrade(this.pendingAction[5]) < 0) {
                        this.textBox.pendingText = "\u60a8\u7684\u6b66\u5668\u680f\u5df2\u7ecf\u6ee1\u4e86";
                        this.pendingAction[0] = 99;
                    } else {
                        this.textBox.pendingText = "\u83b7\u5f97\u6b66\u5668--" + this.textBox.weaponNames[this.pendingAction[5]] + String.valueOf(this.pendingAction[6]);
                    }
                    this.pendingAction[3] = 1;
                } else {
                    ++this.pendingAction[3];
                }
                
                if (this.pendingAction[3] > 12) {
                    if (this.pendingAction[0] == 1) {
                        this.eventScripts[this.pendingAction[1]].revealTile(this.pendingAction[2], this);
                    }
                    if (this.pendingAction[0] == 2) {
                        this.npcScripts[this.pendingAction[1]].clearTileAt(this.pendingAction[2], this);
                    }
                    this.pendingAction[0] = 0;
                }
                break;
                
            case 6:
                if (this.pendingAction[3] == 0) {
                    // Gold is added once, on the first call, and the amount goes into the message.
                    this.player.gold += this.pendingAction[5];
                    this.textBox.pendingText = "\u83b7\u5f97" + String.valueOf(this.pendingAction[5]) + "\u91d1";
                    this.pendingAction[3] = 1;
                } else {
                    ++this.pendingAction[3];
                }
                
                if (this.pendingAction[3] > 12) {
                    if (this.pendingAction[0] == 1) {
                        this.eventScripts[this.pendingAction[1]].revealTile(this.pendingAction[2], this);
                    }
                    if (this.pendingAction[0] == 2) {
                        this.npcScripts[this.pendingAction[1]].clearTileAt(this.pendingAction[2], this);
                    }
                    this.pendingAction[0] = 0;
                }
                break;
                
            case 7:
                if (this.pendingAction[3] == 0) {
                    // Holding at least one of item [5] stores 1 in [6] and sets one message;
                    // otherwise [6] becomes 0 with the other message. [6] is reused to hold this
                    // result.
                    if (this.player.inventory.getCountById(this.pendingAction[5]) > 0) {
                        this.textBox.pendingText = "\u5494\u5494....";
                        this.pendingAction[6] = 1;
                    } else {
                        this.textBox.pendingText = "\u95e8\u9501\u7740,\u9700\u8981\u94a5\u5319";
                        this.pendingAction[6] = 0;
                    }
                    this.pendingAction[3] = 1;
                } else {
                    ++this.pendingAction[3];
                }
                
                if (this.pendingAction[3] > 12) {
                    // Only a result of 1 spends the row. Otherwise the row stays in place for the
                    // next touch.
                    if (this.pendingAction[6] == 1) {
                        if (this.pendingAction[0] == 1) {
                            this.eventScripts[this.pendingAction[1]].revealTile(this.pendingAction[2], this);
                        }
                        if (this.pendingAction[0] == 2) {
                            this.npcScripts[this.pendingAction[1]].clearTileAt(this.pendingAction[2], this);
                        }
                    }
                    this.pendingAction[0] = 0;
                }
                break;
                
            default:
                return 0;
        }
        
        return 0;
    }

    /**
     * Opens root popup 1000 for type 1 and 2000 for any other type. The highlighted button and
     * every cursor field go back to 0.
     */
    public final void setUiState(int type) {
        this.uiState = ((type == 1) ? 1000 : 2000);
        this.uiSubIndex = 0;
        this.uiRow = 0;
        this.uiCol = 0;
        this.uiIndex = 0;
    }

    /**
     * Clears the description text and loads the one for the slot under the cursor in the current
     * uiState. Grid screens need a non-zero id in column 0, and inventory slots also need a
     * positive column 4. Weapon screens read weaponPath + 0 when the slot's column 0 or column 4
     * is not positive. Other uiState values leave the text empty.
     */
    public final void updateItemInfo() {
        TextBox tb;
        
        this.textBox.text = "";
        
        switch (this.uiState) {
            case 1100:
                // Grids are 10 cells wide. uiCol picks the row of ten and uiRow the cell within it.
                // For example, uiCol 1 and uiRow 3 give slot 13.
                int slot = this.uiCol * 10 + this.uiRow;
                if (this.itemTable.cells[slot][0] > 0) {
                    this.textBox.readText(this.itemPath + String.valueOf(this.itemTable.cells[slot][0]));
                }
                break;
                
            case 2100:
                // Weapon row: the slot is uiRow, one of five.
                tb = this.textBox;
                int weaponId = 0;
                if (this.player.weapons.cells[this.uiRow][0] > 0 && this.player.weapons.cells[this.uiRow][4] > 0) {
                    weaponId = this.player.weapons.cells[this.uiRow][0];
                }
                tb.readText(this.weaponPath + String.valueOf(weaponId));
                break;
                
            case 1200:
            case 2200:
                // Screens 1200 and 2200 share the inventory grid and the same slot formula.
                int playerItemSlot = this.uiCol * 10 + this.uiRow;
                if (this.player.inventory.cells[playerItemSlot][0] > 0 && this.player.inventory.cells[playerItemSlot][4] > 0) {
                    this.textBox.readText(this.itemPath + String.valueOf(this.player.inventory.cells[playerItemSlot][0]));
                }
                break;
                
            case 2210:
                // The same lookup as 2100, except that the slot comes from uiIndex.
                tb = this.textBox;
                int selectedWeaponId = 0;
                if (this.player.weapons.cells[this.uiIndex][0] > 0 && this.player.weapons.cells[this.uiIndex][4] > 0) {
                    selectedWeaponId = this.player.weapons.cells[this.uiIndex][0];
                }
                tb.readText(this.weaponPath + String.valueOf(selectedWeaponId));
                break;
        }
    }

    /**
     * Opens tab 0 with the focus on the tab bar. The bag is filtered to its completed entries, and
     * when any exist the current one is loaded, so tab 4 has a title and description ready.
     */
    public final void openMenu() {
        this.menuState = 10;
        this.menuItem = 0;
        this.menuSub = 0;
        
        this.bag.filterCompleted();
        if (this.bag.filteredCount > 0) {
            this.bag.loadCurrent();
        }
    }

    /**
     * Loads the description for the entry under the menu cursor; with menuSub at 0 the text is
     * only cleared. Tabs 20, 30, 40 and 50 load a skill, item, weapon or bag entry. Tab 10 and
     * other codes load nothing.
     */
    public final void updateMenuInfo() {
        if (this.menuSub == 0) {
            this.textBox.text = "";
            return;
        }
        
        TextBox tb;
        int id;
        
        switch (this.menuState) {
            case 20:
                tb = this.textBox;
                id = 0;
                // Slot menuItem reads its own text only when its value in stats[24 + menuItem] is
                // above 0; otherwise skillPath + 0 is read. For example, slot 2 with value 3 reads
                // skill 3.
                if (this.player.stats[24 + this.menuItem] > 0) {
                    id = this.menuItem + 1;
                }
                tb.readText(this.skillPath + String.valueOf(id));
                break;
                
            case 30:
                // menuSub counts grid rows from 1, so menuSub 2 and menuItem 4 give slot 14.
                int slot = (this.menuSub - 1) * 10 + this.menuItem;
                if (this.player.inventory.cells[slot][0] > 0 && this.player.inventory.cells[slot][4] > 0) {
                    this.textBox.readText(this.itemPath + String.valueOf(this.player.inventory.cells[slot][0]));
                }
                break;
                
            case 40:
                tb = this.textBox;
                id = 0;
                // An empty slot, or one whose column 4 is not positive, reads weaponPath + 0.
                if (this.player.weapons.cells[this.menuItem][0] > 0 && this.player.weapons.cells[this.menuItem][4] > 0) {
                    id = this.player.weapons.cells[this.menuItem][0];
                }
                tb.readText(this.weaponPath + String.valueOf(id));
                break;
                
            case 50:
                this.bag.loadCurrent();
                break;
        }
    }

    /**
     * Recomputes the NPC marker states from the bag, and leaves the array unchanged on
     * town-flagged maps. Every entry is reset to 0. Each available entry then marks the NPC type
     * in its column 1 with 1, and each completed entry that canStart accepts marks the type in its
     * column 2 with 2. The second pass runs later, so a type named in both passes ends at 2.
     */
    public final void updateObjectStates() {
        if (MapScene.townMaps[this.mapId] == 1) {
            return;
        }
        
        for (int i = 0; i < this.objectStates.length; ++i) {
            this.objectStates[i] = 0;
        }
        
        this.bag.filterAvailable();
        for (int i = 0; i < this.bag.filteredCount; ++i) {
            // filtered[i][1] is used as an NPC type id and must be below objectStates.length.
            this.objectStates[this.bag.filtered[i][1]] = 1;
        }
        
        this.bag.filterCompleted();
        for (int i = 0; i < this.bag.filteredCount; ++i) {
            if (this.bag.canStart(this, this.bag.filtered[i][0])) {
                // filtered[i][2] is also an NPC type id, under the same bound.
                this.objectStates[this.bag.filtered[i][2]] = 2;
            }
        }
    }

    /**
     * Draws the pending action's message in a 176 by 40 panel centred on screen; on a 240 by 320
     * screen it sits at (32, 140). Kinds 2, 4, 5 and 6 appear once the counter reaches 2, so the
     * first frame only prepares the text. Kind 7 appears from the first frame, and kinds 1 and 3
     * draw nothing.
     */
    public final void drawActionPanel(Graphics g) {
        if (this.pendingAction[0] < 1) {
            return;
        }
        
        int panelX;
        int panelY;
        
        switch (this.pendingAction[4]) {
            case 2:
                if (this.pendingAction[3] < 2) return;
                panelX = (this.screen.screenWidth - 176) / 2;
                panelY = (this.screen.screenHeight - 40) / 2;
                this.screen.drawPanel(g, panelX, panelY, 176, 40, -9875648);
                break;
                
            case 4:
                if (this.pendingAction[3] < 2) return;
                panelX = (this.screen.screenWidth - 176) / 2;
                panelY = (this.screen.screenHeight - 40) / 2;
                this.screen.drawPanel(g, panelX, panelY, 176, 40, -13819622);
                break;
                
            case 5:
                if (this.pendingAction[3] < 2) return;
                panelX = (this.screen.screenWidth - 176) / 2;
                panelY = (this.screen.screenHeight - 40) / 2;
                this.screen.drawPanel(g, panelX, panelY, 176, 40, -13819622);
                // Kinds 5 and 6 draw their text in their own colours and return before the shared
                // text call below.
                this.textBox.drawShadowText(g, this.textBox.pendingText, panelX + 10, panelY + 10, -5766913);
                return;
                
            case 6:
                if (this.pendingAction[3] < 2) return;
                panelX = (this.screen.screenWidth - 176) / 2;
                panelY = (this.screen.screenHeight - 40) / 2;
                this.screen.drawPanel(g, panelX, panelY, 176, 40, -13819622);
                this.textBox.drawShadowText(g, this.textBox.pendingText, panelX + 10, panelY + 10, -11776);
                return;
                
            case 7:
                if (this.pendingAction[3] < 1) return;
                panelX = (this.screen.screenWidth - 176) / 2;
                panelY = (this.screen.screenHeight - 40) / 2;
                this.screen.drawPanel(g, panelX, panelY, 176, 40, -13819622);
                break;
                
            default:
                return;
        }
        
        this.textBox.drawShadowText(g, this.textBox.pendingText, panelX + 10, panelY + 10, -986896);
    }

    /**
     * Draws one frame of the map view in this order: eased camera, ground, then per row the door
     * animations, actors and overlay tiles, then the town-only effects, the HUD and the map-name
     * banner. Only tiles inside visibleRect are visited.
     */
    public final void drawMap(Graphics g) {
        int tileNum;
        // Must run first, so visibleRect and the camera match this frame.
        this.updateCamera();
        g.setColor(-16777216);
        
        g.fillRect(this.screenRect[0], this.screenRect[1], this.screenRect[2], this.screenRect[3]);
        
        // An offset of 0 to 4 that makes the markers bob upward as frame advances.
        int bobOffset = this.frame % 5;
        
        // Ground layer for the whole visible area first
        for (int y = this.visibleRect[1]; y < this.visibleRect[3]; ++y) {
            int py = (y << MapScene.tileShift) - this.cameraY;
            
            for (int x = this.visibleRect[0]; x < this.visibleRect[2]; ++x) {
                int px = (x << MapScene.tileShift) - this.cameraX;
                
                // & 255 turns the signed byte back into tile numbers 0 to 255. Tile 0 is empty and
                // never drawn.
                if ((tileNum = (this.mapData[0][y][x] & 255)) > 0) {
                    g.drawRegion(this.mapImage0, this.mapRects0[tileNum][0], this.mapRects0[tileNum][1], MapScene.tileSize, MapScene.tileSize, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        // Then, row by row, doors, actors and the overlay layer
        for (int y = this.visibleRect[1]; y < this.visibleRect[3]; ++y) {
            // Per row, door animations and actors come before that row's overlay tiles. Overlays
            // cover actors in their own row, while actors in lower rows are drawn later and stay
            // in front.
            int py = (y << MapScene.tileShift) - this.cameraY;
            
            for (int x = this.visibleRect[0]; x < this.visibleRect[2]; ++x) {
                int px = (x << MapScene.tileShift) - this.cameraX;
                
                // Layer-3 values above 1 are event rows, and those with column 3 at 1 get the
                // shared door animation at the tile's screen position. Map 0 never shows it.
                if (this.mapId > 0 && (tileNum = this.mapData[3][y][x] & 255) > 1 && this.eventScripts[this.mapId].cells[tileNum][3] == 1) {
                    this.doorAnimation.setPosition(px, py);
                    UiRenderer.drawSprite(g, this.doorAnimation);
                }
                
                // The player is drawn from its own sprite position minus the camera, not from px
                // and py.
                if ((tileNum = this.mapData[1][y][x] & 255) == GameConstants.A_PLAYERMONSTER) {
                    UiRenderer.drawSpriteOffset(g, this.player.sprite, this.cameraX, this.cameraY);
                } else if (tileNum > 0 && this.npcScripts[this.mapId].cells[tileNum][6] == 1) {
                    if (this.npcScripts[this.mapId].cells[tileNum][0] == 1) {
                        g.drawImage(this.bagImage, (this.npcScripts[this.mapId].cells[tileNum][1] << MapScene.tileShift) - this.cameraX, (this.npcScripts[this.mapId].cells[tileNum][2] << MapScene.tileShift) - this.cameraY, Graphics.LEFT | Graphics.VCENTER);
                    } else {
                        this.npcScripts[this.mapId].movers[tileNum].setPosition(this.npcScripts[this.mapId].state[tileNum][1], this.npcScripts[this.mapId].state[tileNum][2]);
                        UiRenderer.drawSpriteOffset(g, this.npcScripts[this.mapId].movers[tileNum], this.cameraX, this.cameraY);
                        
                        // Markers sit 30 pixels above the tile top, centred on the tile, and rise
                        // by bobOffset.
                        if (this.objectStates[this.npcScripts[this.mapId].cells[tileNum][0]] == 1) {
                            g.drawImage(this.markerImageA, px + MapScene.halfTileSize, py - 30 - bobOffset, Graphics.HCENTER | Graphics.BOTTOM);
                        } else if (this.objectStates[this.npcScripts[this.mapId].cells[tileNum][0]] == 2) {
                            g.drawImage(this.markerImageB, px + MapScene.halfTileSize, py - 30 - bobOffset, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                }
            }
            
            // Overlay layer 2 for the same row, taken from mapImage1.
            for (int x = this.visibleRect[0]; x < this.visibleRect[2]; ++x) {
                int px = (x << MapScene.tileShift) - this.cameraX;
                if ((tileNum = this.mapData[2][y][x] & 255) > 0) {
                    g.drawRegion(this.mapImage1, this.mapRects1[tileNum][0], this.mapRects1[tileNum][1], MapScene.tileSize, MapScene.tileSize, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        // Town-flagged maps add the player's effect animation, the floating popups of the player
        // and of kind 4 NPCs, and those NPCs' effect animations.
        if (MapScene.townMaps[this.mapId] == 1) {
            if (this.player.effectAnim.playing) {
                UiRenderer.drawSpriteOffset(g, this.player.effectAnim, this.cameraX, this.cameraY);
            }
            if (this.player.status[13] == 1) {
                if (this.player.status[14] == 0) {
                    // When status[14] is 0 the popup is miss2Image; any other value is passed to
                    // drawAvatar. Its y rises with status[15].
                    g.drawImage(this.screen.miss2Image, this.player.status[1] - this.cameraX, this.player.status[2] - this.player.status[15] - this.cameraY, 0);
                } else {
                    this.screen.drawAvatar(g, this.player.status[1] - this.cameraX, this.player.status[2] - this.player.status[15] - this.cameraY, this.player.status[14], 1);
                }
            }
            
            // Only rows whose column 6 is non-zero and whose getKind is 4 draw popups and effects.
            // Their popups use the same state columns 13 to 15 as the player's status.
            for (int i = 0; i < this.npcScripts[this.mapId].cells.length; ++i) {
                if (this.npcScripts[this.mapId].cells[i][6] != 0 && this.npcScripts[this.mapId].getKind(i) == 4) {
                    if (this.npcScripts[this.mapId].state[i][13] == 1) {
                        if (this.npcScripts[this.mapId].state[i][14] == 0) {
                            g.drawImage(this.screen.missImage, this.npcScripts[this.mapId].state[i][1] - this.cameraX, this.npcScripts[this.mapId].state[i][2] - this.npcScripts[this.mapId].state[i][15] - this.cameraY, 0);
                        } else {
                            this.screen.drawAvatar(g, this.npcScripts[this.mapId].state[i][1] - this.cameraX, this.npcScripts[this.mapId].state[i][2] - this.npcScripts[this.mapId].state[i][15] - this.cameraY, this.npcScripts[this.mapId].state[i][14], 0);
                        }
                    }
                    
                    if (this.npcScripts[this.mapId].animators[i].playing) {
                        UiRenderer.drawSpriteOffset(g, this.npcScripts[this.mapId].animators[i], this.cameraX, this.cameraY);
                    }
                }
            }
        }
        
        // The HUD and banner come last, so nothing on the map covers them.
        this.drawHud(g);
        
        // The banner shows textBox.sceneNames for the current map while messageTimer lasts, losing
        // one frame per call.
        if (this.messageTimer > 0) {
            this.screen.drawPanel(g, 60, 60, 120, 30, -9875648);
            this.textBox.drawShadowText(g, this.textBox.sceneNames[this.mapId], 75, 65, -240);
            --this.messageTimer;
        }
    }

    /**
     * Draws the bottom HUD strip. Its top is the screen height minus the mask image height, and
     * the mask is repeated at x 0, 88 and 176. The bars show stats[6] of stats[7] and stats[12] of
     * stats[13] as percentages, and stats[15] of stats[16] on a 35-pixel scale, so those maximums
     * must not be 0. With 45 of 60, the first bar gets 75.
     */
    private void drawHud(Graphics g) {
        int hudY = this.screen.screenHeight - this.imgMask.getHeight();
        g.drawImage(this.imgMask, 0, hudY, 0);
        g.drawImage(this.imgMask, 88, hudY, 0);
        g.drawImage(this.imgMask, 176, hudY, 0);
        UiRenderer.drawImageRegion(g, this.imgKey, 0, 0, 16, 9, 4, hudY + 5);
        UiRenderer.drawImageRegion(g, this.imgKey, 16, 0, 17, 9, 4, hudY + 20);
        UiRenderer.drawImageRegion(g, this.imgKey, 33, 0, 23, 9, 148, hudY + 20);
        
        this.screen.drawProgressBar(g, 26, hudY + 7, 2, this.player.stats[6] * 100 / this.player.stats[7], 100);
        this.screen.drawNumberPair(g, 26, hudY + 1, this.player.stats[6], this.player.stats[7]);
        
        this.screen.drawProgressBar(g, 26, hudY + 21, 1, this.player.stats[12] * 100 / this.player.stats[13], 100);
        this.screen.drawNumberPair(g, 26, hudY + 15, this.player.stats[12], this.player.stats[13]);
        
        this.screen.drawProgressBar(g, 173, hudY + 21, 0, this.player.stats[15] * 35 / this.player.stats[16], 35);
        
        // Skill icons: a cooling-down skill is drawn partly over the empty slot
        for (int i = 0; i < 4; ++i) {
            // A skill slot counts as learned when its value in stats[24 + i] is above 0.
            if (this.player.stats[24 + i] > 0) {
                if (this.player.cooldowns[0][i + 1] > 0) {
                    // The rows left out are the remaining cooldown over the full one, in 20ths.
                    // With 30 of 60 frames left, 10 rows are cut, so only the top 10 rows of the
                    // icon cover the empty slot. The icon grows downward as the cooldown ends.
                    int cutHeight = this.player.cooldowns[0][i + 1] * 20 / this.player.cooldowns[1][i + 1];
                    g.drawImage(this.imgIcon[0], 150 + i * 20, hudY, 0);
                    UiRenderer.drawImageRegion(g, this.imgIcon[1 + i], 0, 0, 20, 20 - cutHeight, 150 + i * 20, hudY);
                } else {
                    g.drawImage(this.imgIcon[1 + i], 150 + i * 20, hudY, 0);
                }
            } else {
                g.drawImage(this.imgIcon[0], 150 + i * 20, hudY, 0);
            }
        }
        
        // Hint labels are cut from imgKey and placed at the left edge of each skill icon, 20
        // pixels apart.
        UiRenderer.drawImageRegion(g, this.imgKey, 0, 9, 5, 7, 150, hudY);
        UiRenderer.drawImageRegion(g, this.imgKey, 5, 9, 8, 7, 170, hudY);
        UiRenderer.drawImageRegion(g, this.imgKey, 13, 9, 8, 7, 190, hudY);
        UiRenderer.drawImageRegion(g, this.imgKey, 21, 9, 8, 7, 210, hudY);
        // Drawn at a fixed position, not relative to hudY.
        g.drawImage(this.imgWz, 129, 292, 0);
    }

    /**
     * Paints the overlay screen chosen by uiState. The root popups 1000 and 2000 show two buttons,
     * and uiSubIndex picks the highlighted one. 1100, 1200 and 2200 show 16-pixel item grids, and
     * 2100 and 2210 show the five weapon slots. 1110, 1210, 2110 and 2211 are small dialogs that
     * end with the two buttons after the switch, and unknown codes draw nothing.
     */
    public final void drawUi(Graphics g) {
        int menuX, menuY;
        
        switch (this.uiState) {
            case 1000:
                // Popups are centred; on a 240-wide screen the 60-wide root popup starts at x 90.
                menuX = (this.screen.screenWidth - 60) / 2;
                menuY = (this.screen.screenHeight - 80) / 2;
                this.screen.drawPanel(g, menuX, menuY, 60, 80, -13819622);
                
                // The highlighted button gets the lighter panel colour and also the pulsing
                // cursor.
                if (this.uiSubIndex == 0) {
                    this.screen.drawPanel(g, menuX + 10, menuY + 10, 40, 25, -6521493);
                } else {
                    this.screen.drawPanel(g, menuX + 10, menuY + 10, 40, 25, -9875648);
                }
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 0, 25, 13, menuX + 17, menuY + 16);
                if (this.uiSubIndex == 0) {
                    this.drawCursorFrame(g, menuX + 10, menuY + 10, 40, 25);
                }
                
                if (this.uiSubIndex == 1) {
                    this.screen.drawPanel(g, menuX + 10, menuY + 45, 40, 25, -6521493);
                } else {
                    this.screen.drawPanel(g, menuX + 10, menuY + 45, 40, 25, -9875648);
                }
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 13, 25, 13, menuX + 17, menuY + 51);
                if (this.uiSubIndex == 1) {
                    this.drawCursorFrame(g, menuX + 10, menuY + 45, 40, 25);
                }
                return;
                
            case 1100:
                menuX = (this.screen.screenWidth - 176) / 2;
                menuY = (this.screen.screenHeight - 204) / 2;
                this.screen.drawPanel(g, menuX, menuY, 176, 204, -9875648);
                this.screen.drawPanel(g, menuX + 13, menuY + 100, 150, 95, -13819622);
                this.textBox.drawText(g, menuX + 18, menuY + 105, 140, 85);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 0, 25, 13, menuX + 75, menuY + 5);
                
                g.setColor(-13819622);
                g.fillRoundRect(menuX + 103, menuY + 26, 64, 15, 6, 6);
                g.drawImage(this.imgMoney, menuX + 104, menuY + 28, 0);
                this.screen.drawSmallNumber(g, menuX + 117, menuY + 29, this.player.gold);
                
                // Cells are laid out ten per row, 16 pixels apart. Each icon comes from imgItems
                // at x 16 * id, and the sheet's first cell is drawn over every slot afterwards as
                // its frame. For example, item 3 in cell 12 is taken from x 48 and placed at
                // column 2, row 1.
                for (int i = 0; i < this.itemTable.capacity; ++i) {
                    int cellRow = i / 10;
                    int cellCol = i % 10;
                    if (this.itemTable.cells[i][4] > 0 && this.itemTable.cells[i][0] > 0) {
                        UiRenderer.drawImageRegion(g, this.imgItems, 16 * this.itemTable.cells[i][0], 0, 16, 16, menuX + 8 + cellCol * 16, menuY + 43 + cellRow * 16);
                    }
                    UiRenderer.drawImageRegion(g, this.imgItems, 0, 0, 16, 16, menuX + 8 + cellCol * 16, menuY + 43 + cellRow * 16);
                }
                // The cursor's x follows uiRow and its y follows uiCol, matching the slot formula
                // in updateItemInfo.
                this.drawCursorFrame(g, menuX + 9 + this.uiRow * 16, menuY + 44 + this.uiCol * 16, 16, 16);
                return;
                
            case 1110:
                menuX = (this.screen.screenWidth - 100) / 2;
                menuY = (this.screen.screenHeight - 100) / 2;
                this.screen.drawPanel(g, menuX, menuY, 100, 100, -9875648);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 0, 25, 13, menuX + 37, menuY + 5);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 26, 25, 13, menuX + 10, menuY + 30);
                this.screen.drawIconA(g, menuX + 50, menuY + 32);
                this.screen.drawIconB(g, menuX + 90, menuY + 32);
                // uiIndex is the amount shown between the two arrow icons.
                this.screen.drawSmallNumber(g, menuX + 65, menuY + 32, this.uiIndex);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 39, 25, 13, menuX + 10, menuY + 50);
                // The total shown is the amount times the unit value in uiValues[1].
                this.screen.drawSmallNumber(g, menuX + 60, menuY + 52, this.uiIndex * this.uiValues[1]);
                break;
                
            case 1200:
                menuX = (this.screen.screenWidth - 176) / 2;
                menuY = (this.screen.screenHeight - 204) / 2;
                this.screen.drawPanel(g, menuX, menuY, 176, 204, -9875648);
                this.screen.drawPanel(g, menuX + 13, menuY + 100, 150, 95, -13819622);
                this.textBox.drawText(g, menuX + 18, menuY + 105, 140, 85);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 13, 25, 13, menuX + 75, menuY + 5);
                
                g.setColor(-13819622);
                g.fillRoundRect(menuX + 103, menuY + 26, 64, 15, 6, 6);
                g.drawImage(this.imgMoney, menuX + 104, menuY + 28, 0);
                this.screen.drawSmallNumber(g, menuX + 117, menuY + 29, this.player.gold);
                
                for (int i = 0; i < this.player.inventory.capacity; ++i) {
                    int cellRow = i / 10;
                    int cellCol = i % 10;
                    if (this.player.inventory.cells[i][4] > 0 && this.player.inventory.cells[i][0] > 0) {
                        UiRenderer.drawImageRegion(g, this.imgItems, 16 * this.player.inventory.cells[i][0], 0, 16, 16, menuX + 8 + cellCol * 16, menuY + 43 + cellRow * 16);
                        // Inventory cells also print their count from column 4 over the icon.
                        this.screen.drawLargeNumber(g, menuX + 9 + cellCol * 16, menuY + 44 + cellRow * 16, this.player.inventory.cells[i][4]);
                    }
                    UiRenderer.drawImageRegion(g, this.imgItems, 0, 0, 16, 16, menuX + 8 + cellCol * 16, menuY + 43 + cellRow * 16);
                }
                this.drawCursorFrame(g, menuX + 9 + this.uiRow * 16, menuY + 44 + this.uiCol * 16, 16, 16);
                return;
                
            case 1210:
                menuX = (this.screen.screenWidth - 100) / 2;
                menuY = (this.screen.screenHeight - 100) / 2;
                this.screen.drawPanel(g, menuX, menuY, 100, 100, -9875648);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 13, 25, 13, menuX + 37, menuY + 5);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 26, 25, 13, menuX + 10, menuY + 30);
                this.screen.drawIconA(g, menuX + 50, menuY + 32);
                this.screen.drawIconB(g, menuX + 90, menuY + 32);
                this.screen.drawSmallNumber(g, menuX + 65, menuY + 32, this.uiIndex);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 52, 25, 13, menuX + 10, menuY + 50);
                this.screen.drawSmallNumber(g, menuX + 60, menuY + 52, this.uiIndex * this.uiValues[1]);
                break;
                
            case 2000:
                menuX = (this.screen.screenWidth - 60) / 2;
                menuY = (this.screen.screenHeight - 80) / 2;
                this.screen.drawPanel(g, menuX, menuY, 60, 80, -13819622);
                
                if (this.uiSubIndex == 0) {
                    this.screen.drawPanel(g, menuX + 10, menuY + 10, 40, 25, -6521493);
                } else {
                    this.screen.drawPanel(g, menuX + 10, menuY + 10, 40, 25, -9875648);
                }
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 13, 25, 13, menuX + 17, menuY + 16);
                if (this.uiSubIndex == 0) {
                    this.drawCursorFrame(g, menuX + 10, menuY + 10, 40, 25);
                }
                
                if (this.uiSubIndex == 1) {
                    this.screen.drawPanel(g, menuX + 10, menuY + 45, 40, 25, -6521493);
                } else {
                    this.screen.drawPanel(g, menuX + 10, menuY + 45, 40, 25, -9875648);
                }
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 78, 25, 13, menuX + 17, menuY + 51);
                if (this.uiSubIndex == 1) {
                    this.drawCursorFrame(g, menuX + 10, menuY + 45, 40, 25);
                }
                return;
                
            case 2100:
                menuX = (this.screen.screenWidth - 176) / 2;
                menuY = (this.screen.screenHeight - 204) / 2;
                this.screen.drawPanel(g, menuX, menuY, 176, 204, -9875648);
                this.screen.drawPanel(g, menuX + 8, menuY + 64, 160, 80, -13819622);
                this.textBox.drawText(g, menuX + 13, menuY + 69, 150, 80);
                // Stats are drawn only for a filled slot. drawSmallNumber's result is the x at
                // which the signed value is drawn, so the signed value follows the first number.
                if (this.player.weapons.cells[this.uiRow][0] > 0) {
                    g.drawImage(this.imgInfo, menuX + 8, menuY + 147, 0);
                    int nx = this.screen.drawSmallNumber(g, menuX + 40, menuY + 150, this.player.weapons.cells[this.uiRow][2]);
                    this.screen.drawSignedNumber(g, nx, menuY + 150, this.player.weapons.cells[this.uiRow][3]);
                    nx = this.screen.drawSmallNumber(g, menuX + 40, menuY + 165, this.player.weapons.cells[this.uiRow][4]);
                    this.screen.drawSignedNumber(g, nx, menuY + 165, this.player.weapons.cells[this.uiRow][5]);
                    this.screen.drawNumberPair(g, menuX + 40, menuY + 180, this.player.weapons.cells[this.uiRow][8], this.player.weapons.cells[this.uiRow][9]);
                }
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 13, 25, 13, menuX + 75, menuY + 5);
                
                g.setColor(-13819622);
                g.fillRoundRect(menuX + 103, menuY + 16, 64, 15, 6, 6);
                g.drawImage(this.imgMoney, menuX + 104, menuY + 18, 0);
                this.screen.drawSmallNumber(g, menuX + 117, menuY + 19, this.player.gold);
                // Five weapon slots 32 pixels apart. Icons sit at 30 * (id - 1) in imgWeapons, so
                // id 1 is the first cell. The slot matching stats[23] gets the imgEquip mark.
                for (int col = 0; col < 5; ++col) {
                    if (this.player.weapons.cells[col][0] > 0) {
                        UiRenderer.drawImageRegion(g, this.imgWeapons, 30 * (this.player.weapons.cells[col][0] - 1), 0, 30, 30, menuX + 9 + 32 * col, menuY + 31);
                        if (col == this.player.stats[23]) {
                            g.drawImage(this.imgEquip, menuX + 10 + 32 * col, menuY + 32, 0);
                        }
                    }
                    this.drawBorder(g, menuX + 9 + 32 * col, menuY + 31, 30, 30);
                }
                this.drawCursorFrame(g, menuX + 9 + this.uiRow * 32, menuY + 31, 30, 30);
                return;
                
            case 2110:
                menuX = (this.screen.screenWidth - 100) / 2;
                menuY = (this.screen.screenHeight - 100) / 2;
                this.screen.drawPanel(g, menuX, menuY, 100, 100, -9875648);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 13, 25, 13, menuX + 37, menuY + 5);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 91, 25, 13, menuX + 10, menuY + 50);
                this.screen.drawSmallNumber(g, menuX + 60, menuY + 52, this.uiValues[1]);
                break;
                
            case 2200:
                menuX = (this.screen.screenWidth - 176) / 2;
                menuY = (this.screen.screenHeight - 204) / 2;
                this.screen.drawPanel(g, menuX, menuY, 176, 204, -9875648);
                this.screen.drawPanel(g, menuX + 13, menuY + 100, 150, 95, -13819622);
                this.textBox.drawText(g, menuX + 18, menuY + 105, 140, 85);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 78, 25, 13, menuX + 75, menuY + 5);
                
                g.setColor(-13819622);
                g.fillRoundRect(menuX + 103, menuY + 26, 64, 15, 6, 6);
                g.drawImage(this.imgMoney, menuX + 104, menuY + 28, 0);
                this.screen.drawSmallNumber(g, menuX + 117, menuY + 29, this.player.gold);
                
                for (int i = 0; i < this.player.inventory.capacity; ++i) {
                    int cellRow = i / 10;
                    int cellCol = i % 10;
                    if (this.player.inventory.cells[i][4] > 0 && this.player.inventory.cells[i][0] > 0) {
                        UiRenderer.drawImageRegion(g, this.imgItems, 16 * this.player.inventory.cells[i][0], 0, 16, 16, menuX + 8 + cellCol * 16, menuY + 43 + cellRow * 16);
                        this.screen.drawLargeNumber(g, menuX + 9 + cellCol * 16, menuY + 44 + cellRow * 16, this.player.inventory.cells[i][4]);
                    }
                    UiRenderer.drawImageRegion(g, this.imgItems, 0, 0, 16, 16, menuX + 8 + cellCol * 16, menuY + 43 + cellRow * 16);
                }
                this.drawCursorFrame(g, menuX + 9 + this.uiRow * 16, menuY + 44 + this.uiCol * 16, 16, 16);
                return;
                
            case 2210:
                menuX = (this.screen.screenWidth - 176) / 2;
                menuY = (this.screen.screenHeight - 204) / 2;
                this.screen.drawPanel(g, menuX, menuY, 176, 204, -9875648);
                // Here the description panel also depends on a filled slot, and the cursor follows
                // uiIndex instead of uiRow.
                if (this.player.weapons.cells[this.uiIndex][0] > 0) {
                    this.screen.drawPanel(g, menuX + 8, menuY + 64, 160, 80, -13819622);
                    this.textBox.drawText(g, menuX + 13, menuY + 69, 150, 80);
                    g.drawImage(this.imgInfo, menuX + 8, menuY + 147, 0);
                    int nx = this.screen.drawSmallNumber(g, menuX + 40, menuY + 150, this.player.weapons.cells[this.uiIndex][2]);
                    this.screen.drawSignedNumber(g, nx, menuY + 150, this.player.weapons.cells[this.uiIndex][3]);
                    nx = this.screen.drawSmallNumber(g, menuX + 40, menuY + 165, this.player.weapons.cells[this.uiIndex][4]);
                    this.screen.drawSignedNumber(g, nx, menuY + 165, this.player.weapons.cells[this.uiIndex][5]);
                    this.screen.drawNumberPair(g, menuX + 40, menuY + 180, this.player.weapons.cells[this.uiIndex][8], this.player.weapons.cells[this.uiIndex][9]);
                }
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 78, 25, 13, menuX + 75, menuY + 5);
                
                g.setColor(-13819622);
                g.fillRoundRect(menuX + 103, menuY + 16, 64, 15, 6, 6);
                g.drawImage(this.imgMoney, menuX + 104, menuY + 18, 0);
                this.screen.drawSmallNumber(g, menuX + 117, menuY + 19, this.player.gold);
                
                for (int col = 0; col < 5; ++col) {
                    if (this.player.weapons.cells[col][0] > 0) {
                        UiRenderer.drawImageRegion(g, this.imgWeapons, 30 * (this.player.weapons.cells[col][0] - 1), 0, 30, 30, menuX + 9 + 32 * col, menuY + 31);
                        if (col == this.player.stats[23]) {
                            g.drawImage(this.imgEquip, menuX + 10 + 32 * col, menuY + 32, 0);
                        }
                    }
                    this.drawBorder(g, menuX + 9 + 32 * col, menuY + 31, 30, 30);
                }
                this.drawCursorFrame(g, menuX + 9 + this.uiIndex * 32, menuY + 31, 30, 30);
                return;
                
            case 2211:
                menuX = (this.screen.screenWidth - 100) / 2;
                menuY = (this.screen.screenHeight - 100) / 2;
                this.screen.drawPanel(g, menuX, menuY, 100, 100, -13819622);
                UiRenderer.drawImageRegion(g, this.swordImage, 0, 78, 25, 13, menuX + 37, menuY + 5);
                this.screen.drawPanel(g, menuX + 10, menuY + 25, 80, 40, -9875648);
                // Shows item uiValues[1], a small piece of utilImage and the weapon in slot
                // uiValues[3].
                UiRenderer.drawImageRegion(g, this.imgItems, 16 * this.uiValues[1], 0, 16, 16, menuX + 20, menuY + 35);
                UiRenderer.drawImageRegion(g, this.screen.utilImage, 58, 9, 5, 5, menuX + 40, menuY + 40);
                UiRenderer.drawImageRegion(g, this.imgWeapons, 30 * (this.player.weapons.cells[this.uiValues[3]][0] - 1), 0, 30, 30, menuX + 50, menuY + 30);
                break;
                
            default:
                return;
        }
        
        // Draw bottom buttons for dialogs (1110, 1210, 2110, 2211)
        UiRenderer.drawImageRegion(g, this.swordImage, 0, 65, 13, 13, menuX + 10, menuY + 80);
        UiRenderer.drawImageRegion(g, this.swordImage, 13, 65, 12, 13, menuX + 77, menuY + 80);
    }

    /**
     * Draws the six-tab menu and then any popup. tabIndex is menuState / 10 - 1, so codes 10 to 19
     * map to tab 0 and 31 maps to tab 2 with its popup on top. Every tab gets an outline, and the
     * current one also gets its title image and a pointer. Each label comes from imgWord in
     * 13-pixel steps.
     */
    public final void drawMenu(Graphics g) {
        int dialogY;
        int i;
        
        int[] tabX = {6, 33, 60, 87, 114, 141};
        int menuX = (this.screen.screenWidth - 176) / 2;
        int menuY = (this.screen.screenHeight - 204) / 2;
        int tabIndex = this.menuState / 10 - 1;
        
        this.screen.drawPanel(g, menuX, menuY, 176, 204, -9875648);
        g.setColor(-1385776);
        g.drawRect(menuX + 6, menuY + 23, 163, 176);
        
        int textX;
        for (i = 0; i < 6; ++i) {
            textX = menuX + tabX[i];
            drawTitleBar(g, textX, menuY + 5);
        }
        
        for (i = 0; i < 6; ++i) {
            textX = menuX + tabX[i];
            if (tabIndex == i) {
                g.drawImage(this.imgTitle, textX, menuY + 5, 0);
                this.screen.drawIconC(g, textX + 11, menuY + 20);
            }
            UiRenderer.drawImageRegion(g, this.imgWord, 0, 13 * i, 25, 13, textX + 2, menuY + 7);
        }
        
        switch (tabIndex) {
            case 0:
                g.drawImage(this.imgRole, menuX + 13, menuY + 24, 0);
                this.screen.drawPanel(g, menuX + 13, menuY + 83, 64, 21, -9875648);
                g.drawImage(this.imgName, menuX + 28, menuY + 87, 0);
                
                this.screen.drawPanel(g, menuX + 13, menuY + 121, 150, 74, -6521493);
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 78, 25, 13, menuX + 23, menuY + 127);
                // Up to 6 stars are spaced 17 pixels apart; 7 or more share 103 pixels, so 10
                // stars get 10 pixels each.
                int spacing = (this.player.stats[19] < 7) ? 17 : 103 / this.player.stats[19];
                for (i = 0; i < this.player.stats[19]; ++i) {
                    g.drawImage(this.imgStar, menuX + 55 + i * spacing, menuY + 127, 0);
                }
                
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 91, 25, 13, menuX + 23, menuY + 143);
                spacing = (this.player.stats[20] < 7) ? 17 : 103 / this.player.stats[20];
                for (i = 0; i < this.player.stats[20]; ++i) {
                    g.drawImage(this.imgStar, menuX + 55 + i * spacing, menuY + 143, 0);
                }
                
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 104, 25, 13, menuX + 23, menuY + 159);
                spacing = (this.player.stats[21] < 7) ? 17 : 103 / this.player.stats[21];
                for (i = 0; i < this.player.stats[21]; ++i) {
                    g.drawImage(this.imgStar, menuX + 55 + i * spacing, menuY + 159, 0);
                }
                
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 117, 25, 13, menuX + 23, menuY + 175);
                spacing = (this.player.stats[22] < 7) ? 17 : 103 / this.player.stats[22];
                for (i = 0; i < this.player.stats[22]; ++i) {
                    g.drawImage(this.imgStar, menuX + 55 + i * spacing, menuY + 175, 0);
                }
                
                if (this.menuSub > 0) {
                    // menuSub 1 to 4 puts the cursor on one of the four star rows, which start at
                    // y 127 and sit 16 apart.
                    this.drawCursorFrame(g, menuX + 23, menuY + 111 + 16 * this.menuSub, 26, 14);
                }
                
                g.setColor(-13819622);
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 130, 25, 13, menuX + 80, menuY + 26);
                // These bars use a 50-pixel scale, so 45 of 60 fills 37.
                int barFill = this.player.stats[6] * 50 / this.player.stats[7];
                this.screen.drawProgressBar(g, menuX + 108, menuY + 34, 2, barFill, 50);
                this.screen.drawNumberPair(g, menuX + 110, menuY + 27, this.player.stats[6], this.player.stats[7]);
                
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 143, 25, 13, menuX + 80, menuY + 42);
                barFill = this.player.stats[12] * 50 / this.player.stats[13];
                this.screen.drawProgressBar(g, menuX + 108, menuY + 50, 1, barFill, 50);
                this.screen.drawNumberPair(g, menuX + 110, menuY + 43, this.player.stats[12], this.player.stats[13]);
                
                g.fillRoundRect(menuX + 78, menuY + 57, 84, 15, 6, 6);
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 156, 25, 13, menuX + 80, menuY + 58);
                // The second number is drawn where the first ends, using the x that
                // drawSmallNumber returns.
                int statX = this.screen.drawSmallNumber(g, menuX + 110, menuY + 60, this.player.stats[3]);
                this.screen.drawSmallNumber(g, statX, menuY + 60, -this.player.stats[4]);
                
                g.fillRoundRect(menuX + 78, menuY + 73, 84, 15, 6, 6);
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 169, 25, 13, menuX + 80, menuY + 74);
                this.screen.drawSmallNumber(g, menuX + 110, menuY + 76, this.player.stats[11]);
                
                g.fillRoundRect(menuX + 78, menuY + 89, 84, 15, 6, 6);
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 182, 25, 13, menuX + 80, menuY + 90);
                this.screen.drawSmallNumber(g, menuX + 110, menuY + 92, this.player.stats[10]);
                
                g.fillRoundRect(menuX + 78, menuY + 105, 84, 15, 6, 6);
                g.drawImage(this.imgSxd, menuX + 80, menuY + 106, 0);
                this.screen.drawSmallNumber(g, menuX + 120, menuY + 108, this.player.stats[17]);
                
                g.fillRoundRect(menuX + 13, menuY + 105, 64, 15, 6, 6);
                UiRenderer.drawImageRegion(g, this.imgWord, 0, 195, 25, 13, menuX + 16, menuY + 106);
                this.screen.drawSmallNumber(g, menuX + 47, menuY + 108, this.player.stats[14]);
                break;
                
            case 1:
                this.screen.drawPanel(g, menuX + 13, menuY + 72, 150, 125, -13819622);
                this.textBox.drawText(g, menuX + 18, menuY + 77, 140, 115);
                
                g.setColor(-13819622);
                g.fillRoundRect(menuX + 104, menuY + 25, 64, 15, 6, 6);
                g.drawImage(this.imgJnd, menuX + 105, menuY + 26, 0);
                this.screen.drawSmallNumber(g, menuX + 144, menuY + 28, this.player.stats[18]);
                
                // Six skill slots 26 pixels apart. A slot with a value above 0 shows its icon and
                // that value from stats[24 + i].
                for (i = 0; i < 6; ++i) {
                    if (this.player.stats[24 + i] > 0) {
                        g.drawImage(this.imgIcon[i + 1], menuX + 13 + 26 * i, menuY + 42, 0);
                        textX = this.screen.drawIconI(g, menuX + 13 + 26 * i, menuY + 65);
                        this.screen.drawLargeNumber(g, textX, menuY + 65, this.player.stats[24 + i]);
                    } else {
                        g.drawImage(this.imgIcon[0], menuX + 13 + 26 * i, menuY + 42, 0);
                    }
                }
                
                if (this.menuSub > 0) {
                    this.drawCursorFrame(g, menuX + 14 + 26 * this.menuItem, menuY + 43, 19, 19);
                }
                break;
                
            case 2:
                this.screen.drawPanel(g, menuX + 13, menuY + 100, 150, 95, -13819622);
                this.textBox.drawText(g, menuX + 18, menuY + 105, 140, 85);
                
                g.setColor(-13819622);
                g.fillRoundRect(menuX + 103, menuY + 26, 64, 15, 6, 6);
                g.drawImage(this.imgMoney, menuX + 104, menuY + 28, 0);
                this.screen.drawSmallNumber(g, menuX + 117, menuY + 29, this.player.gold);
                for (i = 0; i < this.player.inventory.capacity; ++i) {
                    int cellRow = i / 10;
                    int cellCol = i % 10;
                    if (this.player.inventory.cells[i][4] > 0 && this.player.inventory.cells[i][0] > 0) {
                        UiRenderer.drawImageRegion(g, this.imgItems, 16 * this.player.inventory.cells[i][0], 0, 16, 16, menuX + 8 + cellCol * 16, menuY + 43 + cellRow * 16);
                        this.screen.drawLargeNumber(g, menuX + 9 + cellCol * 16, menuY + 44 + cellRow * 16, this.player.inventory.cells[i][4]);
                    }
                    UiRenderer.drawImageRegion(g, this.imgItems, 0, 0, 16, 16, menuX + 8 + cellCol * 16, menuY + 43 + cellRow * 16);
                }
                if (this.menuSub > 0) {
                    // menuSub counts grid rows from 1, matching the slot formula in
                    // updateMenuInfo.
                    this.drawCursorFrame(g, menuX + 9 + this.menuItem * 16, menuY + 44 + (this.menuSub - 1) * 16, 16, 16);
                }
                break;
                
            case 3:
                this.screen.drawPanel(g, menuX + 8, menuY + 64, 160, 80, -13819622);
                this.textBox.drawText(g, menuX + 13, menuY + 69, 150, 80);
                if (this.player.weapons.cells[this.menuItem][0] > 0) {
                    g.drawImage(this.imgInfo, menuX + 8, menuY + 147, 0);
                    int nx = this.screen.drawSmallNumber(g, menuX + 40, menuY + 150, this.player.weapons.cells[this.menuItem][2]);
                    this.screen.drawSignedNumber(g, nx, menuY + 150, this.player.weapons.cells[this.menuItem][3]);
                    nx = this.screen.drawSmallNumber(g, menuX + 40, menuY + 165, this.player.weapons.cells[this.menuItem][4]);
                    this.screen.drawSignedNumber(g, nx, menuY + 165, this.player.weapons.cells[this.menuItem][5]);
                    this.screen.drawNumberPair(g, menuX + 40, menuY + 180, this.player.weapons.cells[this.menuItem][8], this.player.weapons.cells[this.menuItem][9]);
                }
                for (i = 0; i < 5; ++i) {
                    if (this.player.weapons.cells[i][0] > 0) {
                        UiRenderer.drawImageRegion(g, this.imgWeapons, 30 * (this.player.weapons.cells[i][0] - 1), 0, 30, 30, menuX + 9 + 32 * i, menuY + 31);
                        if (i == this.player.stats[23]) {
                            g.drawImage(this.imgEquip, menuX + 10 + 32 * i, menuY + 32, 0);
                        }
                    }
                    this.drawBorder(g, menuX + 9 + 32 * i, menuY + 31, 30, 30);
                }
                if (this.menuSub > 0) {
                    this.drawCursorFrame(g, menuX + 9 + 32 * this.menuItem, menuY + 31, 30, 30);
                }
                break;
                
            case 4:
                this.screen.drawPanel(g, menuX + 8, menuY + 49, 160, 140, -13819622);
                g.setColor(-13819622);
                g.fillRoundRect(menuX + 33, menuY + 27, 110, 20, 8, 8);
                if (this.menuSub > 0) {
                    this.drawCursorFrame(g, menuX + 33, menuY + 27, 110, 20);
                }
                // Page arrows appear only with more than one bag entry. With none, the tab stops
                // after the empty frame; otherwise it shows the entry number of the count, the
                // title and the wrapped description.
                if (this.bag.filteredCount > 1) {
                    this.screen.drawIconA(g, menuX + 24, menuY + 32);
                    this.screen.drawIconB(g, menuX + 33 + 113, menuY + 32);
                }
                if (this.bag.filteredCount < 1) {
                    break;
                }
                this.screen.drawNumberPair(g, menuX + 79, menuY + 189, this.bag.index + 1, this.bag.filteredCount);
                this.textBox.drawShadowText(g, this.bag.title, menuX + 40, menuY + 30, -987120);
                this.textBox.drawWrapped(g, this.bag.description, menuX + 17, menuY + 54, 150, 130);
                break;
                
            case 5:
                this.screen.drawPanel(g, menuX + 25, menuY + 39, 128, 23, -13819622);
                // Five option panels 31 pixels apart; menuSub 1 to 5 puts the cursor on one of
                // them.
                this.screen.drawBadge(g, 9, menuX + 64, menuY + 44);
                this.screen.drawPanel(g, menuX + 25, menuY + 39 + 31, 128, 23, -13819622);
                this.screen.drawBadge(g, 4, menuX + 64, menuY + 44 + 31);
                this.screen.drawPanel(g, menuX + 25, menuY + 39 + 62, 128, 23, -13819622);
                this.screen.drawBadge(g, 5, menuX + 64, menuY + 44 + 62);
                this.screen.drawPanel(g, menuX + 25, menuY + 39 + 93, 128, 23, -13819622);
                this.screen.drawBadge(g, 10, menuX + 64, menuY + 44 + 93);
                this.screen.drawPanel(g, menuX + 25, menuY + 39 + 124, 128, 23, -13819622);
                this.screen.drawBadge(g, 11, menuX + 64, menuY + 44 + 124);
                if (this.menuSub > 0) {
                    this.drawCursorFrame(g, menuX + 25, menuY + 39 + 31 * (this.menuSub - 1), 128, 23);
                }
                break;
        }
        
        switch (this.menuState) {
            // Popups 11 and 21 are a full-width dialog showing pendingText.
            case 11:
            case 21:
                dialogY = (this.screen.screenHeight - 70) / 2;
                this.screen.drawDialog(g, 0, dialogY, this.screen.screenWidth, 70, 2);
                this.textBox.drawShadowText(g, this.textBox.pendingText, 8, dialogY + 8, -986896);
                return;
                
            case 31:
                // Popups 31 and 41 differ only in the badge of the first option.
                menuX = (this.screen.screenWidth - 80) / 2;
                menuY = (this.screen.screenHeight - 80) / 2;
                this.screen.drawPanel(g, menuX, menuY, 80, 80, -13819622);
                this.screen.drawPanel(g, menuX + 10, menuY + 5, 60, 20, -9875648);
                this.screen.drawBadge(g, 17, menuX + 28, menuY + 8);
                this.screen.drawPanel(g, menuX + 10, menuY + 30, 60, 20, -9875648);
                this.screen.drawBadge(g, 19, menuX + 28, menuY + 8 + 25);
                this.screen.drawPanel(g, menuX + 10, menuY + 55, 60, 20, -9875648);
                this.screen.drawBadge(g, 16, menuX + 28, menuY + 8 + 50);
                // menuOffset chooses one of three options 25 pixels apart. Popups 31 and 41 share
                // it.
                this.drawCursorFrame(g, menuX + 10, menuY + 5 + 25 * this.menuOffset, 60, 20);
                return;
                
            case 41:
                menuX = (this.screen.screenWidth - 80) / 2;
                menuY = (this.screen.screenHeight - 80) / 2;
                this.screen.drawPanel(g, menuX, menuY, 80, 80, -13819622);
                this.screen.drawPanel(g, menuX + 10, menuY + 5, 60, 20, -9875648);
                this.screen.drawBadge(g, 18, menuX + 28, menuY + 8);
                this.screen.drawPanel(g, menuX + 10, menuY + 30, 60, 20, -9875648);
                this.screen.drawBadge(g, 19, menuX + 28, menuY + 8 + 25);
                this.screen.drawPanel(g, menuX + 10, menuY + 55, 60, 20, -9875648);
                this.screen.drawBadge(g, 16, menuX + 28, menuY + 8 + 50);
                this.drawCursorFrame(g, menuX + 10, menuY + 5 + 25 * this.menuOffset, 60, 20);
                return;
                
            default:
                return;
        }
    }

    // Draws the four pulsing corner marks of the selection cursor
    private void drawCursorFrame(Graphics g, int x, int y, int w, int h) {
        // Over 7 frames the cursor shrinks by 1 in phases 0 and 6, keeps its size in 1 and 5,
        // grows by 1 in 2 and 4 and grows by 2 in 3, so it breathes in and out.
        switch (this.frame % 7) {
            case 0:
            case 6:
                x++;
                y++;
                w -= 2;
                h -= 2;
                break;
            case 2:
            case 4:
                x--;
                y--;
                w += 2;
                h += 2;
                break;
            case 3:
                x -= 2;
                y -= 2;
                w += 4;
                h += 4;
                break;
        }
        
        // One corner image serves all four corners, mirrored or rotated and each centred on its
        // corner point.
        g.drawRegion(this.imgCursor, 0, 0, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
        g.drawRegion(this.imgCursor, 0, 0, 8, 8, Sprite.TRANS_MIRROR, x + w, y, Graphics.HCENTER | Graphics.VCENTER);
        g.drawRegion(this.imgCursor, 0, 0, 8, 8, Sprite.TRANS_ROT270, x, y + h, Graphics.HCENTER | Graphics.VCENTER);
        g.drawRegion(this.imgCursor, 0, 0, 8, 8, Sprite.TRANS_ROT180, x + w, y + h, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Outline of a menu tab
    private static void drawTitleBar(Graphics g, int x, int y) {
        g.setColor(-1385776);
        g.drawLine(x + 2, y, x + 26, y);
        g.drawLine(x, y + 1, x, y + 14);
        g.drawLine(x + 1, y + 1, x + 1, y + 14);
        g.drawLine(x + 27, y + 1, x + 27, y + 14);
        g.drawLine(x + 28, y + 1, x + 28, y + 14);
        
        g.setColor(-16777216);
        g.drawLine(x + 2, y + 16, x + 26, y + 16);
        g.drawLine(x, y + 15, x + 1, y + 15);
        g.drawLine(x + 27, y + 15, x + 28, y + 15);
    }

    // Two-tone bevelled border around a slot
    private static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(-13819622);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(-1385003);
        g.drawLine(x + w, y + 1, x + w, y + h);
        g.drawLine(x + 1, y + h, x + w, y + h);
    }
}
