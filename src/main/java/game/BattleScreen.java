package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.FixedMath;
import unnamed.AnimationPlayer;
import unnamed.BitmapFont;
import unnamed.ShapeSet;
import unnamed.SoundPlayer;
import unnamed.Sequencer;
import unnamed.SpriteTable;
import unnamed.TileMap;
import javax.microedition.lcdui.game.Sprite;
import unnamed.ResourceManager;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import unnamed.Tables;
import unnamed.ResourceIndex;
import java.util.Random;

// Battle screen: keeps the pools of units, props and effects, spawns them, checks
// blocked paths, loads the waves of a level and selects targets.
final class BattleScreen extends Scene {
    private static final byte FLAG_OVERLAY = 1;

    private static final int PHASE_NONE = -1;

    private static final int UI_PANEL_X = 1;
    private static final int UI_INFO_Y = 0;
    private static final int UI_INFO_HEIGHT = 40;
    private static final int UI_ALERT_Y = 21;

    private short[] objectData;
    private byte phase;
    private int subPhase;
    private boolean paused;
    private int stateTimer;
    private int stateStep;
    private ShapeSet resources;
    /** Maps of the level. */
    private SpriteTable levelData;
    private Image backgroundImage;
    /** Index of the current map in {@link #levelData}. */
    private int cameraOriginX;
    private int scrollX;
    private int scrollY;
    private int scrollTargetX;
    private int scrollTargetY;
    private int scrollSpeed;
    private ChaserUnit[] enemies;
    private ChaserUnit[] effects;
    /** Actors that shots can hit. */
    private Actor[] sprites;
    private Actor[] drawOrder;
    private int scoreValue;
    private int countA;
    private int bossCount;
    private boolean flagA;
    private int delayTimer;
    private int delayStep;
    private byte direction;
    private int areaLeft;
    private int areaTop;
    private int areaRight;
    private int areaBottom;
    private int areaWidth;
    private int areaHeight;
    private boolean levelStarted;
    private boolean levelEndRequested;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int flashTimer;
    private int flashColor;
    private int messageId;
    private int messageTimer;
    private int hintId;
    private int hintTimer;
    private int waveIndex;
    private int[] waveTimes;
    private int markerCount;
    private int[] markers;
    private int markerIndex;
    private Image[] images;
    private int[][] arcs = new int[16][3];
    private int arcCount;
    private int[][] sparks = new int[16][4];
    private int sparkCount;
    /** Background effect layer drawn by {@link #drawLayers(Graphics)}. */
    private int effectMode;
    private int overlayX;
    private int overlayY;
    private byte inputMode;
    private boolean downDown;
    private boolean leftDown;
    private boolean rightDown;
    private boolean upDown;
    private long leftPressTime;
    private long rightPressTime;
    private long upPressTime;
    private long downPressTime;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    private boolean actionPressed;
    private long actionPressTime;
    private long lastInputTime;
    private int actionTimer;
    private int actionMode;
    /** Hovered target; negative to aim at the cursor. */
    private int hoverIndex;
    private int lastCap;
    private int captureTimer;
    private boolean dirty;
    private AnimationPlayer effectA;
    private AnimationPlayer effectB;
    /** Whether the letterbox animation is running. */
    private boolean debug;
    /** Elapsed letterbox time. */
    private int cooldownA;
    /** Letterbox duration. */
    private int cooldownB;
    private int cooldownC;
    private int cooldownD;
    private int bonusX;
    private int bonusY;
    private int comboCount;
    private int comboTimer;
    private int targetsLeft;
    private int targetsTotal;
    private int targetIcon;
    private int ammo;
    private int grenades;
    private int weapon;
    private int chainId;
    private int blinkTimer;
    private int reloadTimer;
    private byte menuIndex;
    private int menuTimer;
    private byte pageFirst;
    private byte pageCount;
    private byte rowsPerPage;
    private byte[][] textures;
    private byte[][] pageTexts;
    private byte[][] labelTexts = new byte[7][];
    /** Current state set by {@link #setMenuState(byte)}. */
    private byte idleAnim;
    private byte idleFrame;
    private short[] heroFrames;
    private boolean introShown;
    private boolean outroShown;
    private boolean hudVisible;
    private boolean radarVisible;
    private boolean alarmActive;
    private ChaserUnit holdingUnit;
    private boolean airdropActive;
    private Sequencer bgm;
    private int bgmTrack;
    private int bgmVolume;
    private int bgmDelay;
    private int bgmFade;
    private int bgmLoop;
    private int specialCount;
    public int bonus;
    private boolean resultShown;
    private int resultTimer;
    private int resultStep;
    private AnimationPlayer effectC;
    private Actor primaryTarget;
    private int targetX;
    private int targetY;
    private int targetTimer;
    private Actor secondaryTarget;
    private int secondaryX;
    private int secondaryY;
    private int elapsedTotal;
    public int hits;
    public int shots;
    private int accuracy;
    private int timeSpent;
    public int kills;
    public int deaths;
    public int timeBonus;
    private int maxBattles;
    private int resultScore;
    private int resultBonus;
    private int resultTotal;
    private int resultRank;
    private int resultStars;
    private int resultPage;
    private int resultRow;
    private int resultCursor;
    // per-level settings; column 3 is the title text id, column 7 the effect mode
    public static final int[][] levelTable = {{95, 188, 21, 111, 103, 5, 0, 0, 579, 112, 10},
            {96, 187, 22, 113, 104, 5, 6, 0, 13334, 2, 10}, {97, 187, 23, 115, 105, 5, 0, 0, 9270, 16, 8},
            {98, 188, 24, 117, 106, 5, 2, 0, 8883, 956, 8}, {99, 190, 25, 119, 107, 0, 2, 1, 9144, 0, 11},
            {100, 190, 26, 121, 108, 0, 2, 1, 8632, 0, 11}, {101, 189, 27, 123, 109, 5, 6, 0, 13234, 1, 12},
            {102, 189, 28, 125, 110, 5, 6, 0, 10802, 1, 12}};
    private int listHeight = ((Displayable) engine).getHeight() - 18 - 18 - 31 - 28;

    private int elapsed;
    /** Second value of the engine screen saved when leaving state 5. */
    private int hitFlags;
    /** Engine screen saved when leaving state 5; restored when state 5 is entered again. */
    private int pendingAction;
    private int cameraX;
    private int cameraY2;
    private int bossHpDelta;
    private Actor[] actors;
    public int cursorType;
    private int dialogX;
    private int dialogY;
    /** Cursor horizontal position in fixed point. */
    private int cursorX;
    /** Cursor vertical position in fixed point. */
    private int cursorY;
    private int markX;
    private int markY;
    private int offsetX;
    private int offsetY;
    /** Shot segments, four ints each; count in {@link #flagCount}. */
    private int[] lineBuffer;
    private int flagCount;
    private int imageCount;
    /** Image for background mode 3. */
    private Image overlayImage;
    private int currentCap;
    private int hitTimer;
    private int blockTimer;
    private int idleTimer;
    private int bonusA;
    private int bonusB;
    private int multiplier;
    private int multiplierIcon;
    private int cooldownIconIndex;
    private int bossTimer;
    /** Look-ahead point computed by {@link #prepareSpecial()}. */
    private int cameraTargetX;
    private int cameraTargetY;
    public int lives;
    private boolean cameraClamped;
    /** Aim point x used while {@link #hoverIndex} is set. */
    private int altTargetX;
    /** Aim point y used while {@link #hoverIndex} is set. */
    private int altTargetY;
    private int countdown;
    private int ammoLimit;
    public int coins;
    public int score;
    private int timer;
    private boolean enabled;
    private int startX;
    private int startY;
    private int targetArea;
    /** Player-controlled character. */
    private Player2 player;
    private Actor focus;
    private int holdFrames;
    private int viewX;
    private int viewY;
    private boolean locked;
    private byte mode;
    private int cameraY;
    private int delay;
    private boolean shown;
    private boolean confirmArmed;
    private int scale;
    private int hitX;
    private int cooldown;
    private int[] values;
    private int valueCount;
    private byte animIndex;
    private long now;
    private int fuseA;
    private Actor grabbed;
    private int attackCooldown;
    private Actor drag;
    private int dragId;
    private int dragAngle;
    public int total;
	private short[] attrTable;
	private int frameCount;
	private int frameTime;
	private Image background;
	private int viewWidth;
	private int cameraX3;
	private int cursorY2;
	private int viewHeight;
	private int bounceCount;
	private int bounceOffset;
	private int velocityX;
	private int velocityY;
	private int lastVelX;
	private int lastVelY;
	private boolean flagB;
    /** Three-int entries; count in {@link #imageCount}. */
	private int[] gridCells;
	private int gridCount;
    /** Background sprites, four ints each; count in {@link #decorCount}. */
	private int[] decorList;
    /** Charge time; widens the spread of weapons with a secondary effect. */
	private int chargeTime;
	private boolean targetLocked;
	private int touchStartX;
	private int touchStartY;
	private int touchEndX;
	private int touchEndY;
	private int currentMode;
	private int pickupX;
	private int pickupY;
	private int comboStep;
	private int bankIndex;
	private byte pageCursor;
	private int loadIndex;
	private boolean achievedA;
	private boolean achievedB;
	private boolean achievedC;
	private boolean achievedD;
	private boolean achievedE;
	private boolean achievedF;
	private int dragX;
	private int clearColor;
	private int strikeX;
	private int strikeY;
	private AnimationPlayer aimAnim;
	public int shotsFired;
	private int experience;
	private int comboIndex;
	/** Fixed-point (x, y) offsets for each of the eight facing directions. */
	private final static int[] DIRECTION_OFFSETS = { 131072, 0, 98304, 98304, 0, 131072, -98304, 98304, -131072, 0, -98304, -98304, 0, -131072, 98304, -98304 };
	/** Animations of the dragged actor, indexed by aim sector. */
	private final static int[] DRAG_ANIMATIONS = { 526, 527, 529, 530, 528, 531, 532, 534, 533 };
	private int tick;
	private int frameTick;
	private Image image;
	private int viewLeft;
	private int viewTop;
	private ChaserUnit[] reserveUnits;
	private int spawnX;
	private int spawnY;
	private int spawnIndex;
	private int fadeLevel;
	private boolean retarget;
	private int waveCount;
	private int targetIndex;
	private int queuedAction;
	private int gridOffset;
	private boolean actionQueued;
	private int returnScreen;
	private int gold;
	public int stashedE;
	public int battles;
	private int winRate;
	// key sequence that opens the cheat menu
	private static final int[] keyMasks = { 1024, 1024, 4, 16, 128, 4, 64, 128, 64, 8, 2048, 2048 };
	// movement direction for each combination of pressed direction flags
	private static final byte[] flagToAnim = { 0, 4, 2, 3, 0, 0, 1,
			1, 6, 5, 6, 5, 7, 7, 7, 7 };
    private int stageIndex;
    private int cameraX2;
    private int cameraY3;
    private int difficulty;
    private Actor2[] enemies2;
    private Actor[] particles;
    private int stateCounter;
    private int stateLimit;
    private int stateDelay;
    private int menuOffset;
    private int[] menuValues;
    private int decorCount;
    private int menuSelection;
    private int savedTimer;
    private int savedB;
    private int savedC;
    private int savedX;
    private int savedY;
    private int savedF;
    private int spawnCount;
    private int lifeCount;

    final SpriteTable getLevelData() {
        return levelData;
    }

    final int getCameraOriginX() {
        return cameraOriginX;
    }

    final int getCameraOriginY() {
        return stageIndex;
    }

    final Player2 getPlayer() {
        return player;
    }

    final ShapeSet getShapes() {
        return resources;
    }

    final ChaserUnit[] getEnemies() {
        return enemies;
    }

    final Actor2[] getActors() {
        return enemies2;
    }

    final ChaserUnit[] getEffects() {
        return effects;
    }

    public final ChaserUnit getEnemy(int index) {
        if (index >= 0 && index < enemies.length) {
            return enemies[index];
        }
        return null;
    }

    public final Actor2 getActor(int index) {
        if (index >= 0 && index < enemies2.length) {
            return enemies2[index];
        }
        return null;
    }

    final int getBossCount() {
        return bossCount;
    }

    final void startDelay() {
        delayTimer = 5;
    }

    final boolean isInMission() {
        if (phase != 3 && phase != 12 && phase != 13) {
            return false;
        }
        return true;
    }

    public final Actor getSelected() {
        if (hoverIndex >= 0 && sprites[hoverIndex] != null && sprites[hoverIndex].isActive()) {
            return sprites[hoverIndex];
        } else {
            hoverIndex = -1;
            return null;
        }
    }

    final boolean hasSelection() {
        if (lastCap == 0 && getSelected() != null) {
            return true;
        }
        return false;
    }

    final void onSlotSwitched() {
        idleTimer = 450;
    }

    final void requestLevelEnd() {
        levelEndRequested = true;
    }

    final short[] getObjectData() {
        return objectData;
    }

    final Actor getFocusActor() {
        return focus;
    }

    final boolean isEnding() {
        if (phase == 13) {
            return true;
        }
        return false;
    }

    final void addFlags(byte flags) {
        direction |= flags;
    }

    // -1 for left, 1 for right, 0 for none or both
    final int getHorizontalInput() {
        return (leftHeld ? -1 : 0) + (rightHeld ? 1 : 0);
    }

    // -1 for up, 1 for down, 0 for none or both
    final int getVerticalInput() {
        return (upHeld ? -1 : 0) + (downHeld ? 1 : 0);
    }

    final void clearBlink() {
        blinkTimer = 0;
    }

    final boolean isBlinking() {
        if (blinkTimer > 0) {
            return true;
        }
        return false;
    }

    final boolean isDemoMode() {
        return false;
    }

    BattleScreen(GameContext engine, ShapeSet resources2) {
        super(engine);
        this.resources = resources2;
        levelData = engine.getSprites();
    }

