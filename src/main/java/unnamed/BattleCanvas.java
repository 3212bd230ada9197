/*
 * Runs one turn-based battle scene: it loads its resources step by step behind a progress screen,
 * draws each frame into an off-screen buffer, routes keys to the dialog, the menu panels or the
 * battle controls, and plays a small semicolon-separated script language. The constructor only
 * stores parameters and sizes arrays; loadStep index 0 builds the animations and actors, the image
 * steps fill the shared image arrays, and the last step positions everything, enables the battle
 * and runs the opening scripts. After loading, update runs once per tick: pending key, revive
 * offer, auto-heal, script queue, actor ordering, camera easing, then a forced repaint that calls
 * paint. The phase field drives the flow: 0 is combat, 1 the victory result screens and 2 defeat,
 * and setPhase applies rewards or changes scene. The actors array and the two enemy slots are
 * shared by turn ordering, drawing and next-turn cleanup, which removes dead enemies from both.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends ProgressScene implements Combatant {

    /**
     * Off-screen frame 5 pixels larger than the screen each way, created in the last load step;
     * paint draws the scene and actors here, then copies it to the screen at the shake offset.
     */
    private Image battleBuffer;
    private Graphics battleGraphics;
    private BattleUnit playerActor;
    /**
     * Two enemy slots. arrangeEnemyActors moves a lone enemy into slot 0, and prepareNextTurn
     * nulls a slot once its enemy is dead, so slot 0 can be null mid-battle.
     */
    private Enemy[] enemyActors;
    /**
     * The actor whose action is being shown. paint, moveCamera, setCameraTarget and the auto-fight
     * check all compare it with playerActor; prepareNextTurn sets it to null.
     */
    public BattleActor currentActor;
    /**
     * Player followed by the two enemies; sortActors reorders it on idle ticks and drawActors
     * paints it in that order.
     */
    private BattleActor[] actors;
    private SpriteSet uiAnimation;
    private SpriteSet heroAnimation;
    private SpriteSet portraitAnimation;
    private SpriteSet magicAnimation;
    /**
     * Indexed directly by enemy id, not by slot; the whole array is handed to each Enemy.
     */
    private SpriteSet[] enemyAnimations;
    /**
     * Indexed by NPC portrait id; only ids named in portraitIds are loaded, the rest stay null.
     */
    private SpriteSet[] npcPortraits;
    private SpriteSet sceneAnimation;
    private Image[] uiImages;
    private Image[] actorImages;
    private Image[] backgroundImages;
    private Image[] portraitImages;
    /**
     * World x shown at the screen centre: the scene is drawn at centerX - cameraX and each actor
     * at centerX + its x - cameraX.
     */
    public int cameraX;
    /**
     * Remaining offset of an eased camera move, relative to cameraX when the move started;
     * cameraMoveFrames counts the ticks left.
     */
    private int pendingCameraTarget;
    private int cameraMoveFrames;
    /**
     * Each entry is an Object[] of {command string, host}; filled by runScript while a script list
     * is open and drained by runScriptQueue.
     */
    private Vector scriptQueue;
    /**
     * Script file name to its lines, filled by the script "load" command and read by "include".
     */
    private Hashtable scriptCache;
    /**
     * True while the player can pick an action; setBattleActive switches it and runs the
     * turn-start checks when it becomes true.
     */
    public boolean inBattle;
    /**
     * scriptListOpen makes runScript queue commands instead of running them; scriptListSkip drops
     * them instead of queueing.
     */
    private boolean scriptListOpen;
    private boolean scriptListSkip;
    public RolePlayingCanvas rolePlaying;
    private ExpressionEvaluator gameVars;
    public FightPanel menuUi;
    private DialogView canvasRenderer;
    private Display display;
    /**
     * "|"-separated enemy ids for the first slot; -1 means no enemy. enemyIdsB is the same for the
     * second slot.
     */
    private String enemyIdsA;
    private String enemyIdsB;
    /**
     * Stage names split on "_": the first part names the scene animation, and the first one or two
     * parts form the prefix of each enemy property file.
     */
    private String[] stageNameParts;
    private String portraitIds;
    private String startScript;
    /**
     * When above zero, actor image region 1 is loaded from entry 23 + bgVariant of the packed file
     * instead of entry 1.
     */
    private int bgVariant;
    /**
     * Percent chance that an escape attempt succeeds.
     */
    private int escapeChance;
    /**
     * Set when the battle controls are disabled; the first paint that shows the menu again resets
     * the menu camera and clears it.
     */
    private boolean firstFrame;
    private PausableTimer resultTimer;
    private PausableTimer waitTimer;
    private PausableTimer hitTimer;
    private PausableTimer fadeTimer;
    private TextBox dialogBox;
    private PlayerStats playerData;
    private int phase;
    /**
     * Player level when the battle was built; the victory screen compares it with the current
     * level to pick its message.
     */
    private int startLevel;
    /**
     * Accumulated by addExp and addGold during the battle and multiplied on victory by the
     * purchase flags.
     */
    private int rewardExp;
    private int rewardGold;
    private Vector rewardItems;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * Text lines for the victory panels, built in setPhase(1).
     */
    private String[] resultLines;
    private String[] levelLines;
    private String[] itemLines;
    private PausableTimer noticeTimer;
    private String keyPrompt;
    /**
     * onKeyPressed stores one key here and handleKeyAction consumes it on the next update; a
     * second key before then replaces the first.
     */
    private boolean keyPending;
    /**
     * Bit mask of keys a waitForKey script command accepts; while non-zero only a matching key
     * gets through, and scripts and turn order pause.
     */
    public int pendingKeyMask;
    private int pendingKey;
    /**
     * Set by onResume; while true every key but code 32768 is ignored and a prompt is drawn.
     */
    private boolean waitingForKey;
    /**
     * Added as (currentLevel - 1) to each enemy's minimum and maximum level, and compared with
     * levelLimit to choose which enemy images to load.
     */
    private int currentLevel = 1;
    private int levelLimit;
    /**
     * True when the command menu has focus, false when the player is choosing a target; decides
     * what the direction actions do.
     */
    private boolean toMenu = true;
    /**
     * Skill name shown sliding in for noticeTimer's duration; paint clears it when the timer runs
     * out.
     */
    private String nameNotice;
    /**
     * When true, paint replaces the scene with black, flash durations are tripled and update
     * drains zhanYi each idle tick.
     */
    public boolean autoFight;

    /**
     * Full-screen red flash alternating each frame; when it ends with battleWon set, paint enters
     * the victory phase.
     */
    private PausableTimer flashTimer;
    private boolean battleWon;
    private boolean flashActive;
    private boolean flashToggle;

    /**
     * Screen shake: each paint alternates the offset between 0 and -5 horizontally or 0 and -3
     * vertically until shakeTimer runs out.
     */
    private boolean shakeHorizontal;
    private boolean shakeActive;
    private PausableTimer shakeTimer;
    private int shakeX;
    private int shakeY;
    private int bottomY;
    /**
     * Loading tip lines, wrapped once in the constructor and drawn by paintProgress.
     */
    private String[] tips;
    public boolean isTutorial;
    /**
     * Set when the revive charge dialog has been offered, so it is offered once per load.
     */
    public boolean reviveOffered;
    public boolean instantKillRequested;
    /**
     * Copied from the last item used through useItemFromList and cleared at each new turn.
     */
    public int statusKindA;
    public int statusKindB;
    /**
     * Victory screen stage 0 to 3: slide in, hold, swap to the item panel, hold, then leave the
     * battle.
     */
    private int resultStage;

    /**
     * Stores the parameters and builds timers and empty arrays; no resource is loaded until
     * loadStep. An exception is reported with the battle's ids instead of thrown, leaving the
     * object partly built.
     */
    public BattleCanvas(RolePlayingCanvas rolePlaying, String enemyIdsA, String enemyIdsB, String stageNames,
            boolean tutorial, String portraitIds, String startScript, int escapeChance, int bgVariant,
            PlayerStats playerData, int levelLimit) {
        try {
            this.rolePlaying = rolePlaying;
            this.enemyIdsA = enemyIdsA;
            this.enemyIdsB = enemyIdsB;
            this.stageNameParts = MathUtil.split(stageNames, "_");
            this.portraitIds = portraitIds;
            this.startScript = startScript;
            this.bgVariant = bgVariant;
            this.escapeChance = escapeChance;
            this.playerData = playerData;
            this.levelLimit = levelLimit;
            // Durations passed here are compared with getRemaining() by paint and update; the
            // result, wait and notice timers get new durations later.
            this.flashTimer = new PausableTimer(200L);
            this.shakeTimer = new PausableTimer(300L);
            this.startLevel = playerData.level;
            this.display = Display.getInstance();
            this.canvasRenderer = GameConfig.getShareSprites();
            this.gameVars = new ExpressionEvaluator();
            this.scriptQueue = new Vector();
            this.scriptCache = new Hashtable();
            this.enemyActors = new Enemy[2];
            this.actors = new BattleActor[3];
            this.enemyAnimations = new SpriteSet[50];
            // Each image array is sized from the entry count of its matching .str index, so
            // loadStep can map one progress step to one entry of each packed .bin file.
            this.backgroundImages = new Image[FileUtil.countLines("/bin/zhandoubeijing/zhandoubeijing.str")];
            this.uiImages = new Image[FileUtil.countLines("/bin/zhandouUI/zhandouUI.str")];
            this.actorImages = new Image[FileUtil.countLines("/bin/zhandourenwu/zhandourenwu.str")];
            this.portraitImages = new Image[FileUtil.countLines("/bin/portrait/portrait.str")];
            this.npcPortraits = new SpriteSet[GameConfig.npcCount];
            this.resultTimer = new PausableTimer(3000L);
            this.waitTimer = new PausableTimer(0L);
            this.hitTimer = new PausableTimer(1500L);
            this.fadeTimer = new PausableTimer(900L);
            this.noticeTimer = new PausableTimer(1000L);
            // The width and height passed here are read from fields not yet assigned, so they are
            // zero; the setSize call after the display metrics are read gives the box its real
            // size.
            this.dialogBox = new TextBox(GameConfig.dialogBgColor,
                    screenWidth - 8, screenHeight >> 2, GameConfig.defaultFont, GameConfig.dialogLineSpacing);
            this.rewardItems = new Vector();
            this.screenWidth = display.width;
            this.screenHeight = display.height;
            this.centerX = display.centerX;
            this.centerY = display.centerY;
            this.firstFrame = true;
            dialogBox.setSize(screenWidth - 8, screenHeight >> 2);
            // setPhase has no case for 0, so this only sets the phase field.
            setPhase(0);
            this.bottomY = screenHeight / 5;
            // Picks one random loading tip and wraps it to the screen width minus 30 for
            // paintProgress.
            tips = MathUtil.wrapText(GameConfig.tipsInLoading[MathUtil.randomInt(0, GameConfig.tipsInLoading.length - 1)],
                    screenWidth - 30, GameConfig.defaultFont);
            return;
        } catch (Throwable e) {
            // The error text names the old class and lists the stage and tutorial arguments to
            // identify the battle.
            display.reportError(e, new StringBuffer().append("FightCanvas(rpg,").append(enemyIdsA)
                    .append(",").append(enemyIdsB).append(",").append(stageNames).append(",").append(tutorial).append(")").toString(), 1);
            return;
        }
    }

    /**
     * One step per entry of the four packed image files plus the actor step at index 0 and the
     * final layout step. Example: 10 UI, 5 background, 30 actor and 8 portrait entries give 55
     * steps: 0, then 1–10 UI, 11–15 background, 16–45 actor, 46–53 portrait, and 54 final.
     */
    public final int getLoadStepCount() {
        return uiImages.length + backgroundImages.length + actorImages.length + portraitImages.length + 2;
    }

    /**
     * Called once per index from 0 to getLoadStepCount() - 1. Index 0 must run first: it creates
     * the animations and actors that the later image steps use to decide which regions to load.
     * Returns false on any failure, after reporting the error with the step counter.
     */
    public final boolean loadStep(int index) {
        // Counts sub-stages so the error report shows how far the failing step got.
        int step = 0;
        try {
            if (index == 0) {
                step++;
                // Both flags are reset per load, so a reloaded battle can offer revive and instant
                // kill again.
                instantKillRequested = false;
                reviveOffered = false;
                // Screen size goes into the expression variables first so the layout expressions
                // in GameConfig evaluated below and in the final step can use them.
                gameVars.evaluate(new StringBuffer().append("screen.width=").append(screenWidth).toString());
                gameVars.evaluate(new StringBuffer().append("screen.height=").append(screenHeight).toString());
                canvasRenderer.setTextPosition((int) gameVars.evaluate(GameConfig.systemBoxX), (int) gameVars.evaluate(GameConfig.systemBoxY));
                uiAnimation = SpriteSet.load("/ant/zhandouUI.ant");
                heroAnimation = SpriteSet.load("/ant/zhujuedongzuo.ant");
                step++;
                // The scene animation file is chosen by the first stage name part.
                sceneAnimation = SpriteSet.load(new StringBuffer().append("/ant/fight_").append(stageNameParts[0]).append(".ant").toString());
                // With no role-playing scene this is the tutorial battle: the hero gets the
                // in-battle tip lines and isTutorial blocks instant kill and auto-fight trials.
                if (rolePlaying == null) {
                    System.out.println("RPG == NULL");
                    isTutorial = true;
                    playerActor = new BattleUnit(heroAnimation, this, playerData, FileUtil.readLines("/str/tips_in_battle.str"));
                } else {
                    System.out.println("RPG != NULL");
                    isTutorial = false;
                    playerActor = new BattleUnit(heroAnimation, this, playerData, null);
                }
                step++;
                // Must follow the player's creation, because loadEnemyActors puts playerActor into
                // actors[0].
                loadEnemyActors();
                magicAnimation = SpriteSet.load("/ant/magic.ant");
                step++;
                // The panel keeps the uiImages array itself, whose entries the following steps
                // fill.
                menuUi = new FightPanel(uiAnimation, uiImages, playerData, this);
                // Each non-empty "|" entry is a portrait id: -1 loads the hero's portrait
                // animation, any other id loads that NPC's into its npcPortraits slot. A
                // non-numeric entry throws and the step fails.
                if (portraitIds != null) {
                    String[] ids = MathUtil.split(portraitIds, "|");
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = ids[i].trim();
                        if (ids[i].length() > 0) {
                            int portraitId;
                            if ((portraitId = Integer.parseInt(ids[i])) == -1) {
                                portraitAnimation = SpriteSet.load("/ant/portrait_simon.ant");
                            } else {
                                npcPortraits[portraitId] = SpriteSet.load(new StringBuffer().append("/ant/portrait_npc_").append(portraitId).append(".ant").toString());
                            }
                        }
                    }
                    return true;
                }
            } else if (index <= uiImages.length) {
                System.out.println("=====2==================");
                int resIndex = index - 1;
                DebugLog.logText(100, new StringBuffer().append("imgUI.lengthresIndex==").append(resIndex).toString());
                if (uiAnimation.hasRegion(resIndex)) {
                    byte[] data = GameConfig.loadShareResource("/bin/", "zhandouUI.bin", resIndex).data;
                    uiImages[resIndex] = Image.createImage(data, 0, data.length);
                }
            } else if (index <= uiImages.length + backgroundImages.length) {
                step++;
                System.out.println("=====3==================");
                // Example: with 10 UI images, step 11 loads background entry 0.
                int resIndex = index - uiImages.length - 1;
                if (sceneAnimation.hasRegion(resIndex)) {
                    DebugLog.logText(100, new StringBuffer().append("resIndex==").append(index).toString());
                    byte[] data = GameConfig.loadShareResource("/bin/", "zhandoubeijing.bin", resIndex).data;
                    backgroundImages[resIndex] = Image.createImage(data, 0, data.length);
                }
            } else if (index <= uiImages.length + backgroundImages.length + actorImages.length) {
                step++;
                System.out.println("=====4==================");
                // Actor steps start right after the background steps; each slot is filled only if
                // some actor uses that region.
                int resIndex = index - uiImages.length - backgroundImages.length - 1;
                DebugLog.logText(100, new StringBuffer().append("zhandourenwu.bin").append(resIndex).toString());
                // Below the level limit the check covers every enemy id in both lists via
                // enemyIdImagesUsed; otherwise only the two enemies actually created are checked.
                if (currentLevel < levelLimit) {
                    if (playerActor.usesRegion(resIndex) || enemyIdImagesUsed(resIndex)) {
                        Resource res;
                        // Example: bgVariant 2 makes region 1 read entry 25, stored in slot 1. A
                        // .png entry is decoded directly, a .pix entry becomes an RGB image with
                        // alpha; any other suffix leaves the slot null.
                        if ((res = GameConfig.loadShareResource("/bin/", "zhandourenwu.bin", resIndex == 1 && bgVariant > 0 ? 23 + bgVariant : resIndex)).name.endsWith(".png")) {
                            actorImages[resIndex] = Image.createImage(res.data, 0, res.data.length);
                        } else if (res.name.endsWith(".pix")) {
                            PixelMatrix pix = PixelMatrix.readMatrix(MathUtil.bytesToStream(res.data, 0, res.data.length));
                            actorImages[resIndex] = Image.createRGBImage(pix.pixels, pix.width, pix.height, true);
                        }
                    }
                } else if (playerActor.usesRegion(resIndex) || enemyActors[0] != null && enemyActors[0].usesRegion(resIndex)
                        || enemyActors[1] != null && enemyActors[1].usesRegion(resIndex)) {
                    step++;
                    Resource res;
                    if ((res = GameConfig.loadShareResource("/bin/", "zhandourenwu.bin", resIndex == 1 && bgVariant > 0 ? 23 + bgVariant : resIndex)).name.endsWith(".png")) {
                        actorImages[resIndex] = Image.createImage(res.data, 0, res.data.length);
                    } else if (res.name.endsWith(".pix")) {
                        PixelMatrix pix = PixelMatrix.readMatrix(MathUtil.bytesToStream(res.data, 0, res.data.length));
                        actorImages[resIndex] = Image.createRGBImage(pix.pixels, pix.width, pix.height, true);
                    }
                }
            } else if (index <= uiImages.length + backgroundImages.length + actorImages.length + portraitImages.length) {
                step++;
                System.out.println("=====5==================");
                // Portrait entries are loaded when the hero portrait or any loaded NPC portrait
                // animation uses that region.
                int resIndex = index - uiImages.length - backgroundImages.length - actorImages.length - 1;
                DebugLog.logText(100, new StringBuffer().append("/portrait.bin.bin").append(resIndex).toString());
                if (portraitAnimation != null && portraitAnimation.hasRegion(resIndex) || GameConfig.anyMatches(npcPortraits, resIndex)) {
                    byte[] data = GameConfig.loadShareResource("/bin/", "portrait.bin", resIndex).data;
                    portraitImages[resIndex] = Image.createImage(data, 0, data.length);
                }
            } else {
                step++;
                System.out.println("=====6==================");
                // Final step. The buffer is 5 pixels larger than the screen each way, matching the
                // clear in paint.
                this.battleBuffer = Image.createImage(screenWidth + 5, screenHeight + 5);
                this.battleGraphics = battleBuffer.getGraphics();
                // Each panel and actor position is an expression from GameConfig evaluated with
                // the screen size set in step 0.
                menuUi.setAnchor((int) gameVars.evaluate(GameConfig.keyHintX), (int) gameVars.evaluate(GameConfig.keyHintY));
                menuUi.setPos0((int) gameVars.evaluate(GameConfig.heroStatX), (int) gameVars.evaluate(GameConfig.heroStatY));
                menuUi.setPos1((int) gameVars.evaluate(GameConfig.enemy1StatX), (int) gameVars.evaluate(GameConfig.enemy1StatY));
                menuUi.setPos2((int) gameVars.evaluate(GameConfig.enemy2StatX), (int) gameVars.evaluate(GameConfig.enemy2StatY));
                menuUi.setPos3((int) gameVars.evaluate(GameConfig.leftStatX), (int) gameVars.evaluate(GameConfig.leftStatY));
                menuUi.setPos4((int) gameVars.evaluate(GameConfig.rightStatX), (int) gameVars.evaluate(GameConfig.rightStatY));
                menuUi.setInfoPos((int) gameVars.evaluate(GameConfig.hitterHpBarX), (int) gameVars.evaluate(GameConfig.hitterHpBarY));
                menuUi.setListPos((int) gameVars.evaluate(GameConfig.skillIconX), (int) gameVars.evaluate(GameConfig.skillIconY));
                DebugLog.logText(100, new StringBuffer().append("simon: ").append(GameConfig.heroBattleX).toString());
                playerActor.setPosition((int) gameVars.evaluate(GameConfig.heroBattleX), (int) gameVars.evaluate(GameConfig.heroBattleY));
                // Positions enemies, compacts the slots and aims the player at slot 0, so it must
                // run after the player is placed.
                arrangeEnemyActors();
                hitTimer.clear();
                // Starts the camera on the player without easing.
                setCameraX(playerActor.getAbsoluteX2());
                // Enabling the battle here runs the turn-start checks, which can end the battle at
                // once if the player is dead or no enemy is alive.
                setBattleActive(true);
                runScript(startScript, this);
                runScript(rolePlaying == null ? FileUtil.readLine("/str/battle.str", 0) : "", this);
            }
            return true;
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("dd99").append(step).toString());
            System.out.println(new StringBuffer().append("resource index = ").append(index).toString());
            display.reportError(e, new StringBuffer().append("FightCanvas.loadResource(").append(step).append(")").toString(), 1);
            System.gc();
            return false;
        }
    }

    /**
     * Reports whether any enemy id in either id list has a fight animation that uses the given
     * actor image region. Each distinct positive id, up to six, loads that enemy's animation file
     * to check.
     */
    private boolean enemyIdImagesUsed(int region) {
        // Six slots collect distinct positive ids in first-seen order: each id takes the first
        // slot holding it or still -1. Example: A "3|5|3" and B "-1|7" give {3, 5, 7, -1, -1, -1};
        // a seventh distinct id finds no slot and is dropped.
        int[] ids = {-1, -1, -1, -1, -1, -1};
        int count = 0;
        String[] idsA = MathUtil.split(enemyIdsA, "|");
        for (int i = 0; i < idsA.length; i++) {
            int enemyId;
            // Ids of 0 and below are skipped; entries are parsed untrimmed.
            if ((enemyId = Integer.parseInt(idsA[i])) > 0) {
                for (int j = 0; j < ids.length; j++) {
                    if (ids[j] == enemyId || ids[j] == -1) {
                        ids[j] = enemyId;
                        break;
                    }
                }
            }
        }
        String[] idsB = MathUtil.split(enemyIdsB, "|");
        for (int i = 0; i < idsB.length; i++) {
            int enemyId;
            if ((enemyId = Integer.parseInt(idsB[i])) > 0) {
                for (int j = 0; j < ids.length; j++) {
                    if (ids[j] == enemyId || ids[j] == -1) {
                        ids[j] = enemyId;
                        break;
                    }
                }
            }
        }
        // The animation is reloaded on every call, that is once per actor image step.
        SpriteSet enemySprites = null;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] > 0) {
                DebugLog.logText(56, new StringBuffer().append("多回合战斗ant=").append(ids[i]).toString());
                try {
                    enemySprites = SpriteSet.load(new StringBuffer().append("/ant/fight_enemy_").append(ids[i]).append(".ant").toString());
                } catch (IOException e) {
                    display.reportError(e, new StringBuffer().append("enemyIDImagesUsed(").append(ids[i]).append(")").toString(), 1);
                }
                if (enemySprites != null && enemySprites.hasRegion(region)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives each present enemy the player as target and its configured position, then orders and
     * compacts the two slots and aims the player at slot 0.
     */
    private void arrangeEnemyActors() {
        if (enemyActors[0] != null) {
            enemyActors[0].target = playerActor;
            DebugLog.logText(5, new StringBuffer().append("enemy[0]: ").append(GameConfig.enemy1BattleX).toString());
            enemyActors[0].setPosition((int) gameVars.evaluate(GameConfig.enemy1BattleX), (int) gameVars.evaluate(GameConfig.enemy1BattleY));
        }
        if (enemyActors[1] != null) {
            enemyActors[1].target = playerActor;
            DebugLog.logText(5, new StringBuffer().append("enemy[1]: ").append(GameConfig.enemy2BattleX).toString());
            enemyActors[1].setPosition((int) gameVars.evaluate(GameConfig.enemy2BattleX), (int) gameVars.evaluate(GameConfig.enemy2BattleY));
        }
        // Swaps the slots when the first enemy has priority over the second, so the
        // higher-priority enemy ends up in slot 1.
        if (enemyActors[0] != null && enemyActors[0].hasPriorityOver(enemyActors[1])) {
            Enemy tmp = enemyActors[0];
            enemyActors[0] = enemyActors[1];
            enemyActors[1] = tmp;
        }
        // Moves a lone second enemy into slot 0 so slot 0 is filled whenever any enemy exists.
        if (enemyActors[0] == null) {
            enemyActors[0] = enemyActors[1];
            enemyActors[1] = null;
        }
        // Slot 0 can only be null here if neither list produced an enemy.
        playerActor.target = enemyActors[0];
    }

    private void loadEnemyActors() throws IOException {
        int enemy1Id;
        int enemy2Id;
        // Picks one random entry from each id list and retries while both are -1, so at least one
        // list must hold another id for the loop to end.
        do {
            String[] idsA;
            // Ids are trimmed before parsing. A non-numeric entry throws, and loadStep reports
            // it.
            enemy1Id = Integer.parseInt((idsA = MathUtil.split(enemyIdsA, "|"))[MathUtil.randomInt(0, idsA.length - 1)].trim());
            String[] idsB;
            enemy2Id = Integer.parseInt((idsB = MathUtil.split(enemyIdsB, "|"))[MathUtil.randomInt(0, idsB.length - 1)].trim());
        } while (enemy1Id == -1 && enemy2Id == -1);
        DebugLog.logText(100, new StringBuffer().append("enemy1Id=").append(enemy1Id).append("  enemy2Id=").append(enemy2Id).toString());
        // A chosen id of 0 or above loads the enemy's fight animation and its property file
        // "/str/<stage>_enemy_<id>.str", where the stage is the first one or two name parts joined
        // by "_".
        if (enemy1Id >= 0) {
            enemyAnimations[enemy1Id] = SpriteSet.load(new StringBuffer().append("/ant/fight_enemy_").append(enemy1Id).append(".ant").toString());
            DebugLog.logText(100, new StringBuffer().append("怪一的str：").append(stageNameParts.length == 2 ? new StringBuffer().append(stageNameParts[0]).append("_").append(stageNameParts[1]).toString() : stageNameParts[0]).append("_enemy_").append(enemy1Id).append(".str").toString());
            PropertyTable props;
            (props = new PropertyTable(new StringBuffer().append("/str/")
                    .append(stageNameParts.length == 2 ? new StringBuffer().append(stageNameParts[0]).append("_").append(stageNameParts[1]).toString() : stageNameParts[0])
                    .append("_enemy_").append(enemy1Id).append(".str").toString())).put("最低等级", new StringBuffer().append(gameVars.evaluate(new StringBuffer().append(props.get("最低等级")).append("+").append(currentLevel - 1).toString())).toString());
            // The maximum level is raised the same way as the minimum.
            props.put("最高等级", new StringBuffer().append(gameVars.evaluate(new StringBuffer().append(props.get("最高等级")).append("+").append(currentLevel - 1).toString())).toString());
            enemyActors[0] = new Enemy(enemyAnimations, enemy1Id, props, this, playerData);
        }
        // The second slot is built exactly like the first from the second list's pick.
        if (enemy2Id >= 0) {
            enemyAnimations[enemy2Id] = SpriteSet.load(new StringBuffer().append("/ant/fight_enemy_").append(enemy2Id).append(".ant").toString());
            DebugLog.logText(100, new StringBuffer().append("怪二的str：").append(stageNameParts.length == 2 ? new StringBuffer().append(stageNameParts[0]).append("_").append(stageNameParts[1]).toString() : stageNameParts[0]).append("_enemy_").append(enemy2Id).append(".str").toString());
            PropertyTable props;
            (props = new PropertyTable(new StringBuffer().append("/str/")
                    .append(stageNameParts.length == 2 ? new StringBuffer().append(stageNameParts[0]).append("_").append(stageNameParts[1]).toString() : stageNameParts[0])
                    .append("_enemy_").append(enemy2Id).append(".str").toString())).put("最低等级", new StringBuffer().append(gameVars.evaluate(new StringBuffer().append(props.get("最低等级")).append("+").append(currentLevel - 1).toString())).toString());
            props.put("最高等级", new StringBuffer().append(gameVars.evaluate(new StringBuffer().append(props.get("最高等级")).append("+").append(currentLevel - 1).toString())).toString());
            enemyActors[1] = new Enemy(enemyAnimations, enemy2Id, props, this, playerData);
        }
        // Fixed order player, slot 0 and slot 1 at this point; sortActors and prepareNextTurn
        // change it later.
        actors[0] = playerActor;
        actors[1] = enemyActors[0];
        actors[2] = enemyActors[1];
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                // Every actor shares the one actorImages array, whose entries the actor image
                // steps fill afterwards.
                actors[i].setImages(actorImages);
            }
        }
    }

    public final void onLoaded() {
        // Starts the scene transition of kind 2 once loading is done.
        canvasRenderer.startTransition(2, null);
    }

    public final void onEnter() {
        canvasRenderer.clearListeners();
    }

    /**
     * Draws the shared progress bar, then the tip lines centred vertically with a line height of
     * font height + 5. Example: 3 lines at font height 12 make a 51 pixel block whose top is
     * centerY - 25.
     */
    public final void paintProgress(Graphics graphics, int x, int y) {
        canvasRenderer.drawProgressBar(graphics, x, y, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        DialogView.drawRichText(graphics, 0, tips, 0, tips.length, 15,
                centerY - ((GameConfig.defaultFont.getHeight() + 5) * tips.length >> 1), GameConfig.defaultFont.getHeight() + 5, GameConfig.defaultFont);
    }

    /**
     * Draws one victory panel clipped to its own rectangle. A framed panel insets its text 5
     * pixels; a title is centred across the panel width (anchor 17 is HCENTER|TOP) and pushes the
     * lines down 25 pixels; lines are 20 pixels apart.
     */
    private void drawResultPanel(Graphics graphics, String title, String[] lines, int color, boolean framed, int x, int y, int w, int h) {
        int textX = x;
        int textY = y;
        // Clipped to the panel before its frame is drawn: the frame keeps the current clip, which
        // the panel drawn before this one left at its own area.
        graphics.setClip(x, y, w, h);
        if (framed) {
            canvasRenderer.drawFrame(graphics, x, y, w, h);
            textX += 5;
            textY += 5;
        }
        if (title != null) {
            graphics.setColor(color);
            DialogView.drawPlainText(graphics, 0, title, x + w / 2, textY, 17);
            textY += 25;
        }
        if (lines != null) {
            graphics.setColor(color);
            DialogView.drawRichText(graphics, 0, lines, 0, lines.length, textX, textY, 20, GameConfig.defaultFont);
        }
    }

    public final void paint(Graphics graphics) {
        try {
            // The camera is read once so the scene and actors use the same offset this frame.
            int cameraPos = cameraX;
            battleGraphics.setColor(0);
            battleGraphics.setClip(0, 0, screenWidth + 5, screenHeight + 5);
            // Clears the whole buffer, including the 5 extra pixels that a shake can expose.
            battleGraphics.fillRect(0, 0, screenWidth + 5, screenHeight + 5);
            DebugLog.logText(63, "111");
            // In auto-fight the scene animation is skipped and the screen area is filled black
            // instead.
            if (!autoFight) {
                AnimSprite sceneAnim = sceneAnimation.findSequence("changjing");
                int sceneX = -cameraPos + centerX;
                DebugLog.logText(35, new StringBuffer().append("cameraX===").append(cameraPos).append("   xx=").append(sceneX).toString());
                sceneAnim.paint(battleGraphics, backgroundImages, sceneX, 0, 0, 0, screenWidth, screenHeight, null);
            } else {
                battleGraphics.setClip(0, 0, screenWidth, screenHeight);
                battleGraphics.setColor(0);
                battleGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            DebugLog.logText(63, "222");
            // The flash and the shake exclusive: while a flash runs, a shake started at the same
            // time waits.
            if (flashActive) {
                DebugLog.logText(63, "////////");
                // Red is filled on every other paint, giving a blink for the timer's duration.
                if (flashTimer.getRemaining() > 0L) {
                    if (flashToggle) {
                        battleGraphics.setClip(0, 0, screenWidth, screenHeight);
                        battleGraphics.setColor(16711680);
                        battleGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        flashToggle = false;
                    } else {
                        flashToggle = true;
                    }
                } else if (flashTimer.getRemaining() == 0L) {
                    flashTimer.resume();
                    flashActive = false;
                    if (battleWon) {
                        setPhase(1);
                        System.out.println("sta win ");
                    }
                } else if (flashTimer.running) {
                    flashTimer.start();
                    flashTimer.pause();
                }
                DebugLog.logText(63, "---------------");
            } else if (shakeActive) {
                // The offset toggles every paint; when the timer runs out both offsets return to
                // 0.
                if (shakeTimer.getRemaining() > 0L) {
                    if (shakeHorizontal) {
                        shakeX = shakeX == 0 ? shakeX - 5 : 0;
                    } else {
                        shakeY = shakeY == 0 ? shakeY - 3 : 0;
                    }
                } else if (shakeTimer.getRemaining() == 0L || shakeTimer.running) {
                    shakeX = 0;
                    shakeY = 0;
                    shakeActive = false;
                }
                DebugLog.logText(63, "===============");
            }
            DebugLog.logText(63, "3333");
            // Actors are drawn with the camera offset so their world positions scroll with the
            // scene.
            drawActors(battleGraphics, 0 - cameraPos);
            DebugLog.logText(63, "444444");
            // During combat a frame is drawn over the battle while the hit timer runs, and the
            // transition frame otherwise.
            if (phase == 0) {
                if (hitTimer.getRemaining() > 0L) {
                    canvasRenderer.drawFrame(battleGraphics, 0, 0, screenWidth, screenHeight);
                } else {
                    canvasRenderer.drawTransitionFrame(battleGraphics, 0, 0, screenWidth, screenHeight);
                }
            }
            if (!fadeTimer.running && fadeTimer.getRemaining() == 0L) {
                fadeTimer.resume();
            }
            DebugLog.logText(63, "5555555");
            battleGraphics.setColor(16777215);
            canvasRenderer.drawScroll(battleGraphics);
            battleGraphics.setClip(0, 0, screenWidth, screenHeight);
            // HUD per phase; other phase values, such as -1 after instantKill, draw no HUD.
            switch (phase) {
                case 0:
                    DebugLog.logText(63, "511111111");
                    // A dead player gets no HUD while phase 0 lasts.
                    if (!playerActor.isAlive()) {
                        break;
                    }
                    // Command turn: each live enemy gets an HP panel; the second enemy takes panel
                    // 1 when the first is absent or dead, otherwise panel 2.
                    if (inBattle) {
                        if (enemyActors[0] != null && enemyActors[0].isAlive()) {
                            menuUi.drawMorale(battleGraphics, enemyActors[0].name, enemyActors[0].hp, enemyActors[0].getMaxHp(), enemyActors[0].jiLi, enemyActors[0].getMaxJiLi(), 0, 0, 1);
                        }
                        if (enemyActors[1] != null && enemyActors[1].isAlive()) {
                            menuUi.drawMorale(battleGraphics, enemyActors[1].name, enemyActors[1].hp, enemyActors[1].getMaxHp(), enemyActors[1].jiLi, enemyActors[1].getMaxJiLi(), 0, 0, enemyActors[0] != null && enemyActors[0].isAlive() ? 2 : 1);
                        }
                        menuUi.drawHpBar(battleGraphics, playerActor.name, playerActor.hp, playerActor.getHp(), playerActor.getMaxHp(), false);
                        menuUi.drawMorale(battleGraphics, playerActor.name, playerActor.hp, playerActor.getMaxHp(), playerActor.jiLi, playerActor.getMaxJiLi(), 0, 0, 0);
                        // The command menu appears only with full jiLi; the menu camera is reset
                        // on the first such frame after the controls were last disabled.
                        if (playerActor.jiLi == playerActor.getMaxJiLi()) {
                            if (firstFrame) {
                                menuUi.resetCamera();
                                firstFrame = false;
                            }
                            if (toMenu) {
                                menuUi.drawMenu(battleGraphics);
                            }
                        }
                        break;
                    }
                    DebugLog.logText(69, "fffffffffffffffffffffffffffffffff");
                    // Action turn: when the current actor's target is striking back, the target is
                    // shown as the actor. This path reads currentActor, so it must be set whenever
                    // inBattle is false in phase 0.
                    BattleActor actor;
                    if ((actor = currentActor).target.isStriking()) {
                        actor = actor.target;
                    }
                    BattleActor other = actor.target;
                    // When the player acts, its zhanYi and queued attack icons are shown along
                    // with its target's panel; otherwise only the acting enemy and the player's
                    // panels.
                    if (actor == playerActor) {
                        DebugLog.logText(26, "5555555555555");
                        menuUi.drawHpBar(battleGraphics, playerActor.name, playerActor.hp, playerActor.getHp(), playerActor.getMaxHp(), false);
                        menuUi.drawMorale(battleGraphics, playerActor.name, playerActor.hp, playerActor.getMaxHp(), playerActor.jiLi, playerActor.getMaxJiLi(), playerActor.zhanYi, playerActor.getMaxZhanYi(), 0);
                        menuUi.drawIcons(battleGraphics, playerActor.attackQueue);
                        menuUi.drawMorale(battleGraphics, other.name, other.hp, other.getMaxHp(), other.jiLi, other.getMaxJiLi(), 0, 0, 1);
                    } else {
                        menuUi.drawMorale(battleGraphics, actor.name, actor.hp, actor.getMaxHp(), actor.jiLi, actor.getMaxJiLi(), 0, 0, 1);
                        menuUi.drawHpBar(battleGraphics, playerActor.name, playerActor.hp, playerActor.getHp(), playerActor.getMaxHp(), false);
                        menuUi.drawMorale(battleGraphics, playerActor.name, playerActor.hp, playerActor.getMaxHp(), playerActor.jiLi, playerActor.getMaxJiLi(), 0, 0, 0);
                    }
                    // The hit burst slides in three positions. Example with duration 1500:
                    // remaining 1500–1400 draws at screenWidth, 1399–1300 at centerX, below that
                    // at 0.
                    if (hitTimer.getRemaining() > 0L) {
                        if (hitTimer.getRemaining() >= hitTimer.duration - 100L) {
                            menuUi.drawBurst(battleGraphics, screenWidth);
                        } else if (hitTimer.getRemaining() >= hitTimer.duration - 200L) {
                            menuUi.drawBurst(battleGraphics, centerX);
                        } else {
                            menuUi.drawBurst(battleGraphics, 0);
                        }
                    }
                    DebugLog.logText(63, "54444444");
                    break;
                case 1:
                    switch (resultStage) {
                        case 0:
                            // Stage 0 slides in over the 300 set by setPhase: as remaining falls
                            // to 0 the title panel moves from y -130 to 20, the lower panel from
                            // 320 to 170, and the text from x 245 to 25.
                            drawResultPanel(battleGraphics, "战斗结束", null, 16777215, true, 20, (int) (20L - 150L * resultTimer.getRemaining() / resultTimer.duration), 200, 130);
                            drawResultPanel(battleGraphics, null, null, 0, true, 20, (int) (170L + 150L * resultTimer.getRemaining() / resultTimer.duration), 200, 130);
                            drawResultPanel(battleGraphics, null, resultLines, 16777215, false, (int) (25L + 220L * resultTimer.getRemaining() / resultTimer.duration), 50, 200, 130);
                            drawResultPanel(battleGraphics, null, levelLines, 16776960, false, (int) (25L + 220L * resultTimer.getRemaining() / resultTimer.duration), 175, 200, 130);
                            if (resultTimer.getRemaining() == 0L) {
                                resultStage++;
                                // Each stage ends by giving resultTimer the next stage's duration
                                // and arming it with the start-then-pause pair used for every
                                // timer in this class.
                                resultTimer.duration = 2000L;
                                resultTimer.start();
                                resultTimer.pause();
                            }
                            break;
                        case 1:
                            drawResultPanel(battleGraphics, "战斗结束", resultLines, 16777215, true, 20, 20, 200, 130);
                            drawResultPanel(battleGraphics, null, levelLines, 16776960, true, 20, 170, 200, 130);
                            if (resultTimer.getRemaining() == 0L) {
                                resultStage++;
                                resultTimer.duration = 300L;
                                resultTimer.start();
                                resultTimer.pause();
                            }
                            break;
                        case 2:
                            // Stage 2 slides the result panel out to x -200 while the item panel
                            // slides in from x 240 to 20; the level panel stays.
                            drawResultPanel(battleGraphics, "战斗结束", resultLines, 16777215, true, (int) (20L - 220L * (resultTimer.duration - resultTimer.getRemaining()) / resultTimer.duration), 20, 200, 130);
                            drawResultPanel(battleGraphics, "获得物品", itemLines, 16777215, true, (int) (20L + 220L * resultTimer.getRemaining() / resultTimer.duration), 20, 200, 130);
                            drawResultPanel(battleGraphics, null, levelLines, 16776960, true, 20, 170, 200, 130);
                            if (resultTimer.getRemaining() == 0L) {
                                resultStage++;
                                resultTimer.duration = 2000L;
                                resultTimer.start();
                                resultTimer.pause();
                            }
                            break;
                        case 3:
                            drawResultPanel(battleGraphics, "获得物品", itemLines, 16777215, true, 20, 20, 200, 130);
                            drawResultPanel(battleGraphics, null, levelLines, 16776960, true, 20, 170, 200, 130);
                            if (resultTimer.getRemaining() == 0L) {
                                // After the last hold the battle ends and control goes to the next
                                // scene.
                                endBattle();
                            }
                            break;
                    }
                    break;
            }
            DebugLog.logText(63, "6666666");
            // The skill name notice slides like the hit burst, over noticeTimer's duration of
            // 1000.
            if (nameNotice != null) {
                if (noticeTimer.getRemaining() > 0L) {
                    if (noticeTimer.getRemaining() >= noticeTimer.duration - 100L) {
                        menuUi.drawIconAt(battleGraphics, nameNotice, screenWidth);
                    } else if (noticeTimer.getRemaining() >= noticeTimer.duration - 200L) {
                        menuUi.drawIconAt(battleGraphics, nameNotice, centerX);
                    } else {
                        menuUi.drawIconAt(battleGraphics, nameNotice, 0);
                    }
                } else {
                    nameNotice = null;
                }
            }
            DebugLog.logText(63, "7777777");
            // Only the buffer is shaken; the overlays below draw straight to the screen and stay
            // still.
            graphics.drawImage(battleBuffer, shakeX, shakeY, 0);
            // At most one overlay is drawn, the first open one in this order: command menu, shop,
            // item panel, charge backdrop, skill panel, else the popup.
            if (menuUi.dirty) {
                DebugLog.logText(45, "+++菜单++++");
                if (toMenu) {
                    menuUi.drawMenu(graphics);
                }
                DebugLog.logText(39, "fightUI.menuVisible()-------------------");
            } else if (menuUi.shopPanelOpen) {
                menuUi.drawShopPanel(graphics, centerX, centerY, 3);
            } else if (menuUi.itemPanelOpen) {
                menuUi.drawCombatMenu(graphics, centerX, centerY, 3);
                DebugLog.logText(39, "fightUI.itemVisible()-------------------");
            } else if (menuUi.chargeOpen) {
                menuUi.drawBackdrop(graphics);
            } else if (menuUi.skillPanelOpen) {
                menuUi.drawSkillPanel(graphics, centerX, centerY, 3);
            } else {
                menuUi.drawPopup(graphics, true);
            }
            DebugLog.logText(63, "888888888");
            // The dialog box is anchored at bottom centre (33 is HCENTER|BOTTOM), 4 pixels above
            // the screen edge.
            dialogBox.paint(graphics, centerX, screenHeight - 4, 33, portraitImages);
            if (waitingForKey) {
                // waitingForKey is set by onResume(). The game resumes only after the key with code
                // 32768 is pressed.
                canvasRenderer.drawBorderedText(graphics, "按*键继续", centerX, centerY, GameConfig.defaultFont, 3);
            } else if (pendingKeyMask != 0) {
                DebugLog.logText(47, new StringBuffer().append("key=").append(pendingKeyMask).toString());
                canvasRenderer.drawBorderedText(graphics, keyPrompt, centerX, centerY, GameConfig.defaultFont, 3);
            }
            DebugLog.logText(63, "99999999");
            return;
        } catch (Throwable e) {
            display.reportError(e, "FightCanvas.paint(g)", 1);
            return;
        }
    }

    /**
     * Restarts the shake from a zero offset; the direction is fixed for this shake.
     */
    public final void startShake(boolean shakeH) {
        this.shakeHorizontal = shakeH;
        shakeTimer.start();
        shakeTimer.pause();
        shakeX = 0;
        shakeY = 0;
        shakeActive = true;
    }

    /**
     * A duration of 0 or less keeps the previous flash duration. Auto-fight triples it: 1000
     * becomes 3000. battleWon decides whether the flash's end enters the victory phase.
     */
    public final void startFlashFor(boolean battleWon, long duration) {
        if (duration > 0L) {
            if (autoFight) {
                duration *= 3L;
            }
            flashTimer.duration = duration;
        }
        flashTimer.start();
        flashTimer.pause();
        flashActive = true;
        this.battleWon = battleWon;
    }

    /**
     * Key codes here are single bits, the same bits used by waitForKey masks and the
     * handleKeyAction switch. The key is only stored; it is acted on by the next update.
     */
    public final void onKeyPressed(int key) {
        if (key != 0) {
            // While waiting after a resume, only code 32768 is accepted; it clears the wait and
            // resumes the music, and any other key is dropped.
            if (waitingForKey) {
                if (key == 32768) {
                    waitingForKey = false;
                    Music.play();
                    return;
                }
            } else {
                // In the tutorial, until event808 is set, keys are ignored while no prompt or
                // dialog is up unless event809 is 0 and event803 is 1.
                if (pendingKeyMask == 0 && isTutorialUnfinished() && !dialogBox.isActive()) {
                    DebugLog.logText(57, new StringBuffer().append("------->>>>教学战斗未完成").append(rolePlaying).toString());
                    if (isTutorial && (gameVars.evaluate("event809") != 0L || gameVars.evaluate("event803") != 1L)) {
                        return;
                    }
                }
                // A key matching the prompt's mask clears the prompt and is then delivered; a
                // non-matching key while a prompt is up is dropped.
                if ((pendingKeyMask & key) != 0) {
                    pendingKeyMask = 0;
                }
                if (pendingKeyMask == 0) {
                    pendingKey = key;
                    keyPending = true;
                }
            }
        }
    }

    /**
     * True until the tutorial-complete event 808 is set in the expression variables.
     */
    public final boolean isTutorialUnfinished() {
        if (gameVars.evaluate("event808") == 0L) {
            return true;
        }
        return false;
    }

    /**
     * The key goes to the first open layer in this order: dialog, charge dialog, shop, item
     * panel, skill panel, and finally the battle controls.
     */
    private void handleKeyAction(int key) {
        // One stored key is handled per update and then forgotten.
        if (keyPending) {
            keyPending = false;
            if (dialogBox.isActive()) {
                DebugLog.logText(29, "对话框");
                // The dialog only advances on game action 1; other keys are ignored while it is
                // open.
                if (display.getGameAction(key) == 1) {
                    dialogBox.update();
                }
            } else if (menuUi.chargeOpen) {
                DebugLog.logText(71, "计费点");
                menuUi.forwardKey(display.getGameAction(key));
            } else if (menuUi.shopPanelOpen) {
                menuUi.handleShopKey(display.getGameAction(key));
            } else if (menuUi.itemPanelOpen) {
                DebugLog.logText(29, "物品");
                menuUi.handleItemKey(display.getGameAction(key), playerActor);
            } else if (menuUi.skillPanelOpen) {
                menuUi.onKey(key, display.getGameAction(key));
            } else if (phase == 0) {
                switch (key) {
                    case 32:
                        if (inBattle && playerActor.jiLi == playerActor.getMaxJiLi()) {
                            menuUi.resetMenuState();
                            menuUi.openItemMenu();
                        }
                        break;
                    case 64:
                        castSlotSkill(0);
                        break;
                    case 128:
                        castSlotSkill(1);
                        break;
                    case 256:
                        castSlotSkill(2);
                        break;
                    case 512:
                        castSlotSkill(3);
                        break;
                    case 1024:
                        castSlotSkill(4);
                        break;
                    case 2048:
                        castSlotSkill(5);
                        break;
                    case 4096:
                        if (inBattle && playerActor.jiLi == playerActor.getMaxJiLi()) {
                            menuUi.resetMenuState();
                            menuUi.openSkillPanel();
                            menuUi.resetCamera();
                        }
                        break;
                    case 8192:
                        if (inBattle && playerActor.jiLi == playerActor.getMaxJiLi()) {
                            menuUi.resetMenuState();
                            menuUi.openShopMenu();
                        }
                        break;
                    case 16384:
                        if (inBattle && playerActor.jiLi == playerActor.getMaxJiLi()) {
                            menuUi.resetMenuState();
                            DebugLog.logText(100, new StringBuffer().append("逃跑的概率=").append(escapeChance).toString());
                            // A successful escape saves the player's HP and leaves the battle with
                            // no rewards; a failed one empties jiLi, so the player loses the turn.
                            if (MathUtil.chance(escapeChance, 100)) {
                                playerData.setCurrentHp(playerActor.hp);
                                endBattle();
                            } else {
                                playerActor.setJiLi(0);
                                showMessage("逃跑失败");
                            }
                        }
                        break;
                    default:
                        if (inBattle) {
                            int gameAction;
                            // Action 1 or 131072 confirms the menu entry; 2 and 4 pick enemy slot
                            // 0 or 1 in target mode, or move the menu frame; 8 enters target mode
                            // and 16 returns to the menu, each moving the camera.
                            switch (gameAction = display.getGameAction(key)) {
                                case 1:
                                case 131072:
                                    if (inBattle && playerActor.jiLi == playerActor.getMaxJiLi() && toMenu) {
                                        setCameraTarget(playerActor.getAbsoluteX2());
                                        openSelectedMenuEntry();
                                    }
                                    break;
                                case 2:
                                    if (!toMenu) {
                                        // If the chosen slot is empty or dead the target stays as
                                        // it was, but the camera still moves to it.
                                        if (enemyActors[0] != null && enemyActors[0].isAlive()) {
                                            playerActor.target = enemyActors[0];
                                        }

                                        setCameraTarget(playerActor.target.getAbsoluteX2());
                                    } else {
                                        menuUi.prevFrame();
                                    }
                                    break;
                                case 4:
                                    if (!toMenu) {
                                        if (enemyActors[1] != null && enemyActors[1].isAlive()) {
                                            playerActor.target = enemyActors[1];
                                        }

                                        setCameraTarget(playerActor.target.getAbsoluteX2());
                                    } else {
                                        menuUi.nextFrame();
                                    }
                                    break;
                                case 8:
                                    toMenu = false;
                                    setCameraTarget(playerActor.target.getAbsoluteX2());
                                    break;
                                case 16:
                                    toMenu = true;
                                    setCameraTarget(playerActor.getAbsoluteX2());
                            }
                        }
                }
            }

            DebugLog.logText(30, new StringBuffer().append("tomenu==").append(toMenu)
                    .append(" 菜单").append(menuUi.dirty).append(" 物品").append(menuUi.itemPanelOpen).toString());
        }
    }

    /**
     * When the player's jiLi check passes, event 809 is set, which onKeyPressed reads to stop
     * ignoring tutorial keys.
     */
    public final boolean checkShortcutKey() {
        if (playerActor.checkJili()) {
            DebugLog.logText(57, "--------->getShortKey()");
            gameVars.evaluate("event809=1");
            return true;
        } else {
            return false;
        }
    }

    /**
     * A negative slot value means the slot is empty; skill 0 is cast without any cost check.
     */
    private void castSlotSkill(int slot) {
        byte[] slots;
        byte skill;
        if ((skill = (slots = playerData.equipSlots)[slot]) >= 0) {
            if (skill != 0) {
                Inventory inventory = playerData.inventory; // 包裹
                String[] ss;
                // The cost list must have exactly four comma fields or nothing is cast. The skill
                // is cast if any of the first three items is held with level above 0, or if the
                // fourth item is not held at all. Example: with "a,b,c,d", none of a–c held and d
                // held, nothing is cast.
                if ((ss = MathUtil.split(playerActor.getSkill(skill).costItems, ",")).length != 4) {
                    return;
                }
                if (inventory.findItem(ss[0]) != null && inventory.findItem(ss[0]).level > 0) {
                    playerActor.castSkill(skill);
                } else if (inventory.findItem(ss[1]) != null && inventory.findItem(ss[1]).level > 0) {
                    playerActor.castSkill(skill);
                } else if (inventory.findItem(ss[2]) != null && inventory.findItem(ss[2]).level > 0) {
                    playerActor.castSkill(skill);
                } else if (inventory.findItem(ss[3]) == null) {
                    playerActor.castSkill(skill);
                }
            } else {
                playerActor.castSkill(skill);
            }
        }
    }

    private void openSelectedMenuEntry() {
        // The frame indices run from 0 to 4: skill panel, shop, item menu, the charge dialog
        // with code 9, and escape.
        switch (menuUi.selectedFrame) {
            case 0:
                menuUi.resetMenuState();
                menuUi.openSkillPanel();
                menuUi.resetCamera();
                break;
            case 1:
                menuUi.resetMenuState();
                menuUi.openShopMenu();
                break;
            case 2:
                menuUi.resetMenuState();
                menuUi.openItemMenu();
                break;
            case 3:
                // The tutorial refuses instant kill; otherwise charge dialog 9 opens and the
                // request flag is left set for the code handling that dialog.
                if (isTutorial) {
                    menuUi.showMessage("教学中不可用秒杀!");
                } else {
                    menuUi.openChargeDialog(9);
                    instantKillRequested = true;
                }
                break;
            // Same escape roll as the 16384 shortcut key.
            case 4:
                menuUi.resetMenuState();
                DebugLog.logText(38, new StringBuffer().append("逃跑的概率=").append(escapeChance).toString());
                if (MathUtil.chance(escapeChance, 100)) {
                    playerData.setCurrentHp(playerActor.hp);
                    endBattle();
                } else {
                    playerActor.setJiLi(0);
                    showMessage("逃跑失败");
                }
        }

    }

    /**
     * Snaps the camera to the target, applies lethal hits and kills every present enemy, then sets
     * phase -1 so no HUD or combat key is handled. The won flash of 1000 (3000 in auto-fight) then
     * enters the victory phase when it ends.
     */
    public final void instantKill() {
        setCameraX(playerActor.target.getAbsoluteX2());
        menuUi.resetMenuState();
        applyLethalHits(99999);
        for (int i = 0; i < enemyActors.length; i++) {
            if (enemyActors[i] != null) {
                enemyActors[i].die();
            }
        }
        setPhase(-1);
        startFlashFor(true, 1000L);
    }

    /**
     * Takes a comma list and uses the first held item, checking every field except the last.
     * Example: "a,b,x" checks a then b. The item's level drops by one unless purchase flag 5 is
     * set, never below 0. The result is true in every case.
     */
    public final boolean useItemFromList(String s) {
        Inventory inventory = playerData.inventory; // 包裹
        if (s != null && !s.equals("null")) {
            String[] ss = MathUtil.split(s, ",");
            for (int i = 0; i < ss.length - 1; i++) {
                if (inventory.findItem(ss[i]) != null) {
                    Item item;
                    int charges = (item = inventory.findItem(ss[i])).level;
                    if (!GameConfig.isFeePaid(5)) {
                        charges--;
                    }
                    if (charges < 0) {
                        item.level = 0;
                    } else {
                        item.level = charges;
                    }
                    System.out.println(new StringBuffer().append("灵力值").append(item.level).toString());
                    System.out.println(new StringBuffer().append("名字").append(item.name).toString());
                    item.use(playerActor);
                    statusKindA = item.statusA;
                    statusKindB = item.statusB;
                    return true;
                }
                // A missing item clears the status kinds before the next field is checked.
                statusKindA = 0;
                statusKindB = 0;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Calls the player's lethal hit once per present enemy slot.
     */
    public final void applyLethalHits(int damage) {
        for (int i = 0; i < enemyActors.length; i++) {
            if (enemyActors[i] != null) {
                playerActor.applyLethalHit(enemyActors[i]);
            }
        }
    }

    /**
     * Stops the music and detaches the charge dialog's listener before leaving, so the dialog no
     * longer calls back into this scene. The tutorial goes to a new chapter scene, an RPG battle
     * back to its role-playing scene.
     */
    private void endBattle() {
        Music.stop();
        Music.setResourceName(null);
        if (rolePlaying == null) {
            DebugLog.logText(76, new StringBuffer().append("---------->").append(rolePlaying).toString());
            if (menuUi.chargeDialog != null) {
                menuUi.chargeDialog.listener = null;
            }

            display.setScene(new ChapterScene((ShareRecord) null, false));
        } else {
            if (menuUi.chargeDialog != null) {
                menuUi.chargeDialog.listener = null;
            }

            display.setScene(rolePlaying);
        }

    }

    /**
     * Returns to combat with full HP and full jiLi, so the command menu is available at once.
     */
    public final void revive() {
        DebugLog.logText(71, "复活");
        setPhase(0);
        playerActor.setHp(playerActor.getMaxHp());
        playerActor.setJiLi(playerActor.getMaxJiLi());
    }

    public final void update() {
        try {
            // The revive offer (charge code 19) is made once per load. loadStep index 0 clears
            // reviveOffered.
            if (playerActor.hp == 0 && !reviveOffered && !RolePlayingCanvas.skipDefeat) {
                reviveOffered = true;
                menuUi.openChargeDialog(19);
            }

            handleKeyAction(pendingKey);
            menuUi.clearTarget();
            canvasRenderer.update();
            canvasRenderer.scrollStep();
            // Auto-heal runs when purchase flag 14 is set, the player is at the command menu and
            // HP is below 30% of maximum. Example: maximum 250 gives a threshold of 75. The first
            // held medicine in the fixed list order is used; with none a shortage message is
            // shown.
            if (inBattle && playerActor.jiLi == playerActor.getMaxJiLi()) {
                int hpMin = playerActor.getMaxHp() * 3 / 10;
                DebugLog.logText(70, new StringBuffer().append("hpmin=").append(hpMin).toString());
                if (GameConfig.isFeePaid(14) && playerActor.hp < hpMin) {
                    Item item = null;
                    if (playerData.inventory.findItem("大补丸") != null) {
                        item = playerData.inventory.findItem("大补丸");
                    } else if (playerData.inventory.findItem("大还丹") != null) {
                        item = playerData.inventory.findItem("大还丹");
                    } else if (playerData.inventory.findItem("小还丹") != null) {
                        item = playerData.inventory.findItem("小还丹");
                    } else if (playerData.inventory.findItem("行军散") != null) {
                        item = playerData.inventory.findItem("行军散");
                    } else if (playerData.inventory.findItem("金疮药") != null) {
                        item = playerData.inventory.findItem("金疮药");
                    }

                    if (item != null) {
                        playerActor.useItem(item);
                    } else {
                        menuUi.showMessage("药品不足");
                    }
                }
            }

            // Scripts and turn order only advance when no prompt, panel or dialog is open. The
            // branches below let queued scripts keep running while the skill panel or charge
            // dialog is open.
            if (!waitingForKey && pendingKeyMask == 0 && !menuUi.skillPanelOpen && !menuUi.shopPanelOpen && !menuUi.itemPanelOpen && !menuUi.dirty && !menuUi.chargeOpen && !dialogBox.isActive()) {
                DebugLog.logText(72, "---------------");
                runScriptQueue();
                // Actors are updated and reordered only when the hit animation is over and no
                // script is queued.
                if (hitTimer.getRemaining() == 0L && scriptQueue.size() == 0) {
                    sortActors();
                }

                if (autoFight && hitTimer.getRemaining() == 0L && !dialogBox.isActive()) {
                    BattleActor actor;
                    if ((actor = currentActor) == playerActor) {
                        // Auto-fight drains 10 zhanYi on each idle tick of the player's turn and
                        // switches off at 0. On an enemy turn it switches off and empties
                        // zhanYi.
                        playerActor.reduceZhanYi(10);
                        if (playerActor.zhanYi == 0) {
                            setAutoFight(false);
                        }
                    } else {
                        setAutoFight(false);
                        playerActor.reduceZhanYi(playerActor.maxZhanYi);
                    }
                }
            } else if (!waitingForKey && pendingKeyMask == 0 && !menuUi.shopPanelOpen && menuUi.skillPanelOpen && !menuUi.dirty && !menuUi.itemPanelOpen && !dialogBox.isActive()) {
                runScriptQueue();
            } else if (menuUi.pendingReturn && scriptQueue.size() > 0) {
                runScriptQueue();
                if (scriptQueue.size() == 0) {
                    menuUi.pendingReturn = false;
                }
            } else if (menuUi.chargeOpen && scriptQueue.size() > 0) {
                runScriptQueue();
            }

            DebugLog.logText(62, "4444444");
            // The eased camera advances once per tick; repaint then serviceRepaints draws the
            // frame before update returns.
            advanceCamera();
            DebugLog.logText(62, "5555555");
            ((Canvas) display).repaint();
            ((Canvas) display).serviceRepaints();
            DebugLog.logText(62, "6666666");
        } catch (Throwable e) {
            display.reportError(e, "FightCanvas.update()", 1);
        }

    }

    /**
     * Looks up a named sequence in the magic animation.
     */
    public final AnimSprite getAnimation(String s) {
        return magicAnimation.findSequence(s);

    }

    /**
     * Passes through the player's basic attack, which moveCamera uses to tell skills apart.
     */
    public final AttackSkill getBasicAttack() {
        return playerActor.getBasicAttack();
    }

    /**
     * Moves at most min(speed, GameConfig.battleCameraMaxSpeed) toward the target. Returns true only if
     * the camera was already at the target when called, so callers keep calling until a call that
     * makes no move. A negative speed only checks arrival.
     */
    public final boolean moveCamera(int target, int speed) {
        int cam = cameraX;
        // When the player is using a skill other than the basic attack and the camera is right of
        // the target, the stop point shifts by half the player's attack offset.
        if (currentActor == playerActor && currentActor.currentSkill != playerActor.getBasicAttack() && cam > target) {
            target += playerActor.attackOffset / 2;
        }

        // Example with a maximum speed of 30: camera 100, target 160 and speed 40 move to 130 and
        // return false, then 160 and false, and the next call returns true.
        if (speed >= 0) {
            if (cam < target) {
                setCameraX(Math.min(cam + Math.min(speed, GameConfig.battleCameraMaxSpeed), target));
            } else if (cam > target) {
                setCameraX(Math.max(cam - Math.min(speed, GameConfig.battleCameraMaxSpeed), target));
            }
        }

        if (cam == target) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a three-tick eased move toward the target, stored as an offset from the current
     * camera. During the player's own action it does nothing.
     */
    public final void setCameraTarget(int target) {
        if (currentActor != playerActor) {
            pendingCameraTarget = target - cameraX;
            cameraMoveFrames = 3;
        }
    }

    /**
     * Centres the camera on the player's fixed position, cancelling any eased move.
     */
    public void resetCamera() {
        setCameraX(playerActor.fixedX);
    }

    /**
     * Any direct placement cancels the eased move that advanceCamera is running.
     */
    public final void setCameraX(int x) {
        cameraMoveFrames = 0;
        cameraX = x;
    }

    /**
     * Re-arms the fade timer only while it is running.
     */
    public final void restartFadeTimer() {
        if (fadeTimer.running) {
            fadeTimer.start();
            fadeTimer.pause();
        }
    }

    /**
     * Starts the hit burst shown by paint; while it runs, turn order and the auto-fight drain
     * wait.
     */
    public final void startHitTimer() {
        hitTimer.start();
        hitTimer.pause();
    }

    /**
     * True only in combat with no panel, dialog, key wait or menu open, the hit timer finished and
     * the script queue empty.
     */
    public final boolean isIdle() {
        if (phase != 0 || menuUi.chargeOpen || menuUi.itemPanelOpen || menuUi.skillPanelOpen || waitingForKey || menuUi.dirty || menuUi.shopPanelOpen
                || dialogBox.isActive() || hitTimer.getRemaining() != 0L || scriptQueue.size() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * An empty slot counts as dead, so two empty slots also return true.
     */
    private boolean allEnemiesDead() {
        if ((enemyActors[0] == null || enemyActors[0].isDead()) && (enemyActors[1] == null || enemyActors[1].isDead())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only when the state changes. Enabling first checks defeat (dead player with no revive
     * offered), then victory (all enemies dead: slots cleared, victory phase entered directly),
     * else starts the next turn. Disabling closes the menus and arms the first-frame camera reset.
     */
    public final void setBattleActive(boolean active) {
        if (inBattle != active) {
            inBattle = active;
            if (active) {
                DebugLog.logText(75, new StringBuffer().append("------->>STA_LOST>").append(playerActor.isDead()).append("  ").append(reviveOffered).toString());
                if (playerActor.isDead() && !reviveOffered) {
                    loseBattle();
                    System.out.println("战斗失败");
                    return;
                }
                if (allEnemiesDead()) {
                    setAutoFight(false);
                    enemyActors[0] = null;
                    enemyActors[1] = null;
                    setPhase(1);
                } else {
                    prepareNextTurn();
                }
            } else {
                DebugLog.logText(38, "==================setActionEnabled===================");
                menuUi.resetMenuState();
                menuUi.closeItemMenu();
                menuUi.resetScroll();
                firstFrame = true;
            }
        }
    }

    /**
     * Enters the defeat phase, whose handling lives in setPhase.
     */
    public final void loseBattle() {
        setPhase(2);
    }

    /**
     * Resets everything for a new command turn: camera on the player, no current actor, auto-fight
     * off, statuses and zhanYi cleared, menu focus. Dead enemies are removed from both actors and
     * enemyActors.
     */
    private void prepareNextTurn() {
        DebugLog.logText(45, "*****************");
        resetCamera();
        currentActor = null;
        setAutoFight(false);
        statusKindA = 0;
        statusKindB = 0;
        playerActor.reduceZhanYi(playerActor.maxZhanYi);
        toMenu = true;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].resetState();
                if (actors[i].isDead() && actors[i] instanceof Enemy) {
                    if (enemyActors[0] == actors[i]) {
                        enemyActors[0] = null;
                    } else if (enemyActors[1] == actors[i]) {
                        enemyActors[1] = null;
                    }

                    actors[i] = null;
                }
            }
        }

        // A dead target is replaced by the first remaining enemy; if both are gone it keeps the
        // dead one.
        if (playerActor.target.isDead()) {
            if (enemyActors[0] != null) {
                playerActor.target = enemyActors[0];
            } else if (enemyActors[1] != null) {
                playerActor.target = enemyActors[1];
            }
        }

    }

    public final void addExp(int exp) {
        rewardExp += exp;
    }

    public final void addGold(int gold) {
        rewardGold += gold;
    }

    /**
     * A null item is ignored, so the reward list holds only items.
     */
    public final void addRewardItem(Item item) {
        if (item != null) {
            rewardItems.addElement(item);
        }

    }

    /**
     * The basic attack's name is never shown; any other name restarts the notice timer.
     */
    public final void showNameNotice(String name) {
        DebugLog.logText(43, new StringBuffer().append("名字提示：").append(name).toString());
        if (!name.equals("普通攻击")) {
            nameNotice = name;
            noticeTimer.start();
            noticeTimer.pause();
        }

    }

    public final void showMessage(String s) {
        menuUi.showMessage(s);
    }

    /**
     * Sets the phase and, for 1 and 2, performs the exit or reward work at once; other values only
     * change the field.
     */
    private void setPhase(int newPhase) {
        phase = newPhase;
        switch (newPhase) {
            case 1:
                // The tutorial leaves for a new chapter scene at once, without rewards or result
                // screens.
                if (rolePlaying == null) {
                    Music.stop();
                    Music.setResourceName(null);
                    if (menuUi.chargeDialog != null) {
                        menuUi.chargeDialog.listener = null;
                    }

                    display.setScene(new ChapterScene((ShareRecord) null, false));
                    System.out.println("win");
                } else {
                    playerData.bag.reset();
                    DebugLog.logText(57, new StringBuffer().append("tangfeng.getHP()==").append(playerActor.hp).toString());
                    playerData.setCurrentHp(playerActor.hp);
                    // Gold and experience are multiplied by 8 with purchase flag 1, else by 4 with
                    // flag 0. Example: 50 gold with only flag 0 becomes 200.
                    rewardGold = GameConfig.isFeePaid(1) ? rewardGold * 8 : (GameConfig.isFeePaid(0) ? rewardGold * 4 : rewardGold);
                    rewardExp = GameConfig.isFeePaid(1) ? rewardExp * 8 : (GameConfig.isFeePaid(0) ? rewardExp * 4 : rewardExp);
                    playerData.addGold(rewardGold);
                    playerData.addExperience(rewardExp);
                    playerData.inventory.addItems(rewardItems);
                    String s = new StringBuffer().append("获得阅历  ").append(rewardExp).toString();
                    if (rewardGold > 0) {
                        s = new StringBuffer().append(s).append("\n获得金钱  ").append(rewardGold).toString();
                    }

                    DebugLog.logText(64, new StringBuffer().append("WIN").append(s).toString());
                    resultLines = MathUtil.split(s, "\n");
                    String itemText = "";
                    // Items are listed two per line, each wrapped in a colour tag chosen by its
                    // quality from the palette. Example: three items give "A  B" and "C  " on two
                    // lines.
                    if (rewardItems.size() > 0) {
                        for (int i = 0; i < rewardItems.size(); i += 2) {
                            itemText = new StringBuffer().append(itemText).append("<").append(GameConfig.palette[((Item) rewardItems.elementAt(i)).quality]).append(">").append(((Item) rewardItems.elementAt(i)).name).append("</>  ").toString();
                            if (i + 1 < rewardItems.size()) {
                                itemText = new StringBuffer().append(itemText).append("<").append(GameConfig.palette[((Item) rewardItems.elementAt(i + 1)).quality]).append(">").append(((Item) rewardItems.elementAt(i + 1)).name).append("</>\n").toString();
                            }
                        }
                    }

                    itemLines = MathUtil.split(itemText, "\n");
                    String levelText;
                    // Same level: a cap message at level 40 or more without purchase flag 13, else
                    // the experience still needed. A new level gets the level-up message.
                    if (startLevel == playerData.level) {
                        if (playerData.level >= 40 && !GameConfig.isFeePaid(13)) {
                            levelText = "你已经达到等级极限！\n如想有所突破\n请到商城打破等级屏障";
                        } else {
                            levelText = new StringBuffer().append("升级还剩阅历 ").append(playerData.requiredExp - playerData.exp).toString();
                        }
                    } else {
                        levelText = "你的等级提升了！\n你获得了25点修为值！\n请到经脉界面查看！";
                    }

                    if (playerData.level >= 40 && !GameConfig.isFeePaid(104)) {
                        GameConfig.setFeePaid(104);
                    }

                    DebugLog.logText(56, levelText);
                    levelLines = MathUtil.split(levelText, "\n");
                    Display.systemFont.getHeight();
                    GameConfig.defaultFont.getHeight();
                    // Result stage 0 starts with a 300 slide-in, followed by the stages paint
                    // runs.
                    canvasRenderer.startTransition(1, null);
                    resultTimer.duration = 300L;
                    resultTimer.start();
                    resultTimer.pause();
                    resultStage = 0;
                }
                break;
            case 2:
                DebugLog.logText(71, "lllllllllllllllllllllllllll");
                // A defeat with skipDefeat set just leaves the battle and clears the flag.
                if (RolePlayingCanvas.skipDefeat) {
                    endBattle();
                    RolePlayingCanvas.skipDefeat = false;
                    return;
                }

                playerData.bag.reset();
                // The tutorial leaves through endBattle; an RPG defeat goes to chapter scene 2
                // instead of back to the role-playing scene.
                if (rolePlaying == null) {
                    endBattle();
                } else {
                    Music.stop();
                    Music.setResourceName(null);
                    if (menuUi.chargeDialog != null) {
                        menuUi.chargeDialog.listener = null;
                    }

                    display.setScene(new ChapterScene(2));
                }
        }

    }

    // Runs queued script commands until a wait or break command stops the queue.
    private void runScriptQueue() {
        // A running wait or an open script list holds the whole queue.
        if (waitTimer.getRemaining() > 0L || scriptListOpen) {
            return;
        }

        while (scriptQueue.size() > 0) {
            Object[] entry;
            String script;
            // The first entry is removed before it is handled, so a failed or broken command is
            // not retried.
            String command = GameConfig.extractName(script = (String) (entry = (Object[]) scriptQueue.firstElement())[0]);
            scriptQueue.removeElementAt(0);
            // Script wait and break commands are gated by their bracket conditions; a failing
            // condition skips just that command.
            if (script.startsWith("script") && (command.equals("wait") || command.equals("break"))) {
                DebugLog.log(new StringBuffer().append("updata -->").append(script).toString());
                if (!checkEventConditions(GameConfig.extractBracketArgs(script))) {
                    continue;
                }

                if (command.equals("wait")) {
                    // The wait length is an expression, and returning here leaves the rest of the
                    // queue for a later tick.
                    waitTimer.duration = (int) gameVars.evaluate(GameConfig.extractArgs(script)[0]);
                    waitTimer.start();
                    waitTimer.pause();
                    return;
                }
                // A break stops this tick's run; remaining commands run on a later tick.
                break;
            }
            // Any other command runs with the host it was queued with.
            runScript(script, entry[1]);
        }
    }

    /**
     * Updates each actor, then insertion-sorts the three entries. A null before an entry is
     * swapped later, and an entry is moved after the next one when it has priority over it.
     */
    private void sortActors() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }

        for (int i = 1; i < actors.length; i++) {
            for (int j = i; j > 0; j--) {
                BattleActor prev = actors[j - 1];
                BattleActor cur = actors[j];
                // swap if prev is null or prev和cur需要切换优先级
                if (prev == null || prev.hasPriorityOver(cur)) {
                    BattleActor tmp = prev;
                    actors[j - 1] = cur;
                    actors[j] = tmp;
                }
            }
        }
    }

    private void advanceCamera() {
        if (cameraMoveFrames > 0) {
            if (cameraMoveFrames > 1) {
                int step = pendingCameraTarget * 6 / 10;
                pendingCameraTarget -= step;
                cameraX += step;
            } else {
                cameraX += pendingCameraTarget;
            }

            cameraMoveFrames--;
        }

    }

    /**
     * Two passes so the target marker is drawn above every actor, whatever the order.
     */
    private void drawActors(Graphics graphics, int offset) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                int actorX = centerX + actors[i].getAbsoluteX2() + offset;
                int actorY = actors[i].getAbsoluteY2();
                DebugLog.logText(34, new StringBuffer().append("xxxxxxx=").append(actorX).append("  yyyyy=").append(actorY).toString());
                actors[i].paint(graphics, actorX, actorY, 0, 0, screenWidth, screenHeight);
                actors[i].paintEffects(graphics, actorX, actorY, menuUi);
            }
        }

        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                int actorX = centerX + actors[i].getAbsoluteX2() + offset;
                int actorY = actors[i].getAbsoluteY2();
                // The marker shows only at the command turn, on the player's current target, while
                // the player lives.
                if (phase == 0 && inBattle && actors[i] == playerActor.target && playerActor.isAlive()) {
                    menuUi.drawTargetSelect(graphics, actorX, actorY);
                }
            }
        }

    }

    /**
     * Every non-empty condition must pass; an empty list passes. "eventMarked" needs the named
     * event non-zero, "!eventMarked" needs it not 1, and any other text fails. Example: with event
     * 12 at 1, the first passes and the second fails. Entries are trimmed in place.
     */
    private boolean checkEventConditions(String[] ss) {
        for (int i = 0; i < ss.length; i++) {
            ss[i] = ss[i].trim();
            if (ss[i].length() > 0) {
                if (ss[i].startsWith("eventMarked")) {
                    if (gameVars.evaluate(new StringBuffer().append("event").append(GameConfig.extractPipeArgs(ss[i])[0]).toString()) == 0L) {
                        return false;
                    }
                } else {
                    if (!ss[i].startsWith("!eventMarked")) {
                        return false;
                    }

                    if (gameVars.evaluate(new StringBuffer().append("event").append(GameConfig.extractPipeArgs(ss[i])[0]).toString()) == 1L) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs a semicolon-separated command list, dropping one trailing semicolon. The text before
     * the dot picks the group (dialogBox, script, game, player, system, midi) and extractName
     * gives the command; unknown commands are ignored.
     */
    public final void runScript(Object script, Object host) {
        String s;
        if (script != null && (s = ((String) script).trim()).length() > 0) {
            if (s.endsWith(";")) {
                s = s.substring(0, s.length() - 1);
            }

            String[] commands = GameConfig.splitSemicolon(s);

            for (int i = 0; i < commands.length; i++) {
                int skipFlag = 0;
                commands[i] = commands[i].trim();
                String command = GameConfig.extractName(commands[i]);
                if (commands[i].startsWith("script")) {
                    // openScriptList is marked to run now rather than be queued. If its conditions
                    // pass, it clears scriptListSkip below so the following commands are queued;
                    // if not, they are dropped until closeScriptList.
                    if (command.equals("openScriptList")) {
                        scriptListOpen = true;
                        scriptListSkip = true;
                        skipFlag = 1;
                    } else if (command.equals("closeScriptList")) {
                        scriptListOpen = false;
                        scriptListSkip = false;
                        DebugLog.log(commands[i]);
                        continue;
                    }
                }

                // While a list is open, commands are queued with their host instead of run, or
                // dropped when skipping.
                if (scriptListOpen && skipFlag == 0) {
                    if (!scriptListSkip) {
                        DebugLog.log(new StringBuffer().append("<< ").append(commands[i]).toString());
                        scriptQueue.addElement(new Object[]{commands[i], host});
                    }
                } else {
                    String[] args = GameConfig.extractArgs(commands[i]);
                    DebugLog.log(commands[i]);
                    if (checkEventConditions(GameConfig.extractBracketArgs(commands[i]))) {
                        if (commands[i].startsWith("dialogBox")) {
                            if (command.equals("setPlace")) {
                                dialogBox.setOverride((int) gameVars.evaluate(args[0]), (int) gameVars.evaluate(args[1]), (int) gameVars.evaluate(args[2]), (int) gameVars.evaluate(args[3]));
                            } else if (command.equals("showDialogBox")) {
                                // "type_right" sets the box's waiting flag. With fewer than 3
                                // arguments the box is inactive and gets no new portrait; 3 uses
                                // the hero's portrait sequence; more picks NPC portrait args[2]
                                // and sequence args[3].
                                dialogBox.waiting = args[0].equals("type_right");
                                dialogBox.setText(args[1]);
                                if (args.length < 3) {
                                    dialogBox.active = false;
                                } else {
                                    if (args.length == 3) {
                                        dialogBox.portrait = portraitAnimation.findSequence(args[2]);
                                        dialogBox.active = true;
                                    } else {
                                        dialogBox.portrait = npcPortraits[(int) gameVars.evaluate(args[2])].findSequence(args[3]);
                                        dialogBox.active = true;
                                    }
                                }

                                dialogBox.setOpen(true);
                                playerData.bag.reset();
                            }
                        } else if (commands[i].startsWith("script")) {
                            if (command.equals("load")) {
                                try {
                                    scriptCache.put(args[0], FileUtil.readLines(new StringBuffer().append("/str/").append(args[0]).append(".str").toString()));
                                } catch (IOException e) {
                                    display.reportError(e, "RolePlayingCanvas.parse(script,host)", 1);
                                }
                            } else if (command.equals("include")) {
                                try {
                                    Object cached;
                                    if ((cached = scriptCache.get(args[0])) == null) {
                                        runScript(FileUtil.readLine(new StringBuffer().append("/str/").append(args[0]).append(".str").toString(), (int) gameVars.evaluate(args[1])), host);
                                    } else {
                                        runScript(((String[]) cached)[(int) gameVars.evaluate(args[1])], host);
                                    }
                                } catch (IOException e) {
                                    display.reportError(e, "RolePlayingCanvas.parse(script,host)", 1);
                                }
                            } else if (command.equals("openScriptList")) {
                                scriptListSkip = false;
                            }
                        } else if (commands[i].startsWith("game")) {
                            if (command.equals("markEvent")) {
                                gameVars.evaluate(new StringBuffer().append("event").append(args[0]).append("=1").toString());
                            } else if (command.equals("unmarkEvent")) {
                                gameVars.evaluate(new StringBuffer().append("event").append(args[0]).append("=0").toString());
                            } else if (command.equals("waitForKey")) {
                                // Builds the accepted key mask from names; unknown names add
                                // nothing, and an empty mask shows no prompt. Example: "1|fire"
                                // gives 64 | 1 = 65.
                                String[] keys = MathUtil.split(args[0], "|");
                                keyPrompt = args[1];
                                pendingKeyMask = 0;

                                for (int k = 0; k < keys.length; k++) {
                                    if (keys[k].equals("0")) {
                                        pendingKeyMask |= 32;
                                    } else if (keys[k].equals("1")) {
                                        pendingKeyMask |= 64;
                                    } else if (keys[k].equals("2")) {
                                        pendingKeyMask |= 128;
                                    } else if (keys[k].equals("3")) {
                                        pendingKeyMask |= 256;
                                    } else if (keys[k].equals("4")) {
                                        pendingKeyMask |= 512;
                                    } else if (keys[k].equals("5")) {
                                        pendingKeyMask |= 1024;
                                    } else if (keys[k].equals("6")) {
                                        pendingKeyMask |= 2048;
                                    } else if (keys[k].equals("7")) {
                                        pendingKeyMask |= 4096;
                                    } else if (keys[k].equals("8")) {
                                        pendingKeyMask |= 8192;
                                    } else if (keys[k].equals("9")) {
                                        pendingKeyMask |= 16384;
                                    } else if (keys[k].equals("*")) {
                                        pendingKeyMask |= 32768;
                                    } else if (keys[k].equals("#")) {
                                        pendingKeyMask |= 65536;
                                    } else if (keys[k].equals("left")) {
                                        pendingKeyMask |= 8;
                                    } else if (keys[k].equals("right")) {
                                        pendingKeyMask |= 16;
                                    } else if (keys[k].equals("up")) {
                                        pendingKeyMask |= 2;
                                    } else if (keys[k].equals("down")) {
                                        pendingKeyMask |= 4;
                                    } else if (keys[k].equals("fire")) {
                                        pendingKeyMask |= 1;
                                    } else if (keys[k].equals("shoft_right")) {
                                        pendingKeyMask |= 262144;
                                    } else if (keys[k].equals("shoft_left")) {
                                        pendingKeyMask |= 131072;
                                    }
                                }
                            }
                        } else if (commands[i].startsWith("player")) {
                            if (command.equals("addGold")) {
                                playerData.addGold(Integer.parseInt(args[0]));
                            }
                        } else if (commands[i].startsWith("system")) {
                            if (command.equals("showFee")) {
                                menuUi.openChargeDialog(Integer.parseInt(args[0]));
                            } else if (command.equals("hideFee")) {
                                menuUi.closeChargeDialog();
                            } else if (command.equals("showInfo")) {
                                menuUi.showMessage(args[0]);
                                menuUi.frameTimer.duration = gameVars.evaluate(args[1]);
                                menuUi.frameTimer.start();
                                menuUi.frameTimer.pause();
                            } else if (command.equals("hideMenu")) {
                                menuUi.resetMenuState();
                                menuUi.closeItemMenu();
                                menuUi.resetScroll();
                                DebugLog.logText(38, "==================parse()===================");
                            } else if (command.equals("markFee")) {
                                GameConfig.setFeePaid(Integer.parseInt(args[0]));
                            } else if (command.equals("unmarkFee")) {
                                GameConfig.setFeeUnpaid(Integer.parseInt(args[0]));
                            }
                        } else if (commands[i].startsWith("midi")) {
                            // Restarts the music with "/mid/<name>.mid" and the evaluated loop
                            // count.
                            if (command.equals("play")) {
                                Music.stop();
                                Music.setResourceName(null);
                                Music.setLoopCount((int) gameVars.evaluate(args[1]));
                                Music.setResourceName(new StringBuffer().append("/mid/").append(args[0]).append(".mid").toString());
                                Music.play();
                            } else if (command.equals("stop")) {
                                Music.stop();
                                Music.setResourceName(null);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Hiding and showing the scene pause and resume the display.
     */
    public final void onHide() {
        display.pause();
    }

    public final void onShow() {
        display.resume();
    }

    public final void onPause() {
        Music.play();
    }

    /**
     * Calls start() on each actor's animator. Unless the charge dialog is open, the game then
     * waits for the key with code 32768, which also resumes the music.
     */
    public final void onResume() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].animator.start();
            }
        }

        if (!menuUi.chargeOpen) {
            waitingForKey = true;
        }

        Music.stop();
    }

    /**
     * Turning auto-fight on without purchase flag 12, outside the tutorial, uses trial flags 101,
     * 102 and 103 in turn, showing a notice and enabling it each time. Once all three are used it
     * shows the purchase notice, clears zhanYi and returns without enabling. A failure while
     * showing a notice also leaves it off.
     */
    public final void setAutoFight(boolean auto) {
        if (auto && !GameConfig.isFeePaid(12) && !isTutorial) {
            try {
                if (!GameConfig.isFeePaid(101)) {
                    GameConfig.getShareSprites().setScrollText("潜能爆发模式共有三次免费试用机会，三次期间立即到商场开通此功能即有极品装备赠送。您还剩余2次试用机会。", 0, 55, 240, 4);
                    GameConfig.setFeePaid(101);
                } else if (!GameConfig.isFeePaid(102)) {
                    GameConfig.getShareSprites().setScrollText("潜能爆发模式共有三次免费试用机会，三次期间立即到商场开通此功能即有极品装备赠送。您还剩余1次试用机会。", 0, 55, 240, 4);
                    GameConfig.setFeePaid(102);
                } else {
                    if (GameConfig.isFeePaid(103)) {
                        GameConfig.getShareSprites().setScrollText("开通潜能爆发模式可立即提高50%战意，让您的战斗更加轻松自如。", 0, 55, 240, 4);
                        clearZhanYi();
                        return;
                    }
                    GameConfig.getShareSprites().setScrollText("您已将三次免费试用潜能爆发机会全部使用，买潜能送装备的优惠到此结束。想继续使用潜能爆发功能请到商城购买。", 0, 55, 240, 4);
                    GameConfig.setFeePaid(103);
                }
            } catch (Exception e) {
                return;
            }
        }

        // Turning it off skips all checks, which clearZhanYi and prepareNextTurn depend on.
        autoFight = auto;
    }

    /**
     * Turns auto-fight off and empties zhanYi, stopping the player's zhanYi charge.
     */
    public final void clearZhanYi() {
        DebugLog.logText(72, "-----------------------战意清理-->>");
        setAutoFight(false);
        playerActor.setZhanYi(0);
        playerActor.chargeZhanYi = false;
    }
}
