// ==========================================
// 主角：属性、背包、武器、移动与战斗
// ==========================================
public final class GameConstants {
    /** The hero's id in script rows, and the name of his portrait /face/<playerId>.png. */
    public static int playerId = 100;
    /** The hero's mark in map layer 1: above every NPC row index, below 128. */
    public static int A_PLAYERMONSTER = 127;
    /** Without the bought unlock (saveData.flags[2]) the hero stops at this level. */
    public static int levelCap = 10;
    /** Frames between two steps or two attacks while a key is held. */
    public static int actionDelay = 2;
    // tile offset of one step for facing 0 up, 1 down, 2 left, 3 right
    public static int[][] facingStep = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    /**
     * 1,2 tile x,y; 3,4 attack low-high; 5 alive; 6/7 HP; 10 defence; 11 hit chance %; 12/13
     * inner power; 14 level; 15/16 experience now/next; 17 attribute points; 18 skill points;
     * 19-22 strength, constitution, agility, inner power; 23 equipped weapon row; 24-29 skill
     * levels.
     */
    public int[] stats;
    /** Laid out as MobController.state: 0 facing, 1,2 pixel x,y, 8 animation mode, 11 status, 12 timer, 13-15 pop-up. */
    public int[] status;
    public int gold;
    public UnitTable inventory;
    public Upgrades weapons;
    public AnimationPlayer sprite;
    public AnimationPlayer effectAnim;
    /** Row 0 frames left for skills 1-4, row 1 the full length. */
    public int[][] cooldowns;
    /**
     * 1 on battle maps. Fire and skills do nothing in any other mode.
     */
    public int mode;
    /**
     * Nonzero during a scripted walk. canAct refuses input until update(layers) reaches the target
     * and clears it.
     */
    public int moving;
    public int moveTargetX;
    public int moveTargetY;
    private int delay;

    /**
     * Order matters. The first weapon row must exist before recalcStats reads
     * weapons.cells[stats[23]], and HP and inner power are filled only once their maxima are
     * known. With 5 in every attribute the hero starts with 100 HP, 50 inner power and 80% hit
     * chance.
     */
    public final void init(UiRenderer screen) {
        stats = new int[30];
        status = new int[17];
        // Column 0 is unused, so skill n indexes both rows directly. Skill 1 waits 20 frames and
        // skill 4 waits 100.
        cooldowns = new int[][] {{0, 0, 0, 0, 0}, {0, 20, 40, 60, 100}};
        stats[5] = 1;
        stats[14] = 1;
        stats[16] = 100;
        stats[19] = 5;
        stats[20] = 5;
        stats[21] = 5;
        stats[22] = 5;
        // Skill 1 starts learned at level 1. Skills 2-4 start at 0 and are refused.
        stats[24] = 1;
        status[0] = 1;
        gold = 500;
        inventory = new UnitTable();
        inventory.resetUnit(20);
        weapons = new Upgrades();
        weapons.allocate(5);
        weapons.addUpgrade(1);
        recalcStats();
        stats[6] = stats[7];
        stats[12] = stats[13];
        sprite = new AnimationPlayer(new MapData(UiRenderer.loadImage("/anim/hero.p"), "/anim/hero.dat"));
        effectAnim = new AnimationPlayer(new MapData(UiRenderer.loadImage("/anim/heroeff.p"), "/anim/heroeff.dat"));
    }

    public final void setMode(int newMode) {
        mode = newMode;
    }

    // 主角を配置
    public final void spawn(MapScene scene, int tx, int ty) {
        stats[1] = tx;
        stats[2] = ty;
        status[1] = tx * MapScene.tileSize + MapScene.halfTileSize;
        status[2] = ty * MapScene.tileSize + MapScene.halfTileSize;
        scene.mapData[1][ty][tx] = (byte) A_PLAYERMONSTER;
        sprite.setPosition(status[1], status[2]);
    }

    /**
     * Facing (status[0]) is kept, so the idle clip shows the last direction. Every skill cooldown
     * is cleared.
     */
    public final void resetState() {
        moving = 0;
        delay = 0;
        status[8] = 0;
        status[11] = 0;
        status[12] = 0;
        status[13] = 0;
        for (int i = 1; i < 5; i++) {
            cooldowns[0][i] = 0;
        }
        sprite.setAnimation(AnimationFrames.animTable[0][status[0]]);
    }

