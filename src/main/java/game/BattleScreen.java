/*
 * Runs one level as a scene: briefing and stepwise loading, cutscenes, play, the pause menu and
 * the result screens, chosen by the phase byte that setState changes. update(dt) advances the
 * current phase, onKey turns key bits into movement, firing and menu choices, and paint draws the
 * phase, with paintScene drawing the world and HUD during play. Enemies, objects and spawners sit
 * in fixed pools built once in load step 0 and reused; targets and blockers are index lists into
 * them that loadArea rebuilds for each area. An objective or trigger calls completeObjective, and
 * advanceArea resets sprites and loads the next area.
 */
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

// Battle screen: keeps the pools of units, objects and spawners, spawns them, checks
// blocked paths, loads the waves of a level and selects targets.
final class BattleScreen extends Scene {
    /**
     * Bit 1 of redrawFlags; when it is set, paint redraws the 18-pixel soft-key strip at the
     * bottom of the screen and then clears the bit.
     */
    private static final byte FLAG_OVERLAY = 1;

    /**
     * onEnter sets this before setState(1), because setState returns early when the new phase
     * equals the current one; -1 matches no real phase, so the briefing setup always runs.
     */
    private static final int PHASE_NONE = -1;

    /**
     * Left edge, top and height of the info panel drawn over a cutscene; UI_ALERT_Y is the
     * vertical position of the message inside that panel.
     */
    private static final int UI_PANEL_X = 1;
    private static final int UI_INFO_Y = 0;
    private static final int UI_INFO_HEIGHT = 40;
    private static final int UI_ALERT_Y = 21;

    private short[] objectData;
    /**
     * Phases as the code uses them: 1 briefing and loading, 2 cutscene, 3 play, 4 dialog box, 5
     * camera on a focus actor, 6 short delay after a death or the last area, 7 wait for a key, 8
     * failure screen, 9 results, 10 closing message, 11 leaving to another scene, 12 mounted gun,
     * 13 gun nest, 14 final cutscene, 15 the menu opened through keyMasks.
     */
    private byte phase;
    private int subPhase;
    /**
     * True while the pause menu is open. setPauseMenuState sets it and only its state 5 clears it;
     * while it is set, update does nothing and onKey serves only the menu.
     */
    private boolean paused;
    private int stateTimer;
    private int stateStep;
    private ShapeSet shapes;
    /** Maps of the level. */
    private SpriteTable levelData;
    private Image backgroundImage;
    /** Index of the current map in {@link #levelData}. */
    private int mapIndex;
    private int scrollX;
    private int scrollY;
    private int scrollTargetX;
    private int scrollTargetY;
    private int scrollSpeed;
    /**
     * Pool of 30 units built in load step 0; loadArea and spawnUnit take the first inactive slot,
     * so a unit keeps its index while it stays active.
     */
    private ChaserUnit[] enemies;
    /**
     * Pool of 10 units that loadArea fills from summoner map rows; they are updated first in every
     * play phase except 5 and are not part of drawOrder.
     */
    private ChaserUnit[] spawners;
    /** Actors that shots can hit. */
    private Actor[] targets;
    /**
     * The player, then the 30 units, then the 70 objects; sortSprites reorders it in place every
     * time it is drawn, so a position in it means nothing from one frame to the next.
     */
    private Actor[] drawOrder;
    private int scoreValue;
    /**
     * Enemies removed since the current area loaded; objective kind 2 completes the area once this
     * reaches the argument in the area row.
     */
    private int areaKillCount;
    /**
     * Live guard-type units. loadArea recounts it, onUnitRemoved lowers it, and a restart respawns
     * a guard at the saved spot when it has reached zero.
     */
    private int guardCount;
    /**
     * Set by onUnitRemoved so the objective check runs once in the next update, outside the
     * removal itself.
     */
    private boolean objectiveCheckPending;
    private int delayTimer;
    private int delayStep;
    /**
     * Bits of the HUD parts paintScene must redraw: 1 soft-key strip, 2 top bar frame, 4 health
     * bar, 8 clearing the row below it, 16 ammo pips, 32 weapon portrait; 127 asks for all.
     * paintScene clears a part's bit once that part no longer animates.
     */
    private byte redrawFlags;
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
    /**
     * Per-frame queue filled through addTargetRings and emptied by paintScene after drawing; once
     * 16 entries are queued, further calls are ignored until the next paint.
     */
    private int[][] targetRings = new int[16][3];
    private int targetRingCount;
    /**
     * Per-frame queue of size, angle, x and y filled through addAimReticle and emptied by
     * paintScene after drawing; it holds 16 entries.
     */
    private int[][] aimReticles = new int[16][4];
    private int aimReticleCount;
    /** Background effect layer drawn by {@link #drawLayers(Graphics)}. */
    private int effectMode;
    /**
     * Horizontal position of the moving image of background mode 3, in pixels before the scroll
     * offset is taken off in drawLayers.
     */
    private int overlayX;
    /**
     * Vertical position of that image with 8 fraction bits: updateEffects lowers it by 80 per
     * millisecond and drawLayers shifts it right by 8 to get pixels.
     */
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
    private long lastShotTime;
    private int actionTimer;
    /**
     * How the last direction key was used: 0 none, 1 pressed or held up to 300 ms, 2 held over 300
     * ms, 3 tapped and released within 300 ms. moveAim picks the cursor speed from it and update
     * picks walking or retargeting.
     */
    private int moveMode;
    /** Hovered target; negative to aim at the cursor. */
    private int selectedIndex;
    /**
     * Milliseconds left before the selected target counts as locked: -1 means no countdown and 0
     * means locked, which isLockedOn tests.
     */
    private int lockOnTimeLeft;
    private int captureTimer;
    private boolean dirty;
    private AnimationPlayer healthAnim;
    private AnimationPlayer weaponAnim;
    /** Whether the letterbox animation is running. */
    private boolean letterboxRunning;
    /** Elapsed letterbox time. */
    private int letterboxTime;
    /** Letterbox duration. */
    private int letterboxDuration;
    /**
     * Bar heights in pixels at the start and end of the letterbox animation; showLetterbox runs 0
     * to 42 and hideLetterbox 42 to 0.
     */
    private int letterboxStartHeight;
    private int letterboxEndHeight;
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
    /**
     * Index into objects of the charge whose timer bar paintScene draws, or -1 for none.
     */
    private int heldActorIndex;
    private int blinkTimer;
    private int reloadTimer;
    private byte menuIndex;
    private int menuTimer;
    private byte currentPage;
    private byte pageCount;
    private byte rowsPerPage;
    /**
     * Parts of the briefing heading drawn in a row by drawParts: a text, a space, the level number
     * counted from 1 and a second text.
     */
    private byte[][] briefingTitle;
    /**
     * Parts of the page label; onKey replaces the third part with the new page number whenever the
     * page changes.
     */
    private byte[][] pageLabel;
    /**
     * Seven value lines for the result screen, filled when phase 9 is entered and drawn beside
     * their labels by paint.
     */
    private byte[][] resultValues = new byte[7][];
    /** Current state set by {@link #setPauseMenuState(byte)}. */
    private byte pauseMenuState;
    private byte pauseMenuRow;
    /**
     * Text ids of the pause menu rows; onKey maps each id to a pause state, and setPauseMenuState
     * relies on this order to put the cursor back on the row that was used.
     */
    private short[] pauseMenuItems;
    private boolean introShown;
    private boolean outroShown;
    private boolean hudVisible;
    private boolean radarVisible;
    private boolean alarmActive;
    private ChaserUnit holdingUnit;
    private boolean airdropActive;
    private Sequencer cutscene;
    private int bgmTrack;
    private int bgmVolume;
    private int bgmDelay;
    private int bgmFade;
    private int bgmLoop;
    private int specialCount;
    public int takedowns;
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
    private int missionTime;
    public int hits;
    public int shots;
    private int accuracy;
    private int timeSpent;
    public int kills;
    public int deaths;
    public int timeBonus;
    private int crateCount;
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
    /**
     * Height of the briefing text box: the screen height less 18, 18, 31 and 28 pixels kept for
     * bars, heading and page controls, so a 320-pixel screen gives 225.
     */
    private int listHeight = ((Displayable) engine).getHeight() - 18 - 18 - 31 - 28;

    /**
     * Milliseconds since the last setState; it paces the HUD blinking in 200 and 250 ms halves and
     * the 2500 ms wait in phase 6.
     */
    private int phaseTime;
    /** Right soft key saved when the pause menu opens (leaving state 5); restored when it closes. */
    private int savedRightKey;
    /** Left soft key saved when the pause menu opens (leaving state 5); restored when it closes. */
    private int savedLeftKey;
    /**
     * Scroll position in 16.16 fixed point that the camera eases toward; computeCamera sets it and
     * clamps it to the current area.
     */
    private int cameraGoalX;
    /**
     * Gun-nest aim angle in 16.16 fixed point, kept within one eighth turn (51472) of
     * nestBaseAngle by update.
     */
    private int nestAimAngle;
    private int bossHpDelta;
    private Actor[] actors;
    public int guardType;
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
    /** Shot segments, four ints each; count in {@link #tracerCount}. */
    private int[] tracers;
    /**
     * Tracer segments queued this frame; paintScene draws them and resets the count, and at most
     * 10 fit in the 40-int array.
     */
    private int tracerCount;
    /**
     * Entries queued in flashes this frame; the 24-int array holds 8 and paintScene resets the
     * count after drawing.
     */
    private int flashCount;
    /** Image for background mode 3. */
    private Image overlayImage;
    /**
     * Full lock-on time of the selected target, written while paintScene draws the bracket marker
     * and read by update as the ceiling when lockOnTimeLeft grows back.
     */
    private int lockOnTime;
    /**
     * Milliseconds left of the pickup icon's flight into the HUD portrait, counting down from 400;
     * -1 when idle.
     */
    private int pickupFlyTime;
    /**
     * Milliseconds left of the portrait blink that follows a pickup flight, counting down from
     * 1500; -1 when idle.
     */
    private int pickupBlinkTime;
    /**
     * Milliseconds left of the weapon-slot slide in the portrait, counting down from 450; -1 when
     * idle.
     */
    private int slotSwitchTime;
    /**
     * Grenades gained by the last pickup, drawn as blinking pips until the blink ends; -1 when
     * there is none.
     */
    private int pickedGrenades;
    /**
     * Air strikes gained by the last pickup, handled like pickedGrenades.
     */
    private int pickedStrikes;
    /**
     * Score multiplier drawn in the lower right; savedMultiplier keeps its value from the last
     * area checkpoint.
     */
    private int multiplier;
    private int multiplierIcon;
    private int pickupIcon;
    /**
     * Milliseconds left before another air strike can be called, counting down from 15000; -1 when
     * ready.
     */
    private int strikeCooldown;
    /** Air strike aim point computed by {@link #aimStrike()}. */
    private int strikeTargetX;
    private int strikeTargetY;
    public int hitsTaken;
    /**
     * Whether the strike marker point is a valid drop point; aimStrike sets it and update requires
     * it before calling a strike.
     */
    private boolean strikeTargetClear;
    /** Aim point x used while {@link #selectedIndex} is set. */
    private int altTargetX;
    /** Aim point y used while {@link #selectedIndex} is set. */
    private int altTargetY;
    /**
     * Milliseconds left of the mounted gun's reload, counting down from 5000; -1 when loaded.
     */
    private int gunReloadTime;
    /**
     * Shots left in the mounted gun: 3 after a reload, and written back into the gun's counter on
     * dismount so it is kept for the next mount.
     */
    private int gunAmmo;
    public int damageTaken;
    public int score;
    private int timer;
    private boolean enabled;
    private int startX;
    private int startY;
    private int targetArea;
    /** Player-controlled character. */
    private Player2 player;
    private Actor focus;
    private int phaseBeforeFocus;
    private int viewX;
    private int viewY;
    private boolean locked;
    private byte mode;
    private int cameraGoalY;
    private int delay;
    private boolean shown;
    /**
     * Set on leaving a mounted gun or nest; the camera then uses the fast acceleration until it
     * reaches its goal, which clears it.
     */
    private boolean catchUpScroll;
    private int nestAimDistance;
    /**
     * Sway velocities of the aim offset in 16.16 per millisecond, changed at random by updateSway.
     */
    private int swayVelocityX;
    private int swayVelocityY;
    private int[] values;
    private int valueCount;
    /**
     * Direction 0 to 7 from the direction keys (0 right, 2 down, 4 left, 6 up, odd values
     * diagonal), looked up in KEY_DIRECTIONS.
     */
    private byte moveDirection;
    /**
     * Time in milliseconds that onKey last read; hold lengths and shot delays are measured against
     * it.
     */
    private long now;
    private int cutsceneTextId;
    private Actor mountedGun;
    /**
     * Milliseconds until the mounted gun may fire again, 200 plus a random 0 to 100 after each
     * shot; -1 when ready.
     */
    private int gunFireDelay;
    private Actor nest;
    /**
     * Milliseconds until the gun nest fires again; it fires every 100 ms while occupied.
     */
    private int nestFireDelay;
    /**
     * Angle of the nest's own facing, the centre of its aiming range.
     */
    private int nestBaseAngle;
    public int total;
	private short[] unitStats;
	private int frameCount;
	private int frameTime;
	private Image background;
	private int viewWidth;
	private int guardX;
	private int guardY;
	private int viewHeight;
	/**
	 * Frames of screen shake left; shake() sets 8 and each camera update uses up one.
	 */
	private int shakeCount;
	/**
	 * Horizontal shake added to the scroll last frame; the next camera update removes it before
	 * easing, so shakes never build up in the scroll.
	 */
	private int shakeOffset;
	private int velocityX;
	private int velocityY;
	/**
	 * Camera velocity of the last frame; the easing only accelerates while the new heading agrees
	 * with its sign.
	 */
	private int lastVelX;
	private int lastVelY;
	/**
	 * True once both scroll axes reached the camera goal; phase 5 waits for it before anything
	 * else updates.
	 */
	private boolean cameraArrived;
    /** Three-int entries; count in {@link #flashCount}. */
	private int[] flashes;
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
	private int savedMultiplier;
	private int pickupX;
	private int pickupY;
	/**
	 * Shots still queued for the current burst or chain; -1 after a throw at a strike target,
	 * until the fire keys are released (see onKey).
	 */
	private int queuedShots;
	private int bankIndex;
	/**
	 * Step of the loading sequence in phase 1, one step per update so the progress bar redraws in
	 * between; 9 means done, and the briefing then waits for the start key.
	 */
	private byte loadStep;
	private int loadIndex;
	private boolean firstAidHintShown;
	private boolean grenadeHintShown;
	private boolean shotgunHintShown;
	private boolean autoRifleHintShown;
	private boolean scopedRifleHintShown;
	private boolean strikeHintShown;
	private int strikeDelay;
	private int strikeBase;
	private int strikeX;
	private int strikeY;
	private AnimationPlayer gunCrosshair;
	public int shotsFired;
	private int captures;
	/**
	 * How many masks of keyMasks have been matched in a row; any key set that misses the next mask
	 * resets it.
	 */
	private int cheatKeyIndex;
	/** Fixed-point (x, y) offsets for each of the eight facing directions. */
	private final static int[] DIRECTION_OFFSETS = { 131072, 0, 98304, 98304, 0, 131072, -98304, 98304, -131072, 0, -98304, -98304, 0, -131072, 98304, -98304 };
	/** Animations of the dragged actor, indexed by aim sector. */
	private final static int[] NEST_ANIMATIONS = { 526, 527, 529, 530, 528, 531, 532, 534, 533 };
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
	private boolean fireHeld;
	private int returnScreen;
	private int missionScore;
	public int damageDealt;
	public int cratesOpened;
	private int rating;
	// key sequence that opens the cheat menu
	private static final int[] keyMasks = { 1024, 1024, 4, 16, 128, 4, 64, 128, 64, 8, 2048, 2048 };
	// movement direction for each combination of pressed direction flags
	private static final byte[] KEY_DIRECTIONS = { 0, 4, 2, 3, 0, 0, 1,
			1, 6, 5, 6, 5, 7, 7, 7, 7 };
    private int areaIndex;
    private int savedPlayerX;
    private int savedPlayerY;
    private int savedDirection;
    /**
     * Pool of 70 objects built in load step 0; spawnActor, spawnDrop, spawnSpecial and loadArea
     * all take the first inactive slot.
     */
    private Actor2[] objects;
    /**
     * Up to 20 actors whose boxes stop lines and points in isLineBlocked and findBlockingSide;
     * loadArea rebuilds it for each area.
     */
    private Actor[] blockers;
    private int stateCounter;
    private int stateLimit;
    private int stateDelay;
    private int menuOffset;
    private int[] menuValues;
    private int decorCount;
    private int menuSelection;
    /**
     * Snapshot of the mission counters taken on a normal entry into a later area; a restart from
     * the failure screen restores them.
     */
    private int savedScore;
    private int savedHitsTaken;
    private int savedTakedowns;
    private int savedCaptures;
    private int savedMissionTime;
    private int savedCratesOpened;
    private int spawnCount;
    private int lifeCount;

    final SpriteTable getLevelData() {
        return levelData;
    }

    final int getMapIndex() {
        return mapIndex;
    }

    final int getAreaIndex() {
        return areaIndex;
    }

    final Player2 getPlayer() {
        return player;
    }

    final ShapeSet getShapes() {
        return shapes;
    }

    final ChaserUnit[] getEnemies() {
        return enemies;
    }

    final Actor2[] getActors() {
        return objects;
    }

    final ChaserUnit[] getSpawners() {
        return spawners;
    }

    /**
     * Bounds-checked lookup: an index outside the pool gives null instead of an exception.
     * getActor below does the same for objects.
     */
    public final ChaserUnit getEnemy(int index) {
        if (index >= 0 && index < enemies.length) {
            return enemies[index];
        }
        return null;
    }

    public final Actor2 getActor(int index) {
        if (index >= 0 && index < objects.length) {
            return objects[index];
        }
        return null;
    }

    final int getGuardCount() {
        return guardCount;
    }

    final void startDelay() {
        delayTimer = 5;
    }

    /**
     * Phases 3 (play), 12 (mounted gun) and 13 (gun nest) count as mission play.
     */
    final boolean isInMission() {
        if (phase != 3 && phase != 12 && phase != 13) {
            return false;
        }
        return true;
    }

    /**
     * As a side effect a stale selection (empty slot or inactive actor) is cleared, so any caller
     * of this getter also tidies selectedIndex.
     */
    public final Actor getSelected() {
        if (selectedIndex >= 0 && targets[selectedIndex] != null && targets[selectedIndex].isActive()) {
            return targets[selectedIndex];
        } else {
            selectedIndex = -1;
            return null;
        }
    }

    /**
     * Locked means the countdown is exactly 0 with a live selection; -1, no countdown, does not
     * count.
     */
    final boolean isLockedOn() {
        if (lockOnTimeLeft == 0 && getSelected() != null) {
            return true;
        }
        return false;
    }