    protected final void onEnter() {
        textures = new byte[][]{engine.getString(65).getBytes(), GameContext.toBytes(" "), GameContext.numberText(engine.getLevel() + 1), engine.getString(66).getBytes()
        };

        pageTexts = new byte[][]{engine.getString(68).getBytes(), GameContext.toBytes(" "), GameContext.numberText(pageFirst + 1)
        };
        phase = PHASE_NONE;
        paused = false;
        setState(1);
        engine.setViewport(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
        engine.refresh();
    }

    private void setupLevel() {
        effectMode = levelTable[engine.getLevel()][7];
        switch (effectMode) {
            case 1:
                {
                    // scatter the decoration particles over the screen
                    decorCount = 0;
                    int width = ((Displayable) engine).getWidth();
                    int height = ((Displayable) engine).getHeight();
                    for (int i = 0; i < 12; i++) {
                        decorList[i << 2] = 1;
                        decorList[(i << 2) + 1] = i * 37 % width << 16;
                        decorList[(i << 2) + 2] = i * 13 % height << 16;
                        decorList[(i << 2) + 3] = i * 11 << 16;
                        decorCount++;
                    }
                    for (int i = 12; i < 23; i++) {
                        decorList[i << 2] = 0;
                        decorList[(i << 2) + 1] = i * 37 % width << 16;
                        decorList[(i << 2) + 2] = i * 13 % height << 16;
                        decorList[(i << 2) + 3] = i * 17 << 16;
                        decorCount++;
                    }
                    break;
                }
            case 3:
                overlayX = 0;
                overlayY = -1;
                break;
            default:
                break;
        }
        TileMap mgr = levelData.getSprite(cameraOriginX);
        mgr.setViewport(0, 22, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 22 - 18);
        mgr.setBuffered(true);

        int i;
        this.player.init();
        for (i = 0; i < this.particles.length; i++) {
            this.particles[i] = null;
        }
        for (i = 0; i < this.effects.length; i++) {
            if (this.effects[i].isActive()) {
                this.effects[i].deactivate();
            }
        }
        for (i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].isActive()) {
                this.enemies[i].deactivate();
            }
        }
        for (i = 0; i < this.enemies2.length; i++) {
            if (this.enemies2[i].isActive()) {
                this.enemies2[i].deactivate();
            }
        }
        short lastGunId = 0;
        int sameGunCount = 0;
        int enemyCount = 0;
        specialCount = 0;
        int objectCount = mgr.getObjectCount();
        // each map object takes six shorts, the first being its code
        for (i = 0; i < objectCount; i++) {
            short cid = mgr.getObjects()[i * 6];
            if (Actor.isStrikeTargetKind(cid)) {
                if (cid != lastGunId) {
                    sameGunCount = 0;
                    lastGunId = cid;
                }
                sameGunCount++;
            }
            if (Actor.isCrateKind(cid)) {
                if (cid == 49) {
                    specialCount++;
                }
                enemyCount++;
            }
        }
        maxBattles = enemyCount;
        if (sameGunCount != 0) {
            int icon = 407;
            switch (lastGunId) {
                case 30:
                    icon = 407;
                    break;
                case 33:
                    icon = 409;
                    break;
                case 34:
                    icon = 408;
                    break;
                case 35:
                    icon = 406;
                    break;
                default:
                    break;
            }
            targetsLeft = sameGunCount;
            targetsTotal = sameGunCount;
            targetIcon = icon;
        }
        stageIndex = 0;
    }

    private void checkMissionEnd() {
        if (player.isDead() || player.isDying()) {
            engine.refresh();
            setState(8);
        } else {
            engine.refresh();
            setState(9);
        }
    }

    final void onUnitRemoved(Actor d) {
        if (d == null || !d.isActive()) {
            return;
        }
        if (d.isEnemy()) {
            elapsedTotal++;
            countA++;
        }
        if (d.isAlly() && ((ChaserUnit) d).isGuardType()) {
            bossCount--;
        }
        flagA = true;
    }

    private void resetFlags() {
        downDown = false;
        leftDown = false;
        rightDown = false;
        upDown = false;
        leftPressTime = (int) System.currentTimeMillis();
        rightPressTime = (int) System.currentTimeMillis();
        upPressTime = (int) System.currentTimeMillis();
        downPressTime = (int) System.currentTimeMillis();
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        actionPressed = false;
        actionMode = 0;
        lastInputTime = 0L;
        dirty = false;
        lastCap = -1;
        hoverIndex = -1;
    }

    final void onExit() {
        addFlags((byte) 127);
        if (!paused && isInMission()) {
            setMenuState((byte) 0);
        }
    }

    final void onPause() {
        resources.deactivateAll();
        levelData.clear();
        overlayImage = null;
        images[0] = null;
        images[1] = null;
        engine.setClearColor(16777215);
        SoundPlayer soundPlayer = engine.getSound();
        soundPlayer.releasePlayer(9);
        soundPlayer.releasePlayer(13);
        soundPlayer.releasePlayer(12);
    }

    final void setActiveEffect(int s) {
        switch (s) {
            case 0:
                effectB.setAnimation(415, true, true);
                break;
            case 1:
                effectB.setAnimation(418, true, true);
                break;
            case 2:
                effectB.setAnimation(416, true, true);
                break;
            case 3:
                effectB.setAnimation(417, true, true);
                break;
            default:
                effectB.stop(false);
                break;
        }
    }

    final void setMode(int mode) {
        chainId = mode;
        if (mode == -1) {
            resources.deactivate(31);
        } else {
            resources.spawnSprite(31, true, true);
        }
    }

    final void collect(Actor2 e) {
        targetsLeft--;
    }

    final void addPoint(int x, int y, int i) {
        if (arcCount < 16) {
            arcs[arcCount][0] = x;
            arcs[arcCount][1] = y;
            arcs[arcCount][2] = i;
            arcCount++;
        }
    }

    final void addRect(int x, int y, int w, int h) {
        if (sparkCount < 16) {
            sparks[sparkCount][0] = x;
            sparks[sparkCount][1] = y;
            sparks[sparkCount][2] = w;
            sparks[sparkCount][3] = h;
            sparkCount++;
        }
    }

    final void paint(Graphics g) {
        int sw = ((Displayable) engine).getWidth();
        int sh = ((Displayable) engine).getHeight();
        if (paused) {
            paintScene(g);
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
            ShapeSet tool = engine.getShapes();
            int y = tool.getHeight(374, 0);
            engine.drawHeader(g, y, 0);
            tool.drawFrame(g, 374, 0, engine.getCenterX(), 0);
            switch (idleAnim) {
                case 0:
                    engine.drawMenu(g, 58, heroFrames, idleFrame, 0, heroFrames.length);
                    break;
                case 1:
                case 2:
                    engine.drawText(g);
                    break;
                case 3:
                case 4:
                    engine.drawMeter(g, engine.getFont(2), 10, engine.getCenterX(), 59, 17);
                    break;
                default:
                    break;
            }
        } else if (phase == 3 || phase == 6 || phase == 7 || phase == 5 || phase == 12 || phase == 13) {
            paintScene(g);
        } else if (phase == 1) {
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
            ShapeSet tool = engine.getShapes();
            BitmapFont font2 = engine.getFont(2);
            BitmapFont font = engine.getFont(3);
            int w = ((Displayable) engine).getWidth() - 16 - 16;
            int skLabel = levelTable[engine.getLevel()][3];
            int cx = 16 + (w >> 1);
            int y = 49 + listHeight + 8;
            int ty = y - 1;
            int bx = engine.getCenterX() - 45;
            int by = y + 7;
            int bw = 86 * progress / 100;
            for (int x2 = 32; x2 < ((Displayable) engine).getWidth() - 32; x2 += 32) {
                tool.drawFrame(g, 369, 0, x2, 18);
            }
            tool.drawFrame(g, 368, 0, 0, 18);
            tool.drawFrame(g, 370, 0, ((Displayable) engine).getWidth(), 18);
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);

            GameContext.drawParts(g, textures, font2, 20, 9, 6);
            engine.drawLabel(g, skLabel, font, cx, 33, 3);

            g.setColor(5788209);
            g.drawRect(16, 49, w - 1, listHeight - 1);
            engine.drawLineRange(g, font, 12, 25, 49 + (listHeight >> 1), 6, pageFirst * rowsPerPage, rowsPerPage);

            GameContext.drawParts(g, pageTexts, engine.getFont(3), engine.getCenterX(), ty, 3);
            tool.drawFrame(g, 362, pageFirst > 0 ? 0 : 1, engine.getCenterX() - 28, y);
            tool.drawFrame(g, 363, pageFirst < pageCount - 1 ? 0 : 1, engine.getCenterX() + 28, y);
            if (progress < 100) {
                g.setColor(8402227);
                g.drawRect(bx, by, 89, 8);
                g.setColor(1249809);
                g.fillRect(bx + 1, by + 1, 88, 7);
                g.setColor(7368812);
                g.fillRect(bx + 2, by + 2, bw, 5);
            }
            engine.drawOverlay(g);
            return;
        } else if (phase == 2 || phase == 14) {
            g.setClip(0, 22, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 22 - 18);
            levelData.paintAll(g);
            if (bgm.currentSegment().isLast()) {
                renderSprites(g);
            } else {
                sortSprites();
                for (int i = 0; i < drawOrder.length; i++) {
                    if (drawOrder[i].isActive() && drawOrder[i].isVisible()
                            && (drawOrder[i].getKind() == 0
                                    || bgm.currentSegment().isEnabled() && drawOrder[i].getKind() == 1)) {
                        drawOrder[i].paint(g);
                    }
                }
            }
            drawLayers(g);
            TileMap mgr = levelData.getSprite(cameraOriginX);
            int camX = -(mgr.getScrollX() >> 16) + mgr.getViewX();
            int camY = -(mgr.getScrollY() >> 16) + mgr.getViewY();
            bgm.paint(g, camX, camY);
            int fade = bgm.currentRangeSpeed();
            if (fade > 0) {
                // letterbox bars closing in from the top and bottom
                int h3 = FixedMath.div(cooldownA, cooldownB);
                int bandH = cooldownC - cooldownD;
                int shift = h3 * bandH >> 16;
                int h4;
                if (bandH > 0) {
                    h4 = bandH - shift;
                } else {
                    h4 = -shift;
                }
                int barH = fade * ((((Displayable) engine).getHeight() - h4 - h4 >> 1) + 1) / 255;
                g.setColor(0);
                g.fillRect(0, h4, ((Displayable) engine).getWidth(), barH);
                g.fillRect(0, ((Displayable) engine).getHeight() - h4 - barH, ((Displayable) engine).getWidth(), barH);
            }
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 18);
            if (debug) {
                drawLetterbox(g);
            }

            if (phase == 2 && cooldownA >= cooldownB && bgm.getSpeed() != -1 && bgm.getSpeed() != 0) {
                int w = ((Displayable) engine).getWidth() - 2 - UI_PANEL_X;
                g.setColor(6430752);
                g.drawRect(UI_PANEL_X, UI_INFO_Y + 1, w, UI_INFO_HEIGHT);
                g.setColor(12402753);
                g.drawRect(UI_PANEL_X, UI_INFO_Y, w, UI_INFO_HEIGHT);
                int sk = engine.getCenterX();
                engine.drawMeter(g, engine.getFont(2), 10, sk, UI_ALERT_Y, 3);
            }
            g.setClip(0, ((Displayable) engine).getHeight() - 18, ((Displayable) engine).getWidth(), 18);
            engine.drawOverlay(g);
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
        } else if (phase == 4) {
            paintScene(g);
            int w = ((Displayable) engine).getWidth() - 10 - 10;
            int h = engine.getLineCount() * 10 + 5 + 5;

            g.setColor(0);
            g.fillRect(10, 25, w, h);

            g.setColor(12402753);
            g.drawRect(10, 25, w - 1, h - 1);
            BitmapFont font = engine.getFont(2);

            engine.drawMeter(g, font, 10, 15, 25 + (h >> 1), 6);
        } else if (phase == 8) {
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);
            BitmapFont font2 = engine.getFont(2);
            engine.drawLabel(g, 25, font2, engine.getCenterX(), engine.getCenterY() - 20, 3);

            engine.drawLabel(g, 26, font2, engine.getCenterX(), engine.getCenterY(), 3);
        } else if (phase == 9) {
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            int cx = engine.getCenterX();
            int w = sw - 30;
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);
            BitmapFont font2 = engine.getFont(2);
            engine.drawLabel(g, 27, font2, cx, 45, 3);

            engine.drawLabel(g, 72, font2, 30, 70, 6);

            GameContext.drawBytes(g, labelTexts[0], font2, w, 70, 10);

            engine.drawLabel(g, 73, font2, 30, 85, 6);

            GameContext.drawBytes(g, labelTexts[1], font2, w, 85, 10);

            engine.drawLabel(g, 75, font2, 30, 100, 6);

            GameContext.drawBytes(g, labelTexts[2], font2, w, 100, 10);

            engine.drawLabel(g, 76, font2, 30, 115, 6);

            GameContext.drawBytes(g, labelTexts[3], font2, w, 115, 10);

            engine.drawLabel(g, 77, font2, 30, 130, 6);

            GameContext.drawBytes(g, labelTexts[4], font2, w, 130, 10);

            engine.drawLabel(g, 74, font2, 30, 145, 6);

            GameContext.drawBytes(g, labelTexts[5], font2, w, 145, 10);

            engine.drawLabel(g, 78, font2, 30, 160, 6);

            GameContext.drawBytes(g, labelTexts[6], font2, w, 160, 10);
        } else if (phase == 10) {
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            int cy = engine.getCenterY();
            int cx = engine.getCenterX();
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);
            BitmapFont font2 = engine.getFont(2);

            engine.drawMeter(g, font2, font2.getCharHeight() + 1, cx, cy, 3);
        } else if (phase == 15) {
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            BitmapFont font2 = engine.getFont(2);
            engine.drawText(g, "----CHEAT MENU----", font2, 5, 25, 20);
            engine.drawText(g, "0 exit", font2, 5, 33, 20);
            engine.drawText(g, "1 end level", font2, 5, 41, 20);
            engine.drawText(g, "2 suicide", font2, 5, 49, 20);
            if (engine.invincible) {
                engine.drawText(g, "3 toggle invincibility (ON)", font2, 5, 57, 20);
            } else {
                engine.drawText(g, "3 toggle invincibility (OFF)", font2, 5, 57, 20);
            }
            engine.drawText(g, "4 give grenades", font2, 5, 65, 20);
            engine.drawText(g, "5 give shotgun", font2, 5, 73, 20);
            engine.drawText(g, "6 give scoped rifle", font2, 5, 81, 20);
            engine.drawText(g, "7 give auto rifle", font2, 5, 89, 20);
            engine.drawText(g, "8 give airdrop", font2, 5, 97, 20);
            if (engine.showInfo) {
                engine.drawText(g, "9 toggle slowmotion (ON)", font2, 5, 105, 20);
            } else {
                engine.drawText(g, "9 toggle slowmotion (OFF)", font2, 5, 105, 20);
            }
            engine.drawText(g, "level=" + engine.getLevel() + ", stage=" + stageIndex, font2, 5, 121, 20);
            int soldiers = 0;
            for (int i2 = 0; i2 < enemies.length; i2++) {
                if (enemies[i2].isActive()) {
                    soldiers++;
                }
            }
            int vehicles = 0;
            for (int i2 = 0; i2 < enemies2.length; i2++) {
                if (enemies2[i2].isActive()) {
                    vehicles++;
                }
            }
            engine.drawText(g, "soldiers=" + soldiers + ", statics=" + vehicles, font2, 5, 137, 20);
        }
        if ((direction & FLAG_OVERLAY) != 0) {
            g.setClip(0, ((Displayable) engine).getHeight() - 18, sw, 18);
            engine.drawOverlay(g);
            direction &= ~FLAG_OVERLAY;
        }
        if (engine.isBusy()) {
            addFlags((byte) 127); // drawn under the fade: draw all again once it has ended
        }
    }

    private void paintScene(Graphics g) {
        Displayable screen = (Displayable) engine;
        g.setClip(0, 22, screen.getWidth(), screen.getHeight() - 22 - 18);
        levelData.paintAll(g);

        // World positions are 16.16 fixed point; the view maps them to screen pixels.
        TileMap view = levelData.getSprite(cameraOriginX);
        int viewX = view.getViewX();
        int viewY = view.getViewY();
        int scrollX = view.getScrollX() >> 16;
        int scrollY = view.getScrollY() >> 16;
        for (int i = 0; i < arcCount; i++) {
            int x = viewX + arcs[i][1] - scrollX;
            int y = viewY + arcs[i][2] - scrollY;
            switch (arcs[i][0]) {
            case 1:
                g.setColor(0xFF3C2A);
                for (int size = 16; size <= 32; size += 16) {
                    int h = size - (size >> 2);
                    g.drawArc(x - (size >> 1), y - (h >> 1), size, h, 0, 360);
                }
                break;
            case 2:
                g.setColor(0xFF3C2A);
                for (int size = 16; size <= 16; size += 16) {
                    int h = size - (size >> 2);
                    g.drawArc(x - (size >> 1), y - (h >> 1), size, h, 0, 360);
                }
                break;
            default:
                g.setColor(0xFF3C2A);
                for (int size = 16; size <= 48; size += 16) {
                    int h = size - (size >> 2);
                    g.drawArc(x - (size >> 1), y - (h >> 1), size, h, 0, 360);
                }
                break;
            }
        }
        arcCount = 0;
        renderSprites(g);
        if (player.isWaiting() && phase != 2) {
            int z = screen.getHeight() - 18 - 22 - 2 - 2;
            g.setColor(0xFF0000);
            g.fillRect(0, 22, screen.getWidth(), 2);
            g.fillRect(0, screen.getHeight() - 18 - 2, screen.getWidth(), 2);
            g.fillRect(0, 24, 2, z);
            g.fillRect(screen.getWidth() - 2, 24, 2, z);
        } else {
            drawLayers(g);
            if (overlayImage != null && (strikeY >> 16) + overlayImage.getHeight() > 0) {
                view = levelData.getSprite(cameraOriginX);
                int originX = view.getViewX() - (view.getScrollX() >> 16);
                int originY = view.getViewY() - (view.getScrollY() >> 16);
                int dx = (strikeX >> 16) + originX;
                int dy = (strikeY >> 16) + originY;
                if (overlayImage != null) {
                    g.drawImage(overlayImage, dx, dy, Graphics.VCENTER | Graphics.RIGHT);
                    // Mirrored copy on the other side of the anchor.
                    int w = overlayImage.getWidth();
                    int h = overlayImage.getHeight();
                    g.drawRegion(overlayImage, 0, 0, w, h, Sprite.TRANS_MIRROR, dx, dy,
                            Graphics.VCENTER | Graphics.LEFT);
                }
            }
        }

        view = levelData.getSprite(cameraOriginX);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        // Rings with four spokes; a negative size draws a single blue pass.
        for (int i = 0; i < sparkCount; i++) {
            int dx = viewX + sparks[i][2] - scrollX;
            int dy = viewY + sparks[i][3] - scrollY;
            int len = sparks[i][0];
            int angle = sparks[i][1];
            int length = len > 0 ? len : -len;
            int half = length >> 1;
            int ring = len > 0 ? length / 3 : (35 - length) / 3;
            int start = len > 0 ? 5 : (length - ring) >> 1;
            int cosA = FixedMath.cos(angle);
            int sinA = FixedMath.sin(angle);
            int innerX = FixedMath.mul(cosA, start);
            int innerY = FixedMath.mul(sinA, start);
            int outerX = FixedMath.mul(cosA, start + ring);
            int outerY = FixedMath.mul(sinA, start + ring);
            int passes = 2;
            int col = 0;
            if (len < 0) {
                col = 0x49FCFF;
                passes = 1;
            }
            for (int p = 0; p < passes; p++) {
                g.setColor(col);
                g.drawArc(dx - half, dy - half, length, length, 0, 360);
                g.drawLine(dx + innerX, dy + innerY, dx + outerX, dy + outerY);
                g.drawLine(dx - innerX, dy - innerY, dx - outerX, dy - outerY);
                g.drawLine(dx - innerY, dy + innerX, dx - outerY, dy + outerX);
                g.drawLine(dx + innerY, dy - innerX, dx + outerY, dy - outerX);
                col = 0xFF3410;
                dy--;
            }
        }
        sparkCount = 0;

        if (phase != 7) {
            view = levelData.getSprite(cameraOriginX);
            int s2 = view.getViewX();
            int t2 = view.getViewY();
            int scrollX2 = view.getScrollX() >> 16;
            int scrollY2 = view.getScrollY() >> 16;
            Actor selected = getSelected();
            if (phase == 13) {
                int cx = s2 + (cursorX + offsetX >> 16) - scrollX2;
                int cy = t2 + (cursorY + offsetY >> 16) - scrollY2;

                g.setColor(0x000000);
                g.drawLine(cx - 15, cy + 1, cx - 6, cy + 1);
                g.drawLine(cx + 15, cy + 1, cx + 6, cy + 1);
                g.drawArc(cx - 13, cy - 13 + 1, 26, 26, 0, 360);
                g.drawArc(cx - 6, cy - 6 + 1, 12, 12, 0, 360);

                g.setColor(0xFF0000);
                g.drawLine(cx - 15, cy, cx - 6, cy);
                g.drawLine(cx + 15, cy, cx + 6, cy);
                g.drawLine(cx, cy + 15, cx, cy + 6);
                g.drawArc(cx - 13, cy - 13, 26, 26, 0, 360);
                g.drawArc(cx - 6, cy - 6, 12, 12, 0, 360);
            }
            if (phase == 12) {
                int cx = s2 + (cursorX + offsetX >> 16) - scrollX2;
                int cy = t2 + (cursorY + offsetY >> 16) - scrollY2;
                resources.drawSpriteAt(g, aimAnim, cx, cy);
            } else if (player.getWeapon().origin == 2) {
                int cx = s2 + (cursorX + offsetX >> 16) - scrollX2;
                int cy = t2 + (cursorY + offsetY >> 16) - scrollY2;

                if (selected != null && selected.isActive()) {
                    int crossX = s2 + (markX >> 16) - scrollX2;
                    int crossY = t2 + (markY >> 16) - scrollY2;
                    int left = crossX + selected.getBoxX();
                    int right = crossX + selected.getBoxX() + selected.getBoxW();
                    int top = crossY + selected.getBoxY();
                    int bottom = crossY + selected.getBoxY() + selected.getBoxH();
                    if (!selected.isGunner() && selected.isInCoverFrom(player.getX(), player.getY())) {
                        resources.drawFrame(g, 42, 0, left, top);
                        resources.drawFrame(g, 43, 0, right, top);
                        resources.drawFrame(g, 39, 0, left, bottom);
                        resources.drawFrame(g, 40, 0, right, bottom);
                    } else {
                        resources.drawFrame(g, 36, 0, left, top);
                        resources.drawFrame(g, 37, 0, right, top);
                        resources.drawFrame(g, 28, 0, left, bottom);
                        resources.drawFrame(g, 29, 0, right, bottom);
                    }
                }

                g.setColor(0x000000);
                g.drawLine(cx - 15, cy + 1, cx - 6, cy + 1);
                g.drawLine(cx + 15, cy + 1, cx + 6, cy + 1);
                g.drawArc(cx - 13, cy - 13 + 1, 26, 26, 0, 360);

                g.setColor(0xFF0000);
                g.drawLine(cx - 15, cy, cx - 6, cy);
                g.drawLine(cx + 15, cy, cx + 6, cy);
                g.drawLine(cx, cy - 15, cx, cy - 6);
                g.drawLine(cx, cy + 15, cx, cy + 6);
                g.drawArc(cx - 13, cy - 13, 26, 26, 0, 360);
                g.fillRect(cx, cy, 1, 1);
            } else if (player.getWeapon().origin == 5) {
                int cx = s2 + (cameraTargetX >> 16) - scrollX2;
                int cy = t2 + (cameraTargetY >> 16) - scrollY2;
                if (cameraClamped) {
                    resources.draw(g, 27, cx, cy);
                } else {
                    resources.drawFrame(g, 26, 0, cx, cy);
                }
            } else if (selected != null && !player.isDyingOrDead() && !player.isPickup()) {
                // Target marker anchored at the bottom centre of the selected actor.
                int hx = selected.getBoxX() + (selected.getBoxW() >> 1);
                int hy = selected.getBoxY() + selected.getBoxH();
                int markerX = s2 + (cursorX >> 16) - scrollX2 + hx;
                int markerY = t2 + (cursorY >> 16) - scrollY2 + hy;
                if (Actor.isStrikeTargetKind(selected.getKind())) {
                    resources.drawFrame(g, 30, 0, markerX, markerY);
                } else {
                    boolean outOfReach = selected.isInCoverFrom(player.getX(), player.getY())
                            || !player.canSee(selected);
                    switch (player.getWeapon().origin) {
                    case 0: {
                        currentCap = player.getWeapon().range;
                        int actionBarCurPixels;
                        if (currentCap >= 0) {
                            currentCap += FixedMath.sumOfSquares((player.getX() - selected.getX()) >> 2,
                                    (player.getY() - selected.getY()) >> 2) >> 16;
                            if (selected.isUnit()) {
                                currentCap += ((ChaserUnit) selected).getAimDelay();
                            }
                            if ((actionBarCurPixels = lastCap) > currentCap || actionBarCurPixels < 0) {
                                actionBarCurPixels = currentCap;
                            }
                        } else {
                            actionBarCurPixels = currentCap;
                        }
                        int sw = markerX - hx;
                        int sh = markerY - hy;
                        int left = sw + selected.getBoxX() * actionBarCurPixels / currentCap;
                        int right = sw + (selected.getBoxX() + selected.getBoxW()) * actionBarCurPixels / currentCap;
                        int top = sh + selected.getBoxY();
                        int bottom = sh + selected.getBoxY() + selected.getBoxH() * actionBarCurPixels / currentCap;
                        if (outOfReach) {
                            if (hasSelection()) {
                                resources.draw(g, 42, left, top);
                                resources.draw(g, 43, right, top);
                                resources.draw(g, 39, left, bottom);
                                resources.draw(g, 40, right, bottom);
                                break;
                            }
                            resources.drawFrame(g, 42, 0, left, top);
                            resources.drawFrame(g, 43, 0, right, top);
                            resources.drawFrame(g, 39, 0, left, bottom);
                            resources.drawFrame(g, 40, 0, right, bottom);
                            break;
                        }
                        if (hasSelection()) {
                            resources.draw(g, 36, left, top);
                            resources.draw(g, 37, right, top);
                            resources.draw(g, 28, left, bottom);
                            resources.draw(g, 29, right, bottom);
                            break;
                        }
                        resources.drawFrame(g, 36, 0, left, top);
                        resources.drawFrame(g, 37, 0, right, top);
                        resources.drawFrame(g, 28, 0, left, bottom);
                        resources.drawFrame(g, 29, 0, right, bottom);
                        break;
                    }
                    case 1:
                        if (outOfReach) {
                            resources.drawFrame(g, 44, 0, markerX, markerY);
                        } else {
                            resources.drawFrame(g, 38, 0, markerX, markerY);
                        }
                        break;
                    case 3:
                        if (outOfReach) {
                            resources.drawFrame(g, 41, 0, markerX, markerY);
                        } else {
                            resources.drawFrame(g, 35, 0, markerX, markerY);
                        }
                        break;
                    case 4: {
                        resources.draw(g, 33, markerX, markerY);
                        // Distance from the player to the cursor in whole pixels.
                        int dx = (cursorX - player.getX()) >> 16;
                        int dy = (cursorY - player.getY()) >> 16;
                        if (dx * dx + dy * dy > 10000) {
                            // Far away: put the arrow 100 px from the player towards the cursor.
                            int fdx = dx << 8;
                            int fdy = dy << 8;
                            int r = FixedMath.hypot(fdx, fdy);
                            if (r != 0) {
                                int ux = FixedMath.div(fdx, r);
                                int uy = FixedMath.div(fdy, r);
                                int px = FixedMath.mul(ux, 6553600);
                                int py = FixedMath.mul(uy, 6553600);
                                int ax = s2 + (player.getX() + px >> 16) - scrollX2;
                                int ay = t2 + (player.getY() + py >> 16) - scrollY2;
                                resources.draw(g, 34, ax, ay);
                            }
                            break;
                        }
                        resources.draw(g, 34, markerX, markerY - 13);
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }

        view = levelData.getSprite(cameraOriginX);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        int offset = 0;
        for (int i = 0; i < imageCount; i++) {
            Image img = images[0];
            if (img != null) {
                g.drawImage(img, gridCells[offset] - scrollX + viewX,
                        gridCells[offset + 1] - scrollY + viewY, Graphics.VCENTER | Graphics.HCENTER);
            }
            offset += 3;
        }
        imageCount = 0;

        view = levelData.getSprite(cameraOriginX);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        g.setColor(255, 255, 32);
        for (int i = 0; i < flagCount; i++) {
            int sx = (lineBuffer[i << 2] >> 16) - scrollX + viewX;
            int sy = (lineBuffer[(i << 2) + 1] >> 16) - scrollY + viewY;
            int tx = (lineBuffer[(i << 2) + 2] >> 16) - scrollX + viewX;
            int ty = (lineBuffer[(i << 2) + 3] >> 16) - scrollY + viewY;
            g.drawLine(sx, sy, tx, ty);
        }
        flagCount = 0;

        if (phase != 7) {
            view = levelData.getSprite(cameraOriginX);
            viewX = view.getViewX();
            viewY = view.getViewY();
            int s4 = view.getScrollX();
            int t4 = view.getScrollY();
            for (int i = 0; i < enemies.length; i++) {
                ChaserUnit enemy = enemies[i];
                if (enemy.isVisible() && enemy.isUnit() && !enemy.isPickup() && !enemy.isDyingOrDead()
                        && enemy.getMaxHealth() > 0 && enemy.getHealth() > 0) {
                    int barOffset = 10;
                    if (enemy.isJumping()) {
                        barOffset = -15;
                    }
                    int hpRatio = enemy.getHealth() * 20 / enemy.getMaxHealth();
                    int emptyWidth = 20 - hpRatio;
                    int barX = (enemy.getX() >> 16) - (s4 >> 16);
                    int barY = (enemy.getY() >> 16) - (t4 >> 16);
                    g.setColor(0x00CC00);
                    g.fillRect(viewX + barX - 10, viewY + barY + barOffset, hpRatio, 3);
                    g.setColor(0x990000);
                    g.fillRect(viewX + barX - 10 + hpRatio, viewY + barY + barOffset, emptyWidth, 3);
                    g.setColor(0x000000);
                    g.drawRect(viewX + barX - 10 - 1, viewY + barY + barOffset - 1, 21, 4);
                    int timerMax;
                    if ((timerMax = enemy.getReloadTime()) != 0) {
                        int lx = viewX + barX;
                        int ly = viewY + barY - 7;
                        int maxW = (resources.getFrameHeight(411) - 1) << 16;
                        int fillW = enemy.getHealth() * maxW / timerMax;
                        resources.drawFrame(g, 411, fillW >> 16, lx, ly);
                    }
                }
            }
        }
        if (debug) {
            drawLetterbox(g);
        }

        // Top HUD bar.
        int width = screen.getWidth();
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, width, 22);
        ShapeSet hud = engine.getShapes();
        int leftWidth = hud.getWidth(425, 0);
        int leftHeight = hud.getHeight(425, 0);
        int rightWidth = hud.getWidth(413, 0);
        int barLeft = leftWidth + hud.getWidth(422, 0);
        int barWidth = width - barLeft - (rightWidth + hud.getWidth(423, 0));
        int barRight = barLeft + barWidth;
        if ((direction & 2) == 2) {
            direction &= ~2;
            g.setColor(0x000000);
            g.fillRect(0, 0, width, 22);
            hud.drawFrame(g, 425, 0, 0, 0);
            hud.drawFrame(g, 422, 0, leftWidth, 0);
            hud.drawFrame(g, 423, 0, width - rightWidth, 0);
            g.setColor(0x6C3430);
            g.drawLine(barLeft, 1, barRight, 1);
            g.setColor(0x5F2021);
            g.drawLine(barLeft, 2, barRight, 2);
            g.setColor(0x7C2A2B);
            g.drawLine(barLeft, 21, barRight, 21);
            g.setColor(0xC04043);
            g.drawLine(barLeft, 20, barRight, 20);
            g.setColor(0x5F2021);
            g.drawLine(barLeft, 19, barRight, 19);
        }
        if ((direction & 4) == 4) {
            if (player.getHealth() != player.getMaxHealth()) {
                effectA.setAnimation(412, false, true);
            } else {
                effectA.setAnimation(413, false, true);
            }
            hud.drawSpriteAt(g, effectA, width, 0);
        }
        int hpX = barLeft + 1;
        int hpWidth = barWidth - 2;
        int iconX = hpX;
        if ((direction & 4) == 4) {
            int w = hpWidth * player.getHealth() / player.getMaxHealth();
            if (!player.isDyingOrDead() && !player.isPickup()) {
                if (w < 1) {
                    w = 1;
                }
            } else {
                w = 0;
            }
            g.setColor(0x930000);
            g.fillRect(hpX, 5, hpWidth, 1);
            g.setColor(0xA40000);
            g.fillRect(hpX, 6, hpWidth, 1);
            g.setColor(0xBA0000);
            g.fillRect(hpX, 7, hpWidth, 1);
            g.setColor(0xCB0000);
            g.fillRect(hpX, 8, hpWidth, 2);
            if (w != hpWidth && (elapsed / 200 & 1) == 1) {
                g.setColor(0xDDDDDD);
                g.fillRect(hpX, 5, w, 5);
            } else {
                g.setColor(0x009300);
                g.fillRect(hpX, 5, w, 1);
                g.setColor(0x00A400);
                g.fillRect(hpX, 6, w, 1);
                g.setColor(0x00BA00);
                g.fillRect(hpX, 7, w, 1);
                g.setColor(0x00CB00);
                g.fillRect(hpX, 8, w, 2);
                if (w >= hpWidth) {
                    direction &= ~4;
                }
            }
        }
        if ((direction & 8) == 8) {
            direction &= ~8;
            g.setColor(0, 0, 0);
            g.fillRect(barLeft, 10, barWidth, 9);
        }
        if ((direction & 0x10) == 16) {
            // Ammo pips: filled, then blinking stock, then empty up to capacity.
            int pipX = barLeft + 1;
            int iconBase = 401;
            int progressColor = -1;
            int iconStep = 1;
            int stockFrame = 1;
            int stock = 0;
            short capacity;
            int hpMax;
            if (phase == 12) {
                direction &= ~0x10;
                iconBase = 402;
                capacity = 3;
                hpMax = ammoLimit;
                progressColor = -1;
                if (hpMax < 0) {
                    hpMax = 0;
                }
            } else if (bonusB != -1) {
                iconBase = 405;
                iconStep = 3;
                if ((elapsed / 250 & 1) == 1) {
                    stockFrame = 0;
                }
                capacity = engine.getWeapon(5).maxPosition;
                hpMax = (stock = engine.getWeapon(5).getEnd()) - bonusB;
            } else if (bonusA != -1) {
                iconBase = 403;
                iconStep = 3;
                if ((elapsed / 250 & 1) == 1) {
                    stockFrame = 2;
                }
                capacity = engine.getWeapon(4).maxPosition;
                hpMax = (stock = engine.getWeapon(4).getEnd()) - bonusA;
            } else {
                direction &= ~0x10;
                switch (player.getWeapon().origin) {
                case 0:
                    pipX += 12;
                    progressColor = 0xC04043;
                    break;
                case 1:
                    pipX += 12;
                    iconBase = 404;
                    progressColor = 0xFFF200;
                    break;
                case 2:
                    pipX += 12;
                    progressColor = 0x00CB00;
                    break;
                case 3:
                    pipX += 12;
                    progressColor = 0x00C8FF;
                    break;
                case 4:
                    iconBase = 403;
                    iconStep = 3;
                    break;
                case 5:
                    iconBase = 405;
                    break;
                default:
                    break;
                }
                capacity = player.getWeapon().maxPosition;
                hpMax = player.getWeapon().getPosition();
            }
            if (progressColor != -1) {
                g.setColor(progressColor);
                g.fillRect(iconX, 11, 11, 7);
                int idx = hud.getFrameHeight(410) - 1;
                if (player.getWeapon().wrapped) {
                    hud.drawFrame(g, 410, idx, iconX, 11);
                } else {
                    hud.drawFrame(g, 410, player.getWeapon().getPageCount(), iconX, 11);
                }
            }
            int pipIconX = hud.getWidth(iconBase, 0) + iconStep;
            int pipSlot = 0;
            while (pipSlot < hpMax) {
                hud.drawFrame(g, iconBase, 0, pipX, 11);
                pipSlot++;
                pipX += pipIconX;
            }
            if (bonusA != -1 || bonusB != -1) {
                while (pipSlot < stock) {
                    hud.drawFrame(g, iconBase, stockFrame, pipX, 11);
                    pipSlot++;
                    pipX += pipIconX;
                }
            }
            while (pipSlot < capacity) {
                hud.drawFrame(g, iconBase, 1, pipX, 11);
                pipSlot++;
                pipX += pipIconX;
            }
        }
        if (phase == 12 && (direction & 0x20) != 0) {
            int cx = leftWidth >> 1;
            int cy = leftHeight >> 1;
            g.setClip(0, 0, leftWidth, leftHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, leftWidth, leftHeight);
            if (countdown >= 0) {
                int maxX = resources.getFrameHeight(414) - 1 << 8;
                hud.drawFrame(g, 414, (5000 - countdown) * maxX / 5000 >> 8, cx + 9, cy);
                effectB.setAnimation(417, false, true);
                hud.drawSpriteAt(g, effectB, cx + 9, cy);
                hud.drawFrame(g, 454, 1, cx, cy);
            } else {
                direction &= ~0x20;
                hud.draw(g, 454, cx, cy);
            }
        } else if ((direction & 0x20) == 32) {
            // Weapon portrait in the top-left corner.
            int cx = leftWidth >> 1;
            int cy = leftHeight >> 1;
            g.setClip(0, 0, leftWidth, leftHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, leftWidth, leftHeight);
            short weaponType = player.getWeapon().origin;
            if (player.getWeapon().origin == 5 && bossTimer >= 0) {
                int maxX = resources.getFrameHeight(414) - 1 << 8;
                hud.drawFrame(g, 414, (15000 - bossTimer) * maxX / 15000 >> 8, cx + 9, cy);
                effectB.setAnimation(417, false, true);
                hud.drawSpriteAt(g, effectB, cx + 9, cy);
                hud.drawFrame(g, 455, 1, cx, cy);
            } else if (player.hasTimer() && weaponType != 4 && hitTimer == -1 && blockTimer == -1
                    && bonusA == -1 && bonusB == -1) {
                int maxX = resources.getFrameHeight(414) - 1 << 16;
                short reloadTime = player.getWeapon().cursor;
                hud.drawFrame(g, 414, (reloadTime - player.getTimer2()) * maxX / reloadTime >> 16, cx, cy);
                if (effectB.isPlaying()) {
                    hud.drawSpriteAt(g, effectB, cx, cy);
                }
            } else {
                direction &= ~0x20;
                int iconY = cy;
                int iconBase;
                if (cooldownIconIndex >= 0) {
                    iconBase = cooldownIconIndex;
                } else {
                    switch (weaponType) {
                    case 0:
                        iconBase = 424;
                        break;
                    case 2:
                        iconBase = 508;
                        break;
                    case 3:
                        iconBase = 512;
                        break;
                    case 4:
                        iconBase = 510;
                        break;
                    case 5:
                        iconBase = 455;
                        break;
                    default:
                        iconBase = 513;
                        break;
                    }
                }
                if (idleTimer != -1) {
                    iconY = leftHeight * idleTimer / 450 + cy;
                    addFlags((byte) 32);
                }
                if (blockTimer == -1) {
                    switch (weaponType) {
                    case 0:
                        hud.drawFrame(g, iconBase, 0, cx, iconY);
                        break;
                    case 5:
                        hud.draw(g, iconBase, cx, iconY);
                        addFlags((byte) 32);
                        break;
                    default:
                        hud.drawFrame(g, iconBase, 1, cx, iconY);
                        break;
                    }
                } else {
                    // Blink the icon while the timer runs.
                    if ((blockTimer / 125 & 1) == 1) {
                        hud.drawFrame(g, iconBase, 1, cx, iconY);
                    }
                    addFlags((byte) 32);
                }
                if (idleTimer != -1) {
                    // The previous weapon's icon slides out above the new one.
                    switch (player.getPreviousType()) {
                    case 0:
                        hud.drawFrame(g, 424, 0, cx, iconY - leftHeight);
                        break;
                    case 1:
                        hud.drawFrame(g, 513, 1, cx, iconY - leftHeight);
                        break;
                    case 2:
                        hud.drawFrame(g, 508, 1, cx, iconY - leftHeight);
                        break;
                    case 3:
                        hud.drawFrame(g, 512, 1, cx, iconY - leftHeight);
                        break;
                    case 4:
                        hud.drawFrame(g, 510, 1, cx, iconY - leftHeight);
                        break;
                    case 5:
                        hud.drawFrame(g, 455, 1, cx, iconY - leftHeight);
                        break;
                    default:
                        break;
                    }
                }
            }
            if (hitTimer != -1 && cooldownIconIndex != -1) {
                // The icon flies from the popup position into the portrait.
                g.setClip(clipX, 0, clipWidth, screen.getHeight() - 18);
                hud.drawFrame(g, 425, 0, 0, 0);
                int sx = (pickupX - cx) * hitTimer / 400 + cx;
                int sy = (pickupY - cy) * hitTimer / 400 + cy;
                hud.draw(g, cooldownIconIndex, sx, sy);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (chainId != -1) {
            enemies2[chainId].paintTimerBar(g);
        }
        int shipCap;
        if (((shipCap = levelTable[engine.getLevel()][9]) & 1 << stageIndex) != 0
                && multiplier > 0 && multiplierIcon > 0) {
            int x = screen.getWidth() - 30;
            int y = screen.getHeight() - 18 - 25;
            int textY = y + 5;
            int textX = x + 15;
            g.setColor(0x000000);
            g.fillRect(x, y, 30, 10);
            byte[] mult = GameContext.toBytes(new StringBuffer().append("X").append(multiplier).toString());
            BitmapFont bmp = engine.getFont(2);
            bmp.drawText(g, mult, 0, mult.length, textX, textY, Graphics.VCENTER | Graphics.LEFT);
            hud.drawFrame(g, multiplierIcon, 0, x, textY);
        }
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------
    private void renderSprites(Graphics g) {
        sortSprites();
        Actor[] arr = drawOrder;
        for (int i = 0; i < arr.length; i++) {
            Actor s;
            if ((s = arr[i]).isActive() && s.isVisible()) {
                s.paint(g);
            }
        }
    }

    /**
     * Loads the path of the given area of the current map, places it at the
     * view centre and starts it.
     */
    private void openMenu(int areaIndex) {
        TileMap map = levelData.getSprite(cameraOriginX);
        player.setState(0);
        this.resetFlags();
        this.bgm = map.getArea(areaIndex);
        this.bgm.setListener(this.engine.getSound());
        this.bgm.setSpriteFactory(this.engine.getShapes());
        this.bgm.setOffset((map.getScrollX() >> 16) + (map.getViewWidth() >> 1),
                           (map.getScrollY() >> 16) + (map.getViewHeight() >> 1));
        this.computeCamera();
        this.bgm.setOrigin((this.cameraX >> 16) + (map.getViewWidth() >> 1),
                           (this.cameraY >> 16) + (map.getViewHeight() >> 1));
        this.bgm.setRunning(true);
        this.player.setState(this.bgm.currentSegment().getAction());
        BitmapFont font = this.engine.getFont(2);
        this.fuseA = this.bgm.currentLoopStart();
        if (this.fuseA != -1) {
            this.engine.setMessage(this.fuseA, font, ((Displayable) this.engine).getWidth() - 20);
        }
        this.setState(2);
    }

    private void updateMenu(int elapsed) {
        this.bgm.update(elapsed);
        if (this.bgm.isSegmentElapsed() && this.phase == 2) {
            if (this.bgm.getSpeed() <= 1 && this.fuseA != 0) {
                this.engine.setSoftKeys(11, 2);
                this.addFlags((byte)1);
            } else {
                this.bgm.resetSpeed(1);
                this.bgm.advanceSegment();
                this.player.setState(this.bgm.currentSegment().getAction());
            }
        }
        this.updateEffects(elapsed);
        if (this.fuseA != this.bgm.currentLoopStart()) {
            BitmapFont font = this.engine.getFont(2);
            this.fuseA = this.bgm.currentLoopStart();
            if (this.fuseA != -1) {
                this.engine.setMessage(this.fuseA, font, ((Displayable) this.engine).getWidth() - 20);
            }
        }
        int scrollX = this.bgm.currentX();
        int scrollY = this.bgm.currentY();
        TileMap map = levelData.getSprite(cameraOriginX);
        scrollX -= map.getViewWidth() >> 1;
        scrollY -= map.getViewHeight() >> 1;
        if (scrollX < map.getViewX()) {
            scrollX = map.getViewX();
        } else if (scrollX > (map.getWidth() << 4) - map.getViewWidth()) {
            scrollX = (map.getWidth() << 4) - map.getViewWidth();
        }

        if (scrollY < map.getViewY()) {
            scrollY = map.getViewY();
        } else if (scrollY > (map.getHeight() << 4) - map.getViewHeight()) {
            scrollY = (map.getHeight() << 4) - map.getViewHeight();
        }

        map.setScrollX(scrollX << 16);
        map.setScrollY(scrollY << 16);
        boolean finished = this.bgm.isOver() || this.bgm.isOnLastSegment() && this.bgm.isSegmentElapsed();
        if (finished && this.phase == 2) {
            this.checkLevelEnd();
        }
    }

    private void checkLevelEnd() {
        short[] table = levelData.getSprite(cameraOriginX).getSprites();
        if (this.bgm.getTag() == table[9 + this.stageIndex * 11]) {
            this.advanceWave();
        } else {
            this.setState(3);
        }

        if (this.phase == 3) {
            this.applyCamera();
        }

        this.player.setActive(true);
    }

    // ----- focus and grab ----------------------------------------------

    final void setFocusActor(Actor target) {
        if (null == target && phase == 5) {
            focus = null;
            computeCamera();
        } else {
            if (!isInMission() || player.isDead() || player.isDying()) return;
            focus  = target;
            holdFrames = phase;
            setState(5);
            startFadeIn();
        }
    }

    final void grabSprite(Actor target) {
        if (null == target) return;
        if (target.getKind() != 31) return;
        if (phase != 3)              return;
        if (player.isDead() || player.isDying()) return;

        grabbed = target;
        target.setState(1);
        grabbed.getSprite().setAnimation(535, true, true);

        player.returnToDefault();
        player.setState(0);
        player.setActive(false);

        // place the player next to the target
        int y = target.getY();
        int px = target.getX() + (target.getBoxX() - (player.getBoxX2() + player.getBoxWidth())) * 65536 - 65536;
        player.setPosition(px, y);

        player.setDirection((byte)0);
        offsetX = 0;
        offsetY = 0;
        hitX = 0;
        cooldown = 0;
        ammoLimit = ((Actor2)grabbed).getCounter();
        countdown = -1;
        if (ammoLimit <= 0) countdown = 5000;
        attackCooldown = -1;
        aimAnim.setAnimation(25, true, true);
        setState(12);
        resetFlags();
        addFlags((byte)56);
    }

    private void releaseGrab() {
        player.setActive(true);
        ((Actor2)grabbed).setCounter(ammoLimit);
        grabbed.setState(1);
        grabbed.getSprite().setAnimation(348, true, true);
        grabbed = null;
        confirmArmed = true;
        setState(3);
    }

    // ----- camera + input ---------------------------------------------

    private void updateCamera(int elapsed) {
        // fire when the action is pressed and the weapon's delay has passed
        Scroller slot = player.getWeapon();
        if ((now - lastInputTime) >= slot.pageEnd && actionPressed && !player.isChatting()) {
            if (!player.hasTimer() && (slot.wrapped || slot.getPosition() > 0)) {
                lastInputTime = now;
                player.aimAt(cursorX, cursorY);
                player.useItem();
                Actor t = getSelected();
                if (t != null) {
                    int px = player.getX(); int py = player.getY();
                    int tx = t.getX();      int ty = t.getY();
                    if (cursorY + offsetY - ty <= t.getAimOffsetY()) {
                        attackTarget(t, t.getHealth() + 1);
                    } else {
                        // damage falls off with the distance to the target
                        Scroller s = player.getWeapon();
                        short base = s.stepSize;
                        int dx = (px - tx) >> 16;
                        int dy = (py - ty) >> 16;
                        int dist = FixedMath.sqrt((dx*dx + dy*dy) << 8);
                        int dmg  = s.power - ((dist >> 12) * base);
                        if (dmg <= 0) dmg = 1;
                        attackTarget(t, dmg);
                    }
                }
                offsetY -= 2097152;
                actionPressed = false;
                return;
            }
            actionPressed = false;
            return;
        }

        // normal camera update
        boolean moved = moveCamera(elapsed, false);
        if (moved) {
            int px = player.getX(), py = player.getY();
            if (px + 19660800 < cursorX) cursorX = px + 19660800;
            if (px - 19660800 > cursorX) cursorX = px - 19660800;
            if (py + 19660800 < cursorY) cursorY = py + 19660800;
            if (py - 19660800 > cursorY) cursorY = py - 19660800;
        }
        updateSway(elapsed, 1048576, 512, 2048, 0, 512);
        clampCamera(983040);

        hoverIndex = -1;
        for (int i = sprites.length; --i >= 0; ) {
            Actor s;
            if ((s = sprites[i]) == null || !s.isActive()) continue;
            if (s.isVisible() && !s.isDying() && !s.isDead() &&
                s.hitBy((cursorX + offsetX) >> 16, (cursorY + offsetY) >> 16, 1, 1)) {
                int sx = s.getX(); int sy = s.getY();
                int px = player.getX(); int py = player.getY();
                if (levelData.getSprite(cameraOriginX).traceLine(px, py, sx, sy, 4) == -1) {
                    hoverIndex = i;
                    altTargetX = sx;
                    altTargetY = sy;
                    break;
                }
            }
        }
        player.aimAt(cursorX, cursorY);
    }

    // ----- fling ------------------------------------------------------
    final void startFling(Actor target) {
        if (null == target) return;
        if (target.getKind() != -16) return;

        drag = target;
        offsetX = 0; offsetY = 0; dragId = -1;
        dragAngle  = target.getDirection() * 51472;
        hoverIndex = -1;
        cameraY2   = dragAngle;
        scale      = 2621440;
        cursorX    = drag.getX() + FixedMath.mul(scale, FixedMath.cos(cameraY2));
        cursorY    = drag.getY() + FixedMath.mul(scale, FixedMath.sin(cameraY2));

        player.returnToDefault();
        player.setState(0);
        player.setActive(false);
        int x = target.getX();
        int y = target.getY() + (target.getBoxY() - (player.getBoxY2() + player.getBoxHeight())) * 65536 - 65536;
        target.getSprite().setAnimation(528, false, true);
        target.setSortOffset(40);
        player.setPosition(x, y);
        setState(13);
    }

    private void endFling() {
        player.setActive(true);
        drag.getSprite().setAnimation(329, true, true);
        drag.setSortOffset(0);
        drag = null;
        confirmArmed = true;
        setState(3);
    }

    // ----- camera helpers --------------------------------------------
    private boolean moveCamera(int elapsed, boolean isDrag) {
        int speed = 0, accel = 0;
        switch (actionMode) {
            case 1: speed = 1024; break;
            case 2: speed = 8192; break;
            case 3: speed = 2048; break;
            default: break;
        }
        if (scale > 0) accel = FixedMath.div(speed, scale);
        if (speed <= 0 && accel <= 0) return false;

        int sx = cursorX, sy = cursorY;
        if (isDrag) { sx = cameraY2; sy = scale; }

        int stepA = speed * elapsed;
        int stepB = speed * elapsed;
        if (isDrag) { stepA = -(accel * elapsed); }

        switch (animIndex) {
            case 0: sx += stepA; break;
            case 1: sx += stepA; sy += stepB; break;
            case 2:              sy += stepB; break;
            case 3: sx -= stepA; sy += stepB; break;
            case 4: sx -= stepA;             break;
            case 5: sx -= stepA; sy -= stepB; break;
            case 6:              sy -= stepB; break;
            case 7: sx += stepA; sy -= stepB; break;
        }

        if (isDrag) { cameraY2 = sx; scale = sy; }
        else        { cursorX = sx; cursorY = sy; }
        return true;
    }

    private void updateSway(int elapsed, int maxOff, int accel, int maxVel, int extra, int deceleration) {
        offsetX += hitX * elapsed;   if (offsetX >  maxOff) hitX = -accel;
        else if (offsetX < -maxOff) hitX =  accel;
        offsetY += cooldown * elapsed; if (offsetY >  maxOff) cooldown = -accel;
                                         if (offsetY < -maxOff) cooldown =  accel;

        if (offsetX > 0) { hitX -= engine.randomInt(0, deceleration);  if (hitX < -maxVel) hitX = -maxVel; }
        else             { hitX += engine.randomInt(0, deceleration);  if (hitX >  maxVel) hitX =  maxVel; }
        if (offsetY > 0) { cooldown -= engine.randomInt(0, deceleration); if (cooldown < -maxVel) cooldown = -maxVel; }
        else             { cooldown += engine.randomInt(0, deceleration); if (cooldown >  maxVel) cooldown =  maxVel; }
    }

    private void clampCamera(int margin) {
        TileMap st = levelData.getSprite(cameraOriginX);
        short[] tbl = st.getSprites();
        int off = stageIndex * 11;
        int minX = (tbl[off    ] << 16) + margin;
        int maxX = (tbl[off + 2] << 16) - margin;
        int minY = (tbl[off + 1] << 16) + margin;
        int maxY = (tbl[off + 3] << 16) - margin;
        if (minX > cursorX) cursorX = minX;
        if (maxX < cursorX) cursorX = maxX;
        if (minY > cursorY) cursorY = minY;
        if (maxY < cursorY) cursorY = maxY;
    }

    // ----- sprite sorting for draw -------------------------------------
    private void sortSprites() {
        Actor[] arr = drawOrder;
        int n = drawOrder.length;
        for (int i = 1; i != n; i++) {
            Actor s;
            int x = (s = arr[i]).getSortY();
            if (x < arr[i - 1].getSortY()) {
                arr[i] = arr[i - 1];
                int j;
                for (j = i - 1; j != 0 && x < arr[j - 1].getSortY(); j--) {
                    arr[j] = arr[j - 1];
                }
                arr[j] = s;
            }
        }
    }

    final void update(final int i) {
        try {
            if (!this.paused && this.phase != 11) {
                this.elapsed += i;
                if (this.debug) {
                    this.advanceFade(i);
                }
                this.resources.resetAll(i);
                if (this.phase == 1) {
                    if (!this.engine.getSound().isStarted(11)) {
                        this.engine.getSound().play(11);
                    }
                    System.gc();
                    switch (this.pageCursor) {
                        case 0: {
                            this.cameraOriginX = -1;
                            this.stageIndex = 0;
                            this.cameraX3 = -1;
                            this.cursorY2 = -1;
                            this.cameraY2 = 0;
                            this.scale = 0;
                            this.cursorX = 0;
                            this.cursorY = 0;
                            this.altTargetX = 0;
                            this.altTargetY = 0;
                            this.hitX = 0;
                            this.cooldown = 0;
                            this.offsetX = 0;
                            this.offsetY = 0;
                            this.hoverIndex = -1;
                            this.comboStep = 0;
                            this.bankIndex = -1;
                            this.idleAnim = 5;
                            this.idleFrame = 0;
                            this.decorList = new int[96];
                            this.lineBuffer = new int[40];
                            this.flagCount = 0;
                            this.gridCells = new int[24];
                            this.images = new Image[2];
                            this.arcCount = 0;
                            this.chainId = -1;
                            this.direction = 1;
                            this.bgm = null;
                            this.fuseA = -1;
                            this.dragX = -1;
                            this.bossTimer = -1;
                            this.cameraTargetX = 0;
                            this.cameraTargetY = 0;
                            this.clearColor = 0;
                            this.cursorType = -1;
                            this.countdown = -1;
                            this.ammoLimit = -1;
                            this.attackCooldown = -1;
                            this.cameraClamped = false;
                            this.focus = null;
                            this.countA = 0;
                            this.bossCount = 0;
                            this.cooldownIconIndex = -1;
                            this.bonusB = -1;
                            this.bonusA = -1;
                            this.grabbed = null;
                            this.achievedA = false;
                            this.achievedB = false;
                            this.achievedC = false;
                            this.achievedD = false;
                            this.achievedE = false;
                            this.achievedF = false;
                            this.multiplier = 0;
                            this.currentMode = 0;
                            this.multiplierIcon = -1;
                            this.comboIndex = 0;
                            this.player = new Player2();
                            this.player.setWorld(this);
                            this.heroFrames = new short[5];
                            this.heroFrames[0] = 53;
                            this.heroFrames[1] = 54;
                            this.heroFrames[2] = 29;
                            this.heroFrames[3] = 30;
                            this.heroFrames[4] = 55;
                            try {
                                final InputStream stream = this.engine.getResources().openResource(11);
                                final DataInputStream dataInputStream = new DataInputStream(stream);
                                final short count = dataInputStream.readShort();
                                this.attrTable = new short[count * 33];
                                int base = 0;
                                for (int entry = 0; entry != count; ++entry) {
                                    int column = 0;
                                    this.attrTable[base] = Tables.cycleOrder[dataInputStream.readShort()];
                                    column++;
                                    for (; column < 31; column++) {
                                        this.attrTable[base + column] = dataInputStream.readShort();
                                    }
                                    this.attrTable[base + column] = Tables.offsetTable[dataInputStream.readShort()];
                                    this.attrTable[base + column + 1] = Tables.stepTable[dataInputStream.readShort()];
                                    base += 33;
                                }
                                dataInputStream.close();
                            }
                            catch (IOException ex) {}
                            final ChaserUnit[] units = new ChaserUnit[30];
                            for (int j = 0; j < units.length; ++j) {
                                final ChaserUnit unit = new ChaserUnit();
                                unit.setWorld(this);
                                units[j] = unit;
                            }
                            this.enemies = units;
                            final Actor2[] objects = new Actor2[70];
                            for (int k = 0; k < objects.length; ++k) {
                                final Actor2 object = new Actor2();
                                object.setWorld(this);
                                objects[k] = object;
                            }
                            this.enemies2 = objects;
                            final ChaserUnit[] extraUnits = new ChaserUnit[10];
                            for (int l = 0; l < extraUnits.length; ++l) {
                                final ChaserUnit unit = new ChaserUnit();
                                unit.setWorld(this);
                                extraUnits[l] = unit;
                            }
                            this.effects = extraUnits;
                            final Actor[] allActors = new Actor[101];
                            int slot = 0;
                            allActors[0] = this.player;
                            for (int u = 0; u < this.enemies.length; ++u) {
                                allActors[++slot] = this.enemies[u];
                            }
                            for (int o = 0; o < this.enemies2.length; ++o) {
                                allActors[++slot] = this.enemies2[o];
                            }
                            this.drawOrder = allActors;
                            this.sprites = new Actor[110];
                            this.particles = new Actor[20];
                            this.countA = 0;
                            this.flagA = false;
                            this.hitTimer = -1;
                            this.blockTimer = -1;
                            this.idleTimer = -1;
                            this.targetLocked = false;
                            this.cameraX = 0;
                            this.cameraY = 0;
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.lastVelX = 0;
                            this.lastVelY = 0;
                            this.flagB = true;
                            this.confirmArmed = false;
                            this.touchStartY = -1;
                            this.touchEndY = -1;
                            this.touchEndX = -1;
                            this.touchStartX = -1;
                            this.debug = false;
                            this.progress = 0;
                            this.pageCursor = 1;
                            return;
                        }
                        case 1: {
                            this.levelData.clear();
                            this.overlayImage = null;
                            this.images[0] = null;
                            this.images[1] = null;
                            this.loadIndex = 0;
                            this.progress = 5;
                            this.pageCursor = 2;
                            return;
                        }
                        case 2: {
                            this.pageCursor = 3;
                            this.progress++;
                            return;
                        }
                        case 3: {
                            this.background = ResourceManager.loadImage(levelTable[this.engine.getLevel()][1]);
                            this.progress = 15;
                            this.pageCursor = 4;
                            return;
                        }
                        case 4: {
                            this.cameraOriginX = this.engine.getSprites().addSprite(levelTable[this.engine.getLevel()][2], this.background);
                            this.progress = 20;
                            this.pageCursor = 5;
                            return;
                        }
                        case 5: {
                            // one image per frame, so the progress bar keeps moving
                            int loaded = 0;
                            while (loaded < 1 && this.loadIndex < this.engine.totalItems) {
                                final int entry = this.loadIndex << 1;
                                final int imageId = ResourceIndex.entries[entry];
                                if ((ResourceIndex.entries[entry + 1] & levelTable[this.engine.getLevel()][8]) != 0) {
                                    this.resources.acquireImage(this.engine.getResources(), imageId);
                                    ++loaded;
                                }
                                ++this.loadIndex;
                                this.progress = 20 + 75 * this.loadIndex / this.engine.totalItems;
                            }
                            if (this.loadIndex >= this.engine.totalItems) {
                                this.resources.spawnSprite(36, true, true);
                                this.resources.spawnSprite(37, true, true);
                                this.resources.spawnSprite(28, true, true);
                                this.resources.spawnSprite(29, true, true);
                                this.resources.spawnSprite(42, true, true);
                                this.resources.spawnSprite(43, true, true);
                                this.resources.spawnSprite(39, true, true);
                                this.resources.spawnSprite(40, true, true);
                                this.resources.spawnSprite(33, true, true);
                                this.resources.spawnSprite(34, true, true);
                                this.resources.spawnSprite(454, true, true);
                                this.effectA = this.resources.newSprite();
                                this.effectB = this.resources.newSprite();
                                this.aimAnim = this.resources.newSprite();
                                this.pageCursor = 6;
                                return;
                            }
                            return;
                        }
                        case 6: {
                            this.overlayImage = ResourceManager.loadImage(5);
                            this.progress = 98;
                            this.pageCursor = 7;
                            return;
                        }
                        case 7: {
                            this.images[0] = ResourceManager.loadImage(2);
                            this.progress = 99;
                            this.pageCursor = 8;
                            return;
                        }
                        case 8: {
                            this.setupLevel();
                            this.progress = 100;
                            this.pageCursor = 9;
                            this.engine.setSoftKeys(3, 2);
                            this.addFlags((byte)1);
                            return;
                        }
                        default:
                            return;
                    }
                }
                if (this.phase == 2) {
                    this.updateMenu(i);
                    return;
                }
                if (this.phase == 14) {
                    if (this.engine.isAnyKeyPressed()) {
                        this.checkMissionEnd();
                        return;
                    }
                    this.updateMenu(i);
                    return;
                }
                if (this.phase != 3 && this.phase != 6 && this.phase != 7 && this.phase != 5 && this.phase != 12 && this.phase != 13) {
                    return;
                }
                if (this.debug) {
                    this.advanceFade(i);
                }
                this.elapsedTotal += i;
                if (this.phase != 7) {
                    int acceleration = 327;
                    int startSpeed = 1441;
                    int maxSpeed = 11534;
                    if (this.phase == 5) {
                        acceleration = 3276;
                        startSpeed = 6553;
                        maxSpeed = 20971;
                    }
                    else if (this.confirmArmed) {
                        acceleration = 3276;
                        startSpeed = 1441;
                        maxSpeed = 20971;
                    }
                    final TileMap map = this.levelData.getSprite(this.cameraOriginX);
                    map.setScrollX(map.getScrollX() - this.bounceOffset);
                    final int scrollX = map.getScrollX();
                    final int scrollY = map.getScrollY();
                    this.computeCamera();
                    final int[] heading = { 0, 0 };
                    if (scrollX < this.cameraX) {
                        heading[0] = 1;
                    }
                    else if (scrollX > this.cameraX) {
                        heading[0] = -1;
                    }
                    if (scrollY < this.cameraY) {
                        heading[1] = 1;
                    }
                    else if (scrollY > this.cameraY) {
                        heading[1] = -1;
                    }
                    if (heading[0] > 0 && this.lastVelX > 0) {
                        this.velocityX += acceleration;
                    }
                    else if (heading[0] > 0 && this.lastVelX <= 0) {
                        this.velocityX = startSpeed;
                    }
                    else if (heading[0] < 0 && this.lastVelX < 0) {
                        this.velocityX -= acceleration;
                    }
                    else if (heading[0] < 0 && this.lastVelX >= 0) {
                        this.velocityX = -startSpeed;
                    }
                    else if (heading[0] == 0 && this.lastVelX > 0) {
                        this.velocityX = -startSpeed;
                    }
                    else if (heading[0] == 0 && this.lastVelX < 0) {
                        this.velocityX = startSpeed;
                    }
                    if (this.velocityX < -maxSpeed) {
                        this.velocityX = -maxSpeed;
                    }
                    if (this.velocityX > maxSpeed) {
                        this.velocityX = maxSpeed;
                    }
                    if (heading[1] > 0 && this.lastVelY > 0) {
                        this.velocityY += acceleration;
                    }
                    else if (heading[1] > 0 && this.lastVelY <= 0) {
                        this.velocityY = startSpeed;
                    }
                    else if (heading[1] < 0 && this.lastVelY < 0) {
                        this.velocityY -= acceleration;
                    }
                    else if (heading[1] < 0 && this.lastVelY >= 0) {
                        this.velocityY = -startSpeed;
                    }
                    else if (heading[1] == 0 && this.lastVelY > 0) {
                        this.velocityY = -startSpeed;
                    }
                    else if (heading[1] == 0 && this.lastVelY < 0) {
                        this.velocityY = startSpeed;
                    }
                    if (this.velocityY < -maxSpeed) {
                        this.velocityY = -maxSpeed;
                    }
                    if (this.velocityY > maxSpeed) {
                        this.velocityY = maxSpeed;
                    }
                    map.setScrollX(map.getScrollX() + this.velocityX * i);
                    map.setScrollY(map.getScrollY() + this.velocityY * i);
                    final int newScrollX = map.getScrollX();
                    final int newScrollY = map.getScrollY();
                    boolean arrivedX;
                    if ((this.velocityX > 0 && newScrollX > this.cameraX) || (this.velocityX < 0 && newScrollX < this.cameraX)) {
                        arrivedX = true;
                        map.setScrollX(this.cameraX);
                    }
                    else {
                        arrivedX = newScrollX == this.cameraX;
                    }
                    boolean arrivedY;
                    if ((this.velocityY > 0 && newScrollY > this.cameraY) || (this.velocityY < 0 && newScrollY < this.cameraY)) {
                        arrivedY = true;
                        map.setScrollY(this.cameraY);
                    }
                    else {
                        arrivedY = newScrollY == this.cameraY;
                    }
                    this.lastVelX = this.velocityX;
                    this.lastVelY = this.velocityY;
                    this.flagB = (arrivedX && arrivedY);
                    if (this.flagB && this.confirmArmed) {
                        this.confirmArmed = false;
                    }
                    if (this.bounceCount > 0) {
                        // alternate the shake direction every frame while it fades out
                        this.bounceOffset = ((((this.bounceCount & 0x1) == 0x1) ? this.bounceCount : (-this.bounceCount)) << 16);
                        map.setScrollX(map.getScrollX() + this.bounceOffset);
                        --this.bounceCount;
                    }
                    else {
                        this.bounceOffset = 0;
                        this.bounceCount = 0;
                    }
                }
                if (this.phase == 5) {
                    if (!this.flagB) {
                        return;
                    }
                    if (this.focus == null) {
                        this.startFadeOut();
                        this.setState(this.holdFrames);
                    }
                }
                else {
                    for (int n17 = 0; n17 < this.effects.length; ++n17) {
                        if (this.effects[n17].isActive()) {
                            this.effects[n17].updateUnit(i);
                        }
                    }
                    if (this.phase == 13) {
                        final Player2 player = this.player;
                        final Actor drag = this.drag;
                        if (!player.isPickup() && !player.isDyingOrDead()) {
                            if (this.dragId < 0) {
                                int bestDistance = Integer.MAX_VALUE;
                                int bestIndex = -1;
                                final int startX = this.player.getX();
                                final int startY = this.player.getY();
                                final int endX = this.cursorX;
                                final int endY = this.cursorY;
                                boolean missed = true;
                                if (!this.engine.getSound().isStarted(2)) {
                                    this.engine.getSound().play(2);
                                }
                                for (int n19 = 0; n19 < this.sprites.length; ++n19) {
                                    final Actor actor = this.sprites[n19];
                                    if (actor != null && actor.isActive() && !actor.isPickup() && !actor.isDyingOrDead() && actor.isVisible() && actor.getKind() != -3) {
                                        final int left = actor.getX() + (actor.getBoxX() << 16);
                                        final int right = left + (actor.getBoxW() << 16);
                                        final int top = actor.getY() + (actor.getBoxY() << 16);
                                        final int bottom = top + (actor.getBoxH() << 16);
                                        boolean hit = false;
                                        // outcodes of both line ends against the actor's box
                                        byte startCode = 0;
                                        byte endCode = 0;
                                        if (startX < left) {
                                            startCode = 1;
                                        }
                                        else if (right < startX) {
                                            startCode = 2;
                                        }
                                        if (startY < top) {
                                            startCode += 4;
                                        }
                                        else if (bottom < startY) {
                                            startCode += 8;
                                        }
                                        if (endX < left) {
                                            endCode = 1;
                                        }
                                        else if (right < endX) {
                                            endCode = 2;
                                        }
                                        if (endY < top) {
                                            endCode += 4;
                                        }
                                        else if (bottom < endY) {
                                            endCode += 8;
                                        }
                                        if ((startCode | endCode) == 0x0) {
                                            hit = true;
                                        }
                                        if (startCode != endCode) {
                                            if ((startCode & 0xC) == (endCode & 0xC)) {
                                                if ((startCode & 0xC) != 0x0) {
                                                    continue;
                                                }
                                                hit = true;
                                            }
                                            if ((startCode & 0x3) == (endCode & 0x3)) {
                                                if ((startCode & 0x3) != 0x0) {
                                                    continue;
                                                }
                                                hit = true;
                                            }
                                            if (!hit) {
                                                if (startX == endX) {
                                                    if (startX < left || right < startX || (startY < top && endY < top) || (bottom < startY && bottom < endY)) {
                                                        continue;
                                                    }
                                                    hit = true;
                                                }
                                                final int slope = FixedMath.div(endY - startY, endX - startX);
                                                final int intercept = startY - FixedMath.mul(slope, startX);
                                                if ((startCode & 0x3) == 0x1 || (endCode & 0x3) == 0x1) {
                                                    final int crossY = FixedMath.mul(slope, left) + intercept;
                                                    if (top < crossY && crossY < bottom) {
                                                        hit = true;
                                                    }
                                                }
                                                if ((startCode & 0x3) == 0x2 || (endCode & 0x3) == 0x2) {
                                                    final int crossY = FixedMath.mul(slope, right) + intercept;
                                                    if (top < crossY && crossY < bottom) {
                                                        hit = true;
                                                    }
                                                }
                                                if ((startCode & 0xC) == 0x4 || (endCode & 0xC) == 0x4) {
                                                    final int crossX = FixedMath.div(top - intercept, slope);
                                                    if (left < crossX && crossX < right) {
                                                        hit = true;
                                                    }
                                                }
                                                if ((startCode & 0xC) == 0x8 || (endCode & 0xC) == 0x8) {
                                                    final int crossX = FixedMath.div(bottom - intercept, slope);
                                                    if (left < crossX && crossX < right) {
                                                        hit = true;
                                                    }
                                                }
                                            }
                                            if (hit) {
                                                final int dx = startX - actor.getX() >> 16;
                                                final int dy = startY - actor.getY() >> 16;
                                                final int distance = dx * dx + dy * dy;
                                                if (distance < bestDistance) {
                                                    bestIndex = n19;
                                                    bestDistance = distance;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (bestIndex >= 0) {
                                    this.attackTarget(this.sprites[bestIndex], 100);
                                    missed = false;
                                }
                                if (missed) {
                                    this.spawnActor(-1, endX + this.engine.randomInt(0, 16), endY + this.engine.randomInt(0, 16));
                                    this.addQuad(startX, startY, endX, endY);
                                }
                                this.dragId = 100;
                            }
                            else {
                                this.dragId -= i;
                            }

                            final int animation = drag.getSprite().getAnimId();
                            final int frame = drag.getSprite().getFrame();
                            if (this.resources.countMarkers(animation, frame) != 0) {
                                final int attachX = this.resources.getMarkerX(animation, frame, 0);
                                final int attachY = this.resources.getMarkerY(animation, frame, 0);
                                this.addEffect((drag.getX() >> 16) + attachX, (drag.getY() >> 16) + attachY, 0);
                            }
                            if (this.moveCamera(i, true)) {
                                final int maxAngle = this.dragAngle + 51472;
                                final int minAngle = this.dragAngle - 51472;
                                if (this.cameraY2 > maxAngle) {
                                    this.cameraY2 = maxAngle;
                                }
                                else if (this.cameraY2 < minAngle) {
                                    this.cameraY2 = minAngle;
                                }

                                // wrap into one full turn (2 * pi in 16.16 fixed point)
                                int angle = this.cameraY2;
                                if (angle >= 411775) {
                                    angle -= 411775;
                                }
                                else if (angle < 0) {
                                    angle += 411775;
                                }
                                if (this.scale <= 0) {
                                    this.scale = 65536;
                                }
                                final int dx = FixedMath.mul(FixedMath.cos(angle), this.scale);
                                final int dy = FixedMath.mul(FixedMath.sin(angle), this.scale);
                                this.cursorX = this.drag.getX() + dx;
                                this.cursorY = this.drag.getY() + dy;
                                this.clampCamera(983040);
                                int aimAngle;
                                if ((aimAngle = FixedMath.atan2(dy, dx)) < 0) {
                                    aimAngle = angle + 411775;
                                }
                                final int sectorValue = FixedMath.div(aimAngle + 12868, 25736);
                                final int sectorIndex = sectorValue >> 16;
                                final int sector = sectorIndex & 0xF;
                                if (sector < 9) {
                                    final int[] animations = BattleScreen.DRAG_ANIMATIONS;
                                    this.drag.getSprite().setAnimation(animations[sector], false, true);
                                }
                            }
                        }
                        else {
                            this.endFling();
                        }
                    }
                    else if (this.phase == 12) {
                        if (!this.player.isPickup() && !this.player.isDyingOrDead()) {
                            if (this.actionPressed) {
                                if (this.attackCooldown < 0 && this.countdown < 0) {
                                    final int targetX = this.cursorX + this.offsetX;
                                    final int targetY = this.cursorY + this.offsetY;
                                    if (this.grabbed != null && this.grabbed.isActive() && this.grabbed.getKind() == 31 && this.countdown < 0) {
                                        final int spawned = this.spawnActor(-5, this.grabbed.getX(), this.grabbed.getY());
                                        if (spawned != -1) {
                                            this.enemies2[spawned].setTimer(300);
                                            this.enemies2[spawned].startMove(targetX, targetY, 800);
                                            --this.ammoLimit;
                                            this.grabbed.setState(8);
                                            this.grabbed.getSprite().setAnimation(536, true, false);
                                            this.addFlags((byte)16);
                                        }
                                        if (this.ammoLimit <= 0) {
                                            this.countdown = 5000;
                                        }
                                        this.attackCooldown = 200 + this.engine.randomInt(0, 100);
                                    }
                                }
                                this.actionPressed = false;
                            }
                            this.aimAnim.update(i);
                            this.moveCamera(i, false);
                            this.updateSway(i, 2097152, 1024, 4096, 0, 768);
                            this.clampCamera(655360);
                        }
                        else {
                            this.releaseGrab();
                        }
                    }
                    else {
                        final Scroller weapon = this.player.getWeapon();
                        if (weapon.origin == 2) {
                            this.updateCamera(i);
                        }
                        else {
                            final Scroller current = this.player.getWeapon();
                            final Actor target = this.getSelected();
                            final long sinceLastShot = this.now - this.lastInputTime;
                            final boolean reloading = sinceLastShot < current.cursor;
                            final boolean special = current.origin == 5;
                            if (!this.player.isDyingOrDead() && !this.player.isPickup()) {
                                if (special) {
                                    this.prepareSpecial();
                                }
                                if ((this.actionPressed || (this.isFireHeld() && !reloading)) && this.idleTimer == -1) {
                                    if (special) {
                                        if (this.cameraClamped && this.bossTimer < 0) {
                                            if (this.player.getWeapon().getPosition() != 0 && this.bossTimer < 0) {
                                                this.prepareSpecial();
                                                this.dragX = 2500;
                                                this.bossTimer = 15000;
                                                final int remaining = this.player.getWeapon().getEnd() - 1;
                                                if (this.clearColor <= remaining) {
                                                    this.player.getWeapon().setBase(remaining);
                                                }
                                                this.player.getWeapon().seek(remaining);
                                            }
                                            this.player.setState(0);
                                            this.player.performAction(-20, this.cameraTargetX, this.cameraTargetY);
                                        }
                                    }
                                    else if (target != null && Actor.isStrikeTargetKind(target.getKind())) {
                                        if (this.chainId == -1) {
                                            this.player.performAction(-6, target.getX(), target.getY());
                                            this.comboStep = -1;
                                        }
                                    }
                                    else if (current.origin == 4) {
                                        int dx;
                                        int dy;
                                        if (target != null) {
                                            dx = target.getX() - this.player.getX() >> 16;
                                            dy = target.getY() - this.player.getY() >> 16;
                                        }
                                        else {
                                            dx = (this.altTargetX - this.player.getX() >> 16);
                                            dy = (this.altTargetY - this.player.getY() >> 16);
                                        }
                                        if (dx * dx + dy * dy > 10000) {
                                            final int scaledX = dx << 8;
                                            final int scaledY = dy << 8;
                                            final int length = FixedMath.hypot(scaledX, scaledY);
                                            final int unitX = FixedMath.div(scaledX, length);
                                            final int unitY = FixedMath.div(scaledY, length);
                                            final int reachX = FixedMath.mul(unitX, 6553600);
                                            final int reachY = FixedMath.mul(unitY, 6553600);
                                            this.player.performAction(-3, this.player.getX() + reachX, this.player.getY() + reachY);
                                        }
                                        else {
                                            this.player.performAction(-3, this.player.getX() + (dx << 16), this.player.getY() + (dy << 16));
                                        }
                                    }
                                    else {
                                        if (current.origin == 3) {
                                            this.chargeTime += i;
                                        }
                                        if (!this.player.hasTimer()) {
                                            if (current.wrapped || current.getPosition() > 0) {
                                                this.lastInputTime = this.now;
                                                this.player.useItem();
                                                this.updateAutoAim();
                                            }
                                        }
                                    }
                                }
                                switch (this.player.getState()) {
                                    case 0: {
                                        int nextState = -1;
                                        if (this.actionMode == 1) {
                                            if (target == null) {
                                                nextState = 1;
                                            }
                                        }
                                        else if (this.actionMode == 2) {
                                            nextState = 1;
                                        }
                                        else if (this.actionMode == 3) {
                                            boolean retarget = true;
                                            if (target != null) {
                                                final int previousHover = this.hoverIndex;
                                                this.selectTarget(target.getX(), target.getY(), this.animIndex, true);
                                                if (previousHover != this.hoverIndex) {
                                                    retarget = false;
                                                }
                                            }
                                            else {
                                                nextState = 1;
                                            }
                                            if (retarget) {
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.animIndex, true);
                                            }
                                        }
                                        else if (this.actionMode == 0 && target == null) {
                                            this.selectTarget(this.player.getX(), this.player.getY(), this.animIndex, false);
                                        }
                                        if (nextState != -1) {
                                            this.player.setState(nextState);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        switch (this.actionMode) {
                                            case 0: {
                                                this.player.setState(0);
                                                this.selectTarget(this.player.getX(), this.player.getY(), (byte)this.player.getFacing(), false);
                                                break;
                                            }
                                            case 1:
                                            case 2:
                                            case 3: {
                                                if (target != null) {
                                                    final TileMap map = this.levelData.getSprite(this.cameraOriginX);
                                                    final int rangeX = map.getViewWidth() - (this.player.getBoxW() >> 1);
                                                    final int rangeY = map.getViewHeight() - (this.player.getBoxH() >> 1);
                                                    final int abs = Math.abs(this.player.getX() - target.getX() >> 16);
                                                    final int abs2 = Math.abs(this.player.getY() - target.getY() >> 16);
                                                    if (abs <= rangeX && abs2 <= rangeY) {
                                                        if (target.isEnemy()) {
                                                            final ChaserUnit chaserUnit = (ChaserUnit)target;
                                                            if (chaserUnit.isVulnerable()) {
                                                                final int distance = abs * abs + abs2 * abs2;
                                                                if (distance < 576) {
                                                                    chaserUnit.setState(20);
                                                                    this.player.setState(5);
                                                                    ++this.experience;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    this.hoverIndex = -1;
                                                    break;
                                                }
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.animIndex, false);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 10: {
                                        if (this.actionMode == 2) {
                                            this.player.setState(1);
                                            break;
                                        }
                                        if (this.actionMode == 3) {
                                            boolean retarget = true;
                                            if (target != null) {
                                                final int previousHover = this.hoverIndex;
                                                this.selectTarget(target.getX(), target.getY(), this.animIndex, true);
                                                if (previousHover != this.hoverIndex) {
                                                    retarget = false;
                                                }
                                            }
                                            if (retarget) {
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.animIndex, true);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                final Actor newTarget = this.getSelected();
                                if (this.player.isWalking() || this.player.isObjective()) {
                                    if (newTarget != null && !this.player.isWalking()) {
                                        this.player.faceToward(newTarget.getX(), newTarget.getY());
                                        this.animIndex = this.player.getDirection();
                                    }
                                    else {
                                        this.player.setDirection(this.animIndex);
                                    }
                                    if (newTarget != null) {
                                        if (newTarget.isActive()) {
                                            this.player.aimAt(newTarget.getX(), newTarget.getY());
                                        }
                                    }
                                    else {
                                        this.player.setDirection2(this.player.getDirection());
                                    }
                                }
                                this.effectA.update(i);
                                this.effectB.update(i);
                            }
                            final Actor followed;
                            if ((followed = this.getSelected()) != null) {
                                if (followed.isActive() && !followed.isPickup() && !followed.isDyingOrDead()) {
                                    if (!followed.isEnemy() && this.player.isWalking()) {
                                        this.hoverIndex = -1;
                                        this.lastCap = -1;
                                    }
                                    else {
                                        this.altTargetX = followed.getX();
                                        this.altTargetY = followed.getY();
                                        final int step = i * 32768;
                                        final int[] delta = { this.altTargetX - this.cursorX >> 8, this.altTargetY - this.cursorY >> 8 };
                                        final int length = FixedMath.vectorLength(delta);
                                        if (step >= length << 8) {
                                            this.cursorX = this.altTargetX;
                                            this.cursorY = this.altTargetY;
                                        }
                                        else {
                                            final int ratio = FixedMath.div(step, length);
                                            this.cursorX += FixedMath.mul(delta[0], ratio);
                                            this.cursorY += FixedMath.mul(delta[1], ratio);
                                        }
                                        if (this.lastCap < 0 || this.idleTimer != -1) {
                                            this.lastCap = this.player.getWeapon().range;
                                            if (this.lastCap > 0) {
                                                this.lastCap += 500;
                                                this.lastCap += FixedMath.sumOfSquares(this.player.getX() - followed.getX() >> 2, this.player.getY() - followed.getY() >> 2) >> 16;
                                                if (followed.isEnemy()) {
                                                    this.lastCap += ((ChaserUnit)followed).getAimDelay();
                                                }
                                            }
                                        }
                                        if (length >> 8 <= 10 && !this.player.hasTimer()) {
                                            boolean settle = true;
                                            if (this.player.getWeapon().range == -1 || this.player.getState() == 1 || (followed.isEnemy() && followed.isInCoverFrom(this.player.getX(), this.player.getY()))) {
                                                settle = false;
                                            }
                                            if (settle) {
                                                this.lastCap -= i;
                                                if (this.lastCap < 0) {
                                                    this.lastCap = 0;
                                                }
                                            }
                                            else {
                                                this.lastCap += i << 2;
                                                if (this.lastCap > this.currentCap) {
                                                    this.lastCap = this.currentCap;
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    this.hoverIndex = -1;
                                    this.lastCap = -1;
                                }
                            }
                            else {
                                this.lastCap = -1;
                                final byte facing = this.player.getDirection();
                                final int offsetX = BattleScreen.DIRECTION_OFFSETS[facing << 1];
                                final int offsetY = BattleScreen.DIRECTION_OFFSETS[(facing << 1) + 1];
                                this.altTargetX = this.player.getX() + this.player.getAimOffsetX() + FixedMath.mul(offsetX, 2621440);
                                this.altTargetY = this.player.getY() + this.player.getAimOffsetY() + FixedMath.mul(offsetY, 2621440);
                                this.cursorX = this.altTargetX;
                                this.cursorY = this.altTargetY;
                            }
                        }
                    }
                    this.player.updatePlayer(i);
                }
                this.idleTimer -= i;
                if (this.idleTimer < 0) {
                    this.idleTimer = -1;
                }
                if (this.hitTimer != -1) {
                    int flags = 32;
                    this.hitTimer -= i;
                    if (this.hitTimer < 0) {
                        this.blockTimer = 1500;
                        this.hitTimer = -1;
                        flags = 127;
                    }
                    this.addFlags((byte)flags);
                }
                if (this.blockTimer != -1) {
                    this.blockTimer -= i;
                    if (this.blockTimer < 0) {
                        int flags = 32;
                        if (this.bonusA != -1 || this.bonusB != -1) {
                            flags = 56;
                        }
                        this.blockTimer = -1;
                        this.bonusA = -1;
                        this.bonusB = -1;
                        this.resources.deactivate(this.cooldownIconIndex);
                        this.cooldownIconIndex = -1;
                        this.addFlags((byte)flags);
                    }
                }
                if ((this.strikeY >> 16) + 50 > 0) {
                    this.strikeY -= i * 10000;
                }
                if (this.dragX >= 0) {
                    if (this.focus == null) {
                        this.dragX -= i;
                    }
                    if (this.dragX < 0) {
                        final int spawned = this.spawnActor(-21, this.cameraTargetX, this.cameraTargetY);
                        final Actor2 strike = this.enemies2[spawned];
                        this.strikeX = this.cameraTargetX;
                        this.strikeY = this.cameraTargetY + (((Displayable)this.engine).getHeight() << 16);
                        this.setFocusActor(strike);
                    }
                }
                else if (this.bossTimer >= 0 && this.focus == null) {
                    this.bossTimer -= i;
                }
                if (this.attackCooldown >= 0) {
                    this.attackCooldown -= i;
                }
                if (this.countdown >= 0) {
                    this.countdown -= i;
                    if (this.countdown < 0) {
                        this.ammoLimit = 3;
                        this.addFlags((byte)16);
                    }
                    this.addFlags((byte)32);
                }

                this.updateEffects(i);
                boolean safe = true;
                for (int n53 = 0; n53 < this.enemies.length; ++n53) {
                    final ChaserUnit unit = this.enemies[n53];
                    if (unit.isActive() && !unit.isDead()) {
                        if (this.phase == 5) {
                            unit.updateUnitPaused(i);
                        }
                        else {
                            unit.updateUnit(i);
                        }
                        if (safe && !unit.isPickup() && !unit.isDyingOrDead() && unit.isEnemy() && unit.canReachTarget() && unit.getTarget() == this.player) {
                            final int unitX = unit.getX();
                            final int unitY = unit.getY();
                            if (!isLineBlocked(this.player.getX(), this.player.getY(), unitX, unitY, unit)) {
                                safe = (safe && this.player.isInCoverFrom(unitX, unitY));
                            }
                        }
                    }
                }
                this.alarmActive = !safe;
                for (int n54 = 0; n54 < this.enemies2.length; ++n54) {
                    final Actor2 object = this.enemies2[n54];
                    if (object.isActive()) {
                        if (this.phase == 5) {
                            object.updateObjectPaused(i);
                        }
                        else {
                            object.updateObject(i);
                            if (!this.player.isPickup() && !this.player.isDyingOrDead()) {
                                if (object.isPickup() && object.canAct() && this.player.touches(object)) {
                                    final Actor2 picked = this.enemies2[n54];
                                    final int type = picked.getKind();
                                    if (this.engine.dialogsEnabled()) {
                                        int dialog = -1;
                                        final int level = this.engine.getLevel();
                                        switch (type) {
                                            case -12: {
                                                if (level == 0 && !this.achievedA) {
                                                    dialog = 190;
                                                    this.achievedA = true;
                                                }
                                                break;
                                            }
                                            case -11: {
                                                if (level == 1 && !this.achievedF) {
                                                    dialog = 195;
                                                    this.achievedF = true;
                                                }
                                                break;
                                            }
                                            case -10: {
                                                if (level == 0 && !this.achievedB) {
                                                    dialog = 194;
                                                    this.achievedB = true;
                                                }
                                                break;
                                            }
                                            case -9: {
                                                if (level == 4 && !this.achievedD) {
                                                    dialog = 192;
                                                    this.achievedD = true;
                                                }
                                                break;
                                            }
                                            case -8: {
                                                if (level == 2 && !this.achievedE) {
                                                    dialog = 193;
                                                    this.achievedE = true;
                                                }
                                                break;
                                            }
                                            case -7: {
                                                if (level == 1 && !this.achievedC) {
                                                    dialog = 191;
                                                    this.achievedC = true;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        if (dialog >= 0) {
                                            this.showDialog(dialog);
                                        }
                                    }
                                    int before = 0;
                                    if (type == -10) {
                                        before = this.engine.getWeapon(4).getEnd();
                                    }
                                    else if (type == -11) {
                                        before = this.engine.getWeapon(5).getEnd();
                                    }
                                    this.player.collect(type);
                                    if (type == -10) {
                                        this.bonusA = this.engine.getWeapon(4).getEnd() - before;
                                    }
                                    else if (type == -11) {
                                        this.bonusB = this.engine.getWeapon(5).getEnd() - before;
                                    }
                                    final TileMap map = this.levelData.getSprite(this.cameraOriginX);
                                    final int screenX = map.getViewX();
                                    final int screenY = map.getViewY();
                                    final int scrollX = map.getScrollX();
                                    final int scrollY = map.getScrollY();
                                    this.cooldownIconIndex = this.enemies2[n54].getSprite().getAnimId();
                                    this.resources.spawnSprite(this.cooldownIconIndex, true, true);
                                    this.pickupX = screenX + (picked.getX() >> 16) - (scrollX >> 16);
                                    this.pickupY = screenY + (picked.getY() >> 16) - (scrollY >> 16);
                                    this.hitTimer = 400;
                                    this.blockTimer = -1;
                                    picked.deactivate();
                                }
                                else if (object.isMine() && object.canAct()) {
                                    if (this.player.overlapsRect((object.getX() >> 16) - 4, object.getY() >> 16, 8, 8)) {
                                        this.player.setState(5);
                                        object.setState(1);
                                    }
                                }
                                else if (object.isProjectile() && object.isHarmful() && this.player.touches(object)) {
                                    this.player.setState(5);
                                    object.setState(1);
                                }
                            }
                        }
                    }
                }
                if (this.flagA) {
                    this.flagA = false;
                    if (this.isInMission() || this.phase == 5) {
                        final TileMap map = this.levelData.getSprite(this.cameraOriginX);
                        final short objectiveKind = map.getSprites()[this.stageIndex * 11 + 6];
                        final short objectiveArg = map.getSprites()[this.stageIndex * 11 + 7];
                        switch (objectiveKind) {
                            case 1: {
                                final int unitIndex;
                                if ((unitIndex = this.findUnitById(objectiveArg)) != -1) {
                                    if (this.enemies[unitIndex].isDyingOrDead()) {
                                        this.completeObjective();
                                    }
                                    break;
                                }
                                final int objectIndex;
                                if ((objectIndex = this.findProjectileById(objectiveArg)) != -1) {
                                    if (this.enemies2[objectIndex].isDyingOrDead()) {
                                        this.completeObjective();
                                    }
                                    break;
                                }
                                this.completeObjective();
                                break;
                            }
                            case 2: {
                                if (this.countA >= objectiveArg) {
                                    this.completeObjective();
                                }
                                break;
                            }
                            case 3: {
                                final short[] data = this.levelData.getSprite(this.cameraOriginX).getSprites();
                                final int base = this.stageIndex * 11;
                                final short areaX = data[base];
                                final short areaWidth = data[base + 2];
                                final short areaY = data[base + 1];
                                final short areaHeight = data[base + 3];
                                boolean cleared = true;
                                for (int n65 = 0; n65 < this.enemies.length; ++n65) {
                                    final ChaserUnit unit = this.enemies[n65];
                                    if ((unit.isEnemy() || unit.isAlly()) && unit.isActive() && !unit.isDyingOrDead() && unit.inBounds(areaX, areaY, areaWidth, areaHeight)) {
                                        cleared = false;
                                        break;
                                    }
                                }
                                if (cleared) {
                                    this.completeObjective();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if ((this.phase != 3 && this.phase != 5 && this.phase != 12 && this.phase != 13) || !this.player.isDyingOrDead()) {
                    if (this.phase == 6) {
                        if (this.elapsed > 2500) {
                            this.setState(7);
                            return;
                        }
                        return;
                    }
                    if (this.phase == 7 && this.engine.isAnyKeyPressed()) {
                        this.checkMissionEnd();
                    }
                    return;
                }
                if (this.phase == 12) {
                    this.releaseGrab();
                }
                else if (this.phase == 13) {
                    this.endFling();
                }
                this.setFocusActor((Actor)null);
                this.setState(6);
                return;
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

	final boolean collidesWithActor(int x, int y, int w, int h) {
		for (int i = 0; i < this.enemies.length; i++) {
			ChaserUnit unit = this.enemies[i];
			if (unit.isActive() && unit.isActive() && !unit.isPickup()
					&& unit.inBounds(x, y, w, h)) {
				return true;
			}
		}
		return false;
	}

	final boolean collidesWithEnemy(int x, int y, int w, int h) {
		for (int i = 0; i < this.enemies2.length; i++) {
			if (this.enemies2[i].isActive() && this.enemies2[i].isActive()
					&& !this.enemies2[i].isPickup()
					&& this.enemies2[i].inBounds(x, y, w, h)) {
				return true;
			}
		}
		return false;
	}

	private void applyCamera() {
		TileMap map = this.levelData.getSprite(this.cameraOriginX);
		computeCamera();
		map.setScrollX(this.cameraX);
		map.setScrollY(this.cameraY);
	}

	private void computeCamera() {
		TileMap map = this.levelData.getSprite(this.cameraOriginX);
		int screenCols = map.getViewWidth();
		int screenRows = map.getViewHeight();
		Actor anchor = getSelected();
		if ((this.phase == 5) && (this.focus != null)) {
			this.cameraX = (this.focus.getX() - (screenCols << 15));
			this.cameraY = (this.focus.getY() - (screenRows << 15) - (
					this.focus.getLift() << 15));
		} else if ((this.phase != 12) && (this.phase != 13) && (
				this.player.getWeapon().origin != 2)) {
			if ((this.player.isDying()) || (this.player.isDead())) {
				this.cameraX = (this.player.getX()
						- (screenCols << 15));
				this.cameraY = (this.player.getY()
						- (screenRows << 15));
			} else if (anchor != null) {
				int ax = anchor.getX();
				int ay = anchor.getY();
				int px = this.player.getX();
				int py = this.player.getY();
				this.cameraX = ((px + ax >> 1)
						- (screenCols << 15));
				this.cameraY = ((py + ay >> 1)
						- (screenRows << 15));
			} else if (this.player.getFacing() == 0) {
				this.cameraX = (this.player.getX()
						- (screenCols >> 2 << 16));
				this.cameraY = (this.player.getY()
						- (screenRows << 15));
			} else if (this.player.getFacing() == 1) {
				this.cameraX = (this.player.getX()
						- (screenCols >> 2 << 16));
				this.cameraY = (this.player.getY()
						- (screenRows >> 2 << 16));
			} else if (this.player.getFacing() == 2) {
				this.cameraX = (this.player.getX()
						- (screenCols << 15));
				this.cameraY = (this.player.getY()
						- (screenRows >> 2 << 16));
			} else if (this.player.getFacing() == 3) {
				this.cameraX = (this.player.getX()
						- ((screenCols >> 2) * 3 << 16));
				this.cameraY = (this.player.getY()
						- (screenRows >> 2 << 16));
			} else if (this.player.getFacing() == 4) {
				this.cameraX = (this.player.getX()
						- ((screenCols >> 2) * 3 << 16));
				this.cameraY = (this.player.getY()
						- (screenRows << 15));
			} else if (this.player.getFacing() == 5) {
				this.cameraX = (this.player.getX()
						- ((screenCols >> 2) * 3 << 16));
				this.cameraY = (this.player.getY()
						- ((screenRows >> 2) * 3 << 16));
			} else if (this.player.getFacing() == 6) {
				this.cameraX = (this.player.getX()
						- (screenCols << 15));
				this.cameraY = (this.player.getY()
						- ((screenRows >> 2) * 3 << 16));
			} else if (this.player.getFacing() == 7) {
				this.cameraX = (this.player.getX()
						- (screenCols >> 2 << 16));
				this.cameraY = (this.player.getY()
						- ((screenRows >> 2) * 3 << 16));
			}
		} else {
			this.cameraX = (this.cursorX
					- (screenCols << 15));
			this.cameraY = (this.cursorY
					- (screenRows << 15));
			Scroller scr = this.player.getWeapon();
			if (scr.origin == 2) {
				this.cameraX += this.offsetX;
				this.cameraY += this.offsetY;
			}
		}
		if ((this.phase != 5) && (this.focus != null)) {
			this.cameraY -= (this.player.getLift() << 15);
		}
		// clamp to the bounds of the current area (11 shorts per area)
		short[] tiles = map.getSprites();
		int base = this.stageIndex * 11;
		if (this.cameraX >> 16 < tiles[base]) {
			this.cameraX = (tiles[base] << 16);
		}
		if (this.cameraY >> 16 < tiles[(base + 1)]) {
			this.cameraY = (tiles[(base + 1)] << 16);
		}
		if (
				(this.cameraX >> 16) + map.getViewWidth() > tiles[(base + 2)]) {
			this.cameraX = (tiles[(base + 2)]
					- map.getViewWidth() << 16);
		}
		if (
				(this.cameraY >> 16) + map.getViewHeight() > tiles[(base + 3)]) {
			this.cameraY = (tiles[(base + 3)]
					- map.getViewHeight() << 16);
		}
		if (this.cameraX >> 16 < 0) {
			this.cameraX = 0;
		}
		if (this.cameraY >> 16 < 0) {
			this.cameraY = 0;
		}
		int mapW = map.getWidth();
		int mapH = map.getHeight();
		int mapPixW = mapW << 4;
		int mapPixH = mapH << 4;
		if (
				(this.cameraX >> 16) + map.getViewWidth() > mapPixW) {
			this.cameraX = (tiles[(base + 2)]
					- mapPixW << 16);
		}
		if (
				(this.cameraY >> 16) + map.getViewHeight() > mapPixH) {
			this.cameraY = (tiles[(base + 3)]
					- mapPixH << 16);
		}
	}

	final void onKey(int keyCode, int gameAction) {
		this.actionQueued = (keyCode & 0x1020) != 0;
		if (this.phase == 11) {
			return;
		}
		if (this.paused) {
			switch (this.idleAnim) {
			case 0:
				if (((keyCode & 0x80000) != 0) || (gameAction == 3)) {
					this.engine.clearKeys(524288);
					this.engine.playClick();
					setMenuState((byte) 5);
				}
				if ((keyCode & 0x2004) != 0) {
					this.engine.clearKeys(8196);
					int len = this.heroFrames.length;
					this.idleFrame = ((byte) ((this.idleFrame + len - 1) % len));
				}
				if ((keyCode & 0x4100) != 0) {
					this.engine.clearKeys(16640);
					int len = this.heroFrames.length;
					this.idleFrame = ((byte) ((this.idleFrame + 1) % len));
				}
				if (
						((keyCode & 0x1020) != 0) || (gameAction == 6)) {
					this.engine.clearKeys(4128);
					this.engine.playClick();
					switch (this.heroFrames[this.idleFrame]) {
					case 29:
						setMenuState((byte) 1);
						break;
					case 30:
						setMenuState((byte) 2);
						break;
					case 53:
						setMenuState((byte) 5);
						break;
					case 54:
						setMenuState((byte) 3);
						break;
					case 55:
						setMenuState((byte) 4);
						break;
					default:
						return;
					}
					this.engine.getSound().play(7);
				}
				break;
			case 1:
			case 2:
				int v0 = this.engine.selectedItem();
				this.engine.handleTextKeys(keyCode, gameAction);
				if (this.engine.selectedItem() == -1) {
					setMenuState((byte) 0);
				} else if (v0 != this.engine.selectedItem()) {
					addFlags((byte) 1);
				}
				break;
			case 3:
			case 4:
				if (((keyCode & 0x80000) != 0) || (gameAction == 10)) {
					this.engine.clearKeys(524288);
					this.engine.playClick();
					setMenuState((byte) 0);
					this.engine.getSound().play(7);
				}
				if (gameAction == 9) {
					this.engine.playClick();
					switch (this.idleAnim) {
					case 3:
						setMenuState((byte) 5);
						resetSprites(true, true);
						this.stageIndex = 0;
						loadLevel(true);
						this.engine.getSound().play(7);
						return;
					case 4:
						setMenuState((byte) 5);
						this.engine.menuState = 1;
						resetPause(0);
						this.engine.getSound().play(7);
						return;
					}
					this.engine.getSound().play(7);
				}
				break;
			}
			return;
		}
		int n;
		switch (this.phase) {
		case 5:
		case 6:
		case 7:
			return;
		case 13:
		case 3:
		case 12:
			n = 0;
			if (keyCode != 0) {
				if ((keyCode & keyMasks[this.comboIndex]) != 0) {
					this.engine.clearKeys(keyMasks[this.comboIndex]);
					if (
							++this.comboIndex >= 12) {
						this.comboIndex = 0;
						n = 1;
					}
				} else {
					this.comboIndex = 0;
				}
			}
			if (n != 0) {
				setState(15);
				return;
			}
			if ((gameAction != 1) && ((keyCode & 0x80000) == 0)) {
				if (gameAction == 14) {
					this.engine.playClick();
					if (this.phase == 13) {
						endFling();
					} else if (this.phase == 12) {
						releaseGrab();
					}
					break;
				}
				if (gameAction == 13) {
					this.engine.playClick();
					if (!this.player.isObjective()
							&& (this.player.getState() != 3)
							&& (this.player.getState() != 2)
							&& (this.player.getState() != 4)) {
						this.queuedAction = -1;
						this.actionQueued = false;
						if (this.player.getWeapon().origin == 2) {
							this.targetIndex = -1;
							this.retarget = true;
						}
						this.player.selectNextSlot();
						if (this.player.getWeapon().origin == 2) {
							this.player.setState(0);
						}
						addFlags((byte) 56);
					}
					break;
				}
				if (this.player.isDead()) {
					break;
				}
				if (this.player.isDying()) {
					break;
				}
				this.now = System.currentTimeMillis();
				this.leftDown = false;
				this.rightDown = false;
				this.upDown = false;
				this.downDown = false;
				this.actionPressed = false;
				this.actionMode = 0;
				if ((this.phase == 12) || (this.phase == 13)) {
					if ((keyCode & 0x1020) != 0) {
						this.actionPressed = true;
						if (this.phase == 12) {
							this.engine.clearKeys(4128);
						}
						return;
					}
				}
				if (!this.player.isObjective()) {
					if ((this.phase == 3)
							&& (this.now
									- this.lastInputTime > (
									this.player.getWeapon()).pageEnd)) {
						if (this.comboStep == -1) {
							n = 0;
							if ((keyCode & 0x1020) == 0) {
								this.comboStep = 0;
							}
						} else if (
								(!canChain())
										&& ((keyCode & 0x1020) == 0)) {
							n = 0;
						} else {
							n = 1;
						}
						if (n != 0) {
							this.actionPressed = true;
							if (
									(this.player.getWeapon()).anchor == -1) {
								if (
										this.now
												- this.lastInputTime < (this.player.getWeapon()).pageEnd) {
									this.comboStep += 1;
								}
								this.engine.clearKeys(4128);
							} else if (
									this.now
											- this.lastInputTime < 300L) {
								if (this.comboStep == 0) {
									this.comboStep = 1;
								}
							} else {
								this.chargeTime = 0;
								this.comboStep = 3;
							}
						}
					}
				}
				if ((this.player.getState() != 3)
						&& (this.player.getState() != 4)
						&& (this.player.getState() != 2)) {
					if ((keyCode & 0x8092) != 0) {
						this.leftDown = true;
						this.rightDown = false;
						this.actionMode = 1;
						if (
								!this.leftHeld) {
							this.leftPressTime = this.now;
							this.leftHeld = true;
						} else if (this.now
								- this.leftPressTime > 300L) {
							this.actionMode = 2;
						}
					} else {
						if (
								(this.leftHeld)
										&& (this.now
												- this.leftPressTime <= 300L)) {
							this.leftDown = true;
							this.rightDown = false;
							this.actionMode = 3;
						}
						this.leftHeld = false;
					}
					if ((keyCode & 0x10248) != 0) {
						if (
								this.leftDown) {
							this.leftDown = false;
							this.rightDown = false;
						} else {
							this.leftDown = false;
							this.rightDown = true;
							this.actionMode = 1;
							if (
									!this.rightHeld) {
								this.rightPressTime = this.now;
								this.rightHeld = true;
							} else if (this.now
									- this.rightPressTime > 300L) {
								this.actionMode = 2;
							}
						}
					} else {
						if ((this.rightHeld)
								&& (
										this.now
												- this.rightPressTime <= 300L)) {
							this.leftDown = false;
							this.rightDown = true;
							this.actionMode = 3;
						}
						this.rightHeld = false;
					}
					if ((keyCode & 0x200e) != 0) {
						this.upDown = true;
						this.downDown = false;
						this.actionMode = 1;
						if (!this.upHeld) {
							this.upPressTime = this.now;
							this.upHeld = true;
						} else if (this.now
								- this.upPressTime > 300L) {
							this.actionMode = 2;
						}
					} else {
						if ((this.upHeld)
								&& (
										this.now
												- this.upPressTime <= 300L)) {
							this.upDown = true;
							this.downDown = false;
							this.actionMode = 3;
						}
						this.upHeld = false;
					}
					if ((keyCode & 0x4380) != 0) {
						if (this.upDown) {
							this.upDown = false;
							this.downDown = false;
						} else {
							this.upDown = false;
							this.downDown = true;
							this.actionMode = 1;
							if (
									!this.downHeld) {
								this.downPressTime = this.now;
								this.downHeld = true;
							} else if (this.now
									- this.downPressTime > 300L) {
								this.actionMode = 2;
							}
						}
					} else {
						if ((this.downHeld)
								&& (
										this.now
												- this.downPressTime <= 300L)) {
							this.upDown = false;
							this.downDown = true;
							this.actionMode = 3;
						}
						this.downHeld = false;
					}
					if (
							((this.leftDown) && (this.rightDown))
									|| ((this.upDown) && (this.downDown))) {
						this.leftDown = false;
						this.rightDown = false;
						this.upDown = false;
						this.downDown = false;
					}
					int idx = this.leftDown ? 1 : 0;
					if (this.downDown) {
						idx += 2;
					}
					if (this.rightDown) {
						idx += 4;
					}
					if (this.upDown) {
						idx += 8;
					}
					if (idx != 0) {
						this.animIndex = flagToAnim[idx];
					}
				}
			} else {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				setMenuState((byte) 0);
			}
			break;
		case 1:
			if (((keyCode & 0x8010) != 0) && (this.pageFirst != 0)) {
				this.engine.clearKeys(557072);
				this.engine.playClick();
				this.pageFirst += -1;
				this.pageTexts[2] = GameContext.numberText(this.pageFirst + 1);
			}
			if (((keyCode & 0x10040) != 0)
					&& (this.pageFirst < this.pageCount - 1)) {
				this.engine.clearKeys(69728);
				this.engine.playClick();
				this.pageFirst += 1;
				this.pageTexts[2] = GameContext.numberText(this.pageFirst + 1);
			}
			if (this.pageCursor == 9) {
				if ((gameAction == 3) || ((keyCode & 0x80000) != 0)) {
					this.engine.getSound().stopCurrent();
					this.engine.clearKeys(524288);
					this.engine.playClick();
					resetPause(0);
				}
				if (
						(gameAction == 2) || ((keyCode & 0x1020) != 0)) {
					this.engine.clearKeys(4128);
					this.engine.playClick();
					this.engine.getSound().stopCurrent();
					this.engine.getSound().releasePlayer(11);
					loadLevel(false);
				}
			}
			break;
		case 4:
			if (((keyCode & 0x81020) != 0) || (gameAction == 4)) {
				this.engine.playClick();
				this.engine.clearKeys(4128);
				setState(3);
			}
			break;
		case 8:
			if (((keyCode & 0x1020) != 0) || (gameAction == 9)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				this.engine.getSound().stopPlayer(13);
				this.engine.getSound().releasePlayer(13);
				resetSprites(false, true);
				loadLevel(true);
			} else if ((gameAction == 10)
					|| ((keyCode & 0x80000) != 0)) {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				this.engine.getSound().stopPlayer(13);
				this.engine.getSound().releasePlayer(13);
				resetPause(0);
			}
			break;
		case 9:
			if ((gameAction == 4) || ((keyCode & 0x81020) != 0)) {
				this.engine.clearKeys(528416);
				this.engine.playClick();
				this.engine.getSound().stopPlayer(9);
				this.engine.getSound().releasePlayer(9);
				GameContext.scrollPos = 0;
				if (this.engine.getLevel() == 0) {
					setState(10);
				} else {
					resetPause(0);
				}
			}
			break;
		case 10:
			if ((gameAction == 4) || ((keyCode & 0x81020) != 0)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				resetPause(0);
			}
			break;
		case 15:
			if ((keyCode & 0x81001) != 0) {
				this.engine.clearKeys(528385);
				setState(3);
			}
			if ((keyCode & 0x2) != 0) {
				this.engine.clearKeys(2);
				setState(6);
			}
			if ((keyCode & 0x4) != 0) {
				this.engine.clearKeys(4);
				this.player.takeDamage(this.player.getHealth()
						<< 1, 0, null);
				setState(3);
			}
			if ((keyCode & 0x8) != 0) {
				this.engine.clearKeys(8);
				this.engine.invincible = (!this.engine.invincible);
			}
			if ((keyCode & 0x10) != 0) {
				this.engine.clearKeys(16);
				this.player.addItem(4);
				this.player.addItem(4);
				this.player.addItem(4);
				this.player.addItem(4);
				setState(3);
			}
			if ((keyCode & 0x20) != 0) {
				this.engine.clearKeys(32);
				this.player.addItem(1);
				setState(3);
			}
			if ((keyCode & 0x40) != 0) {
				this.engine.clearKeys(64);
				this.player.addItem(2);
				setState(3);
			}
			if ((keyCode & 0x80) != 0) {
				this.engine.clearKeys(128);
				this.player.addItem(3);
				setState(3);
			}
			if ((keyCode & 0x100) != 0) {
				this.engine.clearKeys(256);
				this.player.addItem(5);
				setState(3);
			}
			if ((keyCode & 0x200) != 0) {
				this.engine.clearKeys(512);
				this.engine.showInfo = (!this.engine.showInfo);
			}
			break;
		case 2:
			if (
					((keyCode & 0x80000) != 0) || (gameAction == 11)) {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				checkLevelEnd();
				return;
			}
			if (
					((keyCode & 0x1020) != 0)
							|| (gameAction == 2)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				if (this.bgm.isSegmentElapsed()) {
					this.bgm.resetSpeed(1);
					this.bgm.advanceSegment();
					this.player.setState(
							this.bgm
									.currentSegment().getAction());
					this.engine.setSoftKeys(11, 0);
					addFlags((byte) 1);
				}
			}
			break;
		}
	}

	private void setState(int newState) {
		if (newState == this.phase) {
			return;
		}
		switch (newState) {
		case 3:
			this.engine.refresh();
			this.engine.setSoftKeys(13, 1);
			addFlags((byte) 1);
			this.direction = Byte.MAX_VALUE;
			if (this.debug) {
				startFadeOut();
			}
			break;
		case 8:
			this.engine.setSoftKeys(10, 9);
			this.engine.getSound().stopCurrent();
			this.engine.getSound().loadPlayer(13, 0);
			this.engine.getSound().play(13);
			addFlags((byte) 1);
			break;
		case 9:
			if (this.stashedE + (this.coins << 2) == 0) {
				this.winRate = 100;
			} else {
				this.winRate = 100 * this.stashedE / (this.stashedE
						+ (this.coins << 2));
			}
			this.engine.recordStats(this.gold, this.bonus,
					this.lives,
					this.experience);
			this.engine.layoutText(
					this.winRate,
					this.battles, this.maxBattles);
			int secs = this.elapsedTotal / 1000;
			int mins = secs / 60;
			int secRem = secs % 60;
			this.labelTexts[0] = GameContext.numberText(
					this.gold);
			this.labelTexts[1] = GameContext.numberText(
					this.engine.highScore());
			this.labelTexts[2] = GameContext.numberText(
					this.stashedE);
			this.labelTexts[3] = GameContext.numberText(
					this.coins);
			this.labelTexts[4] = GameContext.toBytes(
					new StringBuffer().append(this.battles).append("/").append(this.maxBattles)
							.toString());
			this.labelTexts[5] = GameContext.toBytes(
					new StringBuffer().append(mins).append(":").append(secRem < 10 ? "0" : "")
							.append(secRem)
							.toString());
			this.labelTexts[6] = GameContext.numberText(
					this.winRate);
			this.engine.getSound().stopCurrent();
			this.engine.getSound().loadPlayer(9, 0);
			this.engine.getSound().play(9);
			this.engine.setSoftKeys(0, 4);
			addFlags((byte) 1);
			break;
		case 10:
			this.engine.setMessage(198,
					this.engine.getFont(2),
					((Displayable) this.engine).getWidth() - 2);
			this.engine.getSound().stopCurrent();
			this.engine.getSound().loadPlayer(12, 0);
			this.engine.getSound().play(12);
			this.engine.setSoftKeys(0, 4);
			addFlags((byte) 1);
			break;
		case 11:
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
			this.engine.changeScene(this.returnScreen);
			break;
		case 14:
			this.engine.saveProgress();
			this.engine.setSoftKeys(11, 0);
			addFlags((byte) 1);
			break;
		case 12:
		case 13:
			this.engine.setSoftKeys(14, 1);
			addFlags((byte) 1);
			break;
		case 2:
			this.engine.setSoftKeys(11, 0);
			addFlags((byte) 1);
			break;
		case 1:
			int txt = levelTable[this.engine.getLevel()][4];
			this.engine.setMessage(
					txt,
					this.engine.getFont(3),
					((Displayable) this.engine).getWidth() - 50);
			this.rowsPerPage = ((byte) ((this.listHeight - 18) / 12));
			this.pageCount = ((byte) ((this.engine.getLineCount() - 1)
					/ this.rowsPerPage + 1));
			this.pageFirst = 0;
			this.gridOffset = 0;
			this.pageCursor = 0;
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
			break;
		case 4:
			this.engine.setSoftKeys(0, 4);
			addFlags((byte) 1);
			break;
		case 5:
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
			break;
		case 6:
			resetFlags();
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
			break;
		case 7:
			this.engine.saveProgress();
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
		}

		this.phase = ((byte) newState);
		this.elapsed = 0;
		this.engine.refresh();
	}

    private void resetPause(int value) {
        menuSelection = 0;
        setState(11);
    }

    private int findFreeUnit() {
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].isActive()) {
                return i;
            }
        }
        return -1;
    }

    final ChaserUnit spawnItem(int type, int x, int y, int targetX, int targetY) {
        int slot = findFreeUnit();
        if (slot < 0) {
            return null;
        }
        ChaserUnit enemy = enemies[slot];
        enemy.setup(type);
        enemy.setPosition(x, y);
        enemy.setStageMask(-1);
        enemy.setPathId(targetX);
        enemy.setTriggerId(targetY);
        enemy.loadStats(attrTable);
        TileMap tileMap = levelData.getSprite(cameraOriginX);
        enemy.setId(tileMap.getObjectCount() + tileMap.getPortalCount() + slot);
        if (enemy.canFight()) {
            addTarget(enemy);
        } else {
            removeTarget(enemy);
        }
        if (enemy.isSpecial()) {
            addThreat(enemy);
        } else {
            removeThreat(enemy);
        }
        if (enemy.isGuardType()) {
            bossCount++;
        }
        return enemy;
    }

    private int addTarget(Actor actor) {
        if (actor == null || !actor.isActive()) {
            return -1;
        }
        int i = 0;
        while (i < sprites.length && sprites[i] != null && sprites[i].isActive() && sprites[i] != actor) {
            ++i;
        }
        if (i != sprites.length) {
            sprites[i] = actor;
        }
        return i;
    }

    final void removeTarget(Actor actor) {
        if (actor == null) {
            return;
        }
        int i = 0;
        while (i < sprites.length) {
            if (sprites[i] == actor) {
                sprites[i] = null;
                if (hoverIndex == i) {
                    hoverIndex = -1;
                }
                break;
            }
            ++i;
        }
    }

    final int spawnDrop(int type, int x, int y) {
        int slot = findFreeProjectile();
        if (slot < 0) {
            return slot;
        }
        enemies2[slot].setPosition(x, y);
        enemies2[slot].reset(type);
        if (enemies2[slot].isActive()) {
            enemies2[slot].setStageMask(-1);
            enemies2[slot].setId(-1);
            enemies2[slot].startFollow(0, 0, 128679, 500, 40);
        }
        return slot;
    }

    private int findFreeProjectile() {
        for (int i = 0; i < enemies2.length; i++) {
            if (!enemies2[i].isActive()) {
                return i;
            }
        }
        return -1;
    }

    final void addThreat(Actor actor) {
        if (actor == null || !actor.isActive()) {
            return;
        }
        // lowest slot that already holds the actor or is free
        int slot = -1;
        for (int i = 19; i >= 0; --i) {
            if (particles[i] != actor && particles[i] != null && particles[i].isActive()) {
                continue;
            }
            slot = i;
        }
        if (slot != -1) {
            particles[slot] = actor;
        }
    }

    final void removeThreat(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (particles[i] == actor) {
                particles[i] = null;
            }
        }
    }

    // Returns the side of the first box containing the point that lies nearest to it
    // (1 right, 2 bottom, 3 left, 4 top), or 0 when no box contains the point.
    final int findBlockingSide(int x, int y, Actor excluded) {
        Actor blocker;
        for (int i = 0; i < particles.length; i++) {
            if ((blocker = particles[i]) == null || !blocker.isActive() || blocker == excluded) {
                continue;
            }
            int left;
            int right;
            int top;
            int bottom;
            if (x < (left = blocker.getX() + (blocker.getBoxX() << 16))
                    || x > (right = left + (blocker.getBoxW() << 16))
                    || y < (top = blocker.getY() + (blocker.getBoxY() << 16))
                    || y > (bottom = top + (blocker.getBoxH() << 16))) {
                continue;
            }
            int side = 3;
            int nearestDistance = x - left;
            int distance;
            if ((distance = right - x) < nearestDistance) {
                side = 1;
                nearestDistance = distance;
            }
            if ((distance = y - top) < nearestDistance) {
                side = 4;
                nearestDistance = distance;
            }
            if ((distance = bottom - y) < nearestDistance) {
                side = 2;
            }
            return side;
        }
        return 0;
    }

    // Tests the segment against every blocking box using region outcodes.
    final boolean isLineBlocked(int x1, int y1, int x2, int y2, Actor actor) {
        Actor actor2;
        for (int i = 0; i < particles.length; i++) {
            if ((actor2 = particles[i]) == null || !actor2.isActive() || actor2 == actor) {
                continue;
            }
            int left = actor2.getX() + (actor2.getBoxX() << 16);
            int right = left + (actor2.getBoxW() << 16);
            int top = actor2.getY() + (actor2.getBoxY() << 16);
            int bottom = top + (actor2.getBoxH() << 16);
            byte outcode1 = 0;
            byte outcode2 = 0;
            if (x1 < left) {
                outcode1 = 1;
            } else if (right < x1) {
                outcode1 = 2;
            }
            if (y1 < top) {
                outcode1 += 4;
            } else if (bottom < y1) {
                outcode1 += 8;
            }
            if (x2 < left) {
                outcode2 = 1;
            } else if (right < x2) {
                outcode2 = 2;
            }
            if (y2 < top) {
                outcode2 += 4;
            } else if (bottom < y2) {
                outcode2 += 8;
            }
            if ((outcode1 | outcode2) == 0) {
                return true;
            }
            if (outcode1 != outcode2) {
                if ((outcode1 & 12) == (outcode2 & 12)) {
                    if ((outcode1 & 12) == 0) {
                        return true;
                    }
                } else if ((outcode1 & 3) == (outcode2 & 3)) {
                    if ((outcode1 & 3) == 0) {
                        return true;
                    }
                } else if (x1 == x2) {
                    if (x1 >= left && right >= x1 && (y1 >= top || y2 >= top) && (bottom >= y1 || bottom >= y2)) {
                        return true;
                    }
                } else {
                    int slope = FixedMath.div(y2 - y1, x2 - x1);
                    int y0 = y1 - FixedMath.mul(slope, x1);

                    if ((outcode1 & 3) == 1 || (outcode2 & 3) == 1) {
                        int y = FixedMath.mul(slope, left) + y0;
                        if (top < y && y < bottom) {
                            return true;
                        }
                    }

                    if ((outcode1 & 3) == 2 || (outcode2 & 3) == 2) {
                        int y = FixedMath.mul(slope, right) + y0;
                        if (top < y && y < bottom) {
                            return true;
                        }
                    }

                    if ((outcode1 & 12) == 4 || (outcode2 & 12) == 4) {
                        int x = FixedMath.div(top - y0, slope);
                        if (left < x && x < right) {
                            return true;
                        }
                    }

                    if ((outcode1 & 12) == 8 || (outcode2 & 12) == 8) {
                        int x = FixedMath.div(bottom - y0, slope);
                        if (left < x && x < right) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    final int spawnActor(int type, int x, int y) {
        int slot = findFreeProjectile();
        if (slot < 0) {
            return slot;
        }
        Actor2 actor = enemies2[slot];
        actor.setPosition(x, y);
        actor.reset(type);
        actor.setStageMask(-1);
        actor.setId(-1);
        if (actor.canFight()) {
            addTarget(actor);
        } else {
            removeTarget(actor);
        }
        if (!actor.isObjective() && actor.getKind() != 50 && actor.getKind() != 32) {
            removeThreat(actor);
        } else {
            addThreat(actor);
        }
        return slot;
    }

    final void spawnSpecial(int kind) {
        int type;
        switch (kind) {
            case 1:
                type = -13;
                break;
            case 2:
                type = -14;
                break;
            case 3:
                type = -15;
                break;
            default:
                return;
        }
        int slot = findFreeProjectile();
        if (slot >= 0) {
            Actor2 actor = enemies2[slot];
            if (actor.canFight()) {
                addTarget(actor);
            } else {
                removeTarget(actor);
            }
            actor.setPosition(player.getX(), player.getY());
            actor.reset(type);
            actor.setStageMask(-1);
            actor.setId(-1);
            actor.setTimer(500);
            actor.startFollow(-3145, 0, 154415, 500, 20);
        }
    }

    private void loadLevel(boolean restart) {
        TileMap tileMap = levelData.getSprite(cameraOriginX);
        int objectCount = tileMap.getObjectCount();
        // each object row: id, x, y, target x, target y, wave mask
        short[] objects = tileMap.getObjects();
        for (int i = 0; i < objectCount; i++) {
            int offset = i * 6;
            short objectId = objects[offset];
            short objectMask = objects[offset + 5];
            boolean visible = (objectMask & 1 << stageIndex) != 0;
            if (!visible) {
                continue;
            }
            if (Actor.isEnemyKind(objectId) || Actor.isAllyKind(objectId)) {
                if (stageIndex <= 0 || restart
                        || (findUnitById(i) < 0 && (objectMask & 1 << stageIndex - 1) == 0)) {
                    int slot = findFreeUnit();
                    ChaserUnit enemy = enemies[slot];
                    enemy.setup(objectId);
                    enemy.setPosition(objects[offset + 1] << 16, objects[offset + 2] << 16);
                    enemy.setStageMask(objectMask);
                    enemy.setPathId(objects[offset + 3]);
                    enemy.setTriggerId(objects[offset + 4]);
                    enemy.setId(i);
                    enemy.loadStats(attrTable);
                }
                continue;
            }
            boolean isProp = objectId == 30 || objectId == 33 || objectId == 34 || objectId == 35
                    || objectId == 31 || objectId == 32 || objectId == 38 || objectId == 39
                    || objectId == 40 || objectId == -22 || objectId == -21 || objectId == 70
                    || objectId == 71 || objectId == 41 || objectId == 51 || objectId == 42
                    || objectId == 43 || objectId == 45 || objectId == 44 || objectId == 47
                    || objectId == 46 || objectId == 48 || objectId == 49 || objectId == 50
                    || objectId == 72 || objectId == 73;
            if (isProp && (!Actor.isWreckKind(objectId) || !restart)) {
                if (stageIndex <= 0 || restart
                        || (findProjectileById(i) < 0 && (objectMask & 1 << stageIndex - 1) == 0)) {
                    int slot = findFreeProjectile();
                    Actor2 actor2 = enemies2[slot];
                    actor2.setId(i);
                    actor2.setPosition(objects[offset + 1] << 16, objects[offset + 2] << 16);
                    actor2.setStageMask(objectMask);
                    actor2.setPathId(objects[offset + 3]);
                    actor2.setTriggerId(objects[offset + 4]);
                    actor2.reset(objectId);
                }
            } else if (Actor.isSummonerKind(objectId)) {
                int slot = -1;
                for (int j = 0; j < effects.length; j++) {
                    if (!effects[j].isActive()) {
                        slot = j;
                        break;
                    }
                }
                ChaserUnit effect = effects[slot];
                effect.setup(objectId);
                effect.setPosition(objects[offset + 1] << 16, objects[offset + 2] << 16);
                effect.setStageMask(objectMask);
                effect.setPathId(objects[offset + 3]);
                effect.setTriggerId(objects[offset + 4]);
                effect.setId(i);
                effect.loadStats(attrTable);
            }
        }
        short[] portals = tileMap.getPortals();
        for (int i = 0; i < tileMap.getPortalCount(); i++) {
            int offset = i << 2;
            short portalMask = portals[offset + 3];
            boolean visible = (portalMask & 1 << stageIndex) != 0;
            if (visible && findProjectileById(objectCount + i) < 0) {
                int slot = findFreeProjectile();
                Actor2 actor2 = enemies2[slot];
                actor2.setPosition(portals[offset + 1] << 16, portals[offset + 2] << 16);
                actor2.setStageMask(portalMask);
                actor2.reset(0);
                actor2.setId(objectCount + i);
                short animationId = portals[offset];
                actor2.getSprite().setAnimation(animationId, true, true);
                if (animationId != 501) {
                    int frames = engine.randomInt(0, 4);
                    for (int j = 0; j < frames; j++) {
                        actor2.getSprite().nextFrame();
                    }
                }
            }
        }
        int targetCount = 0;
        int threatCount = 0;
        bossCount = 0;
        for (int i = 0; i < enemies.length; i++) {
            ChaserUnit enemy = enemies[i];
            if (enemy.isActive()) {
                if (enemy.canFight()) {
                    sprites[targetCount++] = enemy;
                }
                if (enemy.isSpecial() && threatCount < particles.length) {
                    particles[threatCount++] = enemy;
                }
                if (enemy.isGuardType()) {
                    bossCount++;
                    cameraX3 = enemy.getX();
                    cursorY2 = enemy.getY();
                }
            }
        }
        for (int i = 0; i < enemies2.length; i++) {
            if (!enemies2[i].isActive()) {
                continue;
            }
            int state;
            if ((state = enemies2[i].getKind()) == 30 || state == 33 || state == 34 || state == 35
                    || state == 50) {
                sprites[targetCount++] = enemies2[i];
            }
            if ((state == 32 || state == 41 || state == 51 || state == 42 || state == 43
                    || state == 50) && threatCount < particles.length) {
                particles[threatCount++] = enemies2[i];
            }
        }
        while (targetCount < sprites.length) {
            sprites[targetCount++] = null;
        }
        while (threatCount < particles.length) {
            particles[threatCount++] = null;
        }
        cursorX = player.getX();
        cursorY = player.getY();
        altTargetX = cursorX;
        altTargetY = cursorY;
        countA = 0;
        short[] waves = tileMap.getSprites();
        int waveOffset = stageIndex * 11;
        short startX = waves[waveOffset + 4];
        short startY = waves[waveOffset + 5];
        if (startX != -1 && startY != -1) {
            player.setPosition(startX << 16, startY << 16);
        }
        if (stageIndex == 0 || restart) {
            bounceCount = 0;
            bounceOffset = 0;
            short[] triggers = levelData.getSprite(cameraOriginX).getTriggers();
            for (int i = 4; i < triggers.length; i += 7) {
                triggers[i] = 0;
            }
            resetFlags();
            player.resetState();
            engine.getWeapon(5).setBase(clearColor);
            engine.getWeapon(5).seek(0);
            dragX = -1;
            bossTimer = -1;
            cameraTargetX = 0;
            cameraTargetY = 0;
            countdown = -1;
            ammoLimit = -1;
            attackCooldown = -1;
            engine.getWeapon(4).seek(1);
        }
        if (stageIndex == 0) {
            savedTimer = 0;
            gold = 0;
            savedB = 0;
            lives = 0;
            savedC = 0;
            bonus = 0;
            savedX = 0;
            experience = 0;
            savedY = 0;
            elapsedTotal = 0;
            stashedE = 0;
            coins = 0;
            savedF = 0;
            battles = 0;
            multiplier = currentMode;
            player.setDirection((byte) levelTable[engine.getLevel()][6]);
            player.setDirection2(player.getDirection());
        } else if (restart) {
            gold = savedTimer;
            lives = savedB;
            bonus = savedC;
            experience = savedX;
            elapsedTotal = savedY;
            battles = savedF;
            multiplier = currentMode;
            player.restoreSlots();
            player.setPosition(cameraX2, cameraY3);
            player.setDirection2((byte) difficulty);
            player.setDirection((byte) difficulty);
            if (bossCount <= 0 && cameraX3 != -1 && cursorY2 != -1) {
                cursorType = cursorType == 18 ? 19 : 18;
                ChaserUnit enemy = spawnItem(cursorType, cameraX3, cursorY2, -1, -1);
                enemy.setDirection((byte) 6);
            }
        } else {
            savedTimer = gold;
            savedB = lives;
            savedC = bonus;
            savedX = experience;
            savedY = elapsedTotal;
            savedF = battles;
            currentMode = multiplier;
            player.saveSlots();
            cameraX2 = player.getX();
            cameraY3 = player.getY();
            difficulty = player.getDirection();
            if (bossCount <= 0) {
                cameraX3 = -1;
                cursorY2 = -1;
            }
        }
        if (stageIndex == 0 || restart) {
            applyCamera();
        }
        animIndex = player.getDirection();
        short menuId;
        if ((menuId = waves[stageIndex * 11 + 8]) >= 0) {
            int previous = stageIndex - 1;
            if (restart || previous < 0 || waves[previous * 11 + 9] < 0) {
                startFadeIn();
            }
            openMenu(menuId);
            return;
        }
        setState(3);
    }

    final int findUnitById(int layer) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                if (enemies[i].getId() == layer) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int findProjectileById(int layer) {
        for (int i = 0; i < enemies2.length; i++) {
            if (enemies2[i].isActive()) {
                if (enemies2[i].getId() == layer) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void resetSprites(boolean restart, boolean removeAll) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive() && (removeAll || (enemies[i].getStageMask() & 1 << stageIndex + 1) == 0)) {
                enemies[i].deactivate();
            }
        }
        if (removeAll) {
            chainId = -1;
        }
        int nextMask = 1 << stageIndex + 1;
        for (int i = 0; i < enemies2.length; i++) {
            if (enemies2[i].isActive()) {
                Actor2 enemy2 = enemies2[i];
                if (!removeAll && !restart && enemy2.isDead()) {
                    if (enemy2.getKind() == 33) {
                        enemy2.setKind((short) -19);
                    }
                    if (enemy2.getKind() == 30) {
                        enemy2.setKind((short) -18);
                    }
                }
                if ((removeAll || (enemies2[i].getStageMask() & nextMask) == 0)
                        && (restart || !Actor.isWreckKind(enemies2[i].getKind()))) {
                    enemies2[i].deactivate();
                }
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].isActive() && (removeAll || (effects[i].getStageMask() & nextMask) == 0)) {
                effects[i].deactivate();
            }
        }
    }

    final void completeObjective() {
        if (player.isDying() || player.isDead()) {
            return;
        }
        if (phase == 12) {
            releaseGrab();
        } else if (phase == 13) {
            endFling();
        }
        TileMap tileMap;
        short menuId;
        if ((menuId = (tileMap = levelData.getSprite(cameraOriginX)).getSprites()[stageIndex * 11 + 9]) >= 0) {
            startFadeIn();
            openMenu(menuId);
            if (stageIndex + 1 == tileMap.getSpriteCount()) {
                bgm.stop(false);
            }
        } else {
            advanceWave();
        }
    }

    private void advanceWave() {
        TileMap tileMap = levelData.getSprite(cameraOriginX);
        if (stageIndex + 1 == tileMap.getSpriteCount()) {
            if (phase == 2) {
                setState(14);
            } else {
                setState(6);
            }
            return;
        }
        resetSprites(false, false);
        stageIndex++;
        loadLevel(false);
    }

    // Picks the nearest target inside the aim cone, falling back to the one closest in angle.
    private void selectTarget(int originX, int originY, byte aimDirection, boolean skipCurrent) {
        int bestAngle = 411775;
        int bestDistance = Integer.MAX_VALUE;
        int angleIndex = -1;
        int nearestIndex = -1;
        int playerX = player.getX() >> 16;
        int playerY = player.getY() >> 16;
        if (phase == 2) {
            hoverIndex = -1;
            return;
        }
        Scroller slot = player.getWeapon();
        short slotId = slot.origin;
        if (slotId == 5) {
            hoverIndex = -1;
            return;
        }
        int aimAngle = aimDirection * 51472;
        for (int i = 0; i < sprites.length; i++) {
            Actor enemy;
            if ((enemy = sprites[i]) == null || !enemy.isActive() || enemy.isDying()
                    || enemy.isDead() || !enemy.isOnScreen()) {
                continue;
            }
            if (enemy.getKind() != 33 && !player.canSee(enemy)) {
                continue;
            }
            if (Math.abs(playerX - (enemy.getX() >> 16)) > 180
                    || Math.abs(playerY - (enemy.getY() >> 16)) > 180) {
                continue;
            }
            if (Actor.isStrikeTargetKind(enemy.getKind())
                    && !enemy.isNear(player, 4194304)) {
                continue;
            }
            if (skipCurrent && hoverIndex == i) {
                continue;
            }
            if (!enemy.isSpawnPoint() && player.isWalking()) {
                continue;
            }
            int angleDiff;
            if ((angleDiff = Math.abs(
                    aimAngle - FixedMath.atan2(enemy.getY() - originY, enemy.getX() - originX))) > 205887) {
                angleDiff = 411775 - angleDiff;
            }
            int distance = FixedMath.sumOfSquares(originX - enemy.getX() >> 8,
                    originY - enemy.getY() >> 8);
            if (angleDiff < 102943) {
                if (distance < bestDistance) {
                    if (nearestIndex < 0 || enemy.isSpawnPoint() || !sprites[nearestIndex].isSpawnPoint()) {
                        nearestIndex = i;
                        bestDistance = distance;
                    }
                }
                if (angleDiff < bestAngle) {
                    if (angleIndex >= 0 && !enemy.isSpawnPoint() && sprites[angleIndex].isSpawnPoint()) {
                        continue;
                    }
                    angleIndex = i;
                    bestAngle = angleDiff;
                }
            }
        }
        int selected;
        if (nearestIndex >= 0) {
            selected = nearestIndex;
        } else {
            selected = angleIndex;
        }
        Actor current = getSelected();
        if (selected >= 0) {
            lastCap = -1;
            hoverIndex = selected;
            return;
        }
        if (current != null) {
            int dx = Math.abs(playerX - (current.getX() >> 16));
            int dy = Math.abs(playerY - (current.getY() >> 16));
            if (dx > 180 || dy > 180 || !player.canSee(current)) {
                hoverIndex = -1;
                player.selectAnimation();
            }
        }
    }

    private void updateEffects(int elapsed) {
        switch (effectMode) {
            case 1:
                for (int i = 0; i < decorCount; i++) {
                    decorList[(i << 2) + 2] = (decorList[(i << 2) + 2] + elapsed * 384)
                            % (((Displayable) engine).getHeight() << 16);
                    decorList[(i << 2) + 3] += elapsed * 201;
                    if (decorList[(i << 2) + 3] > 411775) {
                        decorList[(i << 2) + 3] -= 411775;
                    }
                }
                break;
            case 3:
                overlayY -= elapsed * 80;
                if (overlayY < 0) {
                    overlayX = engine.getRandom().nextInt() % ((Displayable) engine).getWidth()
                            + (levelData.getSprite(cameraOriginX).getScrollX() >> 16);
                    if (overlayX < 0) {
                        overlayX = -overlayX;
                    }
                    overlayY = levelData.getSprite(cameraOriginX).getHeight()
                            * levelData.getSprite(cameraOriginX).getTileSize() << 8;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the piece of the line from (vx1, vy1) to (vx2, vy2) that lies between two random fractions of its length.
     */
    final void addQuad(int vx1, int vy1, int vx2, int vy2) {
        if (flagCount < (lineBuffer.length >> 2)) {
            // Start between 0.45 and 0.70 of the way, end between 0.60 and 0.85
            int p = engine.randomInt(0, 16383);
            int p1 = p + 29491;
            int p2 = p + 39321;
            lineBuffer[flagCount << 2]       = FixedMath.mul(vx1, 65536 - p1) + FixedMath.mul(vx2, p1);
            lineBuffer[(flagCount << 2) + 1] = FixedMath.mul(vy1, 65536 - p1) + FixedMath.mul(vy2, p1);
            lineBuffer[(flagCount << 2) + 2] = FixedMath.mul(vx1, 65536 - p2) + FixedMath.mul(vx2, p2);
            lineBuffer[(flagCount << 2) + 3] = FixedMath.mul(vy1, 65536 - p2) + FixedMath.mul(vy2, p2);
            flagCount++;
        }
    }

    // ─── Shooting ─────────────────────────────────────────────────────────────

    /**
     * Fires the current weapon toward the cursor, or toward the hover target, and applies its hits.
     */
    private void updateAutoAim() {
        int    bestDist  = 5000 * 50 * 10;
        int    bestIndex = -1;
        Random rnd       = engine.getRandom();

        Scroller weapon  = player.getWeapon();
        int    type  = weapon.origin;
        boolean homing = weapon.flag;
        int    halfArc = weapon.range * 205887 >> 7;  // range in 1/128 of pi
        int    dmg     = weapon.power;
        int    decay   = weapon.stepSize;
        int    cap     = weapon.target;

        comboStep--;
        int px = player.getX();
        int py = player.getY();
        int tx = cursorX;
        int ty = cursorY;
        if (hoverIndex >= 0) { tx = altTargetX; ty = altTargetY; }

        // Weapons with a secondary effect get a random spread that widens with charge time
        int angle = FixedMath.atan2(ty - py, tx - px);
        if (cap != -1) {
            int maxOfs;
            if (chargeTime <= 1500) {
                maxOfs = (2859 + 31455 * chargeTime / 1500);
            } else {
                maxOfs = (2859 + 31455);
            }
            angle += rnd.nextInt(maxOfs * 2) - maxOfs;
            if      (angle > 411775 / 2)  angle -= 411775;
            else if (angle < -411775 / 2) angle += 411775;
        }

        // ── Targets inside the weapon's arc ───────────────────────────────────
        boolean mirror = true;

        for (int i = 0; i < sprites.length; i++) {
            Actor e = sprites[i];
            if (e == null || !e.isActive() || e.isDying() || e.isDead()
                    || !e.isOnScreen() || e.getKind() == -3) continue;

            int ex = e.getX();
            int ey = e.getY();

            // Reject targets outside the weapon's arc
            int angToEnemy = FixedMath.atan2(ey - py, ex - px);
            int angDiff    = angToEnemy - angle;
            if (angDiff < 0) angDiff = -angDiff;
            if (angDiff > 411775 / 2) angDiff = 411775 - angDiff;
            if (angDiff > halfArc) continue;

            // Area weapons hit every target in the arc, damage falling off with distance
            if (homing) {
                int ddx = (px - ex) >> 16;
                int ddy = (py - ey) >> 16;
                int tdist = FixedMath.sqrt((ddx * ddx + ddy * ddy) << 8);
                tdist = dmg - (tdist >> 12) * decay;
                if (tdist <= 0) tdist = 1;
                attackTarget(e, tdist);
                mirror = false;
                continue;
            }
            // Squared distance in pixels; keep the nearest target
            int ddx = (px - ex) >> 16;
            int ddy = (py - ey) >> 16;
            int dist = ddx * ddx + ddy * ddy;
            if (dist < bestDist) {
                bestDist  = dist;
                bestIndex = i;
            }
        }

        // ── Single-target shot: damage falls off with distance to the target ──
        if (!homing && bestIndex >= 0) {
            Actor targetEnemy = sprites[bestIndex];
            int tdist = FixedMath.hypot((player.getX() - targetEnemy.getX()) >> 8, (player.getY() - targetEnemy.getY()) >> 8);
            tdist = tdist >> 8;
            int dt = dmg - (tdist * decay >> 1);
            if (dt <= 0) dt = 1;
            attackTarget(targetEnemy, dt);
            if (type == 0) {
                addQuad((px + player.getAimOffsetX()), (py) + player.getAimOffsetY(), (tx + player.getAimOffsetX()), (ty + player.getAimOffsetY()));
            }
            mirror = false;
        }

        // ── Impact marks ─────────────────────────────────────────────────────
        if (cap != -1) {
            // Lands at the aim point's distance along the spread angle
            int orbDist = FixedMath.hypot((tx - px) >> 8, (ty - py) >> 8) << 8;
            int fx = FixedMath.mul(orbDist, FixedMath.cos(angle));
            int fy = FixedMath.mul(orbDist, FixedMath.sin(angle));
            int spawnX = rnd.nextInt(0x100000) - 0x80000;
            int spawnY = rnd.nextInt(0x100000) - 0x80000;
            spawnActor(-1, (px + fx) + spawnX, (py + fy) + spawnY);
            addQuad((px + player.getAimOffsetX()), (py) + player.getAimOffsetY(), (px + fx) + spawnX, (py + fy) + spawnY);
        } else if (type == 1) {
            // Five impacts scattered up to 32 pixels around the aim point
            for (int i = 0; i != 5; i++) {
                int sx = rnd.nextInt(0x400000) - 0x200000;
                int sy = rnd.nextInt(0x400000) - 0x200000;
                spawnActor(-1, tx + sx, ty + sy);
            }
        } else if (mirror && type != 4) {
            // Missed shot: impact near the aim point; type 4 leaves none
            int sx = rnd.nextInt(0x200000) - 0x100000;
            int sy = rnd.nextInt(0x200000) - 0x100000;
            spawnActor(-1, tx + sx, ty + sy);
            addQuad((px + player.getAimOffsetX()), (py) + player.getAimOffsetY(), (tx), (ty));
        }

        // Drop the hover target once it is blocked or done
        Actor hover = getSelected();
        if (hover != null && (hover.isDead() || hover.isDying())) {
            hoverIndex = -1;
        }

        lastCap = -1;
    }

    /**
     * Hits {@code target} for {@code dmg} with the current weapon, or marks an impact where the shot is stopped.
     */
    private void attackTarget(Actor target, int dmg) {
        if (target == null || !target.isActive()) return;
        if (!target.isInCoverFrom(player.getX(), player.getY())) {
            TileMap map = levelData.getSprite(cameraOriginX);
            if (!player.canSee(target)) {
                int[] closestUnblockedPoint = new int[2];
                map.castCircle(closestUnblockedPoint, player.getX(), player.getY(), target.getX(), target.getY(), 0, 0, 1, 1, 4);
                spawnActor(-1, closestUnblockedPoint[0], closestUnblockedPoint[1]);
            } else
                target.takeDamage(dmg, player.getWeapon().origin == 1 ? 1 : 0, player);
        } else if (target.isGunner() && player.getWeapon().origin == 2)
                target.takeDamage(dmg, 0, player);
        else if(player.getWeapon().target == -1)
            spawnActor(-1, target.getX() + (engine.getRandom().nextInt(0x80000) - 0x40000),
                          target.getY() + (engine.getRandom().nextInt(0x80000) - 0x40000));
    }

    // ─── Letterbox ────────────────────────────────────────────────────────────

    /**
     * Starts the letterbox bars growing from nothing to 42 pixels.
     */
    private void startFadeIn() {
        cooldownB = 400;
        cooldownD = 42;
        cooldownC = 0;
        cooldownA = 0;
        debug    = true;
    }

    /**
     * Starts the letterbox bars shrinking from 42 pixels to nothing.
     */
    private void startFadeOut() {
        cooldownB = 400;
        cooldownD = 0;
        cooldownC = 42;
        cooldownA = 0;
        debug    = true;
    }

    /**
     * Advances the letterbox animation by {@code delta}; a finished shrink stops it.
     */
    private void advanceFade(int delta) {
        if (!debug) return;
        if (cooldownA >= cooldownB) return;
        cooldownA += delta;
        if (cooldownA >= cooldownB) {
            cooldownA = cooldownB;
            if (cooldownD == 0) {
                debug = false;
            }
        }
    }

    /**
     * Draws the black letterbox bars at the top and bottom of the screen.
     */
    private void drawLetterbox(Graphics g) {
        int intFrac     = FixedMath.div(cooldownA, cooldownB);
        int totalRange  = cooldownC - cooldownD;
        int radius      = intFrac * totalRange >> 16;
        int rx          = totalRange > 0 ? (totalRange - radius) : (-radius);
        g.setColor(0x000000);
        g.fillRect(0, 0, ((Displayable) engine).getWidth(), rx);  // full-width top bar
        g.fillRect(0, ((Displayable) engine).getHeight() - rx, ((Displayable) engine).getWidth(), rx);  // full-width bottom bar
    }

    /**
     * Appends one three-int entry to {@link #gridCells}; ignored once full.
     */
    final void addEffect(int ax, int ay, int az) {
        if (imageCount * 3 >= gridCells.length) return;
        int i = imageCount * 3;
        gridCells[i]     = ax;
        gridCells[i + 1] = ay;
        gridCells[i + 2] = az;
        imageCount++;
    }

    /**
     * Draws the background effect layer: wrapping sprites (mode 1) or a mirrored scrolling image (mode 3).
     */
    private void drawLayers(Graphics g) {
        ShapeSet spr = engine.getShapes();
        TileMap map = levelData.getSprite(cameraOriginX);

        int cx = map.getScrollX() >> 16;
        int cy = map.getScrollY() >> 16;
        int sw = ((Displayable) engine).getWidth();
        int sh = ((Displayable) engine).getHeight();

        switch (effectMode) {

            case 1:
                // Each entry is sprite kind, x, y and a wobble phase; positions wrap around the screen
                int offset;
                for (int i = 0; i < decorCount; i++) {
                    offset = (decorList[(i * 4) + 1] + ((FixedMath.cos(decorList[(i * 4) + 3])) << 2)) >> 16;
                    int baseY   = decorList[(i * 4) + 2] >> 16;
                    int frame   = (decorList[(i * 4)] == 1) ? 47 : 48;
                    spr.drawFrame(g, frame, 0, (offset + (sw << 4) - cx) % sw, (baseY + (sh << 4) - cy) % sh);
                }
                break;

            case 3: {
                // The image ends at the reference point and a mirrored copy starts there;
                // both scroll against the map over twice the screen width.
                int ox = (map.getScrollX() >> 16) % (((Displayable) engine).getWidth() << 1);
                int oy = (map.getScrollY() >> 16) % ((Displayable) engine).getHeight();
                if (overlayImage != null) {

                    int px = overlayX - ox;
                    int py    = (overlayY >> 8) - oy;
                    g.drawImage(overlayImage, px, py, 10);
                    int iw = overlayImage.getWidth();
                    int ih = overlayImage.getHeight();
                    g.drawRegion(overlayImage, 0, 0, iw, ih, 2, px, py, 6);
                }
                break;
            }

        }
    }

    // ─── State ────────────────────────────────────────────────────────────────

    /**
     * Switches to {@code state} and sets up the engine screen for it; state 5 returns to the screen
     * saved when state 5 was last left.
     */
    private void setMenuState(byte state) {
        paused = true;

        // Leaving state 5: remember the current screen so that state 5 can restore it
        if (state != 5 && idleAnim == 5) {
            pendingAction = engine.leftKey;
            hitFlags = engine.rightKey;
        }

        switch (state) {
            case 0:
                idleFrame = 0; 
                switch (idleAnim) {
                    case 1:
                        idleFrame = 2;
                        break;
                    case 2:
                        idleFrame = 3;
                        break;
                    case 3:
                        idleFrame = 1;
                        break;
                    case 4:
                        idleFrame = 4;
                        break;
                    default:
                        idleFrame = 0; 
                        break;
                }
                engine.setSoftKeys(3, 6);
                addFlags((byte)1);
                break;

            case 1:
                engine.loadText(1);
                addFlags((byte)1);
                break;
            case 2:
                engine.loadText(3);
                addFlags((byte)1);
                break;

                case 3:
                case 4: {
                    int tx = (state == 4) ? 61 : 60;
                    BitmapFont txt1 = engine.getFont(2);
                    engine.setMessage(tx, txt1, 120);
                    engine.setSoftKeys(10, 9);
                    addFlags((byte)1);
                    break;
                }
                
            case 5:
                engine.setSoftKeys(pendingAction, hitFlags);
                addFlags((byte)127);
                paused = false;
                break;

            default:
                break;
        }

        this.idleAnim = state;
    }

    // ─── Trigger ──────────────────────────────────────────────────────────────

    /**
     * Fires trigger {@code id}: activates matching actors, then shows its dialog, starts its map change,
     * or calls {@link #completeObjective()} when it is the current area's goal, marking the trigger as used.
     */
    final void triggerEvent(int id) {
        BattleScreen l = this;
        TileMap map = l.levelData.getSprite(l.cameraOriginX);
        short[] trigData = map.getTriggers();
        int effId = id * 7 + 4;                    // seven entries per trigger; this one marks it as used

        // 1. Activate matching actors in all pools
        for (int i = 0; i < l.enemies.length; i++)
            if (l.enemies[i].isActive() && l.enemies[i].getTriggerId() == id) {
                trigData[effId] = 1;
                l.enemies[i].onActivate();
            }

        for (int i = 0; i < l.effects.length; i++)
            if (l.effects[i].isActive() && l.effects[i].getTriggerId() == id) {
                trigData[effId] = 1;
                l.effects[i].onActivate();
            }

        for (int i = 0; i < l.enemies2.length; i++)
            if (l.enemies2[i].isActive() && l.enemies2[i].getTriggerId() == id) {
                trigData[effId] = 1;
                l.enemies2[i].clearState();
            }

        // 2. Dialog
        short diag = trigData[effId + 1];
        if (engine.dialogsEnabled() && diag >= 0 && diag != 0) {
            trigData[effId] = 1;
            showDialog(diag);
            return;
        }

        // 3. Map change, unless this mode and target pair is excluded
        short submap = trigData[effId + 2];
        if (submap >= 0) {
            if (engine.dialogsEnabled()) {
                trigData[effId] = 1;
                startFadeIn();
                openMenu(submap);
                return;
            }
            int mode = engine.getLevel();
            boolean dup = false;
            int[][] seen = {{0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};
            for (int i = 0; i < seen.length; i++) {
                int[] s = seen[i];
                if (mode == s[0] && submap == s[1]) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                trigData[effId] = 1;
                startFadeIn();
                openMenu(submap);
                return;
            }
        }

        // 4. Goal trigger of the current area
        short[] sprData = map.getSprites();
        int sIdx = stageIndex * 11 + 6;

        if (sprData[sIdx] == 0 && sprData[sIdx + 1] == id) {
            trigData[effId] = 1;
            completeObjective();
        }
    }

    // ─── Text box ─────────────────────────────────────────────────────────────

    /**
     * Sets up text {@code textId} and switches to mode 4.
     */
    private void showDialog(int textId) {
        int maxW = ((Displayable) engine).getWidth() - 40;
        BitmapFont txtFont2 = engine.getFont(2);
        engine.setMessage(textId, txtFont2, maxW);
        setState(4);
    }

    // ─── Camera ───────────────────────────────────────────────────────────────

    /**
     * Unless {@link #dragX} is set, places the look-ahead point 100 pixels in front of the player
     * and pulls it back to a free spot.
     */
    private void prepareSpecial() {
        if (dragX >= 0) return;

            int look = 100 * (1 << 16);
            BattleScreen l = this;
            if (l.dragX < 0) {
                l.cameraTargetX = l.player.getX();
                l.cameraTargetY = l.player.getY();
                switch (l.player.getDirection()) {
                    case 0:
                        l.cameraTargetX += look;
                        break;
                    case 1: {
                        int a1 = FixedMath.mul(look, 46340);
                        l.cameraTargetX += a1;
                        l.cameraTargetY += a1;
                        break;
                    }
                    case 2:
                        l.cameraTargetY += look;
                        break;
                    case 3: {
                        int a1 = FixedMath.mul(look, 46340);
                        l.cameraTargetX -= a1;
                        l.cameraTargetY += a1;
                        break;
                    }
                    case 4:
                        l.cameraTargetX -= look;
                        break;
                    case 5: {
                        int a1 = FixedMath.mul(look, 46340);
                        l.cameraTargetX -= a1;
                        l.cameraTargetY -= a1;
                        break;
                    }
                    case 6:
                        l.cameraTargetY -= look;
                        break;
                    case 7: {
                        int a1 = FixedMath.mul(look, 46340);
                        l.cameraTargetX += a1;
                        l.cameraTargetY -= a1;
                        break;
                    }
                }

                // Stop the look point where the map blocks the line from the player
                int[] clampOut = {0, 0};
                SpriteTable td2 = l.engine.getSprites();
                TileMap map = td2.getSprite(l.cameraOriginX);
                if (map.castCircle(clampOut,
                        l.cameraTargetX, l.cameraTargetY,
                        l.player.getX(), l.player.getY(),
                        l.player.getBoxX2(), l.player.getBoxY2(),
                        l.player.getBoxWidth(), l.player.getBoxHeight(),
                        4)) {
                    l.cameraTargetX = clampOut[0];
                    l.cameraTargetY = clampOut[1];
                }
            }

            SpriteTable td = engine.getSprites();
            TileMap map = td.getSprite(cameraOriginX);
            int halfTile = map.getTileSize() >> 1;
            int dx = 0, dy = 0;
            if (cameraTargetX != player.getX()) {
                dx = halfTile;
                if (player.getX() < cameraTargetX) dx = -dx;
            }
            if (cameraTargetY != player.getY()) {
                dy = halfTile;
                if (player.getY() < cameraTargetY) dy = -dy;
            }
            // Step from the look point toward the player until it is free of blocking actors and blocked tiles
            int curA = cameraTargetX >> 16;
            int curD = cameraTargetY >> 16;
            int targetA = player.getX() >> 16;
            int targetD = player.getY() >> 16;
            boolean checkBlockers = true;
            boolean hitBlocker = false;
            while (true) {
                boolean blocked = false;
                if (checkBlockers) {
                    int lc0 = curA >> 4;
                    int ld0 = curD >> 4;
                    checkBlockers = false;
                    Actor2[] tlist = enemies2;
                    for (int ti = 0; ti < tlist.length && !blocked; ti++) {
                        Actor t = tlist[ti];
                        if (t.isActive() && t.isMine()) {
                            checkBlockers = true;
                            int tlc = (t.getX() >> 16) >> 4;
                            int tld = (t.getY() >> 16) >> 4;
                            if (lc0 == tlc && ld0 == tld)
                                blocked = true;
                        }
                    }
                }
                if (!blocked && !map.touchesFlags(curA + player.getBoxX2(), curD + player.getBoxY2(),
                        player.getBoxWidth(), player.getBoxHeight(),
                        1)) {
                    break;
                }
                hitBlocker = blocked;
                // Do not step past the player
                if ((dx < 0 && curA < targetA) || (dx > 0 && curA > targetA))
                    curA = targetA;
                if ((dy < 0 && curD < targetD) || (dy > 0 && curD > targetD))
                    curD = targetD;
                if (curA == targetA && curD == targetD)
                    break;
                curA += dx;
                curD += dy;
            }
            if (!hitBlocker) {
                int[] scanOut = {0, 0};
                // No hit flags the point; a hit flags it only when it stays over 24 pixels from the player
                if (!map.castCircle(scanOut,
                        cameraTargetX, cameraTargetY,
                        curA << 16, curD << 16,
                        player.getBoxX2(), player.getBoxY2(),
                        player.getBoxWidth(), player.getBoxHeight(),
                        1)) {
                    cameraClamped = true;
                } else {
                    cameraTargetX = scanOut[0];
                    cameraTargetY = scanOut[1];
                    cameraClamped = (cameraTargetX - player.getX()) < -(1 << 16) * 24 || (cameraTargetX - player.getX()) > (1 << 16) * 24 || (cameraTargetY - player.getY()) < -(1 << 16) * 24 || (cameraTargetY - player.getY()) > (1 << 16) * 24;
                }
            } else {
                // Stopped by a blocking actor: use the stepped point
                cameraTargetX = curA << 16;
                cameraTargetY = curD << 16;
            }

        cameraClamped = cameraClamped && (findBlockingSide(cameraTargetX, cameraTargetY, null) == 0);
    }

    /**
     * Returns {@link #dragX}.
     */
    final int getTargetId() {
        return dragX;
    }

    // ---- what the actors ask of the mission ----

    final boolean isPaused() {
        return paused;
    }

    /** True while the fire key is held (seen by the last onKey). */
    final boolean isFireHeld() {
        return actionQueued;
    }

    /** A shot queued by a quick second press of fire. */
    private boolean canChain() {
        return comboStep > 0;
    }

    /** The charge whose timer the HUD shows (set by setMode), or null. */
    final Actor2 getHeldActor() {
        return chainId != -1 ? enemies2[chainId] : null;
    }

    final void setHeldActor(Actor actor) {
        int index = -1;
        for (int i = 0; i < enemies2.length; i++) {
            if (enemies2[i] == actor) {
                index = i;
            }
        }
        setMode(index);
    }

    /** While a cut-scene runs, the player takes no damage. */
    final Sequencer getActiveDialog() {
        return (phase == 2 || phase == 14) ? bgm : null;
    }

    /** Leaving the scoped rifle drops its target and the sway. */
    final void onSpecialSlotExit() {
        hoverIndex = -1;
        offsetX = 0;
        offsetY = 0;
    }

    /** Empties a weapon slot that was used up. */
    final void releaseSlot(int slot) {
        engine.getWeapon(slot).seek(0);
    }

    final void shake() {
        bounceCount = 8;
    }

    /** True while a living enemy stands in the rectangle (x1, y1)-(x2, y2). */
    final boolean isAreaBusy(short x1, short y1, short x2, short y2) {
        for (int i = 0; i < enemies.length; i++) {
            ChaserUnit unit = enemies[i];
            if (unit.isActive() && !unit.isDyingOrDead() && unit.isEnemy() && unit.inBounds(x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    final void addScore(int points) {
        gold += points;
    }

    final ChaserUnit getHoldingUnit() {
        return holdingUnit;
    }

    final void setHoldingUnit(ChaserUnit unit) {
        holdingUnit = unit;
    }

    /** The player is out of cover from an enemy that can hit him (set each frame by update). */
    final boolean isAlarmRaised() {
        return alarmActive;
    }

    /** A takedown: the player strikes the unit he caught. */
    final boolean isFinisherActive() {
        return player.isHurt2();
    }

    final Actor getFinisherTarget() {
        return getSelected();
    }

    /** What a gunner does once off his gun: column 5 of the level table. */
    final int getResetState() {
        return levelTable[engine.getLevel()][5];
    }
}