    public final boolean canAct() {
        // Refused while dead (stats[5] 0), while dying (status[11] 1) or during a scripted walk.
        return stats[5] == 1 && status[11] != 1 && moving == 0;
    }

    // 待機
    public final void update() {
        delay = 0;
        setClip(0);
    }

    /** One frame of a scripted walk toward moveTarget, vertical first, without collision. */
    public final void update(byte[][][] layers) {
        // The target is the pixel centre of the target tile, the same point spawn uses.
        int tx = moveTargetX * MapScene.tileSize + MapScene.halfTileSize;
        int ty = moveTargetY * MapScene.tileSize + MapScene.halfTileSize;
        if (status[1] == tx && status[2] == ty) {
            moving = 0;
            setClip(0);
            return;
        }
        // Moves moveStep pixels per frame and finishes the vertical offset before any horizontal
        // one.
        if (status[2] != ty) {
            status[0] = status[2] > ty ? 0 : 1;
            status[2] += status[2] > ty ? -MobController.moveStep : MobController.moveStep;
        } else {
            status[0] = status[1] > tx ? 2 : 3;
            status[1] += status[1] > tx ? -MobController.moveStep : MobController.moveStep;
        }
        // Clears the old mark only while it is still the hero's, so an NPC written there is not
        // erased.
        if (layers[1][stats[2]][stats[1]] == A_PLAYERMONSTER) {
            layers[1][stats[2]][stats[1]] = 0;
        }
        stats[1] = status[1] >> MapScene.tileShift;
        stats[2] = status[2] >> MapScene.tileShift;
        layers[1][stats[2]][stats[1]] = (byte) A_PLAYERMONSTER;
        sprite.setPosition(status[1], status[2]);
        setClip(1);
    }

    public final void pressUp(MapScene scene) {
        step(scene, 0);
    }

    public final void pressDown(MapScene scene) {
        step(scene, 1);
    }

    public final void pressLeft(MapScene scene) {
        step(scene, 2);
    }

    public final void pressRight(MapScene scene) {
        step(scene, 3);
    }

    // Turns, then steps one tile when layer 3 marks it walkable (1) and layer 1 holds nobody.
    private void step(MapScene scene, int facing) {
        // Turning and the walk clip happen on every press, even in frames ready() refuses. A held
        // key keeps the hero animated between steps, and a blocked step still turns him.
        status[0] = facing;
        setClip(1);
        if (!ready()) return;
        int tx = stats[1] + facingStep[facing][0];
        int ty = stats[2] + facingStep[facing][1];
        if (!inMap(scene, tx, ty)) return;
        // Layer 3 value 1 is plain floor. 0 and event rows (above 1) block the step, as does
        // anything in layer 1.
        if (scene.mapData[3][ty][tx] != 1 || scene.mapData[1][ty][tx] != 0) return;
        // The old mark goes first, because spawn only writes the new one.
        scene.mapData[1][stats[2]][stats[1]] = 0;
        spawn(scene, tx, ty);
    }

    // 攻撃：battle maps only
    public final void pressFire(MapScene scene) {
        if (mode != 1) return;
        setClip(4);
        if (!ready()) return;
        int tx = stats[1] + facingStep[status[0]][0];
        int ty = stats[2] + facingStep[status[0]][1];
        // Damage is rolled from attack low to high and aimed at the faced tile, whether or not
        // anybody stands there.
        strike(scene, tx, ty, GameCanvas.randomRange(stats[3], stats[4] + 1), 0);
        effectAnim.setPosition(tx * MapScene.tileSize + MapScene.halfTileSize, ty * MapScene.tileSize + MapScene.halfTileSize);
        effectAnim.playOnce(0);
    }