    /**
     * Starts the 450 ms slide of the weapon portrait; update counts it down and paintScene slides
     * the old icon out while the new one moves in.
     */
    final void onSlotSwitched() {
        slotSwitchTime = 450;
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

    final boolean isInNest() {
        if (phase == 13) {
            return true;
        }
        return false;
    }

    final void addFlags(byte flags) {
        redrawFlags |= flags;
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

    /**
     * The level's maps come from the engine's shared sprite table, which onLeave clears again.
     */
    BattleScreen(GameContext engine, ShapeSet shapeSet) {
        super(engine);
        this.shapes = shapeSet;
        levelData = engine.getSprites();
    }

    /**
     * Builds the briefing heading and page label from engine texts, then forces phase -1 so that
     * setState(1) runs its briefing setup and starts loading.
     */
    protected final void onEnter() {
        briefingTitle = new byte[][]{engine.getString(65).getBytes(), GameContext.toBytes(" "), GameContext.numberText(engine.getLevel() + 1), engine.getString(66).getBytes()
        };

        pageLabel = new byte[][]{engine.getString(68).getBytes(), GameContext.toBytes(" "), GameContext.numberText(currentPage + 1)
        };
        phase = PHASE_NONE;
        paused = false;
        setState(1);
        // During the briefing the whole screen is the viewport; the map view is narrowed later in
        // setupLevel.
        engine.setViewport(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
        engine.refresh();
    }

    /**
     * Called from load step 8 once the map and images exist: prepares the background effect,
     * switches off everything left in the pools and counts map rows for the HUD counters.
     */
    private void setupLevel() {
        effectMode = levelTable[engine.getLevel()][7];
        switch (effectMode) {
            case 1:
                {
                    // scatter the decoration particles over the screen
                    decorCount = 0;
                    // Decoration entries take four ints: kind, then x, y and wobble phase in
                    // 16.16. Twelve kind-1 entries come first, then eleven kind-0; positions are
                    // spread by multiples taken modulo the screen size, so entry 5 on a 240-pixel
                    // wide screen starts at x 185.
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
            // Mode 3 starts with overlayY below zero, so the first updateEffects places the image
            // at a random spot at the map bottom.
            case 3:
                overlayX = 0;
                overlayY = -1;
                break;
            default:
                break;
        }
        // The map view lies between the 22-pixel top HUD and the 18-pixel soft-key strip.
        TileMap map = levelData.getMap(mapIndex);
        map.setViewport(0, 22, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 22 - 18);
        map.setBuffered(true);

        int i;
        // Everything still active from an earlier run is switched off, so loadArea starts from
        // empty pools and an empty blocker list.
        this.player.init();
        for (i = 0; i < this.blockers.length; i++) {
            this.blockers[i] = null;
        }
        for (i = 0; i < this.spawners.length; i++) {
            if (this.spawners[i].isActive()) {
                this.spawners[i].deactivate();
            }
        }
        for (i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].isActive()) {
                this.enemies[i].deactivate();
            }
        }
        for (i = 0; i < this.objects.length; i++) {
            if (this.objects[i].isActive()) {
                this.objects[i].deactivate();
            }
        }
        // Counts strike-target rows of the last strike-target code seen, restarting the count
        // whenever the code changes, and all crate rows, of which code 49 is also counted in
        // specialCount.
        short lastGunId = 0;
        int sameGunCount = 0;
        int enemyCount = 0;
        specialCount = 0;
        int objectCount = map.getObjectCount();
        // each map object takes six shorts, the first being its code
        for (i = 0; i < objectCount; i++) {
            short code = map.getObjects()[i * 6];
            if (Actor.isStrikeTargetKind(code)) {
                if (code != lastGunId) {
                    sameGunCount = 0;
                    lastGunId = code;
                }
                sameGunCount++;
            }
            if (Actor.isCrateKind(code)) {
                if (code == 49) {
                    specialCount++;
                }
                enemyCount++;
            }
        }
        // crateCount is the denominator of the crates line on the result screen.
        crateCount = enemyCount;
        // The HUD target counter uses the icon of the last strike-target code: 30, 33, 34 and 35
        // each have their own, any other keeps 407.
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
        // Every level starts in its first area.
        areaIndex = 0;
    }

    /**
     * Called after the post-mission key: the failure screen when the player is dead or dying, the
     * results otherwise.
     */
    private void checkMissionEnd() {
        if (player.isDead() || player.isDying()) {
            engine.refresh();
            setState(8);
        } else {
            engine.refresh();
            setState(9);
        }
    }

    /**
     * Only active actors count, so a repeated removal of the same inactive actor changes nothing.
     * Enemies add to areaKillCount and also to missionTime, guard allies lower guardCount, and the
     * objective test is deferred to the next update through objectiveCheckPending.
     */
    final void onUnitRemoved(Actor actor) {
        if (actor == null || !actor.isActive()) {
            return;
        }
        if (actor.isEnemy()) {
            missionTime++;
            areaKillCount++;
        }
        if (actor.isAlly() && ((ChaserUnit) actor).isGuardType()) {
            guardCount--;
        }
        objectiveCheckPending = true;
    }

    /**
     * Clears direction, fire and selection state so a new phase does not act on a key held during
     * the old one; press times are set to now so no hold appears already long.
     */
    private void resetInput() {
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
        moveMode = 0;
        lastShotTime = 0L;
        dirty = false;
        lockOnTimeLeft = -1;
        selectedIndex = -1;
    }

    /**
     * Forces a full redraw and, if play was running without the menu, opens the pause menu.
     */
    final void onSuspend() {
        addFlags((byte) 127);
        if (!paused && isInMission()) {
            setPauseMenuState((byte) 0);
        }
    }

    /**
     * Frees the level's sprites, maps and images, restores the clear colour and releases the sound
     * players loaded by the failure, result and closing phases.
     */
    final void onLeave() {
        shapes.deactivateAll();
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

    /**
     * Weapon types 0 to 3 each start their own looping portrait animation; any other type stops
     * it.
     */
    final void setActiveEffect(int weaponType) {
        switch (weaponType) {
            case 0:
                weaponAnim.setAnimation(415, true, true);
                break;
            case 1:
                weaponAnim.setAnimation(418, true, true);
                break;
            case 2:
                weaponAnim.setAnimation(416, true, true);
                break;
            case 3:
                weaponAnim.setAnimation(417, true, true);
                break;
            default:
                weaponAnim.stop(false);
                break;
        }
    }

    /**
     * -1 hides the timer sprite (shape 31); any other index shows it.
     */
    final void setHeldActorIndex(int index) {
        heldActorIndex = index;
        if (index == -1) {
            shapes.deactivate(31);
        } else {
            shapes.spawnSprite(31, true, true);
        }
    }

    final void collect(Actor2 object) {
        targetsLeft--;
    }

    /**
     * Coordinates are world pixels; paintScene turns them into screen positions with the view
     * offset and the scroll.
     */
    final void addTargetRings(int size, int x, int y) {
        if (targetRingCount < 16) {
            targetRings[targetRingCount][0] = size;
            targetRings[targetRingCount][1] = x;
            targetRings[targetRingCount][2] = y;
            targetRingCount++;
        }
    }

    /**
     * A negative size selects the one-pass cyan reticle; the angle turns its four spokes. See
     * paintScene for the worked sizes.
     */
    final void addAimReticle(int size, int angle, int x, int y) {
        if (aimReticleCount < 16) {
            aimReticles[aimReticleCount][0] = size;
            aimReticles[aimReticleCount][1] = angle;
            aimReticles[aimReticleCount][2] = x;
            aimReticles[aimReticleCount][3] = y;
            aimReticleCount++;
        }
    }

    /**
     * Draws the screen for the current phase. The pause menu is drawn over the frozen play scene;
     * phases that do not otherwise draw the soft keys set FLAG_OVERLAY so the strip is drawn at
     * the end.
     */
    final void paint(Graphics g) {
        int sw = ((Displayable) engine).getWidth();
        int sh = ((Displayable) engine).getHeight();
        if (paused) {
            paintScene(g);
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
            ShapeSet hud = engine.getShapes();
            // The pause header height is taken from HUD shape 374.
            int y = hud.getHeight(374, 0);
            engine.drawHeader(g, y, 0);
            hud.drawFrame(g, 374, 0, engine.getCenterX(), 0);
            // Pause state 0 is the menu list, 1 and 2 are scrolling texts, 3 and 4 are yes/no
            // questions.
            switch (pauseMenuState) {
                case 0:
                    engine.drawMenu(g, 58, pauseMenuItems, pauseMenuRow, 0, pauseMenuItems.length);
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
            ShapeSet hud = engine.getShapes();
            BitmapFont headingFont = engine.getFont(2);
            BitmapFont textFont = engine.getFont(3);
            int w = ((Displayable) engine).getWidth() - 16 - 16;
            int titleText = levelTable[engine.getLevel()][3];
            int cx = 16 + (w >> 1);
            int y = 49 + listHeight + 8;
            int pageLabelY = y - 1;
            int barX = engine.getCenterX() - 45;
            int barY = y + 7;
            // The bar's inner fill spans at most 86 pixels, so progress 50 fills 43.
            int barFill = 86 * progress / 100;
            // The top border repeats shape 369 every 32 pixels between the two corner shapes drawn
            // after it.
            for (int tileX = 32; tileX < ((Displayable) engine).getWidth() - 32; tileX += 32) {
                hud.drawFrame(g, 369, 0, tileX, 18);
            }
            hud.drawFrame(g, 368, 0, 0, 18);
            hud.drawFrame(g, 370, 0, ((Displayable) engine).getWidth(), 18);
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);

            GameContext.drawParts(g, briefingTitle, headingFont, 20, 9, 6);
            engine.drawLabel(g, titleText, textFont, cx, 33, 3);

            g.setColor(5788209);
            g.drawRect(16, 49, w - 1, listHeight - 1);
            // Shows rowsPerPage lines starting at the current page's first line, centred
            // vertically in the box.
            engine.drawLineRange(g, textFont, 12, 25, 49 + (listHeight >> 1), 6, currentPage * rowsPerPage, rowsPerPage);

            GameContext.drawParts(g, pageLabel, engine.getFont(3), engine.getCenterX(), pageLabelY, 3);
            // Frame 1 of each arrow shape is used when there is no page in that direction.
            hud.drawFrame(g, 362, currentPage > 0 ? 0 : 1, engine.getCenterX() - 28, y);
            hud.drawFrame(g, 363, currentPage < pageCount - 1 ? 0 : 1, engine.getCenterX() + 28, y);
            if (progress < 100) {
                g.setColor(8402227);
                g.drawRect(barX, barY, 89, 8);
                g.setColor(1249809);
                g.fillRect(barX + 1, barY + 1, 88, 7);
                g.setColor(7368812);
                g.fillRect(barX + 2, barY + 2, barFill, 5);
            }
            engine.drawOverlay(g);
            return;
        } else if (phase == 2 || phase == 14) {
            // Cutscenes clip to the map view; depending on the segment either all sprites are
            // drawn, or only kind 0 and, when the segment shows the player, kind 1.
            g.setClip(0, 22, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 22 - 18);
            levelData.paintAll(g);
            if (cutscene.currentSegment().isWorldShown()) {
                renderSprites(g);
            } else {
                sortSprites();
                for (int i = 0; i < drawOrder.length; i++) {
                    if (drawOrder[i].isActive() && drawOrder[i].isVisible()
                            && (drawOrder[i].getKind() == 0
                                    || cutscene.currentSegment().isPlayerShown() && drawOrder[i].getKind() == 1)) {
                        drawOrder[i].paint(g);
                    }
                }
            }
            drawLayers(g);
            TileMap map = levelData.getMap(mapIndex);
            int camX = -(map.getScrollX() >> 16) + map.getViewX();
            int camY = -(map.getScrollY() >> 16) + map.getViewY();
            cutscene.paint(g, camX, camY);
            // A positive level closes black bars from the letterbox edges toward the middle. On a
            // 320-pixel screen with a 42-pixel letterbox and level 255 each bar is ((320 - 84) >>
            // 1) + 1 = 119 pixels, covering the gap between them.
            int fade = cutscene.currentRangeLevel();
            if (fade > 0) {
                // letterbox bars closing in from the top and bottom
                int fraction = FixedMath.div(letterboxTime, letterboxDuration);
                int heightChange = letterboxStartHeight - letterboxEndHeight;
                int shift = fraction * heightChange >> 16;
                int letterboxHeight;
                if (heightChange > 0) {
                    letterboxHeight = heightChange - shift;
                } else {
                    letterboxHeight = -shift;
                }
                int barH = fade * ((((Displayable) engine).getHeight() - letterboxHeight - letterboxHeight >> 1) + 1) / 255;
                g.setColor(0);
                g.fillRect(0, letterboxHeight, ((Displayable) engine).getWidth(), barH);
                g.fillRect(0, ((Displayable) engine).getHeight() - letterboxHeight - barH, ((Displayable) engine).getWidth(), barH);
            }
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 18);
            if (letterboxRunning) {
                drawLetterbox(g);
            }

            // The info panel with its message appears only once the letterbox has finished growing
            // and the cutscene speed is neither -1 nor 0.
            if (phase == 2 && letterboxTime >= letterboxDuration && cutscene.getSpeed() != -1 && cutscene.getSpeed() != 0) {
                int w = ((Displayable) engine).getWidth() - 2 - UI_PANEL_X;
                g.setColor(6430752);
                g.drawRect(UI_PANEL_X, UI_INFO_Y + 1, w, UI_INFO_HEIGHT);
                g.setColor(12402753);
                g.drawRect(UI_PANEL_X, UI_INFO_Y, w, UI_INFO_HEIGHT);
                int centerX = engine.getCenterX();
                engine.drawMeter(g, engine.getFont(2), 10, centerX, UI_ALERT_Y, 3);
            }
            // The soft-key strip is drawn every cutscene frame, then the clip is widened again for
            // later drawing.
            g.setClip(0, ((Displayable) engine).getHeight() - 18, ((Displayable) engine).getWidth(), 18);
            engine.drawOverlay(g);
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
        } else if (phase == 4) {
            // Dialog box over the frozen scene, ten pixels per text line plus five above and five
            // below.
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
            BitmapFont font = engine.getFont(2);
            engine.drawLabel(g, 25, font, engine.getCenterX(), engine.getCenterY() - 20, 3);

            engine.drawLabel(g, 26, font, engine.getCenterX(), engine.getCenterY(), 3);
        } else if (phase == 9) {
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            int cx = engine.getCenterX();
            int w = sw - 30;
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);
            BitmapFont font = engine.getFont(2);
            engine.drawLabel(g, 27, font, cx, 45, 3);

            engine.drawLabel(g, 72, font, 30, 70, 6);

            GameContext.drawBytes(g, resultValues[0], font, w, 70, 10);

            engine.drawLabel(g, 73, font, 30, 85, 6);

            GameContext.drawBytes(g, resultValues[1], font, w, 85, 10);

            engine.drawLabel(g, 75, font, 30, 100, 6);

            GameContext.drawBytes(g, resultValues[2], font, w, 100, 10);

            engine.drawLabel(g, 76, font, 30, 115, 6);

            GameContext.drawBytes(g, resultValues[3], font, w, 115, 10);

            engine.drawLabel(g, 77, font, 30, 130, 6);

            GameContext.drawBytes(g, resultValues[4], font, w, 130, 10);

            engine.drawLabel(g, 74, font, 30, 145, 6);

            GameContext.drawBytes(g, resultValues[5], font, w, 145, 10);

            engine.drawLabel(g, 78, font, 30, 160, 6);

            GameContext.drawBytes(g, resultValues[6], font, w, 160, 10);
        } else if (phase == 10) {
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            int cy = engine.getCenterY();
            int cx = engine.getCenterX();
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);
            BitmapFont font = engine.getFont(2);

            engine.drawMeter(g, font, font.getCharHeight() + 1, cx, cy, 3);
        } else if (phase == 15) {
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            BitmapFont font = engine.getFont(2);
            engine.drawText(g, "----CHEAT MENU----", font, 5, 25, 20);
            engine.drawText(g, "0 exit", font, 5, 33, 20);
            engine.drawText(g, "1 end level", font, 5, 41, 20);
            engine.drawText(g, "2 suicide", font, 5, 49, 20);
            if (engine.invincible) {
                engine.drawText(g, "3 toggle invincibility (ON)", font, 5, 57, 20);
            } else {
                engine.drawText(g, "3 toggle invincibility (OFF)", font, 5, 57, 20);
            }
            engine.drawText(g, "4 give grenades", font, 5, 65, 20);
            engine.drawText(g, "5 give shotgun", font, 5, 73, 20);
            engine.drawText(g, "6 give scoped rifle", font, 5, 81, 20);
            engine.drawText(g, "7 give auto rifle", font, 5, 89, 20);
            engine.drawText(g, "8 give airdrop", font, 5, 97, 20);
            if (engine.showInfo) {
                engine.drawText(g, "9 toggle slowmotion (ON)", font, 5, 105, 20);
            } else {
                engine.drawText(g, "9 toggle slowmotion (OFF)", font, 5, 105, 20);
            }
            engine.drawText(g, "level=" + engine.getLevel() + ", stage=" + areaIndex, font, 5, 121, 20);
            int soldiers = 0;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].isActive()) {
                    soldiers++;
                }
            }
            int activeObjects = 0;
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].isActive()) {
                    activeObjects++;
                }
            }
            engine.drawText(g, "soldiers=" + soldiers + ", statics=" + activeObjects, font, 5, 137, 20);
        }
        // Drawn last so the soft-key strip stays on top of whatever the phase drew.
        if ((redrawFlags & FLAG_OVERLAY) != 0) {
            g.setClip(0, ((Displayable) engine).getHeight() - 18, sw, 18);
            engine.drawOverlay(g);
            redrawFlags &= ~FLAG_OVERLAY;
        }
        if (engine.isBusy()) {
            addFlags((byte) 127); // drawn under the fade: draw all again once it has ended
        }
    }

    /**
     * Draws one play frame: map, target rings, sorted sprites, the hurt frame or background
     * effects and strike image, aim reticles, the weapon's crosshair or target marker, muzzle
     * flashes, tracers, enemy health bars, letterbox, then the top HUD parts flagged in
     * redrawFlags. Each per-frame queue is emptied after drawing, so callers must refill them
     * every update.
     */
    private void paintScene(Graphics g) {
        Displayable screen = (Displayable) engine;
        g.setClip(0, 22, screen.getWidth(), screen.getHeight() - 22 - 18);
        levelData.paintAll(g);

        // World positions are 16.16 fixed point; the view maps them to screen pixels.
        TileMap view = levelData.getMap(mapIndex);
        // A world pixel x appears on screen at viewX + x - scrollX, so with the view at 0 and the
        // map scrolled 100 pixels, a ring at world x 130 is drawn at 30.
        int viewX = view.getViewX();
        int viewY = view.getViewY();
        int scrollX = view.getScrollX() >> 16;
        int scrollY = view.getScrollY() >> 16;
        for (int i = 0; i < targetRingCount; i++) {
            int x = viewX + targetRings[i][1] - scrollX;
            int y = viewY + targetRings[i][2] - scrollY;
            // Kind 1 draws two ellipses 16 and 32 wide, kind 2 one, any other kind three; each is
            // three quarters as tall as it is wide, so the 32-wide one is 24 tall.
            switch (targetRings[i][0]) {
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
        // The queue is per frame, so rings must be added again before the next paint.
        targetRingCount = 0;
        renderSprites(g);
        // The hurt flash replaces the background effects with a two-pixel red frame along the
        // inside of the map view.
        if (player.isHurtFlashing() && phase != 2) {
            int sideHeight = screen.getHeight() - 18 - 22 - 2 - 2;
            g.setColor(0xFF0000);
            g.fillRect(0, 22, screen.getWidth(), 2);
            g.fillRect(0, screen.getHeight() - 18 - 2, screen.getWidth(), 2);
            g.fillRect(0, 24, 2, sideHeight);
            g.fillRect(screen.getWidth() - 2, 24, 2, sideHeight);
        } else {
            drawLayers(g);
            // The strike image is drawn while any of it is still below the top; its right edge
            // sits on the strike point and a mirrored copy starts there, giving a symmetric pair.
            if (overlayImage != null && (strikeY >> 16) + overlayImage.getHeight() > 0) {
                view = levelData.getMap(mapIndex);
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

        view = levelData.getMap(mapIndex);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        // Rings with four spokes; a negative size draws a single blue pass.
        for (int i = 0; i < aimReticleCount; i++) {
            int dx = viewX + aimReticles[i][2] - scrollX;
            int dy = viewY + aimReticles[i][3] - scrollY;
            int len = aimReticles[i][0];
            int angle = aimReticles[i][1];
            // Worked sizes: 30 gives a 30-pixel circle with spokes from 5 to 15 pixels out; -20
            // gives a 20-pixel circle with ring (35 - 20) / 3 = 5 and spokes from 7 to 12.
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
            int color = 0;
            if (len < 0) {
                color = 0x49FCFF;
                passes = 1;
            }
            // Two passes draw a black shadow and then the red reticle one pixel higher; the four
            // spokes are the (cos, sin) offsets turned by quarter turns. A negative size stops
            // after its single cyan pass.
            for (int pass = 0; pass < passes; pass++) {
                g.setColor(color);
                g.drawArc(dx - half, dy - half, length, length, 0, 360);
                g.drawLine(dx + innerX, dy + innerY, dx + outerX, dy + outerY);
                g.drawLine(dx - innerX, dy - innerY, dx - outerX, dy - outerY);
                g.drawLine(dx - innerY, dy + innerX, dx - outerY, dy + outerX);
                g.drawLine(dx + innerY, dy - innerX, dx + outerY, dy - outerX);
                color = 0xFF3410;
                dy--;
            }
        }
        aimReticleCount = 0;

        // Markers are hidden in phase 7, while the game waits for a key after the mission.
        if (phase != 7) {
            view = levelData.getMap(mapIndex);
            int markViewX = view.getViewX();
            int markViewY = view.getViewY();
            int markScrollX = view.getScrollX() >> 16;
            int markScrollY = view.getScrollY() >> 16;
            Actor selected = getSelected();
            // Nest crosshair at the cursor plus sway offset, with a black copy one pixel lower as
            // shadow.
            if (phase == 13) {
                int cx = markViewX + (cursorX + offsetX >> 16) - markScrollX;
                int cy = markViewY + (cursorY + offsetY >> 16) - markScrollY;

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
            // The mounted gun draws its animated crosshair sprite at the swayed cursor.
            if (phase == 12) {
                int cx = markViewX + (cursorX + offsetX >> 16) - markScrollX;
                int cy = markViewY + (cursorY + offsetY >> 16) - markScrollY;
                shapes.drawSpriteAt(g, gunCrosshair, cx, cy);
            } else if (player.getWeapon().type == 2) {
                int cx = markViewX + (cursorX + offsetX >> 16) - markScrollX;
                int cy = markViewY + (cursorY + offsetY >> 16) - markScrollY;

                if (selected != null && selected.isActive()) {
                    int crossX = markViewX + (markX >> 16) - markScrollX;
                    int crossY = markViewY + (markY >> 16) - markScrollY;
                    int left = crossX + selected.getBoxX();
                    int right = crossX + selected.getBoxX() + selected.getBoxW();
                    int top = crossY + selected.getBoxY();
                    int bottom = crossY + selected.getBoxY() + selected.getBoxH();
                    if (!selected.isGunner() && selected.isInCoverFrom(player.getX(), player.getY())) {
                        shapes.drawFrame(g, 42, 0, left, top);
                        shapes.drawFrame(g, 43, 0, right, top);
                        shapes.drawFrame(g, 39, 0, left, bottom);
                        shapes.drawFrame(g, 40, 0, right, bottom);
                    } else {
                        shapes.drawFrame(g, 36, 0, left, top);
                        shapes.drawFrame(g, 37, 0, right, top);
                        shapes.drawFrame(g, 28, 0, left, bottom);
                        shapes.drawFrame(g, 29, 0, right, bottom);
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
            } else if (player.getWeapon().type == 5) {
                int cx = markViewX + (strikeTargetX >> 16) - markScrollX;
                int cy = markViewY + (strikeTargetY >> 16) - markScrollY;
                if (strikeTargetClear) {
                    shapes.draw(g, 27, cx, cy);
                } else {
                    shapes.drawFrame(g, 26, 0, cx, cy);
                }
            } else if (selected != null && !player.isDyingOrDead() && !player.isPickup()) {
                // Target marker anchored at the bottom centre of the selected actor.
                int hx = selected.getBoxX() + (selected.getBoxW() >> 1);
                int hy = selected.getBoxY() + selected.getBoxH();
                int markerX = markViewX + (cursorX >> 16) - markScrollX + hx;
                int markerY = markViewY + (cursorY >> 16) - markScrollY + hy;
                if (Actor.isStrikeTargetKind(selected.getKind())) {
                    shapes.drawFrame(g, 30, 0, markerX, markerY);
                } else {
                    // A target is out of reach when it is in cover from the player or the player
                    // cannot see it; out-of-reach targets get the other set of marker shapes.
                    boolean outOfReach = selected.isInCoverFrom(player.getX(), player.getY())
                            || !player.canSee(selected);
                    switch (player.getWeapon().type) {
                    case 0: {
                        // Writes the lockOnTime field that update uses as a ceiling: the weapon
                        // range plus a squared-distance term and, for units, their aim delay; a
                        // negative range leaves the bare range.
                        lockOnTime = player.getWeapon().range;
                        int lockOnLeft;
                        if (lockOnTime >= 0) {
                            lockOnTime += FixedMath.sumOfSquares((player.getX() - selected.getX()) >> 2,
                                    (player.getY() - selected.getY()) >> 2) >> 16;
                            if (selected.isUnit()) {
                                lockOnTime += ((ChaserUnit) selected).getAimDelay();
                            }
                            // An unset countdown, or one longer than the full time, is shown as
                            // the full time.
                            if ((lockOnLeft = lockOnTimeLeft) > lockOnTime || lockOnLeft < 0) {
                                lockOnLeft = lockOnTime;
                            }
                        } else {
                            lockOnLeft = lockOnTime;
                        }
                        int boxOriginX = markerX - hx;
                        int boxOriginY = markerY - hy;
                        // Horizontal offsets and the box height are scaled by lockOnLeft /
                        // lockOnTime, so the brackets close in as the lock runs down: with 1000 ms
                        // in all and 500 left, a box from -8 to 8 across is drawn from -4 to 4.
                        int left = boxOriginX + selected.getBoxX() * lockOnLeft / lockOnTime;
                        int right = boxOriginX + (selected.getBoxX() + selected.getBoxW()) * lockOnLeft / lockOnTime;
                        int top = boxOriginY + selected.getBoxY();
                        int bottom = boxOriginY + selected.getBoxY() + selected.getBoxH() * lockOnLeft / lockOnTime;
                        if (outOfReach) {
                            if (isLockedOn()) {
                                shapes.draw(g, 42, left, top);
                                shapes.draw(g, 43, right, top);
                                shapes.draw(g, 39, left, bottom);
                                shapes.draw(g, 40, right, bottom);
                                break;
                            }
                            shapes.drawFrame(g, 42, 0, left, top);
                            shapes.drawFrame(g, 43, 0, right, top);
                            shapes.drawFrame(g, 39, 0, left, bottom);
                            shapes.drawFrame(g, 40, 0, right, bottom);
                            break;
                        }
                        if (isLockedOn()) {
                            shapes.draw(g, 36, left, top);
                            shapes.draw(g, 37, right, top);
                            shapes.draw(g, 28, left, bottom);
                            shapes.draw(g, 29, right, bottom);
                            break;
                        }
                        shapes.drawFrame(g, 36, 0, left, top);
                        shapes.drawFrame(g, 37, 0, right, top);
                        shapes.drawFrame(g, 28, 0, left, bottom);
                        shapes.drawFrame(g, 29, 0, right, bottom);
                        break;
                    }
                    case 1:
                        if (outOfReach) {
                            shapes.drawFrame(g, 44, 0, markerX, markerY);
                        } else {
                            shapes.drawFrame(g, 38, 0, markerX, markerY);
                        }
                        break;
                    case 3:
                        if (outOfReach) {
                            shapes.drawFrame(g, 41, 0, markerX, markerY);
                        } else {
                            shapes.drawFrame(g, 35, 0, markerX, markerY);
                        }
                        break;
                    case 4: {
                        shapes.draw(g, 33, markerX, markerY);
                        // Distance from the player to the cursor in whole pixels.
                        int dx = (cursorX - player.getX()) >> 16;
                        int dy = (cursorY - player.getY()) >> 16;
                        // Beyond 100 pixels (100 squared is 10000) the arrow sits 100 pixels from
                        // the player toward the cursor, 6553600 being 100 in 16.16; closer than
                        // that it sits 13 pixels above the marker.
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
                                int ax = markViewX + (player.getX() + px >> 16) - markScrollX;
                                int ay = markViewY + (player.getY() + py >> 16) - markScrollY;
                                shapes.draw(g, 34, ax, ay);
                            }
                            break;
                        }
                        shapes.draw(g, 34, markerX, markerY - 13);
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }

        view = levelData.getMap(mapIndex);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        int offset = 0;
        // One flash image per queued entry, centred on its world position.
        for (int i = 0; i < flashCount; i++) {
            Image img = images[0];
            if (img != null) {
                g.drawImage(img, flashes[offset] - scrollX + viewX,
                        flashes[offset + 1] - scrollY + viewY, Graphics.VCENTER | Graphics.HCENTER);
            }
            offset += 3;
        }
        flashCount = 0;

        view = levelData.getMap(mapIndex);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        g.setColor(255, 255, 32);
        // Tracer ends are stored in 16.16 world units and shifted to pixels before the view offset
        // is applied.
        for (int i = 0; i < tracerCount; i++) {
            int sx = (tracers[i << 2] >> 16) - scrollX + viewX;
            int sy = (tracers[(i << 2) + 1] >> 16) - scrollY + viewY;
            int tx = (tracers[(i << 2) + 2] >> 16) - scrollX + viewX;
            int ty = (tracers[(i << 2) + 3] >> 16) - scrollY + viewY;
            g.drawLine(sx, sy, tx, ty);
        }
        tracerCount = 0;

        if (phase != 7) {
            view = levelData.getMap(mapIndex);
            viewX = view.getViewX();
            viewY = view.getViewY();
            int barScrollX = view.getScrollX();
            int barScrollY = view.getScrollY();
            // Health bars 20 pixels wide: 30 of 60 health gives 10 green and 10 dark red pixels. A
            // unit mid-jump gets its bar 15 pixels above its origin instead of 10 below.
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
                    int barX = (enemy.getX() >> 16) - (barScrollX >> 16);
                    int barY = (enemy.getY() >> 16) - (barScrollY >> 16);
                    g.setColor(0x00CC00);
                    g.fillRect(viewX + barX - 10, viewY + barY + barOffset, hpRatio, 3);
                    g.setColor(0x990000);
                    g.fillRect(viewX + barX - 10 + hpRatio, viewY + barY + barOffset, emptyWidth, 3);
                    g.setColor(0x000000);
                    g.drawRect(viewX + barX - 10 - 1, viewY + barY + barOffset - 1, 21, 4);
                    int timerMax;
                    // A unit with a non-zero reload time also gets a gauge from shape 411 seven
                    // pixels above its origin, its frame scaled from getHealth() against that
                    // time.
                    if ((timerMax = enemy.getReloadTime()) != 0) {
                        int lx = viewX + barX;
                        int ly = viewY + barY - 7;
                        int maxW = (shapes.getFrameCount(411) - 1) << 16;
                        int fillW = enemy.getHealth() * maxW / timerMax;
                        shapes.drawFrame(g, 411, fillW >> 16, lx, ly);
                    }
                }
            }
        }
        if (letterboxRunning) {
            drawLetterbox(g);
        }

        // Top HUD bar.
        int width = screen.getWidth();
        // The top bar is drawn inside a 22-pixel clip; the previous clip is saved here and
        // restored after the portrait.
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
        // The strip for health and ammo spans from the left portrait and its edge shape to the
        // right animation and its edge shape.
        int barWidth = width - barLeft - (rightWidth + hud.getWidth(423, 0));
        int barRight = barLeft + barWidth;
        // Bit 2 repaints the black bar with its shapes and the coloured border lines above and
        // below the strip.
        if ((redrawFlags & 2) == 2) {
            redrawFlags &= ~2;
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
        // The right-hand animation depends on whether the player is at full health.
        if ((redrawFlags & 4) == 4) {
            if (player.getHealth() != player.getMaxHealth()) {
                healthAnim.setAnimation(412, false, true);
            } else {
                healthAnim.setAnimation(413, false, true);
            }
            hud.drawSpriteAt(g, healthAnim, width, 0);
        }
        int hpX = barLeft + 1;
        int hpWidth = barWidth - 2;
        int iconX = hpX;
        if ((redrawFlags & 4) == 4) {
            // Width in proportion to health, at least 1 pixel while the player is alive and not
            // isPickup, 0 otherwise; a 100-pixel bar at 37 of 50 health is 74 pixels.
            int w = hpWidth * player.getHealth() / player.getMaxHealth();
            if (!player.isDyingOrDead() && !player.isPickup()) {
                if (w < 1) {
                    w = 1;
                }
            } else {
                w = 0;
            }
            g.setColor(0x930000);
            // The empty part is a red gradient over rows 5 to 9; the green fill is drawn over it.
            g.fillRect(hpX, 5, hpWidth, 1);
            g.setColor(0xA40000);
            g.fillRect(hpX, 6, hpWidth, 1);
            g.setColor(0xBA0000);
            g.fillRect(hpX, 7, hpWidth, 1);
            g.setColor(0xCB0000);
            g.fillRect(hpX, 8, hpWidth, 2);
            // Below full health the fill alternates with light grey every 200 ms; bit 4 is cleared
            // only at full health, so a damaged bar keeps redrawing to blink.
            if (w != hpWidth && (phaseTime / 200 & 1) == 1) {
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
                    redrawFlags &= ~4;
                }
            }
        }
        // Bit 8 blanks rows 10 to 18 of the strip before new pips are drawn.
        if ((redrawFlags & 8) == 8) {
            redrawFlags &= ~8;
            g.setColor(0, 0, 0);
            g.fillRect(barLeft, 10, barWidth, 9);
        }
        // Pips go left to right: filled ones, then after a pickup blinking ones up to the new
        // stock, then empty ones up to capacity. A clip of 6 holding 4 shows 4 full and 2 empty;
        // picking up 2 grenades to a stock of 5 shows 3 full and 2 blinking.
        if ((redrawFlags & 0x10) == 16) {
            // Ammo pips: filled, then blinking stock, then empty up to capacity.
            int pipX = barLeft + 1;
            int iconBase = 401;
            int progressColor = -1;
            int iconStep = 1;
            int stockFrame = 1;
            int stock = 0;
            short capacity;
            int filled;
            // On the mounted gun the pips show its three shots, and bit 16 is cleared since they
            // change only on firing or reloading.
            if (phase == 12) {
                redrawFlags &= ~0x10;
                iconBase = 402;
                capacity = 3;
                filled = gunAmmo;
                progressColor = -1;
                if (filled < 0) {
                    filled = 0;
                }
            } else if (pickedStrikes != -1) {
                iconBase = 405;
                iconStep = 3;
                if ((phaseTime / 250 & 1) == 1) {
                    stockFrame = 0;
                }
                capacity = engine.getWeapon(5).clipSize;
                filled = (stock = engine.getWeapon(5).getTotalAmmo()) - pickedStrikes;
            } else if (pickedGrenades != -1) {
                iconBase = 403;
                iconStep = 3;
                if ((phaseTime / 250 & 1) == 1) {
                    stockFrame = 2;
                }
                capacity = engine.getWeapon(4).clipSize;
                filled = (stock = engine.getWeapon(4).getTotalAmmo()) - pickedGrenades;
            } else {
                redrawFlags &= ~0x10;
                switch (player.getWeapon().type) {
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
                capacity = player.getWeapon().clipSize;
                filled = player.getWeapon().getClipAmmo();
            }
            // Gun types draw a coloured box with a frame of shape 410 for the reserve clips, the
            // last frame for unlimited ammo; their pips start 12 pixels further right to leave
            // room for it.
            if (progressColor != -1) {
                g.setColor(progressColor);
                g.fillRect(iconX, 11, 11, 7);
                int lastFrame = hud.getFrameCount(410) - 1;
                if (player.getWeapon().unlimitedAmmo) {
                    hud.drawFrame(g, 410, lastFrame, iconX, 11);
                } else {
                    hud.drawFrame(g, 410, player.getWeapon().getReserveClips(), iconX, 11);
                }
            }
            // Pips are spaced by the icon width plus 1, or plus 3 for grenades and strikes.
            int pipStep = hud.getWidth(iconBase, 0) + iconStep;
            int pipSlot = 0;
            while (pipSlot < filled) {
                hud.drawFrame(g, iconBase, 0, pipX, 11);
                pipSlot++;
                pipX += pipStep;
            }
            if (pickedGrenades != -1 || pickedStrikes != -1) {
                while (pipSlot < stock) {
                    hud.drawFrame(g, iconBase, stockFrame, pipX, 11);
                    pipSlot++;
                    pipX += pipStep;
                }
            }
            while (pipSlot < capacity) {
                hud.drawFrame(g, iconBase, 1, pipX, 11);
                pipSlot++;
                pipX += pipStep;
            }
        }
        // Mounted-gun portrait: a gauge filling over the 5000 ms reload, else the gun icon, after
        // which bit 32 is cleared. With 2500 ms left the gauge shows half its frames.
        if (phase == 12 && (redrawFlags & 0x20) != 0) {
            int cx = leftWidth >> 1;
            int cy = leftHeight >> 1;
            g.setClip(0, 0, leftWidth, leftHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, leftWidth, leftHeight);
            if (gunReloadTime >= 0) {
                int maxX = shapes.getFrameCount(414) - 1 << 8;
                hud.drawFrame(g, 414, (5000 - gunReloadTime) * maxX / 5000 >> 8, cx + 9, cy);
                weaponAnim.setAnimation(417, false, true);
                hud.drawSpriteAt(g, weaponAnim, cx + 9, cy);
                hud.drawFrame(g, 454, 1, cx, cy);
            } else {
                redrawFlags &= ~0x20;
                hud.draw(g, 454, cx, cy);
            }
        } else if ((redrawFlags & 0x20) == 32) {
            // Weapon portrait in the top-left corner.
            int cx = leftWidth >> 1;
            int cy = leftHeight >> 1;
            g.setClip(0, 0, leftWidth, leftHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, leftWidth, leftHeight);
            short weaponType = player.getWeapon().type;
            // Air-strike cooldown gauge filling over 15000 ms.
            if (player.getWeapon().type == 5 && strikeCooldown >= 0) {
                int maxX = shapes.getFrameCount(414) - 1 << 8;
                hud.drawFrame(g, 414, (15000 - strikeCooldown) * maxX / 15000 >> 8, cx + 9, cy);
                weaponAnim.setAnimation(417, false, true);
                hud.drawSpriteAt(g, weaponAnim, cx + 9, cy);
                hud.drawFrame(g, 455, 1, cx, cy);
            } else if (player.isReloading() && weaponType != 4 && pickupFlyTime == -1 && pickupBlinkTime == -1
                    && pickedGrenades == -1 && pickedStrikes == -1) {
                // Reload gauge from frame 0 at the start of the weapon's reload time to the last
                // frame when done; skipped for grenades and while a pickup animates.
                int maxX = shapes.getFrameCount(414) - 1 << 16;
                short reloadTime = player.getWeapon().reloadTime;
                hud.drawFrame(g, 414, (reloadTime - player.getReloadTimer()) * maxX / reloadTime >> 16, cx, cy);
                if (weaponAnim.isPlaying()) {
                    hud.drawSpriteAt(g, weaponAnim, cx, cy);
                }
            } else {
                // Still portrait: the pickup's icon while one is shown, else the current weapon
                // type's icon.
                redrawFlags &= ~0x20;
                int iconY = cy;
                int iconBase;
                if (pickupIcon >= 0) {
                    iconBase = pickupIcon;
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
                // During a slot switch the new icon rises from one portrait height below into
                // place over 450 ms, while the previous type's icon, one portrait height above it,
                // leaves at the top; bit 32 stays set until the slide ends.
                if (slotSwitchTime != -1) {
                    iconY = leftHeight * slotSwitchTime / 450 + cy;
                    addFlags((byte) 32);
                }
                if (pickupBlinkTime == -1) {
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
                    if ((pickupBlinkTime / 125 & 1) == 1) {
                        hud.drawFrame(g, iconBase, 1, cx, iconY);
                    }
                    addFlags((byte) 32);
                }
                if (slotSwitchTime != -1) {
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
            if (pickupFlyTime != -1 && pickupIcon != -1) {
                // The icon flies from the popup position into the portrait.
                g.setClip(clipX, 0, clipWidth, screen.getHeight() - 18);
                hud.drawFrame(g, 425, 0, 0, 0);
                // At 400 ms left the icon is at the pickup's screen position, at 0 in the portrait
                // centre, and at 200 halfway between.
                int sx = (pickupX - cx) * pickupFlyTime / 400 + cx;
                int sy = (pickupY - cy) * pickupFlyTime / 400 + cy;
                hud.draw(g, pickupIcon, sx, sy);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // The held charge draws its own timer bar over the scene.
        if (heldActorIndex != -1) {
            objects[heldActorIndex].paintTimerBar(g);
        }
        int multiplierAreas;
        // Column 9 of the level table has one bit per area; a value of 2 shows the multiplier only
        // in area 1.
        if (((multiplierAreas = levelTable[engine.getLevel()][9]) & 1 << areaIndex) != 0
                && multiplier > 0 && multiplierIcon > 0) {
            int x = screen.getWidth() - 30;
            // A black 30 by 10 box at the right edge, 25 pixels above the soft-key strip, holds
            // the icon and "X" with the multiplier.
            int y = screen.getHeight() - 18 - 25;
            int textY = y + 5;
            int textX = x + 15;
            g.setColor(0x000000);
            g.fillRect(x, y, 30, 10);
            byte[] mult = GameContext.toBytes(new StringBuffer().append("X").append(multiplier).toString());
            engine.getFont(2).drawText(g, mult, 0, mult.length, textX, textY, Graphics.VCENTER | Graphics.LEFT);
            hud.drawFrame(g, multiplierIcon, 0, x, textY);
        }
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------
    private void renderSprites(Graphics g) {
        // Painting in sort order means actors with a larger sort key are painted later and so
        // appear in front.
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
    private void startCutscene(int cutsceneIndex) {
        TileMap map = levelData.getMap(mapIndex);
        // The player is stopped and input cleared so no key held in play carries into the
        // cutscene.
        player.setState(0);
        this.resetInput();
        this.cutscene = map.getArea(cutsceneIndex);
        this.cutscene.setSoundPlayer(this.engine.getSound());
        this.cutscene.setSpriteFactory(this.engine.getShapes());
        // The sequence starts from the current view centre and is given the camera goal's view
        // centre as its origin, so computeCamera has to run before setOrigin.
        this.cutscene.setOffset((map.getScrollX() >> 16) + (map.getViewWidth() >> 1),
                           (map.getScrollY() >> 16) + (map.getViewHeight() >> 1));
        this.computeCamera();
        this.cutscene.setOrigin((this.cameraGoalX >> 16) + (map.getViewWidth() >> 1),
                           (this.cameraGoalY >> 16) + (map.getViewHeight() >> 1));
        this.cutscene.start(true);
        // Each segment sets the player's state through its action.
        this.player.setState(this.cutscene.currentSegment().getAction());
        BitmapFont font = this.engine.getFont(2);
        this.cutsceneTextId = this.cutscene.currentTextId();
        if (this.cutsceneTextId != -1) {
            this.engine.setMessage(this.cutsceneTextId, font, ((Displayable) this.engine).getWidth() - 20);
        }
        this.setState(2);
    }

    /**
     * Runs the cutscene clock. An elapsed segment at speed 1 or lower with a text id other than 0
     * waits for the advance key; otherwise it moves on by itself. The view follows the sequence's
     * position, clamped to the map, and the cutscene ends once the sequence is over or its last
     * segment has elapsed.
     */
    private void updateCutscene(int elapsed) {
        this.cutscene.update(elapsed);
        if (this.cutscene.isSegmentElapsed() && this.phase == 2) {
            if (this.cutscene.getSpeed() <= 1 && this.cutsceneTextId != 0) {
                this.engine.setSoftKeys(11, 2);
                this.addFlags(FLAG_OVERLAY);
            } else {
                this.cutscene.resetSpeed(1);
                this.cutscene.advanceSegment();
                this.player.setState(this.cutscene.currentSegment().getAction());
            }
        }
        this.updateEffects(elapsed);
        if (this.cutsceneTextId != this.cutscene.currentTextId()) {
            BitmapFont font = this.engine.getFont(2);
            this.cutsceneTextId = this.cutscene.currentTextId();
            if (this.cutsceneTextId != -1) {
                this.engine.setMessage(this.cutsceneTextId, font, ((Displayable) this.engine).getWidth() - 20);
            }
        }
        int scrollX = this.cutscene.currentX();
        int scrollY = this.cutscene.currentY();
        TileMap map = levelData.getMap(mapIndex);
        scrollX -= map.getViewWidth() >> 1;
        scrollY -= map.getViewHeight() >> 1;
        // Maps are measured in 16-pixel tiles, so a 40-tile map is 640 pixels wide and with a
        // 240-pixel view the scroll stops at 400.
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
        boolean finished = this.cutscene.isOver() || this.cutscene.isOnLastSegment() && this.cutscene.isSegmentElapsed();
        if (finished && this.phase == 2) {
            this.finishCutscene();
        }
    }

    /**
     * A cutscene whose tag is the current area's outro (short 9 of the area row) leads into the
     * next area; any other returns to play with the camera snapped to its goal.
     */
    private void finishCutscene() {
        short[] areas = levelData.getMap(mapIndex).getStages();
        if (this.cutscene.getTag() == areas[9 + this.areaIndex * 11]) {
            this.advanceArea();
        } else {
            this.setState(3);
        }

        if (this.phase == 3) {
            this.applyCamera();
        }

        this.player.setEnabled(true);
    }

    // ----- focus and mounted gun -----------------------------------------

    final void setFocusActor(Actor target) {
        // A null target in phase 5 only drops the focus; update then waits for the camera and
        // returns to the earlier phase. A target is taken only during mission play with a living
        // player, entering phase 5 with the letterbox.
        if (null == target && phase == 5) {
            focus = null;
            computeCamera();
        } else {
            if (!isInMission() || player.isDead() || player.isDying()) return;
            focus  = target;
            phaseBeforeFocus = phase;
            setState(5);
            showLetterbox();
        }
    }

    /**
     * Only a kind-31 gun can be mounted, only from plain play and only by a living player.
     */
    final void mountGun(Actor target) {
        if (null == target) return;
        if (target.getKind() != 31) return;
        if (phase != 3)              return;
        if (player.isDead() || player.isDying()) return;

        mountedGun = target;
        target.setState(1);
        mountedGun.getSprite().setAnimation(535, true, true);

        player.returnToDefault();
        player.setState(0);
        player.setEnabled(false);

        // place the player next to the target
        int y = target.getY();
        // Puts the player's foot box one pixel left of the gun's box: the gun box's left edge
        // minus the foot box's right edge, shifted to 16.16, minus one more pixel.
        int px = target.getX() + (target.getBoxX() - (player.getFootBoxX() + player.getFootBoxWidth())) * 65536 - 65536;
        player.setPosition(px, y);

        player.setDirection((byte)0);
        offsetX = 0;
        offsetY = 0;
        swayVelocityX = 0;
        swayVelocityY = 0;
        // The gun keeps its own shot count; an empty gun starts its 5000 ms reload at once.
        gunAmmo = ((Actor2)mountedGun).getCounter();
        gunReloadTime = -1;
        if (gunAmmo <= 0) gunReloadTime = 5000;
        gunFireDelay = -1;
        // The crosshair animation and flags 8, 16 and 32 prepare the gun HUD for phase 12.
        gunCrosshair.setAnimation(25, true, true);
        setState(12);
        resetInput();
        addFlags((byte)56);
    }

    /**
     * Writes the remaining shots back into the gun, restores its idle animation and turns on
     * catch-up scrolling before play resumes.
     */
    private void dismountGun() {
        player.setEnabled(true);
        ((Actor2)mountedGun).setCounter(gunAmmo);
        mountedGun.setState(1);
        mountedGun.getSprite().setAnimation(348, true, true);
        mountedGun = null;
        catchUpScroll = true;
        setState(3);
    }

    // ----- scoped rifle ---------------------------------------------------

    private void updateScope(int elapsed) {
        // fire when the action is pressed and the weapon's delay has passed
        Scroller slot = player.getWeapon();
        // A fire press either shoots or is dropped; only without one does the cursor move.
        // Afterwards the cursor stays within 300 pixels of the player and inside the area, sways,
        // and the last listed target under it with a clear line from the player becomes the
        // selection.
        if ((now - lastShotTime) >= slot.shotDelay && actionPressed && !player.isFlinching()) {
            if (!player.isReloading() && (slot.unlimitedAmmo || slot.getClipAmmo() > 0)) {
                lastShotTime = now;
                player.aimAt(cursorX, cursorY);
                player.fireWeapon();
                Actor t = getSelected();
                if (t != null) {
                    int px = player.getX(); int py = player.getY();
                    int tx = t.getX();      int ty = t.getY();
                    // A cursor at or above the target's aim height (y grows downward) does one
                    // more than its health in damage.
                    if (cursorY + offsetY - ty <= t.getAimOffsetY()) {
                        attackTarget(t, t.getHealth() + 1);
                    } else {
                        // damage falls off with the distance to the target
                        Scroller s = player.getWeapon();
                        short base = s.damageFalloff;
                        int dx = (px - tx) >> 16;
                        int dy = (py - ty) >> 16;
                        int dist = FixedMath.sqrt((dx*dx + dy*dy) << 8);
                        // Otherwise damage is power minus (distance >> 12) times damageFalloff,
                        // never below 1.
                        int dmg  = s.power - ((dist >> 12) * base);
                        if (dmg <= 0) dmg = 1;
                        attackTarget(t, dmg);
                    }
                }
                // Each shot kicks the sway 32 pixels up (2097152 in 16.16).
                offsetY -= 2097152;
                actionPressed = false;
                return;
            }
            // A press that cannot fire, because of reloading or an empty clip, is dropped rather
            // than kept.
            actionPressed = false;
            return;
        }

        // normal camera update
        boolean moved = moveAim(elapsed, false);
        if (moved) {
            int px = player.getX(), py = player.getY();
            // 19660800 is 300 pixels in 16.16, the farthest the scope cursor may move from the
            // player on each axis.
            if (px + 19660800 < cursorX) cursorX = px + 19660800;
            if (px - 19660800 > cursorX) cursorX = px - 19660800;
            if (py + 19660800 < cursorY) cursorY = py + 19660800;
            if (py - 19660800 > cursorY) cursorY = py - 19660800;
        }
        updateSway(elapsed, 1048576, 512, 2048, 0, 512);
        // 983040 keeps the cursor 15 pixels inside the area.
        clampCursor(983040);

        selectedIndex = -1;
        // Targets are scanned from the end, so among overlapping boxes the last listed wins.
        for (int i = targets.length; --i >= 0; ) {
            Actor s;
            if ((s = targets[i]) == null || !s.isActive()) continue;
            if (s.isVisible() && !s.isDying() && !s.isDead() &&
                s.hitBy((cursorX + offsetX) >> 16, (cursorY + offsetY) >> 16, 1, 1)) {
                int sx = s.getX(); int sy = s.getY();
                int px = player.getX(); int py = player.getY();
                // The hover only counts when traceLine returns -1 for the line from the player to
                // the target.
                if (levelData.getMap(mapIndex).traceLine(px, py, sx, sy, 4) == -1) {
                    selectedIndex = i;
                    altTargetX = sx;
                    altTargetY = sy;
                    break;
                }
            }
        }
        player.aimAt(cursorX, cursorY);
    }

    // ----- MG nest --------------------------------------------------------
    final void enterNest(Actor target) {
        if (null == target) return;
        if (target.getKind() != -16) return;

        nest = target;
        offsetX = 0; offsetY = 0; nestFireDelay = -1;
        nestBaseAngle  = target.getDirection() * 51472;
        selectedIndex = -1;
        nestAimAngle   = nestBaseAngle;
        nestAimDistance      = 2621440;
        cursorX    = nest.getX() + FixedMath.mul(nestAimDistance, FixedMath.cos(nestAimAngle));
        cursorY    = nest.getY() + FixedMath.mul(nestAimDistance, FixedMath.sin(nestAimAngle));

        player.returnToDefault();
        player.setState(0);
        player.setEnabled(false);
        int x = target.getX();
        int y = target.getY() + (target.getBoxY() - (player.getFootBoxY() + player.getFootBoxHeight())) * 65536 - 65536;
        target.getSprite().setAnimation(528, false, true);
        // The nest gets a sort offset of 40 while occupied; leaveNest sets it back to 0.
        target.setSortOffset(40);
        player.setPosition(x, y);
        setState(13);
    }

    /**
     * Restores the nest's idle animation and sort offset and returns to play with catch-up camera
     * speed.
     */
    private void leaveNest() {
        player.setEnabled(true);
        nest.getSprite().setAnimation(329, true, true);
        nest.setSortOffset(0);
        nest = null;
        catchUpScroll = true;
        setState(3);
    }

    // ----- aim helpers ----------------------------------------------------
    private boolean moveAim(int elapsed, boolean nestAim) {
        // Moves the aim with the direction keys: the cursor in world space, or in the nest the
        // angle and distance. Speeds in 16.16 per millisecond are 1024 for a fresh press, 8192 for
        // a long hold and 2048 for a tap, about 16, 125 and 31 pixels per second. In the nest the
        // angle step is speed divided by distance, so the aim moves about as fast along the arc.
        // Returns false when no key moves it.
        int speed = 0, accel = 0;
        switch (moveMode) {
            case 1: speed = 1024; break;
            case 2: speed = 8192; break;
            case 3: speed = 2048; break;
            default: break;
        }
        if (nestAimDistance > 0) accel = FixedMath.div(speed, nestAimDistance);
        if (speed <= 0 && accel <= 0) return false;

        int sx = cursorX, sy = cursorY;
        if (nestAim) { sx = nestAimAngle; sy = nestAimDistance; }

        int stepA = speed * elapsed;
        int stepB = speed * elapsed;
        if (nestAim) { stepA = -(accel * elapsed); }

        switch (moveDirection) {
            case 0: sx += stepA; break;
            case 1: sx += stepA; sy += stepB; break;
            case 2:              sy += stepB; break;
            case 3: sx -= stepA; sy += stepB; break;
            case 4: sx -= stepA;             break;
            case 5: sx -= stepA; sy -= stepB; break;
            case 6:              sy -= stepB; break;
            case 7: sx += stepA; sy -= stepB; break;
        }

        if (nestAim) { nestAimAngle = sx; nestAimDistance = sy; }
        else        { cursorX = sx; cursorY = sy; }
        return true;
    }

    /**
     * Moves the aim offset by its velocity; beyond maxOff the velocity flips to returnSpeed toward
     * the centre. Then each axis's velocity is nudged toward the centre by a random 0 to jitter
     * and capped at maxVel, so the offset keeps drifting back and forth.
     */
    private void updateSway(int elapsed, int maxOff, int returnSpeed, int maxVel, int extra, int jitter) {
        offsetX += swayVelocityX * elapsed;   if (offsetX >  maxOff) swayVelocityX = -returnSpeed;
        else if (offsetX < -maxOff) swayVelocityX =  returnSpeed;
        offsetY += swayVelocityY * elapsed; if (offsetY >  maxOff) swayVelocityY = -returnSpeed;
                                            if (offsetY < -maxOff) swayVelocityY =  returnSpeed;

        if (offsetX > 0) { swayVelocityX -= engine.randomInt(0, jitter);  if (swayVelocityX < -maxVel) swayVelocityX = -maxVel; }
        else             { swayVelocityX += engine.randomInt(0, jitter);  if (swayVelocityX >  maxVel) swayVelocityX =  maxVel; }
        if (offsetY > 0) { swayVelocityY -= engine.randomInt(0, jitter); if (swayVelocityY < -maxVel) swayVelocityY = -maxVel; }
        else             { swayVelocityY += engine.randomInt(0, jitter); if (swayVelocityY >  maxVel) swayVelocityY =  maxVel; }
    }

    /**
     * Keeps the cursor margin inside the current area's rectangle, read from the first four shorts
     * of its 11-short area row (min x, min y, max x, max y in pixels).
     */
    private void clampCursor(int margin) {
        TileMap map = levelData.getMap(mapIndex);
        short[] areas = map.getStages();
        int base = areaIndex * 11;
        int minX = (areas[base    ] << 16) + margin;
        int maxX = (areas[base + 2] << 16) - margin;
        int minY = (areas[base + 1] << 16) + margin;
        int maxY = (areas[base + 3] << 16) - margin;
        if (minX > cursorX) cursorX = minX;
        if (maxX < cursorX) cursorX = maxX;
        if (minY > cursorY) cursorY = minY;
        if (maxY < cursorY) cursorY = maxY;
    }

    // ----- sprite sorting for draw -------------------------------------
    private void sortSprites() {
        // Insertion sort on getSortY, stable for equal keys; the array keeps last frame's order,
        // so a mostly sorted list costs little each frame.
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

    /**
     * Advances the scene by dt milliseconds. Phase 1 runs one load step, phases 2 and 14 run the
     * cutscene, and the play phases ease the camera, run the gun, nest or weapon logic, then
     * timers, units, objects, pickups, objective checks and the end of the mission.
     */
    final void update(final int dt) {
        try {
            // Paused play and phase 11 skip the whole update, so timers and the camera stand
            // still.
            if (!this.paused && this.phase != 11) {
                this.phaseTime += dt;
                if (this.letterboxRunning) {
                    this.updateLetterbox(dt);
                }
                this.shapes.updateAll(dt);
                // Loading runs one step per frame while the briefing music plays, so the progress
                // bar redraws between steps.
                if (this.phase == 1) {
                    if (!this.engine.getSound().isStarted(11)) {
                        this.engine.getSound().play(11);
                    }
                    System.gc();
                    switch (this.loadStep) {
                        // Step 0 resets all per-level state and builds the pools, lists and player
                        // once per visit to the briefing.
                        case 0: {
                            this.mapIndex = -1;
                            this.areaIndex = 0;
                            this.guardX = -1;
                            this.guardY = -1;
                            this.nestAimAngle = 0;
                            this.nestAimDistance = 0;
                            this.cursorX = 0;
                            this.cursorY = 0;
                            this.altTargetX = 0;
                            this.altTargetY = 0;
                            this.swayVelocityX = 0;
                            this.swayVelocityY = 0;
                            this.offsetX = 0;
                            this.offsetY = 0;
                            this.selectedIndex = -1;
                            this.queuedShots = 0;
                            this.bankIndex = -1;
                            // Pause state 5 means the menu is closed.
                            this.pauseMenuState = 5;
                            this.pauseMenuRow = 0;
                            this.decorList = new int[96];
                            this.tracers = new int[40];
                            this.tracerCount = 0;
                            this.flashes = new int[24];
                            this.images = new Image[2];
                            this.targetRingCount = 0;
                            this.heldActorIndex = -1;
                            // Only the soft-key strip is flagged until play starts, where
                            // setState(3) flags every HUD part.
                            this.redrawFlags = 1;
                            this.cutscene = null;
                            this.cutsceneTextId = -1;
                            this.strikeDelay = -1;
                            this.strikeCooldown = -1;
                            this.strikeTargetX = 0;
                            this.strikeTargetY = 0;
                            this.strikeBase = 0;
                            this.guardType = -1;
                            this.gunReloadTime = -1;
                            this.gunAmmo = -1;
                            this.gunFireDelay = -1;
                            this.strikeTargetClear = false;
                            this.focus = null;
                            this.areaKillCount = 0;
                            this.guardCount = 0;
                            this.pickupIcon = -1;
                            this.pickedStrikes = -1;
                            this.pickedGrenades = -1;
                            this.mountedGun = null;
                            this.firstAidHintShown = false;
                            this.grenadeHintShown = false;
                            this.shotgunHintShown = false;
                            this.autoRifleHintShown = false;
                            this.scopedRifleHintShown = false;
                            this.strikeHintShown = false;
                            this.multiplier = 0;
                            this.savedMultiplier = 0;
                            this.multiplierIcon = -1;
                            this.cheatKeyIndex = 0;
                            this.player = new Player2();
                            this.player.setWorld(this);
                            this.pauseMenuItems = new short[5];
                            this.pauseMenuItems[0] = 53;
                            this.pauseMenuItems[1] = 54;
                            this.pauseMenuItems[2] = 29;
                            this.pauseMenuItems[3] = 30;
                            this.pauseMenuItems[4] = 55;
                            // Unit stats are 33 shorts per entry: column 0 is looked up in
                            // Tables.frameGroups, columns 1 to 30 are stored as read, 31 is looked
                            // up in Tables.dropKinds and 32 in Tables.summonTypes; loadStats is
                            // given the whole table.
                            try {
                                final InputStream stream = this.engine.getResources().openResource(11);
                                final DataInputStream dataInputStream = new DataInputStream(stream);
                                final short count = dataInputStream.readShort();
                                this.unitStats = new short[count * 33];
                                int base = 0;
                                for (int entry = 0; entry != count; ++entry) {
                                    int column = 0;
                                    this.unitStats[base] = Tables.frameGroups[dataInputStream.readShort()];
                                    column++;
                                    for (; column < 31; column++) {
                                        this.unitStats[base + column] = dataInputStream.readShort();
                                    }
                                    this.unitStats[base + column] = Tables.dropKinds[dataInputStream.readShort()];
                                    this.unitStats[base + column + 1] = Tables.summonTypes[dataInputStream.readShort()];
                                    base += 33;
                                }
                                dataInputStream.close();
                            }
                            catch (IOException ex) {}
                            final ChaserUnit[] unitPool = new ChaserUnit[30];
                            for (int j = 0; j < unitPool.length; ++j) {
                                final ChaserUnit unit = new ChaserUnit();
                                unit.setWorld(this);
                                unitPool[j] = unit;
                            }
                            this.enemies = unitPool;
                            final Actor2[] objectPool = new Actor2[70];
                            for (int k = 0; k < objectPool.length; ++k) {
                                final Actor2 object = new Actor2();
                                object.setWorld(this);
                                objectPool[k] = object;
                            }
                            this.objects = objectPool;
                            final ChaserUnit[] spawnerPool = new ChaserUnit[10];
                            for (int l = 0; l < spawnerPool.length; ++l) {
                                final ChaserUnit unit = new ChaserUnit();
                                unit.setWorld(this);
                                spawnerPool[l] = unit;
                            }
                            this.spawners = spawnerPool;
                            // drawOrder holds 101 actors: the player in slot 0, then the 30 units,
                            // then the 70 objects; spawners are not drawn through it.
                            final Actor[] allActors = new Actor[101];
                            int slot = 0;
                            allActors[0] = this.player;
                            for (int u = 0; u < this.enemies.length; ++u) {
                                allActors[++slot] = this.enemies[u];
                            }
                            for (int o = 0; o < this.objects.length; ++o) {
                                allActors[++slot] = this.objects[o];
                            }
                            this.drawOrder = allActors;
                            // 110 target slots leave room beyond the 30 units and 70 objects; 20
                            // blocker slots match the loops in addBlocker and removeBlocker.
                            this.targets = new Actor[110];
                            this.blockers = new Actor[20];
                            this.areaKillCount = 0;
                            this.objectiveCheckPending = false;
                            this.pickupFlyTime = -1;
                            this.pickupBlinkTime = -1;
                            this.slotSwitchTime = -1;
                            this.targetLocked = false;
                            this.cameraGoalX = 0;
                            this.cameraGoalY = 0;
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.lastVelX = 0;
                            this.lastVelY = 0;
                            this.cameraArrived = true;
                            this.catchUpScroll = false;
                            this.touchStartY = -1;
                            this.touchEndY = -1;
                            this.touchEndX = -1;
                            this.touchStartX = -1;
                            this.letterboxRunning = false;
                            // progress drives the bar drawn in phase 1; the following steps raise
                            // it to 100.
                            this.progress = 0;
                            this.loadStep = 1;
                            return;
                        }
                        // Step 1 drops the previous level's maps and images.
                        case 1: {
                            this.levelData.clear();
                            this.overlayImage = null;
                            this.images[0] = null;
                            this.images[1] = null;
                            this.loadIndex = 0;
                            this.progress = 5;
                            this.loadStep = 2;
                            return;
                        }
                        case 2: {
                            // Step 2 loads nothing and only moves the bar by one.
                            this.loadStep = 3;
                            this.progress++;
                            return;
                        }
                        // Step 3 loads the background image from column 1 of the level table; step
                        // 4 builds the map from column 2 with it.
                        case 3: {
                            this.background = ResourceManager.loadImage(levelTable[this.engine.getLevel()][1]);
                            this.progress = 15;
                            this.loadStep = 4;
                            return;
                        }
                        case 4: {
                            this.mapIndex = this.engine.getSprites().addMap(levelTable[this.engine.getLevel()][2], this.background);
                            this.progress = 20;
                            this.loadStep = 5;
                            return;
                        }
                        case 5: {
                            // one image per frame, so the progress bar keeps moving
                            int loaded = 0;
                            // ResourceIndex.entries holds pairs of image id and mask; only images
                            // whose mask shares a bit with column 8 are acquired. Progress runs
                            // from 20 to 95: with 150 entries, index 75 gives 20 + 75 * 75 / 150 =
                            // 57.
                            while (loaded < 1 && this.loadIndex < this.engine.totalItems) {
                                final int entry = this.loadIndex << 1;
                                final int imageId = ResourceIndex.entries[entry];
                                if ((ResourceIndex.entries[entry + 1] & levelTable[this.engine.getLevel()][8]) != 0) {
                                    this.shapes.acquireImage(this.engine.getResources(), imageId);
                                    ++loaded;
                                }
                                ++this.loadIndex;
                                this.progress = 20 + 75 * this.loadIndex / this.engine.totalItems;
                            }
                            // After the last entry the HUD marker shapes are spawned and the three
                            // animation players created.
                            if (this.loadIndex >= this.engine.totalItems) {
                                this.shapes.spawnSprite(36, true, true);
                                this.shapes.spawnSprite(37, true, true);
                                this.shapes.spawnSprite(28, true, true);
                                this.shapes.spawnSprite(29, true, true);
                                this.shapes.spawnSprite(42, true, true);
                                this.shapes.spawnSprite(43, true, true);
                                this.shapes.spawnSprite(39, true, true);
                                this.shapes.spawnSprite(40, true, true);
                                this.shapes.spawnSprite(33, true, true);
                                this.shapes.spawnSprite(34, true, true);
                                this.shapes.spawnSprite(454, true, true);
                                this.healthAnim = this.shapes.newSprite();
                                this.weaponAnim = this.shapes.newSprite();
                                this.gunCrosshair = this.shapes.newSprite();
                                this.loadStep = 6;
                                return;
                            }
                            return;
                        }
                        case 6: {
                            // Steps 6 and 7 load the strike image and the flash image.
                            this.overlayImage = ResourceManager.loadImage(5);
                            this.progress = 98;
                            this.loadStep = 7;
                            return;
                        }
                        case 7: {
                            this.images[0] = ResourceManager.loadImage(2);
                            this.progress = 99;
                            this.loadStep = 8;
                            return;
                        }
                        // Step 8 places the level; step 9 then waits in onKey for the start key.
                        case 8: {
                            this.setupLevel();
                            this.progress = 100;
                            this.loadStep = 9;
                            this.engine.setSoftKeys(3, 2);
                            this.addFlags(FLAG_OVERLAY);
                            return;
                        }
                        default:
                            return;
                    }
                }
                if (this.phase == 2) {
                    this.updateCutscene(dt);
                    return;
                }
                // In the final cutscene any key ends the mission.
                if (this.phase == 14) {
                    if (this.engine.isAnyKeyPressed()) {
                        this.checkMissionEnd();
                        return;
                    }
                    this.updateCutscene(dt);
                    return;
                }
                // Only the play phases continue past this point.
                if (this.phase != 3 && this.phase != 6 && this.phase != 7 && this.phase != 5 && this.phase != 12 && this.phase != 13) {
                    return;
                }
                if (this.letterboxRunning) {
                    this.updateLetterbox(dt);
                }
                this.missionTime += dt;
                // Camera easing, skipped in phase 7. Velocities are 16.16 per millisecond:
                // normally 327 acceleration from 1441 up to 11534, about 176 pixels per second;
                // focus and catch-up use 3276 and up to 20971, about 320 per second.
                if (this.phase != 7) {
                    int acceleration = 327;
                    int startSpeed = 1441;
                    int maxSpeed = 11534;
                    if (this.phase == 5) {
                        acceleration = 3276;
                        startSpeed = 6553;
                        maxSpeed = 20971;
                    }
                    else if (this.catchUpScroll) {
                        acceleration = 3276;
                        startSpeed = 1441;
                        maxSpeed = 20971;
                    }
                    final TileMap map = this.levelData.getMap(this.mapIndex);
                    // Last frame's shake is taken off before measuring, so the shake never pulls
                    // the camera.
                    map.setScrollX(map.getScrollX() - this.shakeOffset);
                    final int scrollX = map.getScrollX();
                    final int scrollY = map.getScrollY();
                    this.computeCamera();
                    // heading holds -1, 0 or 1 per axis: the direction from the current scroll to
                    // the goal.
                    final int[] heading = { 0, 0 };
                    if (scrollX < this.cameraGoalX) {
                        heading[0] = 1;
                    }
                    else if (scrollX > this.cameraGoalX) {
                        heading[0] = -1;
                    }
                    if (scrollY < this.cameraGoalY) {
                        heading[1] = 1;
                    }
                    else if (scrollY > this.cameraGoalY) {
                        heading[1] = -1;
                    }
                    // On each axis the speed grows while moving on toward the goal, restarts at
                    // startSpeed when the direction changes, and at the goal a leftover speed
                    // turns into a small step the other way.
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
                    // Velocity times dt moves the scroll.
                    map.setScrollX(map.getScrollX() + this.velocityX * dt);
                    map.setScrollY(map.getScrollY() + this.velocityY * dt);
                    final int newScrollX = map.getScrollX();
                    final int newScrollY = map.getScrollY();
                    boolean arrivedX;
                    // Passing the goal snaps to it and counts as arrived.
                    if ((this.velocityX > 0 && newScrollX > this.cameraGoalX) || (this.velocityX < 0 && newScrollX < this.cameraGoalX)) {
                        arrivedX = true;
                        map.setScrollX(this.cameraGoalX);
                    }
                    else {
                        arrivedX = newScrollX == this.cameraGoalX;
                    }
                    boolean arrivedY;
                    if ((this.velocityY > 0 && newScrollY > this.cameraGoalY) || (this.velocityY < 0 && newScrollY < this.cameraGoalY)) {
                        arrivedY = true;
                        map.setScrollY(this.cameraGoalY);
                    }
                    else {
                        arrivedY = newScrollY == this.cameraGoalY;
                    }
                    this.lastVelX = this.velocityX;
                    this.lastVelY = this.velocityY;
                    this.cameraArrived = (arrivedX && arrivedY);
                    if (this.cameraArrived && this.catchUpScroll) {
                        this.catchUpScroll = false;
                    }
                    if (this.shakeCount > 0) {
                        // alternate the shake direction every frame while it fades out
                        this.shakeOffset = ((((this.shakeCount & 0x1) == 0x1) ? this.shakeCount : (-this.shakeCount)) << 16);
                        map.setScrollX(map.getScrollX() + this.shakeOffset);
                        --this.shakeCount;
                    }
                    else {
                        this.shakeOffset = 0;
                        this.shakeCount = 0;
                    }
                }
                // Phase 5 holds everything below until the camera arrives; a focus that was
                // cleared meanwhile then hides the letterbox and returns to the phase saved in
                // setFocusActor.
                if (this.phase == 5) {
                    if (!this.cameraArrived) {
                        return;
                    }
                    if (this.focus == null) {
                        this.hideLetterbox();
                        this.setState(this.phaseBeforeFocus);
                    }
                }
                else {
                    // Spawners run first in every play phase except 5.
                    for (int i = 0; i < this.spawners.length; ++i) {
                        if (this.spawners[i].isActive()) {
                            this.spawners[i].updateUnit(dt);
                        }
                    }
                    // Gun nest: every 100 ms the shot is a line from player to cursor, tested
                    // against each target's box with outcodes (1 left, 2 right, 4 above, 8 below);
                    // the hit box nearest the player takes 100 damage.
                    if (this.phase == 13) {
                        final Player2 player = this.player;
                        final Actor gunNest = this.nest;
                        if (!player.isPickup() && !player.isDyingOrDead()) {
                            if (this.nestFireDelay < 0) {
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
                                for (int i = 0; i < this.targets.length; ++i) {
                                    final Actor actor = this.targets[i];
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
                                        // Codes that differ and share an outside side on one axis
                                        // rule the box out; sharing the in-between band on one
                                        // axis means the line crosses the box; otherwise the
                                        // line's crossings with the box edges are tested.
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
                                                // Slope and intercept in 16.16; the y where the line
                                                // meets the left or right edge, or the x where it
                                                // meets the top or bottom, must lie strictly inside
                                                // the box.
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
                                                    bestIndex = i;
                                                    bestDistance = distance;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (bestIndex >= 0) {
                                    this.attackTarget(this.targets[bestIndex], 100);
                                    missed = false;
                                }
                                // A miss leaves an impact at the cursor and a tracer along the
                                // shot.
                                if (missed) {
                                    this.spawnActor(-1, endX + this.engine.randomInt(0, 16), endY + this.engine.randomInt(0, 16));
                                    this.addTracer(startX, startY, endX, endY);
                                }
                                this.nestFireDelay = 100;
                            }
                            else {
                                this.nestFireDelay -= dt;
                            }

                            final int animation = gunNest.getSprite().getAnimId();
                            final int frame = gunNest.getSprite().getFrame();
                            // The nest sprite's current frame holds a marker where the muzzle
                            // flash is queued.
                            if (this.shapes.countMarkers(animation, frame) != 0) {
                                final int attachX = this.shapes.getMarkerX(animation, frame, 0);
                                final int attachY = this.shapes.getMarkerY(animation, frame, 0);
                                this.addFlash((gunNest.getX() >> 16) + attachX, (gunNest.getY() >> 16) + attachY, 0);
                            }
                            // The aim angle is clamped to one eighth turn either side of the
                            // nest's base angle and wrapped into 0 to 411775; a distance of 0 or
                            // less becomes 1 pixel (65536).
                            if (this.moveAim(dt, true)) {
                                final int maxAngle = this.nestBaseAngle + 51472;
                                final int minAngle = this.nestBaseAngle - 51472;
                                if (this.nestAimAngle > maxAngle) {
                                    this.nestAimAngle = maxAngle;
                                }
                                else if (this.nestAimAngle < minAngle) {
                                    this.nestAimAngle = minAngle;
                                }

                                // wrap into one full turn (2 * pi in 16.16 fixed point)
                                int angle = this.nestAimAngle;
                                if (angle >= 411775) {
                                    angle -= 411775;
                                }
                                else if (angle < 0) {
                                    angle += 411775;
                                }
                                if (this.nestAimDistance <= 0) {
                                    this.nestAimDistance = 65536;
                                }
                                final int dx = FixedMath.mul(FixedMath.cos(angle), this.nestAimDistance);
                                final int dy = FixedMath.mul(FixedMath.sin(angle), this.nestAimDistance);
                                this.cursorX = this.nest.getX() + dx;
                                this.cursorY = this.nest.getY() + dy;
                                this.clampCursor(983040);
                                int aimAngle;
                                if ((aimAngle = FixedMath.atan2(dy, dx)) < 0) {
                                    aimAngle = angle + 411775;
                                }
                                // The turn is split into 16 sectors of 25736, shifted by half a
                                // sector (12868) so sector 0 is centred on angle 0; sectors 0 to 8
                                // choose the nest animation. An angle of 51472 gives 64340 /
                                // 25736, sector 2.
                                final int sectorValue = FixedMath.div(aimAngle + 12868, 25736);
                                final int sectorIndex = sectorValue >> 16;
                                final int sector = sectorIndex & 0xF;
                                if (sector < 9) {
                                    final int[] animations = BattleScreen.NEST_ANIMATIONS;
                                    this.nest.getSprite().setAnimation(animations[sector], false, true);
                                }
                            }
                        }
                        else {
                            this.leaveNest();
                        }
                    }
                    else if (this.phase == 12) {
                        // Mounted gun: a press fires a kind -5 projectile from the gun toward the
                        // swayed aim point; three shots empty it and start a 5000 ms reload. A
                        // dying, dead or isPickup player leaves the gun.
                        if (!this.player.isPickup() && !this.player.isDyingOrDead()) {
                            if (this.actionPressed) {
                                if (this.gunFireDelay < 0 && this.gunReloadTime < 0) {
                                    final int targetX = this.cursorX + this.offsetX;
                                    final int targetY = this.cursorY + this.offsetY;
                                    if (this.mountedGun != null && this.mountedGun.isActive() && this.mountedGun.getKind() == 31 && this.gunReloadTime < 0) {
                                        final int spawned = this.spawnActor(-5, this.mountedGun.getX(), this.mountedGun.getY());
                                        if (spawned != -1) {
                                            this.objects[spawned].setEventTimer(300);
                                            this.objects[spawned].startMove(targetX, targetY, 800);
                                            --this.gunAmmo;
                                            this.mountedGun.setState(8);
                                            this.mountedGun.getSprite().setAnimation(536, true, false);
                                            this.addFlags((byte)16);
                                        }
                                        if (this.gunAmmo <= 0) {
                                            this.gunReloadTime = 5000;
                                        }
                                        // Every shot waits 200 ms plus a random 0 to 100 before
                                        // the next.
                                        this.gunFireDelay = 200 + this.engine.randomInt(0, 100);
                                    }
                                }
                                this.actionPressed = false;
                            }
                            this.gunCrosshair.update(dt);
                            this.moveAim(dt, false);
                            // Stronger sway than the scope (a 32-pixel limit) and a cursor kept 10
                            // pixels inside the area (655360).
                            this.updateSway(dt, 2097152, 1024, 4096, 0, 768);
                            this.clampCursor(655360);
                        }
                        else {
                            this.dismountGun();
                        }
                    }
                    else {
                        if (this.player.getWeapon().type == 2) {
                            this.updateScope(dt);
                        }
                        else {
                            // Other weapons. Here reloading only means less than the reload time
                            // since the last shot; it gates holding the fire key down.
                            final Scroller current = this.player.getWeapon();
                            final Actor target = this.getSelected();
                            final long sinceLastShot = this.now - this.lastShotTime;
                            final boolean reloading = sinceLastShot < current.reloadTime;
                            final boolean special = current.type == 5;
                            if (!this.player.isDyingOrDead() && !this.player.isPickup()) {
                                // The strike marker point is recomputed every frame while the air
                                // strike is selected.
                                if (special) {
                                    this.aimStrike();
                                }
                                if ((this.actionPressed || (this.isFireHeld() && !reloading)) && this.slotSwitchTime == -1) {
                                    if (special) {
                                        // Calling a strike needs a clear drop point and no
                                        // cooldown: it lands after 2500 ms, the cooldown is 15000
                                        // ms, and one strike is used up.
                                        if (this.strikeTargetClear && this.strikeCooldown < 0) {
                                            if (this.player.getWeapon().getClipAmmo() != 0 && this.strikeCooldown < 0) {
                                                this.aimStrike();
                                                this.strikeDelay = 2500;
                                                this.strikeCooldown = 15000;
                                                // The full clip is lowered to the new total as long
                                                // as strikeBase does not exceed it.
                                                final int remaining = this.player.getWeapon().getTotalAmmo() - 1;
                                                if (this.strikeBase <= remaining) {
                                                    this.player.getWeapon().setFullClip(remaining);
                                                }
                                                this.player.getWeapon().setAmmo(remaining);
                                            }
                                            this.player.setState(0);
                                            this.player.throwAt(-20, this.strikeTargetX, this.strikeTargetY);
                                        }
                                    }
                                    else if (target != null && Actor.isStrikeTargetKind(target.getKind())) {
                                        // A selected strike-target kind makes the player throw at
                                        // it instead of shooting, once no charge is held;
                                        // queuedShots -1 then holds further shots until fire is
                                        // released.
                                        if (this.heldActorIndex == -1) {
                                            this.player.throwAt(-6, target.getX(), target.getY());
                                            this.queuedShots = -1;
                                        }
                                    }
                                    else if (current.type == 4) {
                                        // Grenades (type 4) are thrown at the target or aim point,
                                        // at most 100 pixels away.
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
                                        // Beyond 100 pixels the throw point is pulled in along the
                                        // same line: a point 120 pixels right lands 100 pixels
                                        // right.
                                        if (dx * dx + dy * dy > 10000) {
                                            final int scaledX = dx << 8;
                                            final int scaledY = dy << 8;
                                            final int length = FixedMath.hypot(scaledX, scaledY);
                                            final int unitX = FixedMath.div(scaledX, length);
                                            final int unitY = FixedMath.div(scaledY, length);
                                            final int reachX = FixedMath.mul(unitX, 6553600);
                                            final int reachY = FixedMath.mul(unitY, 6553600);
                                            this.player.throwAt(-3, this.player.getX() + reachX, this.player.getY() + reachY);
                                        }
                                        else {
                                            this.player.throwAt(-3, this.player.getX() + (dx << 16), this.player.getY() + (dy << 16));
                                        }
                                    }
                                    else {
                                        // Type 3 builds charge time while firing, which widens the
                                        // spread in fireWeapon.
                                        if (current.type == 3) {
                                            this.chargeTime += dt;
                                        }
                                        if (!this.player.isReloading()) {
                                            if (current.unlimitedAmmo || current.getClipAmmo() > 0) {
                                                this.lastShotTime = this.now;
                                                this.player.fireWeapon();
                                                this.fireWeapon();
                                            }
                                        }
                                    }
                                }
                                // Player state 0: a fresh press with no target or a long hold sets
                                // state 1; a tap looks for the next target in the tapped direction
                                // from the current target, falling back to a search from the
                                // player; with no keys and no target a target is chosen in the
                                // last direction.
                                switch (this.player.getState()) {
                                    case 0: {
                                        int nextState = -1;
                                        if (this.moveMode == 1) {
                                            if (target == null) {
                                                nextState = 1;
                                            }
                                        }
                                        else if (this.moveMode == 2) {
                                            nextState = 1;
                                        }
                                        else if (this.moveMode == 3) {
                                            boolean retarget = true;
                                            if (target != null) {
                                                final int previousSelected = this.selectedIndex;
                                                this.selectTarget(target.getX(), target.getY(), this.moveDirection, true);
                                                if (previousSelected != this.selectedIndex) {
                                                    retarget = false;
                                                }
                                            }
                                            else {
                                                nextState = 1;
                                            }
                                            if (retarget) {
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.moveDirection, true);
                                            }
                                        }
                                        else if (this.moveMode == 0 && target == null) {
                                            this.selectTarget(this.player.getX(), this.player.getY(), this.moveDirection, false);
                                        }
                                        if (nextState != -1) {
                                            this.player.setState(nextState);
                                        }
                                        break;
                                    }
                                    // State 1: releasing the keys returns to state 0 and chooses a
                                    // target in the facing direction. A target within view range
                                    // is kept; one beyond it is dropped.
                                    case 1: {
                                        switch (this.moveMode) {
                                            case 0: {
                                                this.player.setState(0);
                                                this.selectTarget(this.player.getX(), this.player.getY(), (byte)this.player.getFacing(), false);
                                                break;
                                            }
                                            case 1:
                                            case 2:
                                            case 3: {
                                                if (target != null) {
                                                    final TileMap map = this.levelData.getMap(this.mapIndex);
                                                    final int rangeX = map.getViewWidth() - (this.player.getBoxW() >> 1);
                                                    final int rangeY = map.getViewHeight() - (this.player.getBoxH() >> 1);
                                                    final int distX = Math.abs(this.player.getX() - target.getX() >> 16);
                                                    final int distY = Math.abs(this.player.getY() - target.getY() >> 16);
                                                    if (distX <= rangeX && distY <= rangeY) {
                                                        if (target.isEnemy()) {
                                                            final ChaserUnit chaserUnit = (ChaserUnit)target;
                                                            if (chaserUnit.isVulnerable()) {
                                                                final int distance = distX * distX + distY * distY;
                                                                // A vulnerable enemy within 24 pixels (576 is 24
                                                                // squared) is caught: it goes to state 20, the
                                                                // player to state 5, and captures grows.
                                                                if (distance < 576) {
                                                                    chaserUnit.setState(20);
                                                                    this.player.setState(5);
                                                                    ++this.captures;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    this.selectedIndex = -1;
                                                    break;
                                                }
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.moveDirection, false);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 10: {
                                        if (this.moveMode == 2) {
                                            this.player.setState(1);
                                            break;
                                        }
                                        if (this.moveMode == 3) {
                                            boolean retarget = true;
                                            if (target != null) {
                                                final int previousSelected = this.selectedIndex;
                                                this.selectTarget(target.getX(), target.getY(), this.moveDirection, true);
                                                if (previousSelected != this.selectedIndex) {
                                                    retarget = false;
                                                }
                                            }
                                            if (retarget) {
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.moveDirection, true);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // While walking or isObjective, the player faces the target when
                                // standing, else the keyed direction, and aims at the target or
                                // straight ahead.
                                final Actor newTarget = this.getSelected();
                                if (this.player.isWalking() || this.player.isObjective()) {
                                    if (newTarget != null && !this.player.isWalking()) {
                                        this.player.faceToward(newTarget.getX(), newTarget.getY());
                                        this.moveDirection = this.player.getDirection();
                                    }
                                    else {
                                        this.player.setDirection(this.moveDirection);
                                    }
                                    if (newTarget != null) {
                                        if (newTarget.isActive()) {
                                            this.player.aimAt(newTarget.getX(), newTarget.getY());
                                        }
                                    }
                                    else {
                                        this.player.setAimDirection(this.player.getDirection());
                                    }
                                }
                                this.healthAnim.update(dt);
                                this.weaponAnim.update(dt);
                            }
                            // The cursor glides toward the selected target at half a pixel per
                            // millisecond (32768), snapping on when the step would pass it; at dt
                            // 20 it moves up to 10 pixels. A non-enemy selection is dropped while
                            // walking.
                            final Actor followed;
                            if ((followed = this.getSelected()) != null) {
                                if (followed.isActive() && !followed.isPickup() && !followed.isDyingOrDead()) {
                                    if (!followed.isEnemy() && this.player.isWalking()) {
                                        this.selectedIndex = -1;
                                        this.lockOnTimeLeft = -1;
                                    }
                                    else {
                                        this.altTargetX = followed.getX();
                                        this.altTargetY = followed.getY();
                                        final int step = dt * 32768;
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
                                        // A new countdown is the weapon range plus 500, plus a
                                        // squared-distance term and the enemy's aim delay; a range
                                        // of 0 locks at once and -1 leaves no countdown.
                                        if (this.lockOnTimeLeft < 0 || this.slotSwitchTime != -1) {
                                            this.lockOnTimeLeft = this.player.getWeapon().range;
                                            if (this.lockOnTimeLeft > 0) {
                                                this.lockOnTimeLeft += 500;
                                                this.lockOnTimeLeft += FixedMath.sumOfSquares(this.player.getX() - followed.getX() >> 2, this.player.getY() - followed.getY() >> 2) >> 16;
                                                if (followed.isEnemy()) {
                                                    this.lockOnTimeLeft += ((ChaserUnit)followed).getAimDelay();
                                                }
                                            }
                                        }
                                        // Once the cursor has nearly reached the target, the lock
                                        // counts down by dt; it counts back up by four times dt,
                                        // to lockOnTime, when the weapon has range -1, the player
                                        // is in state 1 or the enemy is in cover.
                                        if (length >> 8 <= 10 && !this.player.isReloading()) {
                                            boolean settle = true;
                                            if (this.player.getWeapon().range == -1 || this.player.getState() == 1 || (followed.isEnemy() && followed.isInCoverFrom(this.player.getX(), this.player.getY()))) {
                                                settle = false;
                                            }
                                            if (settle) {
                                                this.lockOnTimeLeft -= dt;
                                                if (this.lockOnTimeLeft < 0) {
                                                    this.lockOnTimeLeft = 0;
                                                }
                                            }
                                            else {
                                                this.lockOnTimeLeft += dt << 2;
                                                if (this.lockOnTimeLeft > this.lockOnTime) {
                                                    this.lockOnTimeLeft = this.lockOnTime;
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    this.selectedIndex = -1;
                                    this.lockOnTimeLeft = -1;
                                }
                            }
                            else {
                                // Without a selection the cursor sits ahead of the player's aim
                                // point in the facing direction: 80 pixels straight or 60 on each
                                // axis diagonally.
                                this.lockOnTimeLeft = -1;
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
                    // The player moves after input, aim and camera were handled this frame.
                    this.player.updatePlayer(dt);
                }
                // slotSwitchTime rests at -1 once the slide has ended.
                this.slotSwitchTime -= dt;
                if (this.slotSwitchTime < 0) {
                    this.slotSwitchTime = -1;
                }
                // A pickup icon flies for 400 ms, then blinks for 1500 ms, with a full redraw at
                // the change.
                if (this.pickupFlyTime != -1) {
                    int flags = 32;
                    this.pickupFlyTime -= dt;
                    if (this.pickupFlyTime < 0) {
                        this.pickupBlinkTime = 1500;
                        this.pickupFlyTime = -1;
                        flags = 127;
                    }
                    this.addFlags((byte)flags);
                }
                // When the blink ends the pickup counts and icon are cleared, and the portrait and
                // pips are redrawn.
                if (this.pickupBlinkTime != -1) {
                    this.pickupBlinkTime -= dt;
                    if (this.pickupBlinkTime < 0) {
                        int flags = 32;
                        if (this.pickedGrenades != -1 || this.pickedStrikes != -1) {
                            flags = 56;
                        }
                        this.pickupBlinkTime = -1;
                        this.pickedGrenades = -1;
                        this.pickedStrikes = -1;
                        this.shapes.deactivate(this.pickupIcon);
                        this.pickupIcon = -1;
                        this.addFlags((byte)flags);
                    }
                }
                // The strike image rises by 10000 per millisecond in 16.16, about 0.15 pixels per
                // ms, until it is 50 pixels above the world's top.
                if ((this.strikeY >> 16) + 50 > 0) {
                    this.strikeY -= dt * 10000;
                }
                // The strike countdown pauses while a focus actor is set; when it runs out, a kind
                // -21 object appears at the drop point, the image starts one screen height below
                // it, and the camera focuses on the strike.
                if (this.strikeDelay >= 0) {
                    if (this.focus == null) {
                        this.strikeDelay -= dt;
                    }
                    if (this.strikeDelay < 0) {
                        final int spawned = this.spawnActor(-21, this.strikeTargetX, this.strikeTargetY);
                        final Actor2 strike = this.objects[spawned];
                        this.strikeX = this.strikeTargetX;
                        this.strikeY = this.strikeTargetY + (((Displayable)this.engine).getHeight() << 16);
                        this.setFocusActor(strike);
                    }
                }
                else if (this.strikeCooldown >= 0 && this.focus == null) {
                    // The cooldown also pauses while a focus actor is set.
                    this.strikeCooldown -= dt;
                }
                if (this.gunFireDelay >= 0) {
                    this.gunFireDelay -= dt;
                }
                // When the mounted gun's reload ends it holds 3 shots again.
                if (this.gunReloadTime >= 0) {
                    this.gunReloadTime -= dt;
                    if (this.gunReloadTime < 0) {
                        this.gunAmmo = 3;
                        this.addFlags((byte)16);
                    }
                    this.addFlags((byte)32);
                }

                this.updateEffects(dt);
                // The alarm is raised when an enemy that can reach and targets the player has a
                // line to him free of blockers while he is not in cover from it.
                boolean safe = true;
                for (int i = 0; i < this.enemies.length; ++i) {
                    final ChaserUnit unit = this.enemies[i];
                    // In phase 5 units and objects run their paused updates instead of the normal
                    // ones.
                    if (unit.isActive() && !unit.isDead()) {
                        if (this.phase == 5) {
                            unit.updateUnitPaused(dt);
                        }
                        else {
                            unit.updateUnit(dt);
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
                for (int i = 0; i < this.objects.length; ++i) {
                    final Actor2 object = this.objects[i];
                    if (object.isActive()) {
                        if (this.phase == 5) {
                            object.updateObjectPaused(dt);
                        }
                        else {
                            object.updateObject(dt);
                            if (!this.player.isPickup() && !this.player.isDyingOrDead()) {
                                // Touching an active pickup: a one-time hint for that pickup kind
                                // on its level when dialogs are on, the gain in grenades or
                                // strikes from the totals before and after collect, and the icon's
                                // flight from the pickup's screen position.
                                if (object.isPickup() && object.canAct() && this.player.touches(object)) {
                                    final Actor2 picked = this.objects[i];
                                    final int type = picked.getKind();
                                    // Each pickup kind has its own hint flag and level; the flags
                                    // are reset in load step 0.
                                    if (this.engine.dialogsEnabled()) {
                                        int dialog = -1;
                                        final int level = this.engine.getLevel();
                                        switch (type) {
                                            case -12: {
                                                if (level == 0 && !this.firstAidHintShown) {
                                                    dialog = 190;
                                                    this.firstAidHintShown = true;
                                                }
                                                break;
                                            }
                                            case -11: {
                                                if (level == 1 && !this.strikeHintShown) {
                                                    dialog = 195;
                                                    this.strikeHintShown = true;
                                                }
                                                break;
                                            }
                                            case -10: {
                                                if (level == 0 && !this.grenadeHintShown) {
                                                    dialog = 194;
                                                    this.grenadeHintShown = true;
                                                }
                                                break;
                                            }
                                            case -9: {
                                                if (level == 4 && !this.autoRifleHintShown) {
                                                    dialog = 192;
                                                    this.autoRifleHintShown = true;
                                                }
                                                break;
                                            }
                                            case -8: {
                                                if (level == 2 && !this.scopedRifleHintShown) {
                                                    dialog = 193;
                                                    this.scopedRifleHintShown = true;
                                                }
                                                break;
                                            }
                                            case -7: {
                                                if (level == 1 && !this.shotgunHintShown) {
                                                    dialog = 191;
                                                    this.shotgunHintShown = true;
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
                                    // The total before collect is kept so the gain can be shown as
                                    // blinking pips.
                                    int before = 0;
                                    if (type == -10) {
                                        before = this.engine.getWeapon(4).getTotalAmmo();
                                    }
                                    else if (type == -11) {
                                        before = this.engine.getWeapon(5).getTotalAmmo();
                                    }
                                    this.player.collect(type);
                                    if (type == -10) {
                                        this.pickedGrenades = this.engine.getWeapon(4).getTotalAmmo() - before;
                                    }
                                    else if (type == -11) {
                                        this.pickedStrikes = this.engine.getWeapon(5).getTotalAmmo() - before;
                                    }
                                    final TileMap map = this.levelData.getMap(this.mapIndex);
                                    final int screenX = map.getViewX();
                                    final int screenY = map.getViewY();
                                    final int scrollX = map.getScrollX();
                                    final int scrollY = map.getScrollY();
                                    this.pickupIcon = this.objects[i].getSprite().getAnimId();
                                    this.shapes.spawnSprite(this.pickupIcon, true, true);
                                    this.pickupX = screenX + (picked.getX() >> 16) - (scrollX >> 16);
                                    this.pickupY = screenY + (picked.getY() >> 16) - (scrollY >> 16);
                                    this.pickupFlyTime = 400;
                                    this.pickupBlinkTime = -1;
                                    picked.deactivate();
                                }
                                else if (object.isMine() && object.canAct()) {
                                    // A mine goes off when the player's box overlaps the 8 by 8
                                    // square just below the mine's origin and centred on it.
                                    if (this.player.overlapsRect((object.getX() >> 16) - 4, object.getY() >> 16, 8, 8)) {
                                        this.player.setState(5);
                                        object.setState(1);
                                    }
                                }
                                else if (object.isKickTarget() && object.isReadyForKick() && this.player.touches(object)) {
                                    this.player.setState(5);
                                    object.setState(1);
                                }
                            }
                        }
                    }
                }
                // Objective kinds from short 6 of the area row, with short 7 as argument: 1 a unit
                // or object id must be dying or dead (done at once if neither is found), 2 the
                // area kill count must reach the argument, 3 no living enemy or ally may remain
                // inside the area. Kind 0 is completed by triggerEvent.
                if (this.objectiveCheckPending) {
                    this.objectiveCheckPending = false;
                    if (this.isInMission() || this.phase == 5) {
                        final TileMap map = this.levelData.getMap(this.mapIndex);
                        final short objectiveKind = map.getStages()[this.areaIndex * 11 + 6];
                        final short objectiveArg = map.getStages()[this.areaIndex * 11 + 7];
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
                                if ((objectIndex = this.findObjectById(objectiveArg)) != -1) {
                                    if (this.objects[objectIndex].isDyingOrDead()) {
                                        this.completeObjective();
                                    }
                                    break;
                                }
                                this.completeObjective();
                                break;
                            }
                            case 2: {
                                if (this.areaKillCount >= objectiveArg) {
                                    this.completeObjective();
                                }
                                break;
                            }
                            case 3: {
                                final short[] areas = this.levelData.getMap(this.mapIndex).getStages();
                                final int base = this.areaIndex * 11;
                                final short minX = areas[base];
                                final short maxX = areas[base + 2];
                                final short minY = areas[base + 1];
                                final short maxY = areas[base + 3];
                                boolean cleared = true;
                                for (int i = 0; i < this.enemies.length; ++i) {
                                    final ChaserUnit unit = this.enemies[i];
                                    if ((unit.isEnemy() || unit.isAlly()) && unit.isActive() && !unit.isDyingOrDead() && unit.inBounds(minX, minY, maxX, maxY)) {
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
                // Unless the player died during play, phase 6 turns into phase 7 after 2500 ms and
                // phase 7 ends the mission on any key.
                if ((this.phase != 3 && this.phase != 5 && this.phase != 12 && this.phase != 13) || !this.player.isDyingOrDead()) {
                    if (this.phase == 6) {
                        if (this.phaseTime > 2500) {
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
                // A death during play leaves the gun or nest, drops the focus and enters phase 6.
                if (this.phase == 12) {
                    this.dismountGun();
                }
                else if (this.phase == 13) {
                    this.leaveNest();
                }
                this.setFocusActor(null);
                this.setState(6);
                return;
            }
            return;
        }
        catch (Exception ex) {
            // Any exception ends this frame's update without further handling.
            return;
        }
    }

	/**
	 * True when an active unit that is not isPickup lies in the rectangle as inBounds judges it;
	 * collidesWithObject does the same for objects.
	 */
	final boolean collidesWithUnit(int minX, int minY, int maxX, int maxY) {
		for (int i = 0; i < this.enemies.length; i++) {
			ChaserUnit unit = this.enemies[i];
			if (unit.isActive() && unit.isActive() && !unit.isPickup()
					&& unit.inBounds(minX, minY, maxX, maxY)) {
				return true;
			}
		}
		return false;
	}

	final boolean collidesWithObject(int minX, int minY, int maxX, int maxY) {
		for (int i = 0; i < this.objects.length; i++) {
			if (this.objects[i].isActive() && this.objects[i].isActive()
					&& !this.objects[i].isPickup()
					&& this.objects[i].inBounds(minX, minY, maxX, maxY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the scroll straight to the goal, without easing.
	 */
	private void applyCamera() {
		TileMap map = this.levelData.getMap(this.mapIndex);
		computeCamera();
		map.setScrollX(this.cameraGoalX);
		map.setScrollY(this.cameraGoalY);
	}

	/**
	 * Sets the scroll goal in 16.16. A focus actor in phase 5 is centred, raised by half its lift;
	 * other play without the scope centres a dying player, or the midpoint between player and
	 * target, or places the player a quarter of the view from the edge he faces. Scope, gun and
	 * nest centre on the cursor. The goal is then clamped to the area rectangle and the map.
	 */
	private void computeCamera() {
		TileMap map = this.levelData.getMap(this.mapIndex);
		int viewW = map.getViewWidth();
		int viewH = map.getViewHeight();
		Actor anchor = getSelected();
		if ((this.phase == 5) && (this.focus != null)) {
			// viewW << 15 is half the view width in 16.16.
			this.cameraGoalX = (this.focus.getX() - (viewW << 15));
			this.cameraGoalY = (this.focus.getY() - (viewH << 15) - (
					this.focus.getLift() << 15));
		} else if ((this.phase != 12) && (this.phase != 13) && (
				this.player.getWeapon().type != 2)) {
			if ((this.player.isDying()) || (this.player.isDead())) {
				this.cameraGoalX = (this.player.getX()
						- (viewW << 15));
				this.cameraGoalY = (this.player.getY()
						- (viewH << 15));
			} else if (anchor != null) {
				int ax = anchor.getX();
				int ay = anchor.getY();
				int px = this.player.getX();
				int py = this.player.getY();
				// With a target selected, both stay in view around their midpoint.
				this.cameraGoalX = ((px + ax >> 1)
						- (viewW << 15));
				this.cameraGoalY = ((py + ay >> 1)
						- (viewH << 15));
			} else if (this.player.getFacing() == 0) {
				// With a 240-pixel view, facing 0 (right) puts the player 60 pixels from the left
				// edge, leaving 180 pixels ahead; facing 4 puts him 180 pixels from the left.
				this.cameraGoalX = (this.player.getX()
						- (viewW >> 2 << 16));
				this.cameraGoalY = (this.player.getY()
						- (viewH << 15));
			} else if (this.player.getFacing() == 1) {
				this.cameraGoalX = (this.player.getX()
						- (viewW >> 2 << 16));
				this.cameraGoalY = (this.player.getY()
						- (viewH >> 2 << 16));
			} else if (this.player.getFacing() == 2) {
				this.cameraGoalX = (this.player.getX()
						- (viewW << 15));
				this.cameraGoalY = (this.player.getY()
						- (viewH >> 2 << 16));
			} else if (this.player.getFacing() == 3) {
				this.cameraGoalX = (this.player.getX()
						- ((viewW >> 2) * 3 << 16));
				this.cameraGoalY = (this.player.getY()
						- (viewH >> 2 << 16));
			} else if (this.player.getFacing() == 4) {
				this.cameraGoalX = (this.player.getX()
						- ((viewW >> 2) * 3 << 16));
				this.cameraGoalY = (this.player.getY()
						- (viewH << 15));
			} else if (this.player.getFacing() == 5) {
				this.cameraGoalX = (this.player.getX()
						- ((viewW >> 2) * 3 << 16));
				this.cameraGoalY = (this.player.getY()
						- ((viewH >> 2) * 3 << 16));
			} else if (this.player.getFacing() == 6) {
				this.cameraGoalX = (this.player.getX()
						- (viewW << 15));
				this.cameraGoalY = (this.player.getY()
						- ((viewH >> 2) * 3 << 16));
			} else if (this.player.getFacing() == 7) {
				this.cameraGoalX = (this.player.getX()
						- (viewW >> 2 << 16));
				this.cameraGoalY = (this.player.getY()
						- ((viewH >> 2) * 3 << 16));
			}
		} else {
			// Scope, gun and nest centre the view on the cursor, the scope including its sway.
			this.cameraGoalX = (this.cursorX
					- (viewW << 15));
			this.cameraGoalY = (this.cursorY
					- (viewH << 15));
			if (this.player.getWeapon().type == 2) {
				this.cameraGoalX += this.offsetX;
				this.cameraGoalY += this.offsetY;
			}
		}
		// While a focus actor is set outside phase 5, the goal is raised by half the player's
		// lift.
		if ((this.phase != 5) && (this.focus != null)) {
			this.cameraGoalY -= (this.player.getLift() << 15);
		}
		// clamp to the bounds of the current area (11 shorts per area)
		short[] areas = map.getStages();
		int base = this.areaIndex * 11;
		if (this.cameraGoalX >> 16 < areas[base]) {
			this.cameraGoalX = (areas[base] << 16);
		}
		if (this.cameraGoalY >> 16 < areas[(base + 1)]) {
			this.cameraGoalY = (areas[(base + 1)] << 16);
		}
		if (
				(this.cameraGoalX >> 16) + map.getViewWidth() > areas[(base + 2)]) {
			this.cameraGoalX = (areas[(base + 2)]
					- map.getViewWidth() << 16);
		}
		if (
				(this.cameraGoalY >> 16) + map.getViewHeight() > areas[(base + 3)]) {
			this.cameraGoalY = (areas[(base + 3)]
					- map.getViewHeight() << 16);
		}
		// The goal never goes left of or above the map origin.
		if (this.cameraGoalX >> 16 < 0) {
			this.cameraGoalX = 0;
		}
		if (this.cameraGoalY >> 16 < 0) {
			this.cameraGoalY = 0;
		}
		// Map sizes are in 16-pixel tiles.
		int mapW = map.getWidth();
		int mapH = map.getHeight();
		int mapPixW = mapW << 4;
		int mapPixH = mapH << 4;
		if (
				(this.cameraGoalX >> 16) + map.getViewWidth() > mapPixW) {
			this.cameraGoalX = (areas[(base + 2)]
					- mapPixW << 16);
		}
		if (
				(this.cameraGoalY >> 16) + map.getViewHeight() > mapPixH) {
			this.cameraGoalY = (areas[(base + 3)]
					- mapPixH << 16);
		}
	}

	/**
	 * Handles the key bits for the current phase; while paused only the pause menu reacts.
	 */
	final void onKey(int keyCode, int gameAction) {
		// fireHeld is refreshed on every call, before any phase check, so isFireHeld always
		// reflects the last key set.
		this.fireHeld = (keyCode & 0x1020) != 0;
		if (this.phase == 11) {
			return;
		}
		if (this.paused) {
			switch (this.pauseMenuState) {
			case 0:
				// Back (bit 0x80000 or action 3) closes the menu; up and down wrap, so from row 0
				// up goes to row 4 of five.
				if (((keyCode & 0x80000) != 0) || (gameAction == 3)) {
					this.engine.clearKeys(524288);
					this.engine.playClick();
					setPauseMenuState((byte) 5);
				}
				if ((keyCode & 0x2004) != 0) {
					this.engine.clearKeys(8196);
					int len = this.pauseMenuItems.length;
					this.pauseMenuRow = ((byte) ((this.pauseMenuRow + len - 1) % len));
				}
				if ((keyCode & 0x4100) != 0) {
					this.engine.clearKeys(16640);
					int len = this.pauseMenuItems.length;
					this.pauseMenuRow = ((byte) ((this.pauseMenuRow + 1) % len));
				}
				if (
						((keyCode & 0x1020) != 0) || (gameAction == 6)) {
					this.engine.clearKeys(4128);
					this.engine.playClick();
					// Each row's text id opens its pause state: 29 and 30 texts, 53 resume, 54 the
					// restart question, 55 the quit question.
					switch (this.pauseMenuItems[this.pauseMenuRow]) {
					case 29:
						setPauseMenuState((byte) 1);
						break;
					case 30:
						setPauseMenuState((byte) 2);
						break;
					case 53:
						setPauseMenuState((byte) 5);
						break;
					case 54:
						setPauseMenuState((byte) 3);
						break;
					case 55:
						setPauseMenuState((byte) 4);
						break;
					default:
						return;
					}
					this.engine.getSound().play(7);
				}
				break;
			case 1:
			case 2:
				// A text page returns to the menu once the engine reports no selected item.
				int selectedBefore = this.engine.selectedItem();
				this.engine.handleTextKeys(keyCode, gameAction);
				if (this.engine.selectedItem() == -1) {
					setPauseMenuState((byte) 0);
				} else if (selectedBefore != this.engine.selectedItem()) {
					addFlags(FLAG_OVERLAY);
				}
				break;
			case 3:
			case 4:
				if (((keyCode & 0x80000) != 0) || (gameAction == 10)) {
					this.engine.clearKeys(524288);
					this.engine.playClick();
					setPauseMenuState((byte) 0);
					this.engine.getSound().play(7);
				}
				// Confirm restarts the level from area 0 with every sprite removed, or quits to
				// the menu.
				if (gameAction == 9) {
					this.engine.playClick();
					switch (this.pauseMenuState) {
					case 3:
						setPauseMenuState((byte) 5);
						resetSprites(true, true);
						this.areaIndex = 0;
						loadArea(true);
						this.engine.getSound().play(7);
						return;
					case 4:
						setPauseMenuState((byte) 5);
						this.engine.menuState = 1;
						quitToMenu(0);
						this.engine.getSound().play(7);
						return;
					}
					this.engine.getSound().play(7);
				}
				break;
			}
			return;
		}
		int triggered;
		switch (this.phase) {
		case 5:
		case 6:
		case 7:
			return;
		case 13:
		case 3:
		case 12:
			triggered = 0;
			// Every non-empty key set must match the next mask in keyMasks; twelve matches in a
			// row open phase 15 and any mismatch starts over.
			if (keyCode != 0) {
				if ((keyCode & keyMasks[this.cheatKeyIndex]) != 0) {
					this.engine.clearKeys(keyMasks[this.cheatKeyIndex]);
					if (
							++this.cheatKeyIndex >= 12) {
						this.cheatKeyIndex = 0;
						triggered = 1;
					}
				} else {
					this.cheatKeyIndex = 0;
				}
			}
			if (triggered != 0) {
				setState(15);
				return;
			}
			// Action 1 or bit 0x80000 opens the pause menu in the else branch; action 14 leaves
			// the gun or nest, and action 13 switches the weapon slot when the player's state
			// allows.
			if ((gameAction != 1) && ((keyCode & 0x80000) == 0)) {
				if (gameAction == 14) {
					this.engine.playClick();
					if (this.phase == 13) {
						leaveNest();
					} else if (this.phase == 12) {
						dismountGun();
					}
					break;
				}
				if (gameAction == 13) {
					this.engine.playClick();
					if (!this.player.isObjective()
							&& (this.player.getState() != 3)
							&& (this.player.getState() != 2)
							&& (this.player.getState() != 4)) {
						// Switching drops any queued action and held fire; with the scoped rifle
						// the target choice is reset before the switch and the player set to state
						// 0 after.
						this.queuedAction = -1;
						this.fireHeld = false;
						if (this.player.getWeapon().type == 2) {
							this.targetIndex = -1;
							this.retarget = true;
						}
						this.player.selectNextSlot();
						if (this.player.getWeapon().type == 2) {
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
				// Direction flags and the fire press are rebuilt from nothing on every call; only
				// the held flags and press times persist, to measure holds.
				this.now = System.currentTimeMillis();
				this.leftDown = false;
				this.rightDown = false;
				this.upDown = false;
				this.downDown = false;
				this.actionPressed = false;
				this.moveMode = 0;
				// On the gun and in the nest only the fire bits matter; the gun clears them so
				// each press fires once.
				if ((this.phase == 12) || (this.phase == 13)) {
					if ((keyCode & 0x1020) != 0) {
						this.actionPressed = true;
						if (this.phase == 12) {
							this.engine.clearKeys(4128);
						}
						return;
					}
				}
				// Fire is taken only once the shot delay has passed. After a strike-target throw
				// (queuedShots -1) fire must first be released; a queued shot can chain without
				// fire bits. A press within 300 ms of the last shot queues one shot, a later one
				// starts a three-shot burst with charge reset.
				if (!this.player.isObjective()) {
					if ((this.phase == 3)
							&& (this.now
									- this.lastShotTime > (
									this.player.getWeapon()).shotDelay)) {
						if (this.queuedShots == -1) {
							triggered = 0;
							if ((keyCode & 0x1020) == 0) {
								this.queuedShots = 0;
							}
						} else if (
								(!canChain())
										&& ((keyCode & 0x1020) == 0)) {
							triggered = 0;
						} else {
							triggered = 1;
						}
						if (triggered != 0) {
							this.actionPressed = true;
							// Weapons with fireMode -1 clear the fire bits so each press fires
							// once.
							if (
									(this.player.getWeapon()).fireMode == -1) {
								if (
										this.now
												- this.lastShotTime < (this.player.getWeapon()).shotDelay) {
									this.queuedShots += 1;
								}
								this.engine.clearKeys(4128);
							} else if (
									this.now
											- this.lastShotTime < 300L) {
								if (this.queuedShots == 0) {
									this.queuedShots = 1;
								}
							} else {
								this.chargeTime = 0;
								this.queuedShots = 3;
							}
						}
					}
				}
				if ((this.player.getState() != 3)
						&& (this.player.getState() != 4)
						&& (this.player.getState() != 2)) {
					// Each direction: a press sets mode 1 and notes the time, holding over 300 ms
					// sets mode 2, and releasing within 300 ms gives mode 3 with that direction
					// kept for this call.
					if ((keyCode & 0x8092) != 0) {
						this.leftDown = true;
						this.rightDown = false;
						this.moveMode = 1;
						if (
								!this.leftHeld) {
							this.leftPressTime = this.now;
							this.leftHeld = true;
						} else if (this.now
								- this.leftPressTime > 300L) {
							this.moveMode = 2;
						}
					} else {
						if (
								(this.leftHeld)
										&& (this.now
												- this.leftPressTime <= 300L)) {
							this.leftDown = true;
							this.rightDown = false;
							this.moveMode = 3;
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
							this.moveMode = 1;
							if (
									!this.rightHeld) {
								this.rightPressTime = this.now;
								this.rightHeld = true;
							} else if (this.now
									- this.rightPressTime > 300L) {
								this.moveMode = 2;
							}
						}
					} else {
						if ((this.rightHeld)
								&& (
										this.now
												- this.rightPressTime <= 300L)) {
							this.leftDown = false;
							this.rightDown = true;
							this.moveMode = 3;
						}
						this.rightHeld = false;
					}
					if ((keyCode & 0x200e) != 0) {
						this.upDown = true;
						this.downDown = false;
						this.moveMode = 1;
						if (!this.upHeld) {
							this.upPressTime = this.now;
							this.upHeld = true;
						} else if (this.now
								- this.upPressTime > 300L) {
							this.moveMode = 2;
						}
					} else {
						if ((this.upHeld)
								&& (
										this.now
												- this.upPressTime <= 300L)) {
							this.upDown = true;
							this.downDown = false;
							this.moveMode = 3;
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
							this.moveMode = 1;
							if (
									!this.downHeld) {
								this.downPressTime = this.now;
								this.downHeld = true;
							} else if (this.now
									- this.downPressTime > 300L) {
								this.moveMode = 2;
							}
						}
					} else {
						if ((this.downHeld)
								&& (
										this.now
												- this.downPressTime <= 300L)) {
							this.upDown = false;
							this.downDown = true;
							this.moveMode = 3;
						}
						this.downHeld = false;
					}
					// Opposite directions in the same call cancel each other and all four flags.
					if (
							((this.leftDown) && (this.rightDown))
									|| ((this.upDown) && (this.downDown))) {
						this.leftDown = false;
						this.rightDown = false;
						this.upDown = false;
						this.downDown = false;
					}
					// The four flags form the index into KEY_DIRECTIONS; with none set the last
					// direction is kept.
					int keyBits = this.leftDown ? 1 : 0;
					if (this.downDown) {
						keyBits += 2;
					}
					if (this.rightDown) {
						keyBits += 4;
					}
					if (this.upDown) {
						keyBits += 8;
					}
					if (keyBits != 0) {
						this.moveDirection = KEY_DIRECTIONS[keyBits];
					}
				}
			} else {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				setPauseMenuState((byte) 0);
			}
			break;
		case 1:
			// Page keys move between briefing pages and refresh the page number in the label.
			if (((keyCode & 0x8010) != 0) && (this.currentPage != 0)) {
				this.engine.clearKeys(557072);
				this.engine.playClick();
				this.currentPage += -1;
				this.pageLabel[2] = GameContext.numberText(this.currentPage + 1);
			}
			if (((keyCode & 0x10040) != 0)
					&& (this.currentPage < this.pageCount - 1)) {
				this.engine.clearKeys(69728);
				this.engine.playClick();
				this.currentPage += 1;
				this.pageLabel[2] = GameContext.numberText(this.currentPage + 1);
			}
			// Once loading is done, back quits to the menu and fire starts the level in area 0.
			if (this.loadStep == 9) {
				if ((gameAction == 3) || ((keyCode & 0x80000) != 0)) {
					this.engine.getSound().stopCurrent();
					this.engine.clearKeys(524288);
					this.engine.playClick();
					quitToMenu(0);
				}
				if (
						(gameAction == 2) || ((keyCode & 0x1020) != 0)) {
					this.engine.clearKeys(4128);
					this.engine.playClick();
					this.engine.getSound().stopCurrent();
					this.engine.getSound().releasePlayer(11);
					loadArea(false);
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
		// Failure screen: retry reloads the current area as a restart from its checkpoint, back
		// quits to the menu.
		case 8:
			if (((keyCode & 0x1020) != 0) || (gameAction == 9)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				this.engine.getSound().stopPlayer(13);
				this.engine.getSound().releasePlayer(13);
				resetSprites(false, true);
				loadArea(true);
			} else if ((gameAction == 10)
					|| ((keyCode & 0x80000) != 0)) {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				this.engine.getSound().stopPlayer(13);
				this.engine.getSound().releasePlayer(13);
				quitToMenu(0);
			}
			break;
		// Results continue to the closing message after level 0 and back to the menu after any
		// other level.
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
					quitToMenu(0);
				}
			}
			break;
		case 10:
			if ((gameAction == 4) || ((keyCode & 0x81020) != 0)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				quitToMenu(0);
			}
			break;
		// Phase 15: each key bit chooses one of the items listed by paint; most return to play at
		// once.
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
				// Damage of twice the current health.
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
		// Back skips the cutscene; fire advances only a segment that has already elapsed.
		case 2:
			if (
					((keyCode & 0x80000) != 0) || (gameAction == 11)) {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				finishCutscene();
				return;
			}
			if (
					((keyCode & 0x1020) != 0)
							|| (gameAction == 2)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				// Advancing resets the speed to 1 and applies the next segment's action to the
				// player.
				if (this.cutscene.isSegmentElapsed()) {
					this.cutscene.resetSpeed(1);
					this.cutscene.advanceSegment();
					this.player.setState(
							this.cutscene
									.currentSegment().getAction());
					this.engine.setSoftKeys(11, 0);
					addFlags(FLAG_OVERLAY);
				}
			}
			break;
		}
	}

	/**
	 * Does nothing for the current phase. Otherwise prepares the new phase (soft keys, music,
	 * texts, result values), then stores it, zeroes phaseTime and asks for a repaint.
	 */
	private void setState(int newState) {
		if (newState == this.phase) {
			return;
		}
		switch (newState) {
		case 3:
			// Entering play flags every HUD part for redraw and hides a letterbox still shown.
			this.engine.refresh();
			this.engine.setSoftKeys(13, 1);
			addFlags(FLAG_OVERLAY);
			this.redrawFlags = Byte.MAX_VALUE;
			if (this.letterboxRunning) {
				hideLetterbox();
			}
			break;
		case 8:
			this.engine.setSoftKeys(10, 9);
			this.engine.getSound().stopCurrent();
			this.engine.getSound().loadPlayer(13, 0);
			this.engine.getSound().play(13);
			addFlags(FLAG_OVERLAY);
			break;
		case 9:
			// Rating is the share of damage dealt against dealt plus four times taken: 300 dealt
			// and 25 taken give 300 / 400 = 75; with neither it is 100.
			if (this.damageDealt + (this.damageTaken << 2) == 0) {
				this.rating = 100;
			} else {
				this.rating = 100 * this.damageDealt / (this.damageDealt
						+ (this.damageTaken << 2));
			}
			this.engine.recordStats(this.missionScore, this.takedowns,
					this.hitsTaken,
					this.captures);
			this.engine.layoutText(
					this.rating,
					this.cratesOpened, this.crateCount);
			// Mission time shown as minutes and two-digit seconds: 125000 ms gives 2:05.
			int secs = this.missionTime / 1000;
			int mins = secs / 60;
			int secRem = secs % 60;
			this.resultValues[0] = GameContext.numberText(
					this.missionScore);
			this.resultValues[1] = GameContext.numberText(
					this.engine.highScore());
			this.resultValues[2] = GameContext.numberText(
					this.damageDealt);
			this.resultValues[3] = GameContext.numberText(
					this.damageTaken);
			this.resultValues[4] = GameContext.toBytes(
					new StringBuffer().append(this.cratesOpened).append("/").append(this.crateCount)
							.toString());
			this.resultValues[5] = GameContext.toBytes(
					new StringBuffer().append(mins).append(":").append(secRem < 10 ? "0" : "")
							.append(secRem)
							.toString());
			this.resultValues[6] = GameContext.numberText(
					this.rating);
			this.engine.getSound().stopCurrent();
			this.engine.getSound().loadPlayer(9, 0);
			this.engine.getSound().play(9);
			this.engine.setSoftKeys(0, 4);
			addFlags(FLAG_OVERLAY);
			break;
		case 10:
			this.engine.setMessage(198,
					this.engine.getFont(2),
					((Displayable) this.engine).getWidth() - 2);
			this.engine.getSound().stopCurrent();
			this.engine.getSound().loadPlayer(12, 0);
			this.engine.getSound().play(12);
			this.engine.setSoftKeys(0, 4);
			addFlags(FLAG_OVERLAY);
			break;
		case 11:
			this.engine.setSoftKeys(0, 0);
			addFlags(FLAG_OVERLAY);
			// Phase 11 hands control to the scene in returnScreen at once.
			this.engine.changeScene(this.returnScreen);
			break;
		case 14:
			// Progress is saved when the final cutscene begins, as it is on entering phase 7.
			this.engine.saveProgress();
			this.engine.setSoftKeys(11, 0);
			addFlags(FLAG_OVERLAY);
			break;
		case 12:
		case 13:
			this.engine.setSoftKeys(14, 1);
			addFlags(FLAG_OVERLAY);
			break;
		case 2:
			this.engine.setSoftKeys(11, 0);
			addFlags(FLAG_OVERLAY);
			break;
		case 1:
			int briefingText = levelTable[this.engine.getLevel()][4];
			this.engine.setMessage(
					briefingText,
					this.engine.getFont(3),
					((Displayable) this.engine).getWidth() - 50);
			// Rows per page fit 12-pixel lines in the box less 18 pixels; the page count rounds
			// up, so 25 lines at 11 rows give 3 pages.
			this.rowsPerPage = ((byte) ((this.listHeight - 18) / 12));
			this.pageCount = ((byte) ((this.engine.getLineCount() - 1)
					/ this.rowsPerPage + 1));
			this.currentPage = 0;
			this.gridOffset = 0;
			this.loadStep = 0;
			this.engine.setSoftKeys(0, 0);
			addFlags(FLAG_OVERLAY);
			break;
		case 4:
			this.engine.setSoftKeys(0, 4);
			addFlags(FLAG_OVERLAY);
			break;
		case 5:
			this.engine.setSoftKeys(0, 0);
			addFlags(FLAG_OVERLAY);
			break;
		case 6:
			resetInput();
			this.engine.setSoftKeys(0, 0);
			addFlags(FLAG_OVERLAY);
			break;
		case 7:
			this.engine.saveProgress();
			this.engine.setSoftKeys(0, 0);
			addFlags(FLAG_OVERLAY);
		}

		// The phase is stored only after its setup, and phaseTime restarts for every phase.
		this.phase = ((byte) newState);
		this.phaseTime = 0;
		this.engine.refresh();
	}

    /**
     * Leaving goes through phase 11, which hands control to the scene in returnScreen.
     */
    private void quitToMenu(int value) {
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

    /**
     * Takes the first free unit, sets it up at (x, y) in 16.16 with every area bit, and lists it
     * as a target or blocker as its type needs. Returns null when the pool is full.
     */
    final ChaserUnit spawnUnit(int type, int x, int y, int targetX, int targetY) {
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
        enemy.loadStats(unitStats);
        TileMap tileMap = levelData.getMap(mapIndex);
        // The id is placed past all map object rows and portals, so a spawned unit never matches a
        // map row in findUnitById.
        enemy.setId(tileMap.getObjectCount() + tileMap.getPortalCount() + slot);
        if (enemy.canFight()) {
            addTarget(enemy);
        } else {
            removeTarget(enemy);
        }
        if (enemy.isSpecial()) {
            addBlocker(enemy);
        } else {
            removeBlocker(enemy);
        }
        if (enemy.isGuardType()) {
            guardCount++;
        }
        return enemy;
    }

    /**
     * Reuses the first slot that is empty, holds an inactive actor or already holds this one; when
     * none is found it returns targets.length and stores nothing.
     */
    private int addTarget(Actor actor) {
        if (actor == null || !actor.isActive()) {
            return -1;
        }
        int i = 0;
        while (i < targets.length && targets[i] != null && targets[i].isActive() && targets[i] != actor) {
            ++i;
        }
        if (i != targets.length) {
            targets[i] = actor;
        }
        return i;
    }

    /**
     * Clears the first slot holding the actor and drops the selection if it pointed there.
     */
    final void removeTarget(Actor actor) {
        if (actor == null) {
            return;
        }
        int i = 0;
        while (i < targets.length) {
            if (targets[i] == actor) {
                targets[i] = null;
                if (selectedIndex == i) {
                    selectedIndex = -1;
                }
                break;
            }
            ++i;
        }
    }

    /**
     * Places a dropped object and, if reset left it active, sends it along an arc with every area
     * bit and no map id; returns the slot or -1.
     */
    final int spawnDrop(int type, int x, int y) {
        int slot = findFreeObject();
        if (slot < 0) {
            return slot;
        }
        objects[slot].setPosition(x, y);
        objects[slot].reset(type);
        if (objects[slot].isActive()) {
            objects[slot].setStageMask(-1);
            objects[slot].setId(-1);
            objects[slot].startArc(0, 0, 128679, 500, 40);
        }
        return slot;
    }

    private int findFreeObject() {
        for (int i = 0; i < objects.length; i++) {
            if (!objects[i].isActive()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips null or inactive actors; when all 20 slots hold other active actors, nothing is
     * stored.
     */
    final void addBlocker(Actor actor) {
        if (actor == null || !actor.isActive()) {
            return;
        }
        // lowest slot that already holds the actor or is free
        int slot = -1;
        for (int i = 19; i >= 0; --i) {
            if (blockers[i] != actor && blockers[i] != null && blockers[i].isActive()) {
                continue;
            }
            slot = i;
        }
        if (slot != -1) {
            blockers[slot] = actor;
        }
    }

    /**
     * Clears every slot holding the actor, so duplicates are removed too.
     */
    final void removeBlocker(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (blockers[i] == actor) {
                blockers[i] = null;
            }
        }
    }

    // Returns the side of the first box containing the point that lies nearest to it
    // (1 right, 2 bottom, 3 left, 4 top), or 0 when no box contains the point.
    final int findBlockingSide(int x, int y, Actor excluded) {
        Actor blocker;
        for (int i = 0; i < blockers.length; i++) {
            if ((blocker = blockers[i]) == null || !blocker.isActive() || blocker == excluded) {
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
            // Worked in pixels: a box from x 0 to 100 and y 0 to 50 with the point at (90, 10)
            // gives gaps 90 left, 10 right, 10 top and 40 bottom; right wins and the top gap does
            // not beat it, so side 1. Ties keep the earlier side.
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
    final boolean isLineBlocked(int x1, int y1, int x2, int y2, Actor excluded) {
        // Each blocker's box is built in 16.16 from its origin and box offsets; null, inactive and
        // excluded entries are skipped.
        Actor blocker;
        for (int i = 0; i < blockers.length; i++) {
            if ((blocker = blockers[i]) == null || !blocker.isActive() || blocker == excluded) {
                continue;
            }
            int left = blocker.getX() + (blocker.getBoxX() << 16);
            int right = left + (blocker.getBoxW() << 16);
            int top = blocker.getY() + (blocker.getBoxY() << 16);
            int bottom = top + (blocker.getBoxH() << 16);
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
            // Both ends inside block. Differing codes that share the in-between band on one axis
            // cross the box; codes sharing a non-zero code on one axis are clear of this box; a
            // vertical line is tested directly; others by where they meet the edges.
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

    /**
     * Takes the first free object, resets it to the type at (x, y) with every area bit and no map
     * id, lists it as a target if it can fight and as a blocker if it isObjective or is kind 50 or
     * 32. Returns the slot or -1.
     */
    final int spawnActor(int type, int x, int y) {
        int slot = findFreeObject();
        if (slot < 0) {
            return slot;
        }
        Actor2 actor = objects[slot];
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
            removeBlocker(actor);
        } else {
            addBlocker(actor);
        }
        return slot;
    }

    /**
     * Kinds 1 to 3 become object types -13 to -15, launched from the player along an arc with a
     * 500 ms event timer; other kinds and a full pool do nothing.
     */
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
        int slot = findFreeObject();
        if (slot >= 0) {
            Actor2 actor = objects[slot];
            if (actor.canFight()) {
                addTarget(actor);
            } else {
                removeTarget(actor);
            }
            actor.setPosition(player.getX(), player.getY());
            actor.reset(type);
            actor.setStageMask(-1);
            actor.setId(-1);
            actor.setEventTimer(500);
            actor.startArc(-3145, 0, 154415, 500, 20);
        }
    }

    /**
     * Fills the pools for areaIndex from the map; restart reloads the same area from its
     * checkpoint, false is a fresh entry. Map rows are six shorts: code, x, y, path id, trigger id
     * and a mask with one bit per area.
     */
    private void loadArea(boolean restart) {
        TileMap tileMap = levelData.getMap(mapIndex);
        int objectCount = tileMap.getObjectCount();
        // each object row: id, x, y, target x, target y, wave mask
        short[] mapObjects = tileMap.getObjects();
        for (int i = 0; i < objectCount; i++) {
            int offset = i * 6;
            short objectId = mapObjects[offset];
            short objectMask = mapObjects[offset + 5];
            // Rows without the current area's bit are skipped: mask 0b101 appears in areas 0 and
            // 2.
            boolean visible = (objectMask & 1 << areaIndex) != 0;
            if (!visible) {
                continue;
            }
            if (Actor.isEnemyKind(objectId) || Actor.isAllyKind(objectId)) {
                // A unit is created in the first area, on restart, or when it is neither alive
                // already nor listed for the previous area. With mask 0b110 in area 2, a unit that
                // survived area 1 is kept and one that died there is not brought back.
                if (areaIndex <= 0 || restart
                        || (findUnitById(i) < 0 && (objectMask & 1 << areaIndex - 1) == 0)) {
                    int slot = findFreeUnit();
                    ChaserUnit enemy = enemies[slot];
                    enemy.setup(objectId);
                    enemy.setPosition(mapObjects[offset + 1] << 16, mapObjects[offset + 2] << 16);
                    enemy.setStageMask(objectMask);
                    enemy.setPathId(mapObjects[offset + 3]);
                    enemy.setTriggerId(mapObjects[offset + 4]);
                    enemy.setId(i);
                    enemy.loadStats(unitStats);
                }
                continue;
            }
            // Fixed object codes placed from map rows; wreck kinds are skipped on restart.
            boolean isProp = objectId == 30 || objectId == 33 || objectId == 34 || objectId == 35
                    || objectId == 31 || objectId == 32 || objectId == 38 || objectId == 39
                    || objectId == 40 || objectId == -22 || objectId == -21 || objectId == 70
                    || objectId == 71 || objectId == 41 || objectId == 51 || objectId == 42
                    || objectId == 43 || objectId == 45 || objectId == 44 || objectId == 47
                    || objectId == 46 || objectId == 48 || objectId == 49 || objectId == 50
                    || objectId == 72 || objectId == 73;
            if (isProp && (!Actor.isWreckKind(objectId) || !restart)) {
                if (areaIndex <= 0 || restart
                        || (findObjectById(i) < 0 && (objectMask & 1 << areaIndex - 1) == 0)) {
                    int slot = findFreeObject();
                    Actor2 object = objects[slot];
                    object.setId(i);
                    object.setPosition(mapObjects[offset + 1] << 16, mapObjects[offset + 2] << 16);
                    object.setStageMask(objectMask);
                    object.setPathId(mapObjects[offset + 3]);
                    object.setTriggerId(mapObjects[offset + 4]);
                    object.reset(objectId);
                }
            } else if (Actor.isSummonerKind(objectId)) {
                // Summoner rows go to the first free spawner and are set up on every load of an
                // area whose mask lists them.
                int slot = -1;
                for (int j = 0; j < spawners.length; j++) {
                    if (!spawners[j].isActive()) {
                        slot = j;
                        break;
                    }
                }
                ChaserUnit spawner = spawners[slot];
                spawner.setup(objectId);
                spawner.setPosition(mapObjects[offset + 1] << 16, mapObjects[offset + 2] << 16);
                spawner.setStageMask(objectMask);
                spawner.setPathId(mapObjects[offset + 3]);
                spawner.setTriggerId(mapObjects[offset + 4]);
                spawner.setId(i);
                spawner.loadStats(unitStats);
            }
        }
        // Portals are four shorts: animation, x, y and area mask. Each gets an id after the map
        // rows and, except animation 501, is advanced a random 0 to randomInt(0, 4) frames.
        short[] portals = tileMap.getPortals();
        for (int i = 0; i < tileMap.getPortalCount(); i++) {
            int offset = i << 2;
            short portalMask = portals[offset + 3];
            boolean visible = (portalMask & 1 << areaIndex) != 0;
            // A portal already present, found by its id, is not placed again.
            if (visible && findObjectById(objectCount + i) < 0) {
                int slot = findFreeObject();
                Actor2 object = objects[slot];
                object.setPosition(portals[offset + 1] << 16, portals[offset + 2] << 16);
                object.setStageMask(portalMask);
                object.reset(0);
                object.setId(objectCount + i);
                short animationId = portals[offset];
                object.getSprite().setAnimation(animationId, true, true);
                if (animationId != 501) {
                    int frames = engine.randomInt(0, 4);
                    for (int j = 0; j < frames; j++) {
                        object.getSprite().nextFrame();
                    }
                }
            }
        }
        // Targets and blockers are rebuilt from the active pools: fighting units and objects of
        // kinds 30, 33, 34, 35 and 50 become targets; special units and kinds 32, 41, 51, 42, 43
        // and 50 block. The rest of each list is nulled.
        int targetCount = 0;
        int blockerCount = 0;
        guardCount = 0;
        for (int i = 0; i < enemies.length; i++) {
            ChaserUnit enemy = enemies[i];
            if (enemy.isActive()) {
                if (enemy.canFight()) {
                    targets[targetCount++] = enemy;
                }
                if (enemy.isSpecial() && blockerCount < blockers.length) {
                    blockers[blockerCount++] = enemy;
                }
                // The last guard's position is kept so a restart can respawn a guard there.
                if (enemy.isGuardType()) {
                    guardCount++;
                    guardX = enemy.getX();
                    guardY = enemy.getY();
                }
            }
        }
        for (int i = 0; i < objects.length; i++) {
            if (!objects[i].isActive()) {
                continue;
            }
            int state;
            if ((state = objects[i].getKind()) == 30 || state == 33 || state == 34 || state == 35
                    || state == 50) {
                targets[targetCount++] = objects[i];
            }
            if ((state == 32 || state == 41 || state == 51 || state == 42 || state == 43
                    || state == 50) && blockerCount < blockers.length) {
                blockers[blockerCount++] = objects[i];
            }
        }
        while (targetCount < targets.length) {
            targets[targetCount++] = null;
        }
        while (blockerCount < blockers.length) {
            blockers[blockerCount++] = null;
        }
        // The cursor and aim point start on the player.
        cursorX = player.getX();
        cursorY = player.getY();
        altTargetX = cursorX;
        altTargetY = cursorY;
        areaKillCount = 0;
        short[] areas = tileMap.getStages();
        int areaOffset = areaIndex * 11;
        // A start position of -1 leaves the player where he is.
        short startX = areas[areaOffset + 4];
        short startY = areas[areaOffset + 5];
        if (startX != -1 && startY != -1) {
            player.setPosition(startX << 16, startY << 16);
        }
        // The first area and restarts clear every trigger's used flag, input, player state, strike
        // and gun state, empty the strike stock and leave one grenade.
        if (areaIndex == 0 || restart) {
            shakeCount = 0;
            shakeOffset = 0;
            short[] triggers = levelData.getMap(mapIndex).getTriggers();
            // Short 4 of each seven-short trigger row is its used flag.
            for (int i = 4; i < triggers.length; i += 7) {
                triggers[i] = 0;
            }
            resetInput();
            player.resetState();
            engine.getWeapon(5).setFullClip(strikeBase);
            engine.getWeapon(5).setAmmo(0);
            strikeDelay = -1;
            strikeCooldown = -1;
            strikeTargetX = 0;
            strikeTargetY = 0;
            gunReloadTime = -1;
            gunAmmo = -1;
            gunFireDelay = -1;
            engine.getWeapon(4).setAmmo(1);
        }
        // Area 0 zeroes the mission counters; a restart restores the checkpoint; a fresh entry
        // into a later area saves it.
        if (areaIndex == 0) {
            savedScore = 0;
            missionScore = 0;
            savedHitsTaken = 0;
            hitsTaken = 0;
            savedTakedowns = 0;
            takedowns = 0;
            savedCaptures = 0;
            captures = 0;
            savedMissionTime = 0;
            missionTime = 0;
            damageDealt = 0;
            damageTaken = 0;
            savedCratesOpened = 0;
            cratesOpened = 0;
            multiplier = savedMultiplier;
            // The start direction is column 6 of the level table.
            player.setDirection((byte) levelTable[engine.getLevel()][6]);
            player.setAimDirection(player.getDirection());
        } else if (restart) {
            missionScore = savedScore;
            hitsTaken = savedHitsTaken;
            takedowns = savedTakedowns;
            captures = savedCaptures;
            missionTime = savedMissionTime;
            cratesOpened = savedCratesOpened;
            multiplier = savedMultiplier;
            player.restoreSlots();
            player.setPosition(savedPlayerX, savedPlayerY);
            player.setAimDirection((byte) savedDirection);
            player.setDirection((byte) savedDirection);
            if (guardCount <= 0 && guardX != -1 && guardY != -1) {
                // Guard types 18 and 19 alternate with each respawn.
                guardType = guardType == 18 ? 19 : 18;
                ChaserUnit enemy = spawnUnit(guardType, guardX, guardY, -1, -1);
                enemy.setDirection((byte) 6);
            }
        } else {
            savedScore = missionScore;
            savedHitsTaken = hitsTaken;
            savedTakedowns = takedowns;
            savedCaptures = captures;
            savedMissionTime = missionTime;
            savedCratesOpened = cratesOpened;
            savedMultiplier = multiplier;
            player.saveSlots();
            savedPlayerX = player.getX();
            savedPlayerY = player.getY();
            savedDirection = player.getDirection();
            if (guardCount <= 0) {
                guardX = -1;
                guardY = -1;
            }
        }
        // The camera snaps to its goal only for area 0 or a restart; between areas it eases.
        if (areaIndex == 0 || restart) {
            applyCamera();
        }
        moveDirection = player.getDirection();
        short cutsceneId;
        // An intro cutscene (short 8 of the area row) plays before play; the letterbox opens here
        // only on restart, in the first area or when the previous area had no outro to open it.
        if ((cutsceneId = areas[areaIndex * 11 + 8]) >= 0) {
            int previous = areaIndex - 1;
            if (restart || previous < 0 || areas[previous * 11 + 9] < 0) {
                showLetterbox();
            }
            startCutscene(cutsceneId);
            return;
        }
        setState(3);
    }

    /**
     * Returns the pool index of the active unit with that id, or -1; findObjectById does the same
     * for objects.
     */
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

    private int findObjectById(int layer) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].isActive()) {
                if (objects[i].getId() == layer) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Before moving on, keeps actors whose area mask has the next area's bit; removeAll clears
     * everything. With mask 0b011 in area 0 the next-area mask is 0b010, so the actor stays.
     */
    private void resetSprites(boolean restart, boolean removeAll) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive() && (removeAll || (enemies[i].getStageMask() & 1 << areaIndex + 1) == 0)) {
                enemies[i].deactivate();
            }
        }
        if (removeAll) {
            heldActorIndex = -1;
        }
        int nextMask = 1 << areaIndex + 1;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].isActive()) {
                Actor2 object = objects[i];
                // On a plain advance, dead objects of kind 33 and 30 become kinds -19 and -18, and
                // wreck kinds stay unless restart.
                if (!removeAll && !restart && object.isDead()) {
                    if (object.getKind() == 33) {
                        object.setKind((short) -19);
                    }
                    if (object.getKind() == 30) {
                        object.setKind((short) -18);
                    }
                }
                if ((removeAll || (objects[i].getStageMask() & nextMask) == 0)
                        && (restart || !Actor.isWreckKind(objects[i].getKind()))) {
                    objects[i].deactivate();
                }
            }
        }
        for (int i = 0; i < spawners.length; i++) {
            if (spawners[i].isActive() && (removeAll || (spawners[i].getStageMask() & nextMask) == 0)) {
                spawners[i].deactivate();
            }
        }
    }

    /**
     * Ignored once the player is dying or dead. Leaves the gun or nest, then plays the area's
     * outro cutscene if there is one, or moves straight to the next area.
     */
    final void completeObjective() {
        if (player.isDying() || player.isDead()) {
            return;
        }
        if (phase == 12) {
            dismountGun();
        } else if (phase == 13) {
            leaveNest();
        }
        TileMap tileMap;
        short cutsceneId;
        // Short 9 of the area row is the outro cutscene; a negative value means none.
        if ((cutsceneId = (tileMap = levelData.getMap(mapIndex)).getStages()[areaIndex * 11 + 9]) >= 0) {
            showLetterbox();
            startCutscene(cutsceneId);
            // In the last area the outro gets releaseHold(false).
            if (areaIndex + 1 == tileMap.getStageCount()) {
                cutscene.releaseHold(false);
            }
        } else {
            advanceArea();
        }
    }

    /**
     * After the last area the mission ends through phase 14 when a cutscene is playing, else phase
     * 6; otherwise sprites not needed are dropped and the next area loads.
     */
    private void advanceArea() {
        TileMap tileMap = levelData.getMap(mapIndex);
        if (areaIndex + 1 == tileMap.getStageCount()) {
            if (phase == 2) {
                setState(14);
            } else {
                setState(6);
            }
            return;
        }
        resetSprites(false, false);
        areaIndex++;
        loadArea(false);
    }

    // Picks the nearest target inside the aim cone, falling back to the one closest in angle.
    private void selectTarget(int originX, int originY, byte aimDirection, boolean skipCurrent) {
        // bestAngle starts at a full turn so the first candidate in the cone always sets it.
        int bestAngle = 411775;
        int bestDistance = Integer.MAX_VALUE;
        int angleIndex = -1;
        int nearestIndex = -1;
        int playerX = player.getX() >> 16;
        int playerY = player.getY() >> 16;
        if (phase == 2) {
            selectedIndex = -1;
            return;
        }
        short weaponType = player.getWeapon().type;
        if (weaponType == 5) {
            selectedIndex = -1;
            return;
        }
        // Candidates must be live, on screen, seen by the player (kind 33 excepted), within 180
        // pixels on each axis, within isNear 4194304 (64 pixels) when a strike target, and only
        // spawn points while walking.
        int aimAngle = aimDirection * 51472;
        for (int i = 0; i < targets.length; i++) {
            Actor enemy;
            if ((enemy = targets[i]) == null || !enemy.isActive() || enemy.isDying()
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
            if (skipCurrent && selectedIndex == i) {
                continue;
            }
            if (!enemy.isSpawnPoint() && player.isWalking()) {
                continue;
            }
            int angleDiff;
            // The angle difference is folded into 0 to a half turn; the cone is a quarter turn
            // (102943) either side, so direction 2 (102944, down) excludes a target straight
            // right, whose difference is 102944.
            if ((angleDiff = Math.abs(
                    aimAngle - FixedMath.atan2(enemy.getY() - originY, enemy.getX() - originX))) > 205887) {
                angleDiff = 411775 - angleDiff;
            }
            int distance = FixedMath.sumOfSquares(originX - enemy.getX() >> 8,
                    originY - enemy.getY() >> 8);
            // Within the cone a spawn point is preferred over other targets, then the nearest
            // wins.
            if (angleDiff < 102943) {
                if (distance < bestDistance) {
                    if (nearestIndex < 0 || enemy.isSpawnPoint() || !targets[nearestIndex].isSpawnPoint()) {
                        nearestIndex = i;
                        bestDistance = distance;
                    }
                }
                if (angleDiff < bestAngle) {
                    if (angleIndex >= 0 && !enemy.isSpawnPoint() && targets[angleIndex].isSpawnPoint()) {
                        continue;
                    }
                    angleIndex = i;
                    bestAngle = angleDiff;
                }
            }
        }
        int selected;
        // A new choice restarts the lock; with none, a current target too far or out of sight is
        // dropped and the player's animation chosen again.
        if (nearestIndex >= 0) {
            selected = nearestIndex;
        } else {
            selected = angleIndex;
        }
        Actor current = getSelected();
        if (selected >= 0) {
            lockOnTimeLeft = -1;
            selectedIndex = selected;
            return;
        }
        if (current != null) {
            int dx = Math.abs(playerX - (current.getX() >> 16));
            int dy = Math.abs(playerY - (current.getY() >> 16));
            if (dx > 180 || dy > 180 || !player.canSee(current)) {
                selectedIndex = -1;
                player.selectAnimation();
            }
        }
    }

    /**
     * Mode 1 moves each decoration down by 384 per ms in 16.16, about 6 pixels per second,
     * wrapping at the screen height, and turns its wobble phase by 201 per ms modulo a full turn.
     * Mode 3 lowers overlayY by 80 per ms and, once below 0, restarts the image at the map bottom
     * at a random x within the screen plus the scroll.
     */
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
                    // The remainder of a negative random value is negative, and a negative sum is
                    // flipped to positive.
                    overlayX = engine.getRandom().nextInt() % ((Displayable) engine).getWidth()
                            + (levelData.getMap(mapIndex).getScrollX() >> 16);
                    if (overlayX < 0) {
                        overlayX = -overlayX;
                    }
                    overlayY = levelData.getMap(mapIndex).getHeight()
                            * levelData.getMap(mapIndex).getTileSize() << 8;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the piece of the line from (vx1, vy1) to (vx2, vy2) that lies between two random fractions of its length.
     */
    final void addTracer(int vx1, int vy1, int vx2, int vy2) {
        // Ten segments fit the 40-int array; further calls in a frame are ignored. On a 100-pixel
        // line with p = 0 the segment runs from 45 to 60 pixels out.
        if (tracerCount < (tracers.length >> 2)) {
            // Start between 0.45 and 0.70 of the way, end between 0.60 and 0.85
            int p = engine.randomInt(0, 16383);
            int p1 = p + 29491;
            int p2 = p + 39321;
            tracers[tracerCount << 2]       = FixedMath.mul(vx1, 65536 - p1) + FixedMath.mul(vx2, p1);
            tracers[(tracerCount << 2) + 1] = FixedMath.mul(vy1, 65536 - p1) + FixedMath.mul(vy2, p1);
            tracers[(tracerCount << 2) + 2] = FixedMath.mul(vx1, 65536 - p2) + FixedMath.mul(vx2, p2);
            tracers[(tracerCount << 2) + 3] = FixedMath.mul(vy1, 65536 - p2) + FixedMath.mul(vy2, p2);
            tracerCount++;
        }
    }

    // ─── Shooting ─────────────────────────────────────────────────────────────

    /**
     * Fires the current weapon toward the cursor, or toward the hover target, and applies its hits.
     */
    private void fireWeapon() {
        // The nearest-target search starts at 2,500,000 squared pixels, about 1581 pixels.
        int    bestDist  = 5000 * 50 * 10;
        int    bestIndex = -1;
        Random rnd       = engine.getRandom();

        Scroller weapon  = player.getWeapon();
        int    type  = weapon.type;
        boolean hitsAll = weapon.hitsWholeCone;
        // Range 8 gives 8 * 205887 >> 7 = 12867, so targets within that angle of the shot either
        // side are in the arc.
        int    halfArc = weapon.range * 205887 >> 7;  // range in 1/128 of pi
        int    power   = weapon.power;
        int    decay   = weapon.damageFalloff;
        int    secondary = weapon.spread;

        // One queued shot is used up by each firing.
        queuedShots--;
        int px = player.getX();
        int py = player.getY();
        int tx = cursorX;
        int ty = cursorY;
        // A selection aims at its glide point rather than the raw cursor.
        if (selectedIndex >= 0) { tx = altTargetX; ty = altTargetY; }

        // Weapons with a secondary effect get a random spread that widens with charge time
        int angle = FixedMath.atan2(ty - py, tx - px);
        if (secondary != -1) {
            int maxOfs;
            // The spread grows from 2859 to 34314 (2859 + 31455) over 1500 ms of charge; 750 ms
            // gives 2859 + 15727 = 18586 either side.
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
        boolean missed = true;

        for (int i = 0; i < targets.length; i++) {
            Actor e = targets[i];
            // Kind -3 is never hit.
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
            if (hitsAll) {
                int ddx = (px - ex) >> 16;
                int ddy = (py - ey) >> 16;
                int tdist = FixedMath.sqrt((ddx * ddx + ddy * ddy) << 8);
                // Area weapons hit every target in the arc for power minus (distance >> 12) times
                // damageFalloff, at least 1.
                tdist = power - (tdist >> 12) * decay;
                if (tdist <= 0) tdist = 1;
                attackTarget(e, tdist);
                missed = false;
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
        if (!hitsAll && bestIndex >= 0) {
            // Single shots hit the nearest target in the arc; type 0 also draws a tracer along the
            // aim line.
            Actor targetEnemy = targets[bestIndex];
            int tdist = FixedMath.hypot((player.getX() - targetEnemy.getX()) >> 8, (player.getY() - targetEnemy.getY()) >> 8);
            tdist = tdist >> 8;
            // Damage drops by half of distance times damageFalloff: power 50, falloff 2 and a
            // distance of 40 give 10; it never drops below 1.
            int damage = power - (tdist * decay >> 1);
            if (damage <= 0) damage = 1;
            attackTarget(targetEnemy, damage);
            if (type == 0) {
                addTracer((px + player.getAimOffsetX()), (py) + player.getAimOffsetY(), (tx + player.getAimOffsetX()), (ty + player.getAimOffsetY()));
            }
            missed = false;
        }

        // ── Impact marks ─────────────────────────────────────────────────────
        if (secondary != -1) {
            // Lands at the aim point's distance along the spread angle
            int aimDistance = FixedMath.hypot((tx - px) >> 8, (ty - py) >> 8) << 8;
            // The impact lands at the aim point's distance along the spread angle, jittered up to
            // 8 pixels each way (0x80000).
            int fx = FixedMath.mul(aimDistance, FixedMath.cos(angle));
            int fy = FixedMath.mul(aimDistance, FixedMath.sin(angle));
            int spawnX = rnd.nextInt(0x100000) - 0x80000;
            int spawnY = rnd.nextInt(0x100000) - 0x80000;
            spawnActor(-1, (px + fx) + spawnX, (py + fy) + spawnY);
            addTracer((px + player.getAimOffsetX()), (py) + player.getAimOffsetY(), (px + fx) + spawnX, (py + fy) + spawnY);
        } else if (type == 1) {
            // Five impacts scattered up to 32 pixels around the aim point
            for (int i = 0; i != 5; i++) {
                int sx = rnd.nextInt(0x400000) - 0x200000;
                int sy = rnd.nextInt(0x400000) - 0x200000;
                spawnActor(-1, tx + sx, ty + sy);
            }
        } else if (missed && type != 4) {
            // Missed shot: impact near the aim point; type 4 leaves none
            int sx = rnd.nextInt(0x200000) - 0x100000;
            int sy = rnd.nextInt(0x200000) - 0x100000;
            spawnActor(-1, tx + sx, ty + sy);
            addTracer((px + player.getAimOffsetX()), (py) + player.getAimOffsetY(), (tx), (ty));
        }

        // Drop the hover target once it is blocked or done
        Actor hover = getSelected();
        if (hover != null && (hover.isDead() || hover.isDying())) {
            selectedIndex = -1;
        }

        // Each shot restarts the lock-on countdown.
        lockOnTimeLeft = -1;
    }

    /**
     * Hits {@code target} for {@code dmg} with the current weapon, or marks an impact where the shot is stopped.
     */
    private void attackTarget(Actor target, int dmg) {
        // Null or inactive targets are ignored. Out of cover, a seen target takes the damage (mode
        // 1 for weapon type 1) and an unseen one gets an impact where a box cast from the player
        // stops. In cover only the scoped rifle hurts a gunner; otherwise weapons with spread -1
        // leave an impact within 4 pixels of the target.
        if (target == null || !target.isActive()) return;
        if (!target.isInCoverFrom(player.getX(), player.getY())) {
            TileMap map = levelData.getMap(mapIndex);
            if (!player.canSee(target)) {
                int[] closestUnblockedPoint = new int[2];
                map.castBox(closestUnblockedPoint, player.getX(), player.getY(), target.getX(), target.getY(), 0, 0, 1, 1, 4);
                spawnActor(-1, closestUnblockedPoint[0], closestUnblockedPoint[1]);
            } else
                target.takeDamage(dmg, player.getWeapon().type == 1 ? 1 : 0, player);
        } else if (target.isGunner() && player.getWeapon().type == 2)
                target.takeDamage(dmg, 0, player);
        else if(player.getWeapon().spread == -1)
            spawnActor(-1, target.getX() + (engine.getRandom().nextInt(0x80000) - 0x40000),
                          target.getY() + (engine.getRandom().nextInt(0x80000) - 0x40000));
    }

    // ─── Letterbox ────────────────────────────────────────────────────────────

    /**
     * Starts the letterbox bars growing from nothing to 42 pixels.
     */
    private void showLetterbox() {
        // Bars grow from 0 to 42 pixels over 400 ms.
        letterboxDuration = 400;
        letterboxEndHeight = 42;
        letterboxStartHeight = 0;
        letterboxTime = 0;
        letterboxRunning    = true;
    }

    /**
     * Starts the letterbox bars shrinking from 42 pixels to nothing.
     */
    private void hideLetterbox() {
        // Bars shrink from 42 to 0 pixels over 400 ms.
        letterboxDuration = 400;
        letterboxEndHeight = 0;
        letterboxStartHeight = 42;
        letterboxTime = 0;
        letterboxRunning    = true;
    }

    /**
     * Advances the letterbox animation by {@code delta}; a finished shrink stops it.
     */
    private void updateLetterbox(int delta) {
        // A finished grow keeps letterboxRunning true so the bars stay drawn; only a finished
        // shrink stops it.
        if (!letterboxRunning) return;
        if (letterboxTime >= letterboxDuration) return;
        letterboxTime += delta;
        if (letterboxTime >= letterboxDuration) {
            letterboxTime = letterboxDuration;
            if (letterboxEndHeight == 0) {
                letterboxRunning = false;
            }
        }
    }

    /**
     * Draws the black letterbox bars at the top and bottom of the screen.
     */
    private void drawLetterbox(Graphics g) {
        // Growing from 0 to 42, at 200 of 400 ms the fraction is 32768, shift -21 and the bars 21
        // pixels; shrinking from 42 at the same time also gives 21.
        int fraction     = FixedMath.div(letterboxTime, letterboxDuration);
        int heightChange = letterboxStartHeight - letterboxEndHeight;
        int shift        = fraction * heightChange >> 16;
        int height       = heightChange > 0 ? (heightChange - shift) : (-shift);
        g.setColor(0x000000);
        g.fillRect(0, 0, ((Displayable) engine).getWidth(), height);  // full-width top bar
        g.fillRect(0, ((Displayable) engine).getHeight() - height, ((Displayable) engine).getWidth(), height);  // full-width bottom bar
    }

    /**
     * Appends one three-int entry to {@link #flashes}; ignored once full.
     */
    final void addFlash(int x, int y, int kind) {
        // Eight entries fit the 24-int array in one frame.
        if (flashCount * 3 >= flashes.length) return;
        int i = flashCount * 3;
        flashes[i]     = x;
        flashes[i + 1] = y;
        flashes[i + 2] = kind;
        flashCount++;
    }

    /**
     * Draws the background effect layer: wrapping sprites (mode 1) or a mirrored scrolling image (mode 3).
     */
    private void drawLayers(Graphics g) {
        ShapeSet spr = engine.getShapes();
        TileMap map = levelData.getMap(mapIndex);

        int cx = map.getScrollX() >> 16;
        int cy = map.getScrollY() >> 16;
        int sw = ((Displayable) engine).getWidth();
        int sh = ((Displayable) engine).getHeight();

        switch (effectMode) {

            case 1:
                // Each entry is sprite kind, x, y and a wobble phase; positions wrap around the screen
                int offset;
                for (int i = 0; i < decorCount; i++) {
                    // The wobble adds cos(phase) times 4 pixels to x; adding 16 screen widths or
                    // heights before the modulo keeps the result positive while the scroll stays
                    // below that. Kind-1 entries use shape 47, the rest shape 48.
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
                    // Anchors 10 and 6 are RIGHT | VCENTER and LEFT | VCENTER, and transform 2 is
                    // Sprite.TRANS_MIRROR.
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
     * Switches the pause menu to {@code state} and sets up the soft keys for it; state 5 closes the menu
     * and restores the soft keys saved when state 5 was last left.
     */
    private void setPauseMenuState(byte state) {
        // paused is set first even for state 5, whose case clears it again.
        paused = true;

        // Leaving state 5: remember the soft keys so that state 5 can restore them
        if (state != 5 && pauseMenuState == 5) {
            // The keys saved here are the ones play used, restored when the menu closes.
            savedLeftKey = engine.leftKey;
            savedRightKey = engine.rightKey;
        }

        // Back on the list the cursor returns to the row that led to the state just left: row 2
        // after text 1, 3 after text 2, 1 after the restart question and 4 after the quit
        // question.
        switch (state) {
            case 0:
                pauseMenuRow = 0; 
                switch (pauseMenuState) {
                    case 1:
                        pauseMenuRow = 2;
                        break;
                    case 2:
                        pauseMenuRow = 3;
                        break;
                    case 3:
                        pauseMenuRow = 1;
                        break;
                    case 4:
                        pauseMenuRow = 4;
                        break;
                    default:
                        pauseMenuRow = 0; 
                        break;
                }
                engine.setSoftKeys(3, 6);
                addFlags(FLAG_OVERLAY);
                break;

            case 1:
                engine.loadText(1);
                addFlags(FLAG_OVERLAY);
                break;
            case 2:
                engine.loadText(3);
                addFlags(FLAG_OVERLAY);
                break;

                case 3:
                case 4: {
                    // Restart (3) and quit (4) ask their question in a 120-pixel wide text, with
                    // confirm and cancel soft keys.
                    int questionText = (state == 4) ? 61 : 60;
                    BitmapFont font = engine.getFont(2);
                    engine.setMessage(questionText, font, 120);
                    engine.setSoftKeys(10, 9);
                    addFlags(FLAG_OVERLAY);
                    break;
                }
                
            case 5:
                // Closing forces a full redraw so the menu leaves no trace over the scene.
                engine.setSoftKeys(savedLeftKey, savedRightKey);
                addFlags((byte)127);
                paused = false;
                break;

            default:
                break;
        }

        this.pauseMenuState = state;
    }

    // ─── Trigger ──────────────────────────────────────────────────────────────

    /**
     * Fires trigger {@code id}: activates matching actors, then shows its dialog, starts its map change,
     * or calls {@link #completeObjective()} when it is the current area's goal, marking the trigger as used.
     */
    final void triggerEvent(int id) {
        TileMap map = levelData.getMap(mapIndex);
        short[] triggers = map.getTriggers();
        int usedIndex = id * 7 + 4;                    // seven entries per trigger; this one marks it as used

        // 1. Activate matching actors in all pools
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i].isActive() && enemies[i].getTriggerId() == id) {
                // A trigger that wakes any actor is marked used even when nothing else follows.
                triggers[usedIndex] = 1;
                enemies[i].onActivate();
            }

        for (int i = 0; i < spawners.length; i++)
            if (spawners[i].isActive() && spawners[i].getTriggerId() == id) {
                triggers[usedIndex] = 1;
                spawners[i].onActivate();
            }

        for (int i = 0; i < objects.length; i++)
            if (objects[i].isActive() && objects[i].getTriggerId() == id) {
                triggers[usedIndex] = 1;
                objects[i].onTriggered();
            }

        // 2. Dialog
        short dialog = triggers[usedIndex + 1];
        // Only positive dialog ids are shown; showing one ends the call, so the map change and
        // goal check are skipped.
        if (engine.dialogsEnabled() && dialog >= 0 && dialog != 0) {
            triggers[usedIndex] = 1;
            showDialog(dialog);
            return;
        }

        // 3. Map change, unless this mode and target pair is excluded
        short cutsceneId = triggers[usedIndex + 2];
        // With dialogs on, a map change always plays; with them off, level 0 skips changes 7 to 11
        // and falls through to the goal check.
        if (cutsceneId >= 0) {
            if (engine.dialogsEnabled()) {
                triggers[usedIndex] = 1;
                showLetterbox();
                startCutscene(cutsceneId);
                return;
            }
            int level = engine.getLevel();
            boolean isExcluded = false;
            int[][] excluded = {{0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};
            for (int i = 0; i < excluded.length; i++) {
                int[] pair = excluded[i];
                if (level == pair[0] && cutsceneId == pair[1]) {
                    isExcluded = true;
                    break;
                }
            }
            if (!isExcluded) {
                triggers[usedIndex] = 1;
                showLetterbox();
                startCutscene(cutsceneId);
                return;
            }
        }

        // 4. Goal trigger of the current area
        short[] areas = map.getStages();
        int goalIndex = areaIndex * 11 + 6;

        // Objective kind 0 with this trigger's id as argument completes the area.
        if (areas[goalIndex] == 0 && areas[goalIndex + 1] == id) {
            triggers[usedIndex] = 1;
            completeObjective();
        }
    }

    // ─── Text box ─────────────────────────────────────────────────────────────

    /**
     * Sets up text {@code textId} and switches to mode 4.
     */
    private void showDialog(int textId) {
        // Wraps the text 40 pixels narrower than the screen and shows it in phase 4, where a key
        // returns to play.
        int maxW = ((Displayable) engine).getWidth() - 40;
        BitmapFont font = engine.getFont(2);
        engine.setMessage(textId, font, maxW);
        setState(4);
    }

    // ─── Camera ───────────────────────────────────────────────────────────────

    /**
     * Unless {@link #strikeDelay} is set, places the look-ahead point 100 pixels in front of the player
     * and pulls it back to a free spot.
     */
    private void aimStrike() {
        if (strikeDelay >= 0) return;

            // 100 pixels in 16.16.
            int look = 100 * (1 << 16);
            if (strikeDelay < 0) {
                strikeTargetX = player.getX();
                strikeTargetY = player.getY();
                switch (player.getDirection()) {
                    case 0:
                        strikeTargetX += look;
                        break;
                    case 1: {
                        // 46340 / 65536 is about 0.707, so a diagonal reaches about 70.7 pixels on
                        // each axis and 100 overall.
                        int diagonal = FixedMath.mul(look, 46340);
                        strikeTargetX += diagonal;
                        strikeTargetY += diagonal;
                        break;
                    }
                    case 2:
                        strikeTargetY += look;
                        break;
                    case 3: {
                        int diagonal = FixedMath.mul(look, 46340);
                        strikeTargetX -= diagonal;
                        strikeTargetY += diagonal;
                        break;
                    }
                    case 4:
                        strikeTargetX -= look;
                        break;
                    case 5: {
                        int diagonal = FixedMath.mul(look, 46340);
                        strikeTargetX -= diagonal;
                        strikeTargetY -= diagonal;
                        break;
                    }
                    case 6:
                        strikeTargetY -= look;
                        break;
                    case 7: {
                        int diagonal = FixedMath.mul(look, 46340);
                        strikeTargetX += diagonal;
                        strikeTargetY -= diagonal;
                        break;
                    }
                }

                // Stop the look point where the map blocks the line from the player
                int[] clampOut = {0, 0};
                TileMap map = engine.getSprites().getMap(mapIndex);
                // When the box cast reports a hit, its output point replaces the look point.
                if (map.castBox(clampOut,
                        strikeTargetX, strikeTargetY,
                        player.getX(), player.getY(),
                        player.getFootBoxX(), player.getFootBoxY(),
                        player.getFootBoxWidth(), player.getFootBoxHeight(),
                        4)) {
                    strikeTargetX = clampOut[0];
                    strikeTargetY = clampOut[1];
                }
            }

            TileMap map = engine.getSprites().getMap(mapIndex);
            // Steps are half a tile toward the player on each axis where the point differs from
            // him.
            int halfTile = map.getTileSize() >> 1;
            int dx = 0, dy = 0;
            if (strikeTargetX != player.getX()) {
                dx = halfTile;
                if (player.getX() < strikeTargetX) dx = -dx;
            }
            if (strikeTargetY != player.getY()) {
                dy = halfTile;
                if (player.getY() < strikeTargetY) dy = -dy;
            }
            // Step from the look point toward the player until it is free of blocking actors and blocked tiles
            int pointX = strikeTargetX >> 16;
            int pointY = strikeTargetY >> 16;
            int playerX = player.getX() >> 16;
            int playerY = player.getY() >> 16;
            boolean checkBlockers = true;
            boolean hitBlocker = false;
            // Each step checks for an active mine in the same 16-pixel cell and for the foot box
            // touching tiles with flag 1; mine checks stop once a pass finds no active mine. The
            // point never steps past the player.
            while (true) {
                boolean blocked = false;
                if (checkBlockers) {
                    int cellX = pointX >> 4;
                    int cellY = pointY >> 4;
                    checkBlockers = false;
                    Actor2[] objectList = objects;
                    for (int k = 0; k < objectList.length && !blocked; k++) {
                        Actor t = objectList[k];
                        if (t.isActive() && t.isMine()) {
                            checkBlockers = true;
                            int objectCellX = (t.getX() >> 16) >> 4;
                            int objectCellY = (t.getY() >> 16) >> 4;
                            if (cellX == objectCellX && cellY == objectCellY)
                                blocked = true;
                        }
                    }
                }
                if (!blocked && !map.touchesFlags(pointX + player.getFootBoxX(), pointY + player.getFootBoxY(),
                        player.getFootBoxWidth(), player.getFootBoxHeight(),
                        1)) {
                    break;
                }
                hitBlocker = blocked;
                // Do not step past the player
                if ((dx < 0 && pointX < playerX) || (dx > 0 && pointX > playerX))
                    pointX = playerX;
                if ((dy < 0 && pointY < playerY) || (dy > 0 && pointY > playerY))
                    pointY = playerY;
                if (pointX == playerX && pointY == playerY)
                    break;
                pointX += dx;
                pointY += dy;
            }
            if (!hitBlocker) {
                int[] scanOut = {0, 0};
                // No hit flags the point; a hit flags it only when it stays over 24 pixels from the player
                if (!map.castBox(scanOut,
                        strikeTargetX, strikeTargetY,
                        pointX << 16, pointY << 16,
                        player.getFootBoxX(), player.getFootBoxY(),
                        player.getFootBoxWidth(), player.getFootBoxHeight(),
                        1)) {
                    strikeTargetClear = true;
                } else {
                    strikeTargetX = scanOut[0];
                    strikeTargetY = scanOut[1];
                    // 24 pixels is 24 << 16; a stop point 30 pixels right of the player is clear,
                    // one 10 pixels right and 10 down is not.
                    strikeTargetClear = (strikeTargetX - player.getX()) < -(1 << 16) * 24 || (strikeTargetX - player.getX()) > (1 << 16) * 24 || (strikeTargetY - player.getY()) < -(1 << 16) * 24 || (strikeTargetY - player.getY()) > (1 << 16) * 24;
                }
            } else {
                // Stopped by a blocking actor: use the stepped point
                strikeTargetX = pointX << 16;
                strikeTargetY = pointY << 16;
            }

        // A point inside any blocker's box is never clear.
        strikeTargetClear = strikeTargetClear && (findBlockingSide(strikeTargetX, strikeTargetY, null) == 0);
    }

    /**
     * Returns {@link #strikeDelay}.
     */
    final int getStrikeDelay() {
        return strikeDelay;
    }

    // ---- what the actors ask of the mission ----

    final boolean isPaused() {
        return paused;
    }

    /** True while the fire key is held (seen by the last onKey). */
    final boolean isFireHeld() {
        return fireHeld;
    }

    /** A shot queued by a quick second press of fire. */
    private boolean canChain() {
        return queuedShots > 0;
    }

    /** The charge whose timer the HUD shows (set by setHeldActorIndex), or null. */
    final Actor2 getHeldActor() {
        return heldActorIndex != -1 ? objects[heldActorIndex] : null;
    }

    /**
     * Looks the actor up in the object pool; one not found gives -1, which hides the timer.
     */
    final void setHeldActor(Actor actor) {
        int index = -1;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == actor) {
                index = i;
            }
        }
        setHeldActorIndex(index);
    }

    /** While a cut-scene runs, the player takes no damage. */
    final Sequencer getCutscene() {
        return (phase == 2 || phase == 14) ? cutscene : null;
    }

    /** Leaving the scoped rifle drops its target and the sway. */
    final void onSpecialSlotExit() {
        selectedIndex = -1;
        offsetX = 0;
        offsetY = 0;
    }

    /** Empties a weapon slot that was used up. */
    final void releaseSlot(int slot) {
        engine.getWeapon(slot).setAmmo(0);
    }

    /**
     * Eight frames of alternating horizontal shake, applied by the camera update.
     */
    final void shake() {
        shakeCount = 8;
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

    /**
     * Adds to the mission score shown on the results.
     */
    final void addScore(int points) {
        missionScore += points;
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
        return player.isKicking();
    }

    final Actor getFinisherTarget() {
        return getSelected();
    }

    /** What a gunner does once off his gun: column 5 of the level table. */
    final int getResetState() {
        return levelTable[engine.getLevel()][5];
    }
}
