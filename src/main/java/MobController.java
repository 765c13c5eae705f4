// ==========================================
// 检测并生成敌人
// ==========================================
public final class MobController extends Table {
    /**
     * Rows are indexed by a mob's type in cells[i][0], and column 0 repeats the row number.
     * getKind reads column 1 as the kind, and updateMobs handles kinds 2, 3 and 4. For kind-4
     * rows, initLevel copies column 4 as HP and columns 5 and 6 as the value range. Column 7 is
     * the reward granted on death. For example, type 21 starts with 120 HP, deals 10 to 15 damage
     * and rewards 30.
     */
    public static int[][] statTable = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {1, 5, 0, 0, 0, 0, 0, 0},
            {2, 1, 0, 0, 0, 0, 0, 0},
            {3, 1, 0, 0, 0, 0, 0, 0},
            {4, 1, 0, 0, 0, 0, 0, 0},
            {5, 1, 0, 0, 0, 0, 0, 0},
            {6, 1, 0, 0, 0, 0, 0, 0},
            {7, 1, 0, 0, 0, 0, 0, 0},
            {8, 1, 0, 0, 0, 0, 0, 0},
            {9, 2, 1, 0, 0, 0, 0, 0},
            {10, 2, 0, 0, 0, 0, 0, 0},
            {11, 2, 0, 0, 0, 0, 0, 0},
            {12, 2, 0, 0, 0, 0, 0, 0},
            {13, 2, 2, 0, 0, 0, 0, 0},
            {14, 3, 0, 0, 0, 0, 0, 0},
            {15, 2, 0, 0, 0, 0, 0, 0},
            {16, 2, 3, 0, 0, 0, 0, 0},
            {17, 2, 0, 0, 0, 0, 0, 0},
            {18, 2, 0, 0, 0, 0, 0, 0},
            {19, 2, 4, 0, 0, 0, 0, 0},
            {20, 3, 0, 0, 0, 0, 0, 0},
            {21, 4, 0, 0, 120, 10, 15, 30},
            {22, 4, 0, 0, 250, 15, 20, 50},
            {23, 4, 0, 0, 900, 40, 60, 200},
            {24, 4, 0, 0, 600, 25, 60, 70},
            {25, 4, 0, 0, 700, 35, 70, 90},
            {26, 4, 0, 0, 2000, 80, 120, 500},
            {27, 4, 0, 0, 900, 60, 150, 100},
            {28, 4, 0, 0, 2500, 120, 250, 900},
            {29, 4, 0, 0, 3000, 110, 200, 300},
            {30, 4, 0, 0, 5000, 250, 400, 1000}
    };

    /**
     * Pixels moved per frame by moveMob and by kind-3 mobs, and doubled for kind-4 knock-back; a
     * kind-4 mob's normal walk uses its own state[i][9] instead.
     */
    public static int moveStep = 4;
    /**
     * Maps a randomBelow(8) roll to an action for kind-3 mobs: entries 0 to 3 become the new
     * facing and walk, while an entry of 4 makes the mob stand idle.
     */
    public static int[] actionTable = {0, 1, 2, 3, 4, 4, 4, 4, 4};
    /**
     * One row per loaded mob slot, allocated in initLevel with capacity rows; updateMobs iterates
     * over state.length, so every row is visited.
     */
    public int[][] state;
    /**
     * Both arrays are indexed by mob index and must be filled before moveMob or updateMobs runs.
     * movers draws the mob's body and receives its pixel position; animators plays overlay effects
     * such as the miss mark, hit effects and clip 6 on death and attack.
     */
    public AnimationPlayer[] movers, animators;
    /**
     * While this is nonzero, updateMobs returns at once and only moveMob moves mobs; moveMob sets
     * it to 2 on arrival, but keeps running because only 0 stops it.
     */
    public int alertState = 0; // 0：未触发；1：正在前往目标；2：已抵达目标
    /**
     * One target shared by every mob that moveMob is called for.
     */
    public int targetX = 0, targetY = 0; // 目标位置（格子坐标）

    /**
     * Loads mob data and initialises the per-mob state table (17 columns).
     */
    public final void initLevel(String resName) {
        // capacity and cells are read right after this call, so it must run before the state table
        // is allocated.
        loadFromResource(resName, 1);
        state = new int[capacity][17];

        for (int i = 0; i < capacity; i++) {
            // Java zero-fills new int arrays, so columns 6, 7 and 13 to 15, which get no explicit
            // write here, still start at 0.
            state[i][0] = 0;                  // facing direction
            // Places the mob at the centre of its tile: tile * tileSize + halfTileSize. Were
            // tileSize 16, tile 3 would give 3 * 16 + 8 = 56.
            state[i][1] = this.cells[i][1] * MapScene.tileSize + MapScene.halfTileSize;  // pixel X
            state[i][2] = this.cells[i][2] * MapScene.tileSize + MapScene.halfTileSize;  // pixel Y
            state[i][3] = 3;
            state[i][4] = this.cells[i][1];      // tile X
            state[i][5] = this.cells[i][2];      // tile Y
            // pos 6, 7: tile of the next step
            // pos 8:    animation mode (0=idle, 1=walk, 2=hit, 3=down, 4=attack)
            state[i][8] = 0;
            // pos 9:    pixels per move step
            state[i][9] = 2;
            // pos 10:   attack cooldown
            state[i][10] = GameCanvas.randomBelow(40);
            // pos 11:   status (0=normal, 1=dying, 2=recovering, 3=knocked back)
            state[i][11] = 0;
            // pos 12:   status timer
            state[i][12] = 0;
            // pos 13:   hit-flash flag
            // pos 14:   hit-flash damage value
            // pos 15:   hit-flash offset
            // pos 16:   hit counter before knock-back
            state[i][16] = 0;

            // updateMobs skips any row where this is not 1, clearTileAt sets it to 0, and spawnAt
            // acts only when it is 0.
            this.cells[i][6] = 1; // alive flag

            // Kind-4 mobs take HP and value range from the stat table
            if (statTable[this.cells[i][0]][1] == 4) {
                // Only kind-4 rows are overwritten from the table; other kinds keep the HP and
                // range values they were loaded with. For example, type 22 gets HP 250 and range
                // 15 to 20.
                this.cells[i][5] = statTable[this.cells[i][0]][4]; // HP
                this.cells[i][3] = statTable[this.cells[i][0]][5]; // value range low
                this.cells[i][4] = statTable[this.cells[i][0]][6]; // value range high
            }
        }
    }

    /**
     * Puts every mob back at the centre of the tile currently held in cells and restarts its
     * runtime state. Unlike initLevel, it does not touch HP, the alive flag, the map occupancy
     * layer or alertState.
     */
    public final void resetStates() {
        for (int i = 0; i < capacity; i++) {
            state[i][0] = 0;
            // Uses the current tile rather than the loaded spawn tile, so a mob keeps its place
            // but snaps to the tile centre.
            state[i][1] = this.cells[i][1] * MapScene.tileSize + MapScene.halfTileSize;
            state[i][2] = this.cells[i][2] * MapScene.tileSize + MapScene.halfTileSize;
            state[i][3] = 3;
            state[i][4] = this.cells[i][1];
            state[i][5] = this.cells[i][2];
            state[i][8] = 0;
            // pos 9:   pixels per move step
            state[i][9] = 2;
            // pos 10:  attack cooldown
            state[i][10] = GameCanvas.randomBelow(40);
            // pos 11:  status
            state[i][11] = 0;
            // pos 12:  status timer
            state[i][12] = 0;
            // pos 13:  hit-flash flag
            // pos 14:  hit-flash damage value
            // pos 15:  hit-flash offset
            state[i][13] = 0;
            // The rows are reused here rather than freshly allocated, so the hit-flash columns
            // must be cleared explicitly or an old flash would carry over.
            state[i][14] = 0;
            state[i][15] = 0;
            // pos 16:  hit counter
            state[i][16] = 0;
        }
    }

    /**
     * 清除相应敌人
     */
    public final void clearTileAt(int mobIndex, MapScene map) {
        // Indexes at or past rowCount are ignored, leaving the alive flag and the map untouched.
        if (mobIndex >= this.rowCount) return;

        // Marks the mob dead; spawnAt relies on this 0 to allow a respawn in the same frame.
        this.cells[mobIndex][6] = 0;

        if (this.cells[mobIndex][1] < map.mapWidth && this.cells[mobIndex][2] < map.mapHeight) {
            // Layer 1 of mapData holds, per tile, the index of the mob standing there, with 0
            // meaning empty.
            map.mapData[1][this.cells[mobIndex][2]][this.cells[mobIndex][1]] = 0;
        }

    }

    /** moveMob: Move the given mob step by step toward the target tile. */
    public final void moveMob(int mobIndex, byte[][][] mapData) {
        // Active only in alert mode; otherwise updateMobs drives the mobs.
        if (alertState == 0) return;

        // Playback is advanced first, so a clip that just ended is followed in the same call by
        // choosing the next facing.
        movers[mobIndex].updatePlayback();
        if (!movers[mobIndex].playing) {
            // A mob already on the target tile is set idle instead of turning.
            if (cells[mobIndex][1] == this.targetX && cells[mobIndex][2] == this.targetY) {
                state[mobIndex][8] = 0;
            } else {
                // Turn to face target
                if (cells[mobIndex][2] > this.targetY) {
                    state[mobIndex][8] = 1;
                    state[mobIndex][0] = 0;  // face UP
                } else if (cells[mobIndex][2] < this.targetY) {
                    state[mobIndex][8] = 1;
                    state[mobIndex][0] = 1;  // face DOWN
                } else if (cells[mobIndex][1] > this.targetX) {
                    state[mobIndex][8] = 1;
                    state[mobIndex][0] = 2;  // face LEFT
                } else if (cells[mobIndex][1] < this.targetX) {
                    state[mobIndex][8] = 1;
                    state[mobIndex][0] = 3;  // face RIGHT
                }
            }
            // Restarts the clip for the chosen mode and facing each time the previous clip
            // finishes.
            movers[mobIndex].playOnce(AnimationFrames.animTable[state[mobIndex][8]][state[mobIndex][0]]);
        }

        // Each call moves a walking mob moveStep pixels along its facing, then recomputes its tile
        // from the new pixel position.
        if (state[mobIndex][8] == 1) {
            switch (state[mobIndex][0]) {
                case 0:
                    state[mobIndex][2] -= moveStep;
                    break;
                case 1:
                    state[mobIndex][2] += moveStep;
                    break;
                case 2:
                    state[mobIndex][1] -= moveStep;
                    break;
                case 3:
                    state[mobIndex][1] += moveStep;
                    break;
            }
        
            movers[mobIndex].setPosition(state[mobIndex][1], state[mobIndex][2]);
            // The old tile is cleared only if it still holds this mob's index, so another mob's
            // marker there is not wiped.
            if (mapData[1][cells[mobIndex][2]][cells[mobIndex][1]] == mobIndex) {
                mapData[1][cells[mobIndex][2]][cells[mobIndex][1]] = 0;
            }
            // Shifting right by tileShift divides the pixel coordinate by the power-of-two tile
            // size. With a shift of 4, 56 >> 4 gives tile 3.
            this.cells[mobIndex][1] = state[mobIndex][1] >> MapScene.tileShift;
            this.cells[mobIndex][2] = state[mobIndex][2] >> MapScene.tileShift;
            mapData[1][this.cells[mobIndex][2]][this.cells[mobIndex][1]] = (byte) mobIndex;
            // Check if reached target
            if (this.cells[mobIndex][1] == this.targetX &&
                    this.cells[mobIndex][2] == this.targetY) {
                // Because alertState is shared, the first mob to reach the target sets 2 for every
                // mob.
                alertState = 2;
                state[mobIndex][8] = 0;
                movers[mobIndex].playOnce(AnimationFrames.animTable[state[mobIndex][8]][state[mobIndex][0]]);
            }
        }
    }

    /** updateMobs: Update all enemy types (aggressive AI, patrol AI, boss AI). */
    public final void updateMobs(MapScene map) {

        // Regular AI is suspended during alert mode, when moveMob is used instead.
        if (alertState > 0) return;
        byte[][][] mapData = map.mapData;
        int mw = map.mapPixelWidth;
        int mh = map.mapPixelHeight;
        // These hold the candidate pixel position and are shared across loop iterations, being
        // overwritten before each use.
        int moveX = 0, moveY = 0;
        for (int i = 0; i < state.length; i++) {
            // Only rows with the alive flag set to 1 are updated; a mob that died and was not
            // respawned is skipped from then on.
            if (this.cells[i][6] != 1) continue;
            switch (getKind(i)) {
                // Kind 2 never moves; each time its clip ends, it restarts the idle clip facing
                // down.
                case 2:
                    movers[i].updatePlayback();
                    if (!movers[i].playing) {
                        state[i][8] = 0;
                        state[i][0] = 1;
                        movers[i].playOnce(AnimationFrames.animTable[state[i][8]][state[i][0]]);
                    }
                    break;
                // Kind 3 wanders: it walks one moveStep per frame along its facing and picks a new
                // random action whenever its clip stops.
                case 3:
                    movers[i].updatePlayback();
                    // The candidate position is one moveStep ahead along the facing.
                    if (state[i][8] == 1) {
                        switch (state[i][0]) {
                            case 0:
                                moveX = state[i][1];
                                moveY = state[i][2] - moveStep;
                                break;
                            case 1:
                                moveX = state[i][1];
                                moveY = state[i][2] + moveStep;
                                break;
                            case 2:
                                moveX = state[i][1] - moveStep;
                                moveY = state[i][2];
                                break;
                            case 3:
                                moveX = state[i][1] + moveStep;
                                moveY = state[i][2];
                                break;
                        }
                        // The candidate must lie inside the map in pixels before its tile is
                        // looked up, which keeps the array indexes in range.
                        if (moveX >= 0 && moveX < mw && moveY >= 0 && moveY < mh) {
                            state[i][6] = moveX >> MapScene.tileShift;
                            state[i][7] = moveY >> MapScene.tileShift;
                            // The step is allowed only onto a tile that is empty or already marked
                            // with this mob's index on layer 1, and whose layer-3 value is 1.
                            if ((mapData[1][state[i][7]][state[i][6]] == 0
                                    || mapData[1][state[i][7]][state[i][6]] == i)
                                    && mapData[3][state[i][7]][state[i][6]] == 1) {
                                state[i][1] = moveX;
                                state[i][2] = moveY;
                                movers[i].setPosition(moveX, moveY);
                                // The old tile is cleared before the new one is marked, so a step
                                // within the same tile leaves the mob's marker in place.
                                mapData[1][this.cells[i][2]][this.cells[i][1]] = 0;
                                mapData[1][state[i][7]][state[i][6]] = (byte) i;
                                this.cells[i][1] = state[i][6];
                                this.cells[i][2] = state[i][7];
                            } else {
                                // A blocked step stops the clip, so the block below picks a new
                                // action in this same frame.
                                movers[i].playing = false;
                            }
                        } else {
                            movers[i].playing = false;
                        }
                    }
                    if (!movers[i].playing) {
                        // With the table's contents, rolls of 4 to 7 give idle, and each of rolls
                        // 0 to 3 sets that facing and walks.
                        int roll = GameCanvas.randomBelow(8);
                        int dir = actionTable[roll];
                        if (dir == 4) {
                            state[i][8] = 0;
                        } else {
                            state[i][8] = 1;
                            state[i][0] = dir;
                        }
                        movers[i].playOnce(AnimationFrames.animTable[state[i][8]][state[i][0]]);
                    }
                    break;
                // Kind 4 has the full combat logic: traps, death, flash and status timers,
                // knock-back, then chasing and attacking the player.
                case 4:
                    byte trap;
                    // Layer 4 holds a trap slot index; the trap fires only when its slot's column
                    // 3 is 1 and the mob is not already dying.
                    if ((trap = mapData[4][this.cells[i][2]][this.cells[i][1]]) > 0
                            && map.trapField.slots[trap][3] == 1
                            && state[i][11] != 1) {
                        int hitRoll = GameCanvas.randomBelow(100);
                        // The hit chance is the player's stats[11] as a percentage: with 70,
                        // rolls 0..70 hit and 71..99 miss.
                        if (hitRoll > map.player.stats[11]) {
                            // Miss: the flash starts with no damage number and the miss clip 7
                            // plays on the overlay.
                            state[i][13] = 1; //启动Hit动画
                            state[i][14] = 0; // 无伤害数字
                            state[i][15] = 0; // 偏移
                            animators[i].playOnce(7);  // miss标识
                        } else {
                            // Hit: the slot's column 4 is shown as the damage number and
                            // subtracted from HP.
                            state[i][13] = 1; // Hit动画
                            state[i][14] = map.trapField.slots[trap][4]; // damage
                            state[i][15] = 0; // offset
                            this.cells[i][5] -= map.trapField.slots[trap][4];
                            // HP is clamped at 0 so the death check below sees exactly 0.
                            if (this.cells[i][5] < 0) this.cells[i][5] = 0;
                            state[i][8] = 2;
                            movers[i].playOnce(AnimationFrames.animTable[state[i][8]][state[i][0]]);
                            int effect = GameCanvas.randomBelow(6);
                            animators[i].playOnce(effect);
                        }
                        animators[i].setPosition(state[i][1], state[i][2]);
                        // A trap whose column 5 is 1 knocks the mob back at once. Otherwise only
                        // hits taken in normal status count, and the third sets knock-back with a
                        // 5-frame timer; for example, counts 1 and 2 do nothing and count 3 resets
                        // to 0 and knocks back.
                        if (map.trapField.slots[trap][5] != 1) {
                            if (state[i][11] == 0) {
                                state[i][16]++;
                                if (state[i][16] >= 3) {
                                    state[i][11] = 3;
                                    state[i][12] = 5;
                                    state[i][16] = 0;
                                }
                            }
                        } else {
                            state[i][11] = 3;
                            state[i][12] = 5;
                            state[i][16] = 0;
                        }
                        // The trap is used up: it is cleared from layer 4 and its slot is freed,
                        // so it fires once.
                        mapData[4][this.cells[i][2]][this.cells[i][1]] = 0;
                        map.trapField.clearSlot(trap);
                    }
                    // Death runs once: the status check keeps a dying mob from being rewarded
                    // again. It plays the down clip and overlay clip 6, and grants the type's
                    // column-7 reward, which is 30 for type 21.
                    if (this.cells[i][5] <= 0) {
                        if (this.cells[i][6] > 0) {
                            if (state[i][11] != 1) {
                                this.cells[i][5] = 0;
                                state[i][11] = 1;
                                state[i][12] = 5;

                                state[i][8] = 3;
                                movers[i].playOnce(AnimationFrames.animTable[state[i][8]][state[i][0]]);
                                animators[i].setPosition(state[i][1], state[i][2]);
                                animators[i].playOnce(6);
                                map.player.grantReward(map.game, statTable[this.cells[i][0]][7]);
                            }
                        }
                    }

                    // Both players are advanced after any playOnce calls above, so a new clip
                    // starts this frame.
                    animators[i].updatePlayback();
                    movers[i].updatePlayback();

                    if (state[i][10] > 0) {
                        state[i][10]--;
                    }

                    // The flash offset grows by 4 per frame and ends once it exceeds 40: 4, 8 and
                    // so on up to 44, which is 11 frames.
                    if (state[i][13] == 1) {    // hit flash active
                        state[i][15] += 4;            // offset += 4
                        if (state[i][15] > 40) {
                            state[i][13] = 0;           // hit flash done
                        }
                    }

                    // A dying mob waits 5 frames and is then removed from the map and offered a
                    // respawn; if spawnAt rolls no spawn, the alive flag stays 0 and the loop
                    // skips this row afterwards.
                    if (state[i][11] == 1) {    // dying
                        state[i][12]--;
                        if (state[i][12] < 1) {
                            clearTileAt(i, map);
                            spawnAt(i, map);
                        }
                    } else if (state[i][11] == 2) {   // recovering
                        state[i][12]--;
                        if (state[i][12] < 1) {
                            state[i][11] = 0;
                            state[i][8] = 0;
                        } else {
                            state[i][8] = 3;
                        }
                        movers[i].playOnce(AnimationFrames.animTable[state[i][8]][state[i][0]]);
                    } else if (state[i][11] == 3) {   // knocked back
                        state[i][12]--;
                        if (state[i][12] < 1) {
                            state[i][11] = 2;
                            state[i][12] = 15;
                            state[i][16] = 0;
                        }
                        switch (state[i][0]) {
                            case 0:
                                moveX = state[i][1];
                                moveY = state[i][2] + moveStep * 2;
                                break;
                            case 1:
                                moveX = state[i][1];
                                moveY = state[i][2] - moveStep * 2;
                                break;
                            case 2:
                                moveX = state[i][1] + moveStep * 2;
                                moveY = state[i][2];
                                break;
                            case 3:
                                moveX = state[i][1] - moveStep * 2;
                                moveY = state[i][2];
                                break;
                        }

                        // A blocked or off-map push is simply skipped; unlike walking, it does not
                        // stop the clip.
                        if (moveX >= 0 && moveX < mw && moveY >= 0 && moveY < mh) {
                            state[i][6] = moveX >> MapScene.tileShift;
                            state[i][7] = moveY >> MapScene.tileShift;
                            if ((mapData[1][state[i][7]][state[i][6]] == 0
                                    || mapData[1][state[i][7]][state[i][6]] == i)
                                    && mapData[3][state[i][7]][state[i][6]] == 1) {
                                state[i][1] = moveX;
                                state[i][2] = moveY;
                                movers[i].setPosition(moveX, moveY);
                                mapData[1][this.cells[i][2]][this.cells[i][1]] = 0;
                                mapData[1][state[i][7]][state[i][6]] = (byte) i;
                                this.cells[i][1] = state[i][6];
                                this.cells[i][2] = state[i][7];
                            }
                        }
                    } else {
                        // In normal status, a walking mob moves by its own speed in column 9, with
                        // the same bounds and occupancy checks as kind 3.
                        if (state[i][8] == 1) {
                            switch (state[i][0]) {
                                case 0:
                                    moveX = state[i][1];
                                    moveY = state[i][2] - state[i][9];
                                    break;
                                case 1:
                                    moveX = state[i][1];
                                    moveY = state[i][2] + state[i][9];
                                    break;
                                case 2:
                                    moveX = state[i][1] - state[i][9];
                                    moveY = state[i][2];
                                    break;
                                case 3:
                                    moveX = state[i][1] + state[i][9];
                                    moveY = state[i][2];
                                    break;
                            }
                            if (moveX >= 0 && moveX < mw && moveY >= 0 && moveY < mh) {
                                state[i][6] = moveX >> MapScene.tileShift;
                                state[i][7] = moveY >> MapScene.tileShift;
                                if ((mapData[1][state[i][7]][state[i][6]] == 0
                                        || mapData[1][state[i][7]][state[i][6]] == i)
                                        && mapData[3][state[i][7]][state[i][6]] == 1) {
                                    state[i][1] = moveX;
                                    state[i][2] = moveY;
                                    movers[i].setPosition(moveX, moveY);
                                    mapData[1][this.cells[i][2]][this.cells[i][1]] = 0;
                                    mapData[1][state[i][7]][state[i][6]] = (byte) i;
                                    this.cells[i][1] = state[i][6];
                                    this.cells[i][2] = state[i][7];
                                } else {
                                    movers[i].playing = false;
                                }
                            } else {
                                movers[i].playing = false;
                            }
                        }
                        // Distance to the player is the Manhattan sum of pixel gaps, using the
                        // player's status[1] and status[2] as its pixel position.
                        int dx = GameCanvas.abs(map.player.status[1] - state[i][1]);
                        int dy = GameCanvas.abs(map.player.status[2] - state[i][2]);
                        if (!movers[i].playing) {
                            // There are three bands, re-chosen whenever the clip stops. Below 30,
                            // the mob stands facing the player. Above 120, it wanders at 2 pixels.
                            // Otherwise it approaches at 4 pixels, turns to a free direction, and
                            // rerolls its cooldown with randomBelow(30). A sum of 80 falls in the
                            // middle band.
                            if (dx + dy < 30) {
                                state[i][8] = 0;
                                state[i][9] = 2; // close: stand and face the player
                                // faceToward compares tile coordinates, so player.stats[1] and
                                // stats[2] are used here as the player's tile position, while
                                // status[] holds pixels.
                                faceToward(i, map.player.stats[1], map.player.stats[2]);
                            } else if (dx + dy > 120) {
                                state[i][8] = 1; // far away: wander
                                state[i][9] = 2; // slow step
                                state[i][0] = GameCanvas.randomBelow(4);
                            } else {
                                state[i][8] = 1;
                                state[i][9] = 4; // mid range: approach faster
                                state[i][10] = GameCanvas.randomBelow(30);
                                faceToward(i, map.player.stats[1], map.player.stats[2]);
                                turnToFreeDirection(i, map);
                            }
                            movers[i].playOnce(AnimationFrames.animTable[state[i][8]][state[i][0]]);
                        }
                        // The cooldown counts down by one per frame above. At 0, the mob attacks
                        // only when the player is within 30 pixels, and the cooldown resets to 20
                        // either way.
                        if (state[i][10] == 0) {  // attack cooldown elapsed
                            if (dx + dy < 30) {
                                state[i][8] = 4;
                                faceToward(i, map.player.stats[1], map.player.stats[2]);
                                movers[i].playOnce(AnimationFrames.animTable[state[i][8]][state[i][0]]);
                                animators[i].setPosition(map.player.status[1], map.player.status[2]);
                                animators[i].playOnce(6);
                                // An attack deals the player damage, random between this mob's
                                // value range low and high.
                                map.player.takeDamage(GameCanvas.randomRange(this.cells[i][3], this.cells[i][4]));
                            }
                            state[i][10] = 20;  // reset attack cooldown
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The kind comes from column 1 of the mob's type row; updateMobs acts only on kinds 2, 3 and
     * 4.
     */
    public final int getKind(int mobIndex) {
        return statTable[this.cells[mobIndex][0]][1];
    }

    /**
     * Turns along the axis with the larger tile gap, and a tie picks the horizontal axis. A mob at
     * (5,5) facing toward (7,2) has gaps 2 and 3, so it faces up. If the chosen axis has no gap,
     * the facing is left unchanged.
     */
    private void faceToward(int mobIndex, int targetX, int targetY) {
        if (GameCanvas.abs(this.cells[mobIndex][1] - targetX) <
                GameCanvas.abs(this.cells[mobIndex][2] - targetY)) {
            if (this.cells[mobIndex][2] > targetY) {
                state[mobIndex][0] = 0;  // up
            } else if (this.cells[mobIndex][2] < targetY) {
                state[mobIndex][0] = 1;  // down
            } else return;
        } else {
            if (this.cells[mobIndex][1] > targetX) {
                state[mobIndex][0] = 2;  // left
            } else if (this.cells[mobIndex][1] < targetX) {
                state[mobIndex][0] = 3;  // right
            } else return;
        }
    }

    /**
     * Returns 1 when the adjacent tile in the current facing is inside the map, has no positive
     * mob index on layer 1, and has a layer-3 value of 1; otherwise it returns 0.
     */
    private int canStep(int mobIndex, MapScene map) {
        int tx = 0, ty = 0;
        switch (state[mobIndex][0]) {
            case 0: tx = this.cells[mobIndex][1]; ty = this.cells[mobIndex][2] - 1; break;
            case 1: tx = this.cells[mobIndex][1]; ty = this.cells[mobIndex][2] + 1; break;
            case 2: tx = this.cells[mobIndex][1] - 1; ty = this.cells[mobIndex][2]; break;
            case 3: tx = this.cells[mobIndex][1] + 1; ty = this.cells[mobIndex][2]; break;
        }
        if (tx < 0 || tx >= map.mapWidth || ty < 0 || ty >= map.mapHeight) return 0;
        if (map.mapData[1][ty][tx] > 0) return 0;
        if (map.mapData[3][ty][tx] != 1) return 0;
        return 1;
    }

    /**
     * Tries the current facing first, then the two perpendicular facings, then the reverse. A mob
     * facing left tries left, up, down, then right. If none is free, the mob is left facing the
     * last direction tried.
     */
    private void turnToFreeDirection(int mobIndex, MapScene map) {
        // priority: original direction -> other 3 directions
        int[][] priority = {
            {0, 2, 3, 1}, // facing up
            {1, 3, 2, 0}, // facing down
            {2, 0, 1, 3}, // facing left
            {3, 1, 0, 2}  // facing right
        };
        int current = state[mobIndex][0];
        for (int i = 0; i < 4; i++) {
            state[mobIndex][0] = priority[current][i];
            if (canStep(mobIndex, map) == 1) return;
        }
    }

    /**
     * Only a dead mob can respawn, on the tile it died on, as type 1. A roll above 70 means no
     * spawn. Rolls below 34 set column 3 to 4, pick one of six column-4 values in bands of 10, 10,
     * 5, 5, 2 and 2 rolls, and set HP to 1. Rolls 34 to 70 set column 3 to 6 and column 4 to
     * randomRange(5, 24), leaving HP unchanged.
     */
    private void spawnAt(int mobIndex, MapScene map) {
        if (this.cells[mobIndex][6] > 0) return;
        int roll = GameCanvas.randomBelow(140);
        if (roll > 70) return;
        if (roll < 10) {
            this.cells[mobIndex][3] = 4; this.cells[mobIndex][4] = 3; this.cells[mobIndex][5] = 1;
        } else if (roll < 20) {
            this.cells[mobIndex][3] = 4; this.cells[mobIndex][4] = 4; this.cells[mobIndex][5] = 1;
        } else if (roll < 25) {
            this.cells[mobIndex][3] = 4; this.cells[mobIndex][4] = 1; this.cells[mobIndex][5] = 1;
        } else if (roll < 30) {
            this.cells[mobIndex][3] = 4; this.cells[mobIndex][4] = 2; this.cells[mobIndex][5] = 1;
        } else if (roll < 32) {
            this.cells[mobIndex][3] = 4; this.cells[mobIndex][4] = 7; this.cells[mobIndex][5] = 1;
        } else if (roll < 34) {
            this.cells[mobIndex][3] = 4; this.cells[mobIndex][4] = 8; this.cells[mobIndex][5] = 1;
        } else {
            this.cells[mobIndex][3] = 6;
            this.cells[mobIndex][4] = GameCanvas.randomRange(5, 24);
        }
        // The mob's tile is re-marked on layer 1 before it becomes alive again.
        map.mapData[1][this.cells[mobIndex][2]][this.cells[mobIndex][1]] = (byte) mobIndex;
        this.cells[mobIndex][0] = 1;
        this.cells[mobIndex][6] = 1;
    }
}