    // Places an armed trap (column 3 = 1) on a tile; the mob standing there takes its damage.
    private void strike(MapScene scene, int tx, int ty, int damage, int knockBack) {
        if (!inMap(scene, tx, ty)) return;
        // Only a slot above 0 is written to layer 4. Otherwise the tile gets no trap mark.
        int slot = scene.trapField.spawn(tx, ty, 1, damage, knockBack, 0, 0, 0, 3);
        if (slot > 0) {
            scene.mapData[4][ty][tx] = (byte) slot;
        }
    }

    /** Talks to or uses what the hero faces: an NPC row in layer 1 or an event row in layer 3. */
    public final void confirmAction(MapScene scene) {
        if (!canAct()) return;
        int tx = stats[1] + facingStep[status[0]][0];
        int ty = stats[2] + facingStep[status[0]][1];
        if (!inMap(scene, tx, ty)) return;
        // Masked to 0-255 so rows at 128 and up do not read as negative bytes.
        int row = scene.mapData[1][ty][tx] & 255;
        if (row > 0 && row != A_PLAYERMONSTER) {
            MobController npcs = scene.npcScripts[scene.mapId];
            // Column 0 == 1 defers to a pending action, and kind 4 rows get no script. Either way
            // an NPC on the tile wins over an event row on the same tile.
            if (npcs.cells[row][0] == 1) {
                scene.setPendingAction(2, scene.mapId, row);
            } else if (npcs.getKind(row) != 4) {
                scene.encounter.runScript(scene.encounter.pickBranch(scene, row));
            }
            return;
        }
        row = scene.mapData[3][ty][tx] & 255;
        // Must be above 1, because 1 only marks walkable floor.
        if (row > 1) {
            scene.setPendingAction(1, scene.mapId, row);
        }
    }

