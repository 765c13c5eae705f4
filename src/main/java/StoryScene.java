/*
 * Runs scripted cutscenes on a map. The inherited Table holds one row per script: column 1 is its
 * state, column 2 an index into the scene's npcScripts and eventScripts, and columns 4 to 6 its
 * start condition. scriptData holds the rows of the running script, each an action code in column
 * 0 followed by its arguments. pickBranch picks a startable script for the current map and
 * trigger, and runScript loads it. executeAction is then called each frame to perform one action
 * or wait, and drawDialog draws the boxes, portrait and face animation for the current line.
 * Waiting is held in waitFrames, faceShown, targetId and faceMoving, which executeAction checks in
 * that order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene extends Table
{
    /**
     * Paths are built as scriptDir + id + scriptExtension, so script 12 loads /script/12.spt.
     */
    public static String scriptDir = "/script/";     //剧本文件夹
    public static String faceDir = "/face/";     //头像文件夹
    public static String scriptExtension = ".spt";  //剧本扩展名
    public TextBox textBox;          //文字读取与绘制
    public UiRenderer screen;          //面板

    public String caption;         //对话文字
    public String speakerName;         //说话人名称
    public Image portrait;             //头像
    public MapData faceSheet;     //表情分镜
    public AnimationPlayer faceAnimation;    //表情播放器
    public int activeScript;       //当前剧本
    public int actionIndex;        //当前指令索引
    public Table scriptData;     //当前剧本数据
    /**
     * Counts 0 to 3 while a box grows and stops at 4 once the box is fully open. prepareLine
     * resets it for each line.
     */
    public int revealStep;         //面板开启阶段变量
    public int waitFrames;             //指令等待时间变量
    public int faceShown;              //是否显示表情
    public int bottomBoxActive;        //是否显示底部对话框
    public int topBoxActive;        //是否显示中部对话框
    /**
     * 0 when nothing is moving. GameConstants.playerId means the player; any other value is an
     * actor index in the running script's npcScripts entry.
     */
    public int targetId;            //移动目标，指定模组
    public int faceMoving;              //是否显示移动表情

    public StoryScene()
    {
        activeScript = 0;
        actionIndex = 0;
        scriptData = null;
        revealStep = 0;
        waitFrames = 0;
        faceShown = 0;
        bottomBoxActive = 0;
        topBoxActive = 0;
        targetId = 0;
        faceMoving = 0;
    }
    
    /**
     * The other methods rely on the fields set here, so this runs first. It loads the script list
     * into the inherited table, creates an empty scriptData and builds the face sheet and its
     * player.
     */
    public final void enter(UiRenderer renderer, TextBox textBox)
    {
        screen = renderer;
        this.textBox = textBox;
        loadFromResource(scriptDir + "list" + scriptExtension, 1);
        activeScript = 0;
        scriptData = new Table();
        portrait = null;
        faceSheet = new MapData(UiRenderer.loadImage(scriptDir + "feel.p"), scriptDir + "feel.dat");
        faceAnimation = new AnimationPlayer(faceSheet);
   }

    public final int pickBranch(MapScene scene, int trigger)
    {
        // The rows it leaves in filtered are read below with column 0 as a script id and column 1
        // as that script's state.
        filterWhereTwo(2, scene.mapId, 0, 3, trigger, 0, 1);
        if(super.filteredCount < 1)
        {
            return 0;
        }
        else
        {
            for(int row = 0; row < super.filteredCount; ++row)
            {
                // Only rows whose state is 0 or less are tried, since runScript sets 1 when a
                // script starts. The first row whose condition holds wins, in filtered order.
                if(filtered[row][1] <= 0)
                {
                    int scriptId = filtered[row][0];
                    if(checkCondition(scene, scriptId) == 1)
                    {
                        return scriptId;
                    }
                }
            }

            // 0 means no script, and runScript ignores ids below 1.
            return 0;
        }
    }

    /**
     * Returns 1 when the start condition of the script is met, else 0. Type 0 always passes; 1 is
     * a bag requirement, 2 needs another script's state to be exactly 2, 3 needs at least column 6
     * of the inventory item named in column 5.
     */
    private int checkCondition(MapScene scene, int scriptId)
    {
        if(super.cells[scriptId][4] == 0)
        {
            return 1;
        }
        else
        {
            switch (super.cells[scriptId][4])
            {
                case 1:
                    if(scene.bag.canStart(scene, super.cells[scriptId][5]))
                    {
                        return 1;
                    }
                    break;
                case 2:
                    if(super.cells[super.cells[scriptId][5]][1] == 2)
                    {
                        return 1;
                    }
                    break;
                case 3:
                    if(scene.player.inventory.getCountById(super.cells[scriptId][5]) >= super.cells[scriptId][6])
                    {
                        return 1;
                    }
                    break;
            }

            return 0;
        }
    }

    public final void runScript(int scriptId)
    {
        // A script whose state is above 0 is not restarted. Setting it to 1 here also keeps
        // pickBranch from choosing it again.
        if(scriptId >= 1 && super.cells[scriptId][1] <= 0)
        {
            super.cells[scriptId][1] = 1;
            scriptData.loadFromResource(scriptDir + String.valueOf(scriptId) + scriptExtension, 1);
            activeScript = scriptId;
            // Execution starts at row 1, so row 0 of each script file never runs as an action.
            actionIndex = 1;
        }
    }

    /**
     * Called only by actions 2 and 3. It sets caption, speakerName and portrait for the box that
     * drawDialog shows.
     */
    private void prepareLine(MapScene scene)
    {
        if(activeScript < 1)
        {
            return;
        }
        if(actionIndex >= scriptData.cells.length)
        {
            return;
        }
        revealStep = 0;
        // Column 5 names a text resource. When it is 0 the previous caption stays.
        if(scriptData.cells[actionIndex][5] > 0)
        {
            caption = textBox.readText(scriptDir + String.valueOf(scriptData.cells[actionIndex][5]));
        }
        portrait = null;
        // Speaker and portrait are set only for bottom-box lines (action 3) that name an actor in
        // column 1. Other lines show no portrait and keep the previous speakerName.
        if(scriptData.cells[actionIndex][0] == 3 && scriptData.cells[actionIndex][1] > 0)
        {
            if(scriptData.cells[actionIndex][1] == GameConstants.playerId)
            {
                portrait = UiRenderer.loadImage(faceDir + String.valueOf(GameConstants.playerId) + ".png");
                speakerName = "陆小舟";
            }
            else
            {
                int actorIndex = scriptData.cells[actionIndex][1];
                // The actor's mob type comes from the running script's npcScripts entry. It
                // indexes both npcNames and MobController.statTable, whose column 2 is the face
                // image id; 0 there means no portrait.
                int mobType = scene.npcScripts[super.cells[activeScript][2]].cells[actorIndex][0];
                speakerName = textBox.npcNames[mobType];
                int faceId;
                if((faceId = MobController.statTable[mobType][2]) > 0)
                {
                    portrait = UiRenderer.loadImage(faceDir + String.valueOf(faceId) + ".png");
                }
            }
        }
    }

    /**
     * Runs at most one action per call, and none while a wait is pending. It returns 1 only for
     * action 23; every other path returns 0.
     */
    public final int executeAction(MapScene scene)
    {
        if(activeScript < 1)
        {
            return 0;
        }
        else if(actionIndex >= scriptData.cells.length)
        {
            // Running past the last row ends the script without changing its state in the table.
            // It releases the player and the script's actors and puts actionIndex back to 1.
            scene.player.moving = 0;
            scene.npcScripts[super.cells[activeScript][2]].alertState = 0;
            activeScript = 0;
            actionIndex = 1;
            return 0;
        }
        else if(waitFrames > 0)
        {
            --waitFrames;
            return 0;
        }
        else if(faceShown > 0)
        {
            // The face icon shown by actions 3 and 6 holds the script while faceShown is positive.
            // This class only ever sets it to 1, so the script moves on once a caller sets it back
            // to 0.
            return 0;
        }
        else
        {
            // A move started by action 7 or 8 keeps targetId set until action 9. Every frame after
            // it steps the mover here and waits while it is still moving (player moving 1, actor
            // alertState 1).
            if(targetId > 0)
            {
                if(targetId == GameConstants.playerId)
                {
                    scene.player.update(scene.mapData);
                    if(scene.player.moving == 1)
                    {
                        return 0;
                    }
                }
                else
                {
                    scene.npcScripts[super.cells[activeScript][2]].moveMob(targetId, scene.mapData);
                    if(scene.npcScripts[super.cells[activeScript][2]].alertState == 1)
                    {
                        return 0;
                    }
                }
            }

            // The clip started by action 11 must finish playing before the next action runs.
            if(faceMoving > 0)
            {
                if(faceAnimation.playing)
                {
                    return 0;
                }

                faceMoving = 0;
            }

            switch(scriptData.cells[actionIndex][0])
            {
            case 1:
                // Ends the script, storing column 1 as its new state, so pickBranch can choose it
                // again only if that value is 0 or less. The scene is then asked to refresh its
                // objects.
                super.cells[activeScript][1] = scriptData.cells[actionIndex][1];
                topBoxActive = 0;
                bottomBoxActive = 0;
                scene.player.moving = 0;
                scene.npcScripts[super.cells[activeScript][2]].alertState = 0;
                activeScript = 0;
                scene.updateObjectStates();
                break;
            case 2:
                topBoxActive = 1;
                bottomBoxActive = 0;
                prepareLine(scene);
                // A top-box line stays for 15 frames, and then the script carries on by itself.
                waitFrames = 15;
                break;
            case 3:
                bottomBoxActive = 1;
                topBoxActive = 0;
                prepareLine(scene);
                // The bottom box also raises the face icon, which holds the script as described
                // above.
                faceShown = 1;
                faceAnimation.setAnimation(0);
                break;
            case 4:
                topBoxActive = 0;
                bottomBoxActive = 0;
                break;
            case 5:
                // Column 1 is a frame count: 30 pauses the script for the next 30 calls.
                waitFrames = scriptData.cells[actionIndex][1];
                break;
            case 6:
                faceShown = 1;
                faceAnimation.setAnimation(0);
                break;
            case 7:
                // Relative move: the goal is the mover's current position plus columns 2 and 3.
                // For example, player stats[1] of 10 with column 2 of 3 gives moveTargetX 13.
                targetId = scriptData.cells[actionIndex][1];
                if(targetId == GameConstants.playerId)
                {
                    scene.player.moving = 1;
                    scene.player.moveTargetX = scene.player.stats[1] + scriptData.cells[actionIndex][2];
                    scene.player.moveTargetY = scene.player.stats[2] + scriptData.cells[actionIndex][3];
                }
                else
                {
                    scene.npcScripts[super.cells[activeScript][2]].alertState = 1;
                    scene.npcScripts[super.cells[activeScript][2]].targetX = scene.npcScripts[super.cells[activeScript][2]].cells[targetId][1] + scriptData.cells[actionIndex][2];
                    scene.npcScripts[super.cells[activeScript][2]].targetY = scene.npcScripts[super.cells[activeScript][2]].cells[targetId][2] + scriptData.cells[actionIndex][3];
                }
                break;
            case 8:
                // Absolute move: columns 2 and 3 are the goal as they stand.
                targetId = scriptData.cells[actionIndex][1];
                if(targetId == GameConstants.playerId)
                {
                    scene.player.moving = 1;
                    scene.player.moveTargetX = scriptData.cells[actionIndex][2];
                    scene.player.moveTargetY = scriptData.cells[actionIndex][3];
                }
                else
                {
                    scene.npcScripts[super.cells[activeScript][2]].alertState = 1;
                    scene.npcScripts[super.cells[activeScript][2]].targetX = scriptData.cells[actionIndex][2];
                    scene.npcScripts[super.cells[activeScript][2]].targetY = scriptData.cells[actionIndex][3];
                }
                break;
            case 9:
                // Stops whichever mover targetId names and clears targetId, which ends the
                // per-frame stepping above.
                if(targetId == GameConstants.playerId)
                {
                    scene.player.moving = 0;
                }
                else
                {
                    scene.npcScripts[super.cells[activeScript][2]].alertState = 0;
                }

                targetId = 0;
                break;
            case 10:
                if(scriptData.cells[actionIndex][1] == GameConstants.playerId)
                {
                    // Resets the animation mode (status 8) and sets the facing from the action, then
                    // picks the clip from AnimationFrames.animTable.
                    scene.player.status[8] = 0;
                    scene.player.status[0] = scriptData.cells[actionIndex][2];
                    scene.player.sprite.setAnimation(AnimationFrames.animTable[scene.player.status[8]][scene.player.status[0]]);
                }
                else
                {
                    scene.npcScripts[super.cells[activeScript][2]].state[scriptData.cells[actionIndex][1]][8] = 0;
                    scene.npcScripts[super.cells[activeScript][2]].state[scriptData.cells[actionIndex][1]][0] = scriptData.cells[actionIndex][2];
                    scene.npcScripts[super.cells[activeScript][2]].movers[scriptData.cells[actionIndex][1]].setAnimation(AnimationFrames.animTable[scene.npcScripts[super.cells[activeScript][2]].state[scriptData.cells[actionIndex][1]][8]][scene.npcScripts[super.cells[activeScript][2]].state[scriptData.cells[actionIndex][1]][0]]);
                }
                break;
            case 11:
                // Plays clip column 2 once, placed two tiles above the actor in screen space by
                // subtracting the camera offset.
                faceMoving = 1;
                faceAnimation.playOnce(scriptData.cells[actionIndex][2]);
                if(scriptData.cells[actionIndex][1] == GameConstants.playerId)
                {
                    faceAnimation.setPosition(scene.player.status[1] - scene.cameraX, scene.player.status[2] - scene.cameraY - MapScene.tileSize * 2);
                }
                else
                {
                    faceAnimation.setPosition(scene.npcScripts[super.cells[activeScript][2]].state[scriptData.cells[actionIndex][1]][1] - scene.cameraX, scene.npcScripts[super.cells[activeScript][2]].state[scriptData.cells[actionIndex][1]][2] - scene.cameraY - MapScene.tileSize * 2);
                }
                break;
            case 12:
                topBoxActive = 0;
                bottomBoxActive = 0;
                // Ends with state 0 so the script can be picked again. UI state 1 is opened only
                // when uiState is 0.
                super.cells[activeScript][1] = 0;
                scene.player.moving = 0;
                scene.npcScripts[super.cells[activeScript][2]].alertState = 0;
                activeScript = 0;
                if(scene.uiState == 0)
                {
                    scene.setUiState(1);
                }
                break;
            case 13:
                // Column 1 goes to the event script that shares the running script's column 2
                // index.
                scene.eventScripts[super.cells[activeScript][2]].revealTile(scriptData.cells[actionIndex][1], scene);
                break;
            case 14:
                // When the player is in column 1, placeUnit runs with columns 3 and 4; when the
                // player is in column 2, damageUnit runs with the same columns.
                if(scriptData.cells[actionIndex][1] == GameConstants.playerId)
                {
                    scene.player.inventory.placeUnit(scriptData.cells[actionIndex][3], scriptData.cells[actionIndex][4]);
                }

                if(scriptData.cells[actionIndex][2] == GameConstants.playerId)
                {
                    scene.player.inventory.damageUnit(scriptData.cells[actionIndex][3], scriptData.cells[actionIndex][4]);
                }
                break;
            case 15:
                // When the player is in column 1, the weapon in column 3 is removed; when the
                // player is in column 2, it is added as an upgrade.
                if(scriptData.cells[actionIndex][1] == GameConstants.playerId)
                {
                    scene.player.weapons.removeById(scriptData.cells[actionIndex][3]);
                }

                if(scriptData.cells[actionIndex][2] == GameConstants.playerId)
                {
                    scene.player.weapons.addUpgrade(scriptData.cells[actionIndex][3]);
                }
                break;
            case 16:
                if(scriptData.cells[actionIndex][2] == GameConstants.playerId)
                {
                    // Sets the flag at stats index 23 plus column 3, so column 3 of 2 sets
                    // stats[25].
                    scene.player.stats[23 + scriptData.cells[actionIndex][3]] = 1;
                }
                break;
            case 17:
                topBoxActive = 0;
                bottomBoxActive = 0;
                // Same ending as action 12, except that UI state 2 is opened.
                super.cells[activeScript][1] = 0;
                scene.player.moving = 0;
                scene.npcScripts[super.cells[activeScript][2]].alertState = 0;
                activeScript = 0;
                if(scene.uiState == 0)
                {
                    scene.setUiState(2);
                }
                break;
            case 18:
                if(scriptData.cells[actionIndex][2] == GameConstants.playerId)
                {
                    scene.player.grantReward(scene.game, scriptData.cells[actionIndex][3]);
                }
                break;
            case 19:
                if(scriptData.cells[actionIndex][2] == GameConstants.playerId)
                {
                    // Column 3 counts hundreds: 5 adds 500 gold when column 2 is the player and
                    // takes 500 away otherwise.
                    scene.player.gold += scriptData.cells[actionIndex][3] * 100;
                }
                else
                {
                    scene.player.gold -= scriptData.cells[actionIndex][3] * 100;
                }
                break;
            case 20:
                scene.bag.markActive(scriptData.cells[actionIndex][1]);
                break;
            case 21:
                scene.bag.markStarted(scriptData.cells[actionIndex][1]);
                break;
            case 22:
                scene.bag.markDone(scriptData.cells[actionIndex][1]);
                break;
            case 23:
                topBoxActive = 0;
                bottomBoxActive = 0;
                super.cells[activeScript][1] = 0;
                scene.player.moving = 0;
                scene.npcScripts[super.cells[activeScript][2]].alertState = 0;
                activeScript = 0;
                // Returns before actionIndex is incremented, and is the only action that returns
                // 1.
                return 1;
            case 24:
                // Sets another script's state: column 1 picks its row and column 2 gives the
                // value. As the last case, it falls through to the increment below.
                super.cells[scriptData.cells[actionIndex][1]][1] = scriptData.cells[actionIndex][2];
            }

            // Action codes not handled above just advance to the next row.
            ++actionIndex;
            return 0;
        }
    }

    public final void drawDialog(Graphics g)
    {
        if(activeScript < 1)
        {
            return;
        }
        else
        {
            int panelWidth;
            int panelHeight;
            int panelX;
            int panelY;
            // Each box grows from the centre over the first four frames of a line. Step s gives
            // width screenWidth/5*s and height 16*s, so on a 240-wide screen step 3 gives 144 by
            // 48, and step 0 draws an empty panel.
            if(topBoxActive > 0)
            {
                if(revealStep < 4)
                {
                    panelWidth = screen.screenWidth / 5 * revealStep;
                    panelHeight = 16 * revealStep;
                    panelX = (screen.screenWidth - panelWidth) / 2;
                    panelY = (screen.screenHeight - panelHeight) / 2;
                    screen.drawPanel(g, panelX, panelY, panelWidth, panelHeight, -7836901);
                    ++revealStep;
                }
                else
                {
                    panelWidth = screen.screenWidth;
                    panelHeight = 0;
                    panelX = 0;
                    panelY = (screen.screenHeight - 80) / 2;
                    // The open box is 80 high and spans the screen. Text is inset 10 on each side
                    // and limited to 60 high.
                    screen.drawPanel(g, panelX, panelY, panelWidth, 80, -7836901);

                    textBox.drawWrapped(g, caption, 10, panelY + 10, panelWidth - 20, 60);
                }
            }
            if(bottomBoxActive > 0)
            {
                if(revealStep < 4)
                {
                    panelWidth = screen.screenWidth / 5 * revealStep;
                    panelHeight = 16 * revealStep;
                    panelX = (screen.screenWidth - panelWidth) / 2;
                    // The bottom box grows upward from the screen's bottom edge.
                    panelY = screen.screenHeight - panelHeight;
                    screen.drawPanel(g, panelX, panelY, panelWidth, panelHeight, -2011736722);
                    // Both boxes share revealStep. Actions 2 and 3 each set one box and clear the
                    // other, so one growth sequence runs at a time.
                    ++revealStep;
                }
                else
                {
                    panelWidth = screen.screenWidth;
                    panelX = 0;
                    panelY = screen.screenHeight - 80;
                    if(portrait != null)
                    {
                        // The portrait sits on top of the 80-high box at the left edge.
                        g.drawImage(portrait, 0, screen.screenHeight - portrait.getHeight() - 80, 0);
                    }

                    screen.drawPanel(g, panelX, panelY, panelWidth, 80, -2011736722);
                    textBox.drawWrapped(g, caption, 10, panelY + 10, panelWidth - 20, 60);
                    // A small 80 by 30 name tab sits just above the box.
                    screen.drawPanel(g, 0, panelY - 30, 80, 30, -2011736722);
                    textBox.drawShadowText(g, speakerName, 10, panelY - 25, -196864);
                }
            }
            if(faceShown > 0)
            {
                // advanceFrame loops the face clip and follows its next-animation link. The clip
                // is pinned 20 from the right and 10 from the bottom each frame.
                faceAnimation.advanceFrame();
                faceAnimation.setPosition(screen.screenWidth - 20, screen.screenHeight - 10);
                UiRenderer.drawSprite(g, faceAnimation);
            }

            if(faceMoving > 0)
            {
                // updatePlayback runs the clip once. After the last frame playing is false, which
                // lets executeAction clear faceMoving.
                faceAnimation.updatePlayback();
                if(faceAnimation.playing)
                {
                    UiRenderer.drawSprite(g, faceAnimation);
                }
            }

        }
    }
}