    /** Skill n (1-4): needs the skill learned, its cooldown run out and 5 * n inner power. */
    public final void performAction(MapScene scene, int n) {
        if (mode != 1 || !canAct()) return;
        // stats[23 + n] is the level of skill n (24-27). Every check comes before anything is
        // spent, so a refused skill costs nothing. Skill 3 needs 15 inner power.
        if (stats[23 + n] < 1 || cooldowns[0][n] > 0 || stats[12] < 5 * n) return;
        stats[12] -= 5 * n;
        cooldowns[0][n] = cooldowns[1][n];
        // The bonus is 10 per skill number per level: skill 2 at level 1 adds 20 to the roll.
        int damage = GameCanvas.randomRange(stats[3], stats[4] + 1) + 10 * n * stats[23 + n];
        int[] d = facingStep[status[0]];
        int x = stats[1];
        int y = stats[2];
        switch (n) {
            case 1: // three tiles ahead
                for (int k = 1; k < 4; k++) {
                    strike(scene, x + d[0] * k, y + d[1] * k, damage, 0);
                }
                break;
            case 2: // the tile ahead and both sides of it
                strike(scene, x + d[0], y + d[1], damage, 0);
                // Swapping the offset gives the sideways tiles. Facing up (0,-1) strikes (x-1,y-1)
                // and (x+1,y-1) besides (x,y-1).
                strike(scene, x + d[0] + d[1], y + d[1] + d[0], damage, 0);
                strike(scene, x + d[0] - d[1], y + d[1] - d[0], damage, 0);
                break;
            // Skills 3 and 4 pass knock-back 1, while skills 1 and 2 pass 0.
            case 3: // the four neighbours
                for (int k = 0; k < 4; k++) {
                    strike(scene, x + facingStep[k][0], y + facingStep[k][1], damage, 1);
                }
                break;
            default: // the eight tiles around
                for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                        if (dx != 0 || dy != 0) strike(scene, x + dx, y + dy, damage, 1);
                    }
                }
        }
        setClip(4);
        effectAnim.setPosition(status[1], status[2]);
        effectAnim.playOnce(n);
    }

    /** Inventory row of a usable item of this kind (1 heals HP, 2 restores inner power), or -1. */
    public final int findItem(int kind) {
        // Needs column 1 == 1 and a count above 0 in column 4. The first such row wins.
        for (int row = 0; row < inventory.rowCount; row++) {
            if (inventory.cells[row][1] == 1 && inventory.cells[row][2] == kind && inventory.cells[row][4] > 0) {
                return row;
            }
        }
        return -1;
    }

    // Uses one item of the row: column 2 is its kind (1 HP, 2 inner power, 0 both), column 3 the amount.
    public final void applyItem(int row) {
        // Kind 0 adds to both, and each is clamped to its maximum afterwards. The count is not
        // checked here, so the caller passes a row from findItem.
        int[] item = inventory.cells[row];
        if (item[2] != 2) stats[6] += item[3];
        if (item[2] != 1) stats[12] += item[3];
        if (stats[6] > stats[7]) stats[6] = stats[7];
        if (stats[12] > stats[13]) stats[12] = stats[13];
        inventory.reduceCount(row, 1);
    }

    /** Derived stats from the attributes 19-22 and the equipped weapon's columns. */
    public final void recalcStats() {
        // Example with 5 in every attribute: attack 10 plus weapon columns 2 and 3, high 10 more,
        // max HP 100, defence 5 plus columns 4 and 5, hit 80%, max inner power 50. Current HP and
        // inner power are only clamped here, never refilled.
        int[] weapon = weapons.cells[stats[23]];
        stats[3] = stats[19] * 2 + weapon[2] + weapon[3];
        stats[4] = stats[3] + stats[19] * 2;
        stats[7] = 50 + stats[20] * 10;
        stats[10] = stats[20] + weapon[4] + weapon[5];
        stats[11] = 70 + stats[21] * 2;
        stats[13] = 20 + stats[22] * 6;
        if (stats[6] > stats[7]) stats[6] = stats[7];
        if (stats[12] > stats[13]) stats[12] = stats[13];
    }

    /** Experience, doubled by saveData.flags[3]; a level-up gives 3 attribute and 1 skill point. */
    public final void grantReward(GameCanvas game, int exp) {
        if (game.saveData.flags[3] == 1) exp *= 2;
        stats[15] += exp;
        // Loops so that one large reward can give several levels. 130 at level 1 leaves level 2
        // with 30 of 200.
        while (stats[15] >= stats[16]) {
            // At the cap without the unlock, experience stops at exactly the threshold and the
            // surplus is lost.
            if (stats[14] >= levelCap && game.saveData.flags[2] != 1) {
                stats[15] = stats[16];
                return;
            }
            stats[15] -= stats[16];
            stats[14]++;
            stats[16] = stats[14] * 100;
            stats[17] += 3;
            stats[18] += 1;
            recalcStats();
            // A level-up refills HP and inner power to the new maxima.
            stats[6] = stats[7];
            stats[12] = stats[13];
        }
    }

    /** Damage from a mob: less half the defence, at least 1; at 0 HP the hero is dying. */
    public final void takeDamage(int damage) {
        // A dying hero takes no further damage.
        if (status[11] == 1) return;
        // Example: 12 against defence 7 leaves 12 - 3 = 9. Anything at or below half the defence
        // still costs 1.
        damage -= stats[10] / 2;
        if (damage < 1) damage = 1;
        stats[6] -= damage;
        // Pop-up: 13 shows it, 14 holds the amount, and 15 restarts at 0.
        status[13] = 1;
        status[14] = damage;
        status[15] = 0;
        if (stats[6] <= 0) {
            stats[6] = 0;
            stats[5] = 0;
            status[11] = 1;
            status[12] = 20;
            setClip(3);
        } else {
            setClip(2);
        }
    }

    private static boolean inMap(MapScene scene, int tx, int ty) {
        return tx >= 0 && tx < scene.mapWidth && ty >= 0 && ty < scene.mapHeight;
    }

    private boolean ready() {
        // Returns true once, then false for actionDelay calls. With 2, a held key acts on calls 1,
        // 4 and 7. Walking and attacking share this counter.
        if (delay > 0) {
            delay--;
            return false;
        }
        delay = actionDelay;
        return true;
    }

    // Shows the clip of an animation mode in the current facing, and advances it one tick.
    private void setClip(int animMode) {
        int clip = AnimationFrames.animTable[animMode][status[0]];
        status[8] = animMode;
        // Only a changed clip is restarted, so repeated calls keep the running animation. Every
        // call advances it one tick.
        if (sprite.animId != clip) sprite.setAnimation(clip);
        sprite.advanceFrame();
    }
}
