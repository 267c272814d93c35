/*
 * Runs the whole game as a numeric screen state that only setState changes. update does each
 * state's per-tick work, handleKeyEvent acts on key bit masks, and paintScreen draws; all three
 * switch on screenState, and inside the level state also on mode and selectionMode. Menu states
 * share one pattern: update installs the state's CircularList when currentMenu is null, and a key
 * acts on it and then clears currentMenu. Loading states 35 to 39 wait until paintScreen has drawn
 * the loading image once, and state 9 loads a level one step per update. Static fields carry the
 * board, squads, money and settings between methods and into saved records.
 */
package unnamed;

import com.ea.sdk.CompactString;
import com.ea.sdk.ResourceLoader;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SaveStore;
import com.ea.sdk.SoundManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game controller: a state machine that drives loading, menus and play.
public final class BattleScreen
{
	// sound that was playing when the game was suspended, -1 if none
	private static int suspendedSound = -1;
	/**
	 * Step of the staged level load in state 9. update does one step and then increments it, and
	 * paintScreen draws the bar as loadStep/15 of the screen width. It is set back to 0 before
	 * every entry into state 9.
	 */
	private static int loadStep = 0;
	/**
	 * Current top-level state. It starts at 1 so the first update loads the shared resources, and
	 * it changes only through setState, which also records previousState.
	 */
	private static int screenState = 1;
	/**
	 * State before the latest setState, used for going back: by the restart prompt's cancel, by
	 * state 37 once it is done, by the language list's right label and by paged text opened from
	 * the main menu.
	 */
	private static int previousState = 1;
	/**
	 * Kind passed to showDialog. In mode 4 it decides what a 0x20 key does (0 starts the battle, 1
	 * replaces a squad member, 2 dismisses one, 3 sells, 4 reloads, 6 places, 7 deploys, 8 places
	 * a type 0 building) and which text area paintDialog uses.
	 */
	private static int dialogKind = -1;
	/**
	 * Board input sub-state in base mode: 0 moves the cursor over cells, 1 browses the command
	 * list, 2 picks a squad for a chosen unit.
	 */
	private static int selectionMode = 0;
	/**
	 * selectionMode before the last setSelectionMode. A value of 2 means the list shows a squad's
	 * members, which changes the cost check, the 0x1030 action and how paintList draws.
	 */
	private static int previousSelectionMode = 0;
	/**
	 * Sub-mode inside state 21: 1 base building, 2 battle, 3 paged text, 4 confirm dialog, 5 intel
	 * pages, 6 letterboxed scripted view, 7 cutscene pages. Only setMode changes it, and it keeps
	 * the old value in previousMode so dialogs can return.
	 */
	static int mode = 1;
	static int previousMode = 1;
	/**
	 * Generator seeded from the clock when the class loads; it places strike hits and the
	 * results-screen ring.
	 */
	static Random random = new Random(System.currentTimeMillis());
	private static Image backgroundImage;
	private static Image titleImage;
	private static Dialog currentPanel;
	private static Image chapterImage;
	private static Dialog						markerSprite;
	private static Dialog arrowSprites;
	/**
	 * Formations per side. Side 0 is the player's and gets two slots from resetFormations; sides 1
	 * and 2 get eleven slots each from resetAll. Only the first squadCounts[side] entries are
	 * live.
	 */
	public static Formation[][] squads = new Formation[3][];
	public static int selectedSquad = 0;
	/**
	 * Player squads counted by loadGame; more than one shows the left soft key label in battle,
	 * and the restart prompt sets it back to 0.
	 */
	public static int squadsAlive = 0;
	/**
	 * Bit set that canIssue compares with prerequisites[command]. It is set back to 1 on new games
	 * and on every level load.
	 */
	public static int builtTypes = 1;
	/**
	 * One bit per command id. Placement and deployment are refused with a message while the
	 * command's bit is clear; starting the battle adds bits 7 and 8 when vars[11] is positive.
	 */
	public static int builtMask = 1;
	/**
	 * One bit per command id that canIssue refuses, unless the command is unrestricted, is the
	 * tutorial command or is command 1.
	 */
	public static int disabledMask = 0;
	// commands whose bits are set here skip all availability checks
	public static int unrestrictedCommands = 0;
	/**
	 * Count returned when the text data loads. buildMenus adds that many rows to the language
	 * list, and each row's text is fetched with its own row index.
	 */
	private static int languageCount;
	/**
	 * Text buffer handed to the text calls and reused across frames. paintList stores the selected
	 * command's name in it and reads it back later in the same call.
	 */
	public static CompactString scratchText = CompactString.fromString("", 1);
	private static Dialog[] unitSprites;
	/**
	 * Instance field, unlike most of the state here. Loading step 4 fills it only when it is null,
	 * and resetGame leaves it alone, so it is kept across levels.
	 */
	private Dialog superweaponSprite;
	private static Dialog strikeSprite;
	public static Dialog explosionSprite;
	/**
	 * True while the battle strip shows weaponCommands; 0x804 and 0x2008 keys then move through
	 * the strip instead of being handled elsewhere.
	 */
	static boolean weaponBarOpen = false;
	/**
	 * True after a weapon is chosen. The next 0x1010 key in battle then fires at MapCamera's
	 * target instead of moving the selected squad.
	 */
	private static boolean targeting = false;
	static boolean skirmishMode = false;
	/**
	 * Slots in use: 1 holds the settings from saveProgress, 2 the campaign game and 3 the skirmish
	 * game, both written by saveGame.
	 */
	static SaveStore recordStore;
	/**
	 * Music setting, 1 on and 0 off. It is byte 0 of the settings record and the value shown in
	 * the music rows.
	 */
	private static int musicEnabled;
	public static boolean vibrationOn = true;
	/**
	 * Read in squad-pick mode: when true and the chosen squad holds fewer than 5 members, a 0x1030
	 * key adds the unit at once. Loading step 1 clears it.
	 */
	static boolean dirty = false;
	/**
	 * Set by every key and by state and selection changes. Menu, popup and text screens skip
	 * drawing while it is false, and drawMenu clears it after drawing.
	 */
	private static boolean needsRepaint = true;
	/**
	 * False until the player accepts the first kind 0 dialog. Most battle input and the key
	 * sequence's level clear need it.
	 */
	private static boolean battleStarted = false;
	/**
	 * Direction bits (mask 0x1ff0f) held down: added on press in battle and removed in
	 * releaseKeys. Each battle update passes them to MapCamera.applyKeys.
	 */
	private static int pressedKeys;
	private static final com.ea.sdk.i defaultListener = new SplashScreen();
	/**
	 * Presses of key 32 in battle and the time of the first; two presses within 1000 ms centre the
	 * camera on the selected squad.
	 */
	private int tapCount;
	private long lastTapTime;
	public static SequenceAnimator currentDialog;
	/**
	 * Size of popup text, set by layoutPopup from the space left under the title image.
	 */
	private int popupWidth;
	private int popupHeight;
	/**
	 * Help page 0 to 5, chosen from rows 22 to 27 of the help menu; state 11 builds its text from
	 * ids 22 and 28 plus this value.
	 */
	private int helpTopic;
	/**
	 * Font handles from createFont. loadFonts rebuilds them for the current language, and
	 * setState(3) rebuilds them from fixed resources for the language list.
	 */
	static Object normalFont;
	static Object highlightFont;
	private static Image normalFontImage;
	private static Image highlightFontImage;
	/**
	 * Menu that drawMenu and the key handler act on. Every key in a menu state sets it to null and
	 * the next update installs the menu of the state then current, so a state change picks up its
	 * new menu.
	 */
	private static CircularList currentMenu;
	private static CircularList soundMenu;
	private static CircularList languageMenu;
	private static CircularList mainMenu;
	private static CircularList chapterMenu;
	private static CircularList helpMenu;
	private static CircularList optionsMenu;
	private static CircularList pauseMenu;
	private static CircularList restartMenu;
	private static CircularList newCampaignMenu;
	private static CircularList quitMenu;
	private static CircularList exitMenu;
	private static CircularList skirmishMenu;
	private static CircularList skirmishSetupMenu;
	private static CircularList deleteProgressMenu;
	/**
	 * Point an ion or air strike flies out from and back to: the position of the first type 7 tile
	 * when it was fired.
	 */
	private static int homeX;
	private static int homeY;
	/**
	 * Point the strike is flying toward: the target when fired, then home or 0,0 once the hits are
	 * done.
	 */
	private static int destX;
	private static int destY;
	/**
	 * Current strike position in map pixels, moved by updateStrikeFlight.
	 */
	private static int strikeX;
	private static int strikeY;
	/**
	 * Frame chosen from the flight direction when the strike sprite is drawn as a still frame.
	 */
	private static int strikeFrame = 0;
	/**
	 * Zero-based level. Campaign levels run 0 to 11 in three groups of four, and endLevel
	 * increments it after a win.
	 */
	static int currentLevel = 0;
	/**
	 * Highest campaign level reached, byte 1 of the settings record. Chapter rows beyond it stay
	 * locked until the campaign has been completed.
	 */
	static int maxUnlockedLevel = 0;
	private static boolean campaignCompleted = false;
	/**
	 * Language from byte 3 of the settings record; -1 when none was chosen, which sends the first
	 * start to the language list.
	 */
	private static int savedLanguage = -1;
	/**
	 * Ten bytes holding five (lowest, highest) pairs, one pair per intel page, filled by
	 * tallyIntel.
	 */
	private static byte[] intelCounts;
	private static int intelPage = 0;
	/**
	 * Multi-use byte. In the language flow bit 0 says whether to return to options (1) or go on to
	 * the sound prompt (0) and the bits above hold the chosen language; in help, 1 means it was
	 * opened from pause; state 37 passes it to GameState.show.
	 */
	static byte mode2;
	static long elapsedTime = 0L;
	/**
	 * Position, radius (0 to 14) and pause frames of the red ring drawn on the results screen.
	 */
	private static int sparkleX = 0;
	private static int sparkleY = 0;
	private static int sparkleSize = 0;
	private static int sparkleDelay = 0;
	/**
	 * Time given to the previous update call; each elapsed figure is the difference from it, so
	 * the first update after a long gap sees one large step.
	 */
	private static long lastUpdateTime;
	/**
	 * Letterbox animation in mode 6: the bars are letterboxStep*5 pixels tall, capped at 10 steps,
	 * and letterboxDelta is added on every HUD draw; reaching 0 restores the viewport and returns
	 * to battle.
	 */
	static int letterboxStep;
	static int letterboxDelta;
	/**
	 * Bit 1 asks drawHud to repaint the money and power band; bit 2 asks paintSoftKeys to repaint
	 * the soft key band in the level and pause states.
	 */
	public static int dirtyFlags;
	/**
	 * Budget and packed power status seen by the last checkHudChanged, to tell whether the HUD
	 * band changed.
	 */
	private static int lastMoney;
	private static int lastStatus;
	/**
	 * Power taken off the supply: each superweapon shot adds 10, and it falls by 1 per second
	 * while vars[5] is positive. Firing checks and the minimap compare powerSupply minus this with
	 * powerDemand.
	 */
	static int powerDrain = 0;
	private static int drainTimer = 0;
	/**
	 * Superweapon sprite sequence: 1 plays at the start of a shot and is replaced by 0 once it has
	 * finished.
	 */
	private int superweaponSequence = 1;
	/**
	 * Milliseconds still to wait before the ion strike's next hit.
	 */
	private int pauseTimer = 0;
	/**
	 * Number of command 14 purchases. Each adds 250 to getCapacity, and the count is saved with
	 * the game.
	 */
	public static int bonus = 0;
	/**
	 * Unit kind chosen in the list, kept while the player picks a squad for it.
	 */
	private static byte selectedUnitType;
	/**
	 * Money. Loading step 1 sets it to 0, so the real starting amount has to come from the level
	 * script or the saved game.
	 */
	public static int budget = 10000;
	// commands available to the player in the current tile context
	public static byte[] commandIds = { 1, 2, 3, 4 };
	/**
	 * Command list window: number of entries, first row shown, selected row and rows shown (at
	 * most 6).
	 */
	private static int commandCount = 0;
	private static int firstVisibleCommand = 0;
	public static int commandIndex = 0;
	private static int visibleCommands = 0;
	/**
	 * Screen position and height of the command list, set by setupList.
	 */
	private static int listX = 0;
	private static int listY = 0;
	private static int listHeight = 0;
	/**
	 * Five by five board in row-major order, cell index row*5+col. Negative types are cells
	 * without a building: -3 outside, -2 marked, -1 free.
	 */
	public static Unit2[] tiles;
	public static int cursorCol = 0;
	public static int cursorRow = 0;
	/**
	 * Map pixel offset of the board's first cell. Cell (row, col) lies row*10+col*32 across and
	 * row*32-col*10 down from it, giving slanted rows.
	 */
	public static int boardOriginX;
	public static int boardOriginY;
	private static Dialog commandIcons;
	private static Dialog frameSprite;
	private static Dialog portraitSprite;
	private static boolean busy = false;
	/**
	 * Strike progress: -1 while flying or idle, then the number of hits dropped at the target, 0
	 * to 17.
	 */
	private static byte attackStep = -1;
	/**
	 * Milliseconds the superweapon keeps dealing damage, counted down from 5000.
	 */
	private static short superweaponTime = 0;
	private static short strikeCommand = 0;
	private static short strikeTargetX = 0;
	private static short strikeTargetY = 0;
	private int arcStart = 0;
	private int arcSweep = 0;
	/**
	 * x, y, width and height of the dialog panel, centred on screen in loading step 9; textRect
	 * and sideTextRect are the text areas inside it.
	 */
	private static short[] panelRect = new short[4];
	static short[] sideTextRect = new short[4];
	private static short[] textRect = new short[4];
	/**
	 * Grows by 4 each base or battle update; drawSweep takes it modulo its period as the highlight
	 * phase.
	 */
	private static int animStep = 0;
	/**
	 * Corners of the frame drawSweep runs round, set by drawBoard or setSweepOrigin just before
	 * each call.
	 */
	private static int topLeftX = 0;
	private static int topLeftY = 0;
	private static int topRightX = 0;
	private static int topRightY = 0;
	private static int bottomRightX = 0;
	private static int bottomRightY = 0;
	private static int bottomLeftX = 0;
	private static int bottomLeftY = 0;
	/**
	 * Splash and loading images from state 2. The splash is dropped once the menus start; the
	 * loading image stays for states 35 to 39.
	 */
	private static Image splashImage = null;
	private static Image loadingImage = null;
	/**
	 * Splash timer: -1 before the splash loads, and each step needs more than 1000 ms since
	 * introStartTime.
	 */
	private static int introStep = -1;
	private static long introStartTime = 0L;
	/**
	 * String ids of the soft key labels drawn by paintSoftKeys; -1 draws nothing.
	 */
	private static int rightKeyLabel;
	private static int leftKeyLabel;
	/**
	 * Live formations per side, the used length of each squads row.
	 */
	static int[] squadCounts = new int[3];
	/**
	 * Sliding text: it moves from the start point to the end point over 1000 ms, holds, then
	 * slides back; slidePasses counts the trips.
	 */
	static boolean slidingTextActive = false;
	static int slideFromX;
	static int slideFromY;
	static int slideToX;
	static int slideToY;
	static int slideTime=0;
	static CompactString slidingText;
	static int slidePasses = 0;
	/**
	 * Pool of up to 10 one-shot effect animations with their map positions; effectCount is the
	 * number of taken slots.
	 */
	private static SpriteAnimator[] effectAnimators = new SpriteAnimator[ 10 ];
	private static int[] effectX = new int[10];
	private static int[] effectY = new int[10];
	private static int effectCount = 0;
	/**
	 * Skirmish tables from loadSkirmishTables: five bounty values, and the paired shorts
	 * tileTypesB and tileTypesC, whose count is stored in cursorStateD.
	 */
	static short[] enemyBounties;
	static short[] tileTypesB;
	static short[] tileTypesC;
	/**
	 * Wave rows of the current skirmish level, 11 bytes each; tallyIntel compares byte 0 with the
	 * sum of bytes 6 to 10.
	 */
	static byte[][] skirmishWaves;
	/**
	 * Number of levels in the skirmish table resource.
	 */
	private static byte tableLevelCount = 0;
	static byte skirmishDifficulty = 0;
	private static byte skirmishMap = 0;
	static byte cursorStateD;
	public static long totalTime = 0L;
	static long bestTime = 0L;
	static int skirmishLevel = 0;
	private static byte waveCount = 0;
	/**
	 * The pair of bytes read for the chosen skirmish difficulty.
	 */
	static int bonusStart = 0;
	static int bonusEnd = 0;
	static int fadeRate = 50;
	/**
	 * Statistics shown on the results screen; loading step 1 clears them.
	 */
	static int enemiesKilled;
	static int unitsTrained;
	static int unitsLost;
	private static int buildingsLost;
	static int bountyEarned;
	static int buildingsDestroyed;
	/**
	 * String id of the rating on the results screen, chosen in state 36: 257, 258 or 259.
	 */
	private static int ratingTextId;
	/**
	 * Set by paintScreen once it has drawn the loading image in states 35 to 39. Their update work
	 * waits for it, so the image is on screen before the heavy loading runs.
	 */
	private static boolean loadingShown = false;
	private static int fadeStep = 0;
	private static int fadeTimer = 0;
	/**
	 * Formation the camera follows in mode 6.
	 */
	static Formation focusGroup;
	/**
	 * Command the tutorial asks for, -1 when none. canIssue always allows it, the lists outline
	 * it, and other commands show tutorialMessage instead of running.
	 */
	static short tutorialCommand;
	static short tutorialMessage;
	/**
	 * Battle time in milliseconds, added on each battle update and shown and rated on the results
	 * screen.
	 */
	private static long elapsedMillis;
	// the level's countdown, started by the level script
	public static boolean countdownActive = false;
	/**
	 * Countdown progress and limit in ms; once elapsed passes the limit the countdown stops and
	 * vars[30] is set.
	 */
	public static long countdownElapsed;
	public static long countdownLimit;
	/**
	 * builtMask bits that must be set before the player may leave the base, and the message shown
	 * while they are not.
	 */
	public static int requiredMask;
	public static short requiredMaskMessage;
	/**
	 * Tile type the tutorial points at, -1 for none; choosing a cell of another type shows
	 * wrongCellMessage.
	 */
	public static short highlightCell;
	public static short wrongCellMessage;
	/**
	 * Cutscene pages for mode 7, at most 7, each with a portrait frame or -1 for none.
	 */
	static int cutscenePageCount;
	static int cutscenePage;
	static SequenceAnimator[] cutscenePages = new SequenceAnimator[7];
	static int[] cutscenePortraits = new int[7];
	/**
	 * Drawable actors, 100 slots from resetGame, drawn in list order. removeActor only nulls a
	 * slot; updateGame compacts the list and keeps it ordered by y.
	 */
	private static Actor[] actors;
	private static int actorCount = 0;
	private static boolean actorsRemoved = false;
	/**
	 * List offered on a free cell: building commands 1 to 9.
	 */
	private byte[] defaultCommands = {1, 2, 3, 4, 5, 6, 8, 7, 9};
	/**
	 * List given to tile types that buildOptions has no case for.
	 */
	private static byte[] defaultOptions = { 19, 20, 22 };
	/**
	 * Commands shown in the battle weapon strip.
	 */
	private static byte[] weaponCommands = { 18, 17, 27, 26 };
	/**
	 * Icon frame per command id; each entry equals its index.
	 */
	private static byte[] commandIconFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29 };
	/**
	 * For each command id, the builtTypes bits it needs; canIssue refuses the command until all of
	 * them are set.
	 */
	private static short[] prerequisites = { 0, 1, 2, 4, 1, 18, 18, 64, 64, 128, 4, 68, 260, 32, 48, 96, 288, 128, 384, 0, 0, 256,
			0, 0, 0, 0, 0, 512, 0, 0 };
	/**
	 * Price per command id. Entries 0 to 9 double as the build price of that tile type, which
	 * getCost uses for selling and repair; a 0 entry makes getCost work the price out.
	 */
	private static short[] costs = { 1000, 300, 400, 500, 500, 600, 600, 700, 1000, 1000, 100, 200, 300, 250, 500, 1000,
			1250, 750, 1200, 0, 0, 0, 0, 2500, 2500, 2500, 0, 0, 0, 0 };
	/**
	 * Name string per command id, shown in the command list; -1 shows no name.
	 */
	private static short[] commandNameIds = { 61, 62, 63, 64, 65, 66, 67, 71, 69, 70, 95, 96, 97, 98, 99, 100, 101, 102, 103, 85, 86,
			-1, 87, 90, 88, 89, 9, -1, -1, 247 };
	// number of levels in each of the three level groups
	private static byte[] levelsPerChapter = { 4, 4, 4 };
	static final byte[] speedTable = { 0, 0, 0, 0, 20, 20, 30, -5, 50, 50, 60, -10 };
	// experience needed to reach each member level
	static final byte[] levelThresholds = { 0, 5, 25 };
	// string ids of the tile type names
	private static int[] buildingNameIds = { 61, 62, 63, 64, 65, 66, 67, 71, 72, 70 };
	/**
	 * Ten sparks: colour, age (0 inactive, at most 10), position and a timer toward the next 66 ms
	 * step.
	 */
	private static int[] sparkColors = new int[10];
	private static byte[] sparkAges = new byte[10];
	private static short[] sparkX = new short[10];
	private static short[] sparkY = new short[10];
	private static short[] sparkTimers = new short[10];
	/**
	 * Key masks that must arrive in this order; cheatStep is how many have matched so far.
	 */
	private static int[] cheatKeys = { 1024, 256, 1024, 65536 };
	private static byte cheatStep = 0;
	/**
	 * Named values of screenState.
	 */
	private static final int STATE_OPTIONS = 19;
	private static final int STATE_LEVEL = 21;
	private static final int STATE_PAUSE = 22;
	private static final int STATE_BRIEFING = 25;
	private static final int STATE_CHAPTER_TITLE = 27;
	/**
	 * Values of selectionMode and mode that drawBoard tests.
	 */
	public static final int SELECTION_MODE_LIST = 1;
	public static final int MODE_BASE = 1;
	/**
	 * RGB colours for board outlines, cursor fills and highlights.
	 */
	public static final int COLOR_TILE_SELECTED = 8770871;
	public static final int COLOR_BUILDING_SELECTED = 13973307;
	public static final int COLOR_GRID_CELL = 16777215;
	public static final int COLOR_BLOCKED_TILE = 36820;
	public static final int COLOR_TILE_EMPTY = 64804;
	public static final int COLOR_HINT = 16742195;
	/**
	 * Unit kind for which spotNearClosestBuilding also stores the chosen building as the unit's
	 * target.
	 */
	private static final int HEADQ_ID 						= 22;

	/**
	 * Called when keys are released: drops the released bits from the held set, and in battle any
	 * release other than key 32 restarts double-press counting.
	 */
	public final void releaseKeys(int mask)
	{
		// Only bits of the held-key mask are ever stored, so only those are removed.
		if ((mask & 0x1ff0f) != 0)
			pressedKeys &= ~mask;
		switch (screenState)
		{
			case 21:
				switch (mode)
				{
					case 2:
						if (mask == 32)
							return;
						// Releasing a key other than 32 breaks off a double press in progress.
						tapCount = 0;
						return;
					default:
						return;
				}
			default:
				return;
		}
	}

    /**
     * Handles one key event, keys being a bit mask and time its timestamp in ms. It first tracks
     * the fixed key sequence, then asks for a repaint and acts by screenState, and in the level
     * state by mode and selectionMode. A mask such as 0x201 matches a key with either of its bits
     * set.
     */
    public final void handleKeyEvent(int keys, long time) {
        // A fixed key sequence while playing clears the current level
        if ((cheatKeys[cheatStep] & keys) != 0) {
            // Each key that matches the next entry moves the sequence on one step.
            cheatStep++;
            if (cheatStep == cheatKeys.length) {
                // On the last entry the level is won only in battle and only once the battle has
                // begun; the step count goes back to 0 either way.
                if ((screenState == STATE_LEVEL) && (mode == 2)) {
                    GameState.dismiss();
                    if (hasBattleStarted()) {
                        removeEnemySquads();
                        endLevel();
                        // Saves to slot 3 in skirmish or slot 2 in the campaign, after endLevel
                        // has already moved the level on.
                        saveGame(skirmishMode ? 3 : 2);
                    }
                }
                cheatStep = 0;
            }
        } else {
            // A key that does not match starts the sequence over, so its first key has to be
            // pressed again.
            cheatStep = 0;
        }
        // Any key makes the menu, popup and text screens draw again.
        needsRepaint = true;
        switch (screenState) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 10:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                // Menu-based states
                if (currentMenu != null) {
                    // 0x201 steps the cursor back, 0x8002 forward.
                    if ((keys & 0x201) != 0) {
                        currentMenu.previous();
                    } else if ((keys & 0x8002) != 0) {
                        currentMenu.next();
                    } else if ((keys & 0x280c) != 0) {
                        if ((keys & 0x804) != 0) {
                            // Step the option value down, wrapping to its maximum
                            if ((currentMenu.types[currentMenu.cursor] & 2) != 0) {
                                // Packed row layout: value in bits 0-7, maximum in 8-15, minimum
                                // in 16-23. Example min 0, max 1, value 0: stepping down wraps to
                                // 1 and stores 0x101.
                                int value = currentMenu.packed[currentMenu.cursor] & 0xff;
                                int min = currentMenu.packed[currentMenu.cursor] >> 16 & 0xff;
                                int max = currentMenu.packed[currentMenu.cursor] >> 8 & 0xff;
                                if (value > min) {
                                    value--;
                                } else {
                                    value = max;
                                }
                                currentMenu.packed[currentMenu.cursor] = (min & 0xff) << 16 | (max & 0xff) << 8 | value & 0xff;
                            }
                        } else if ((keys & 0x2008) != 0) {
                            currentMenu.nextValue();
                        }
                        // The new value is then applied by row id: 34 music, 48 skirmish map, 47
                        // vibration where 1 means off, 42 skirmish difficulty.
                        int i = currentMenu.packed[currentMenu.cursor] & 0xFF;
                        switch (currentMenu.ids[currentMenu.cursor]) {
                            case 34:
                                setSoundVolume(i);
                                break;
                            case 48:
                                skirmishMap = (byte) i;
                                break;
                            case 47:
                                vibrationOn = (i != 1);
                                if (vibrationOn) {
                                    SoundManager.vibrate(300);
                                }
                                break;
                            case 42:
                                skirmishDifficulty = (byte) i;
                                break;
                        }
                    } else if ((keys & 0x1030) != 0) {
                        switch (screenState) {
                            case 3:
                                // The chosen language index is put above bit 0 of mode2, keeping
                                // the return flag; state 39 applies it once the loading image
                                // shows.
                                mode2 |= (byte) (currentMenu.cursor << 1);
                                setState(39);
                                break;
                            case 4:
                                // Sound prompt: the first row turns music on, the second off; menu
                                // music then starts and state 38 leads on to the main menu.
                                musicEnabled = (currentMenu.cursor == 0) ? 1 : 0;
                                musicEnabled = (currentMenu.cursor == 0) ? 1 : 0;
                                SoundManager.stop();
                                SoundManager.setEnabled(musicEnabled > 0);
                                SoundManager.enableLooping(-1);
                                SoundManager.play(43);
                                try {
                                    // Menu background and title are loaded here when missing,
                                    // since the menu screens draw them.
                                    backgroundImage = ResourceLoader.loadImage(44);
                                    if (titleImage == null) {
                                        titleImage = ResourceLoader.loadImage(45);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                setState(38);
                                break;
                            case 6:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 18:
                                        setState(7);
                                        break;
                                    case 41:
                                        // State 18 passes keys and updates to defaultListener
                                        // until it stops reporting active.
                                        setState(18);
                                        com.ea.sdk.a.activate(2);
                                        defaultListener.start();
                                        break;
                                    case 38:
                                        setState(17);
                                        break;
                                    case 159:
                                        // Skirmish with an empty slot 3 goes straight to a fresh
                                        // setup; otherwise the continue-or-new menu opens.
                                        skirmishMode = true;
                                        if (recordStore.isSlotEmpty(3)) {
                                            currentLevel = 0;
                                            budget = 0;
                                            deleteRecord(3);
                                            setState(28);
                                            break;
                                        }
                                        setState(29);
                                        break;
                                    case 40:
                                        setState(STATE_OPTIONS);
                                        break;
                                    case 50:
                                        setState(20);
                                        break;
                                    case 21:
                                        // mode2 0 marks help as opened from the main menu, so key
                                        // 64 in help returns there.
                                        mode2 = 0;
                                        setState(10);
                                        break;
                                    // Continues the campaign from maxUnlockedLevel through the
                                    // briefing loader, state 35.
                                    case 36:
                                        builtTypes = 1;
                                        disabledMask = 0;
                                        unrestrictedCommands = 0;
                                        skirmishMode = false;
                                        currentLevel = maxUnlockedLevel;
                                        setState(35);
                                        break;
                                }
                                break;
                            case 7:
                                // Chapter rows start at levels 0, 4 and 8, the first level of each
                                // group of four.
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 151:
                                        currentLevel = 0;
                                        break;
                                    case 152:
                                        currentLevel = 4;
                                        break;
                                    case 153:
                                        currentLevel = 8;
                                        break;
                                }
                                // A chapter beyond maxUnlockedLevel ignores the key until the
                                // campaign has been completed once.
                                if (currentLevel > maxUnlockedLevel && !campaignCompleted) {
                                    break;
                                }
                                // With no campaign save, money, power and built state are reset
                                // and the briefing loads; otherwise state 33 asks before
                                // overwriting.
                                if (recordStore.isSlotEmpty(2)) {
                                    skirmishMode = false;
                                    deleteRecord(2);
                                    maxUnlockedLevel = 0;
                                    budget = 0;
                                    bonus = 0;
                                    Unit2.powerSupply = 0;
                                    Unit2.powerDemand = 0;
                                    builtMask = 1;
                                    builtTypes = 1;
                                    disabledMask = 0;
                                    unrestrictedCommands = 0;
                                    setState(35);
                                } else {
                                    setState(33);
                                }
                                break;
                            // Help rows 22 to 27 become topics 0 to 5; clearing the dialog makes
                            // state 11 build the page for the new topic.
                            case 10:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 22:
                                        helpTopic = 0;
                                        break;
                                    case 23:
                                        helpTopic = 1;
                                        break;
                                    case 24:
                                        helpTopic = 2;
                                        break;
                                    case 25:
                                        helpTopic = 3;
                                        break;
                                    case 26:
                                        helpTopic = 4;
                                        break;
                                    case 27:
                                        helpTopic = 5;
                                        break;
                                }
                                currentDialog = null;
                                currentMenu = null;
                                setState(11);
                                break;
                            case 19:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    // Row 4 opens the language list with bit 0 of mode2 set, so
                                    // state 39 comes back to the options screen.
                                    case 4:
                                        mode2 = 1;
                                        setState(3);
                                        break;
                                    case 34:
                                        currentMenu.nextValue();
                                        setSoundVolume(currentMenu.packed[currentMenu.cursor] & 0xFF);
                                        break;
                                    case 47: {
                                        currentMenu.nextValue();
                                        int val = currentMenu.packed[currentMenu.cursor] & 0xFF;
                                        vibrationOn = (val != 1);
                                        if (vibrationOn) {
                                            SoundManager.vibrate(300);
                                        }
                                        break;
                                    }
                                    // Row 39 opens the delete-progress confirmation; currentMenu
                                    // is cleared at the end of this handler anyway and update
                                    // installs the confirmation menu.
                                    case 39: {
                                        setState(32);
                                        currentMenu = deleteProgressMenu;
                                        break;
                                    }
                                }
                                break;
                            case 20:
                                // Quit confirmation: 5 saves the settings and quits, 6 returns to
                                // the main menu.
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 6:
                                        setState(6);
                                        break;
                                    case 5:
                                        saveProgress();
                                        SDKMIDlet.quit();
                                        break;
                                }
                                break;
                            case 22:
                                // Pause menu rows: 19 resumes, 20 asks about restarting, 21 opens
                                // help, 35 saves and asks about quitting, 34 and 47 step their
                                // values.
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 34: {
                                        currentMenu.nextValue();
                                        int val = currentMenu.packed[currentMenu.cursor] & 0xFF;
                                        setSoundVolume(val);
                                        break;
                                    }
                                    case 19:
                                        setState(STATE_LEVEL);
                                        break;
                                    case 20:
                                        setState(23);
                                        break;
                                    case 21:
                                        // Help from pause sets mode2 to 1 so key 64 returns to
                                        // pause; the help menu is rebuilt here because loading
                                        // step 1 drops it.
                                        mode2 = 1;
                                        setState(10);
                                        if (helpMenu == null) {
                                            helpMenu = new CircularList(57);
                                            helpMenu.add(22);
                                            helpMenu.add(23);
                                            helpMenu.add(24);
                                            helpMenu.add(25);
                                            helpMenu.add(26);
                                            helpMenu.add(27);
                                        }
                                        break;
                                    case 47: {
                                        currentMenu.nextValue();
                                        int val = currentMenu.packed[currentMenu.cursor] & 0xFF;
                                        vibrationOn = (val != 1);
                                        if (vibrationOn) {
                                            SoundManager.vibrate(300);
                                        }
                                        break;
                                    }
                                    // Stores the current level as progress, writes the settings
                                    // and the game to slot 3 or 2, then asks about quitting.
                                    case 35:
                                        if (skirmishMode) {
                                            skirmishLevel = currentLevel;
                                        } else {
                                            maxUnlockedLevel = currentLevel;
                                        }
                                        saveProgress();
                                        saveGame(skirmishMode ? 3 : 2);
                                        setState(24);
                                        break;
                                }
                                break;
                            case 23:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Restart reloads the level from step 0 of state 9.
                                        squadsAlive = 0;
                                        loadStep = 0;
                                        setState(9);
                                        break;
                                    case 6:
                                        // Cancel returns to the state the prompt was opened from.
                                        setState(previousState);
                                        break;
                                }
                                break;
                            case 24:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Quitting returns to the main menu with menu music.
                                        SoundManager.stop();
                                        SoundManager.play(43);
                                        setState(6);
                                        break;
                                    case 6:
                                        setState(STATE_PAUSE);
                                        break;
                                }
                                break;
                            case 26:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    // New campaign from level 0 through the briefing loader.
                                    case 5:
                                        currentLevel = 0;
                                        skirmishMode = false;
                                        setState(35);
                                        break;
                                    case 6:
                                        setState(6);
                                        break;
                                }
                                break;
                            case 28:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    // Row 46 starts loading the skirmish; rows 42 and 48 step
                                    // difficulty and map.
                                    case 46:
                                        loadStep = 0;
                                        setState(9);
                                        break;
                                    case 42: {
                                        currentMenu.nextValue();
                                        int val = currentMenu.packed[currentMenu.cursor] & 0xFF;
                                        skirmishDifficulty = (byte) val;
                                        break;
                                    }
                                    case 48: {
                                        currentMenu.nextValue();
                                        int val = currentMenu.packed[currentMenu.cursor] & 0xFF;
                                        skirmishMap = (byte) val;
                                        break;
                                    }
                                }
                                break;
                            case 29:
                                // Skirmish continue (36) reloads the saved settings and loads from
                                // skirmishLevel; new (37) deletes slot 3 and opens the setup.
                                skirmishMode = true;
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 36:
                                        builtTypes = 1;
                                        disabledMask = 0;
                                        unrestrictedCommands = 0;
                                        currentLevel = skirmishLevel;
                                        loadStep = 0;
                                        loadProgress();
                                        setState(9);
                                        break;
                                    case 37:
                                        currentLevel = 0;
                                        budget = 0;
                                        deleteRecord(3);
                                        setState(28);
                                        break;
                                }
                                break;
                            case 32:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    // Confirmed deletion removes both game slots, resets progress,
                                    // hides the continue row when slot 2 is now empty and saves
                                    // the settings.
                                    case 6:
                                        setState(STATE_OPTIONS);
                                        currentMenu = optionsMenu;
                                        break;
                                    case 5:
                                        setState(STATE_OPTIONS);
                                        currentMenu = optionsMenu;
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        maxUnlockedLevel = 0;
                                        skirmishLevel = 0;
                                        campaignCompleted = false;
                                        if (recordStore.isSlotEmpty(2)) {
                                            mainMenu.markHidden(1);
                                        }
                                        saveProgress();
                                        break;
                                }
                                break;
                            // Overwrite confirmed: the campaign save is deleted, the chosen
                            // chapter level becomes the new maximum, and money and power start
                            // from zero.
                            case 33:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 6:
                                        setState(7);
                                        currentMenu = optionsMenu;
                                        break;
                                    case 5:
                                        skirmishMode = false;
                                        deleteRecord(2);
                                        maxUnlockedLevel = currentLevel;
                                        budget = 0;
                                        bonus = 0;
                                        Unit2.powerSupply = 0;
                                        Unit2.powerDemand = 0;
                                        builtMask = 1;
                                        builtTypes = 1;
                                        disabledMask = 0;
                                        unrestrictedCommands = 0;
                                        setState(35);
                                        break;
                                }
                                break;
                        }
                    } else if (keys == 64) {
                        switch (screenState) {
                            case 3:
                                // Back from the language list keeps the current language and the
                                // existing bit 0 of mode2.
                                mode2 |= (byte) (com.ea.sdk.a.getLanguage() << 1);
                                setState(39);
                                break;
                            case 7:
                            case 19:
                            case 28:
                            case 29:
                                setState(6);
                                // The settings record is written when leaving these screens with
                                // key 64.
                                saveProgress();
                                break;
                            case 10:
                                // Back from help returns to pause when opened there (mode2 1),
                                // otherwise to the main menu.
                                if (mode2 == 1) {
                                    setState(STATE_PAUSE);
                                } else {
                                    setState(6);
                                }
                                break;
                            case 11:
                                setState(10);
                                break;
                            case 22:
                                setState(STATE_LEVEL);
                                break;
                            case 23:
                                setState(STATE_PAUSE);
                                break;
                            case 32:
                                setState(STATE_OPTIONS);
                                break;
                        }
                    }
                    // Every key clears the menu; the next update installs the menu of the state
                    // now current, and each CircularList keeps its own cursor.
                    currentMenu = null;
                }
                break;
            // Help text: 0x201 scrolls back, 0x8002 and 0x1010 scroll on, 64 returns to the help
            // list.
            case 11:
                if (currentDialog != null) {
                    if ((keys & 0x201) != 0) {
                        currentDialog.scrollUp();
                    } else if ((keys & 0x8002) != 0) {
                        currentDialog.scrollDown();
                    } else if ((keys & 0x1010) != 0) {
                        currentDialog.scrollDown();
                    } else if (keys == 64) {
                        currentDialog = null;
                        currentMenu = null;
                        setState(10);
                    }
                }
                break;
            case 17:
                if (currentDialog != null) {
                    if ((keys & 0x201) != 0) {
                        currentDialog.scrollUp();
                    } else if ((keys & 0x8002) != 0) {
                        currentDialog.scrollDown();
                    } else if ((keys & 0x1010) != 0) {
                        currentDialog.scrollDown();
                    } else if (keys == 64) {
                        setState(6);
                    }
                }
                break;
            // Results screen: the game is finished once currentLevel reaches 12 in the campaign or
            // 10 in skirmish, counting the increment endLevel made after a win.
            case 30: {
                int completionLevel = 12;
                if (skirmishMode) {
                    completionLevel = 10;
                }
                if ((keys & 0x1030) != 0) {
                    // Not finished: skirmish loads the next level at once, the campaign goes
                    // through its briefing.
                    if (currentLevel < completionLevel) {
                        if (skirmishMode) {
                            loadStep = 0;
                            setState(9);
                        } else {
                            setState(35);
                        }
                        break;
                    }
                    // Finished: shows the closing text with the MIDlet-Version property filled
                    // into it, and marks a campaign as completed.
                    setState(31);
                    if (!skirmishMode) {
                        campaignCompleted = true;
                    }
                    layoutPopup();
                    CompactString cs = com.ea.sdk.a.a(51, scratchText);
                    cs = cs.replaceGroups(SDKMIDlet.getProperty("MIDlet-Version"));
                    currentDialog = new SequenceAnimator(0xFFFFFFFF, highlightFont, cs, normalFont, popupWidth, popupHeight);
                } else if (keys == 64) {
                    // Key 64 drops the results panel and returns to the main menu unless the game
                    // is finished.
                    currentPanel = null;
                    if (currentLevel < completionLevel) {
                        setState(6);
                        break;
                    }
                    setState(31);
                    if (!skirmishMode) {
                        campaignCompleted = true;
                    }
                    layoutPopup();
                    CompactString cs = com.ea.sdk.a.a(51, scratchText);
                    cs = cs.replaceGroups(SDKMIDlet.getProperty("MIDlet-Version"));
                    currentDialog = new SequenceAnimator(0xFFFFFFFF, highlightFont, cs, normalFont, popupWidth, popupHeight);
                }
                break;
            }
            case 31:
                // Closing text: key 32 returns to the main menu, scroll keys move the text.
                if (keys == 32) {
                    setState(6);
                }
                if (currentDialog != null) {
                    if ((keys & 0x201) != 0) {
                        currentDialog.scrollUp();
                    } else if ((keys & 0x8002) != 0) {
                        currentDialog.scrollDown();
                    } else if ((keys & 0x1010) != 0) {
                        currentDialog.scrollDown();
                    }
                }
                break;
            case 25:
                // Briefing: scroll keys move the text, key 64 leaves, and a 0x1030 key starts
                // loading the level; a 0x1010 key matches both tests, so it scrolls and starts
                // loading.
                if (currentDialog != null) {
                    if ((keys & 0x201) != 0) {
                        currentDialog.scrollUp();
                    } else if ((keys & 0x8002) != 0) {
                        currentDialog.scrollDown();
                    } else if ((keys & 0x1010) != 0) {
                        currentDialog.scrollDown();
                    } else if (keys == 64) {
                        setState(6);
                    }
                }
                if ((keys & 0x1030) != 0) {
                    setState(9);
                    loadStep = 0;
                }
                break;
            case 27:
                // Chapter title: a 0x1030 key opens the briefing.
                if ((keys & 0x1030) != 0) {
                    setState(STATE_BRIEFING);
                }
                break;
            case 18:
                // Forward keys to the listener in its own key codes
                switch (keys) {
                    case 1:
                    case 512:
                        defaultListener.keyPressed(8);
                        break;
                    case 2:
                    case 32768:
                        defaultListener.keyPressed(16);
                        break;
                    case 4:
                    case 2048:
                        defaultListener.keyPressed(32);
                        break;
                    case 8:
                    case 8192:
                        defaultListener.keyPressed(64);
                        break;
                    case 16:
                    case 4096:
                        defaultListener.keyPressed(4);
                        break;
                    case 32:
                        defaultListener.keyPressed(1);
                        break;
                    case 64:
                        defaultListener.keyPressed(2);
                        break;
                }
                break;
            case 21: {
                switch (mode) {
                    // Cutscene: key 32 pages through the current text, then moves to the next
                    // page; after the last page the previous mode returns.
                    case 7:
                        if (keys == 32) {
                            if (cutscenePages[cutscenePage].canAdvance()) {
                                cutscenePages[cutscenePage].scrollDown();
                            } else {
                                cutscenePage++;
                                if (cutscenePage == cutscenePageCount) {
                                    MapCamera.needsRedraw = true;
                                    setMode(previousMode);
                                }
                            }
                        }
                        break;
                    case 6:
                        // Key 64 skips the scripted scene, by setting vars[25], only while
                        // GameState allows skipping.
                        if (keys == 64 && GameState.canSkip) {
                            GameState.vars[25] = 1;
                        }
                        break;
                    case 2:
                        // Held bits stay set until releaseKeys, and updateGame scrolls the camera
                        // with them.
                        if ((keys & 0x1ff0f) != 0) {
                            pressedKeys |= keys;
                        }
                        if (keys == 64) {
                            // Held keys are dropped so the camera does not keep scrolling after
                            // the pause ends.
                            pressedKeys = 0;
                            setState(STATE_PAUSE);
                            return;
                        }
                        if (keys == 32 && battleStarted) {
                            // A quick double press centres the view on the selected unit
                            tapCount++;
                            // Example: with two active squads and squad 0 selected, a first press
                            // records the time and selects squad 1; a second press within 1000 ms
                            // centres the camera on squad 1 and resets the count.
                            if (tapCount == 1) {
                                lastTapTime = time;
                            }
                            if ((tapCount == 2) && (time - lastTapTime < 1000L) && (squads[0][selectedSquad].active)) {
                                centerCamera(squads[0][selectedSquad].centerX, squads[0][selectedSquad].centerY, true);
                                tapCount = 0;
                                return;
                            }
                            // A press that did not centre selects the first other active squad.
                            for (int i = 0; i < squadCounts[0]; i++) {
                                if (i != selectedSquad && squads[0][i].active) {
                                    selectedSquad = i;
                                    break;
                                }
                            }
                            // A second press that came too late starts a new count.
                            if (tapCount == 2) {
                                tapCount = 0;
                            }
                            return;
                        }
                        if (weaponBarOpen && battleStarted) {
                            // Weapon strip: 0x40 closes it in list selection, 0x2008 and 0x804
                            // move along it, 0x1010 chooses, and 0x80 closes it.
                            if (((keys & 0x40) != 0) && (selectionMode == 1)) {
                                weaponBarOpen = false;
                                return;
                            }
                            if ((keys & 0x2008) != 0) {
                                nextCommand();
                                return;
                            }
                            if ((keys & 0x804) != 0) {
                                previousCommand();
                                return;
                            }
                            if ((keys & 0x1010) != 0) {
                                // Commands 17 and 18 need powerSupply minus powerDrain to reach
                                // powerDemand, else message 149; they then fall through into the
                                // checks below.
                                switch (commandIds[commandIndex]) {
                                    case 17:
                                    case 18:
                                        if (Unit2.powerSupply - powerDrain < Unit2.powerDemand) {
                                            GameState.showMessages(new short[]{149});
                                            return;
                                        }
                                    case 27:
                                        // Each weapon also needs its charges or buildings: 17 and
                                        // 18 a charge and positive vars[11], 27 ten spare power
                                        // and positive vars[13]. A failed check just returns with
                                        // the strip open.
                                        if ((commandIds[commandIndex] == 17) && ((Unit2.ionStrikeCharges == 0) || (GameState.vars[11] <= 0))) {
                                            return;
                                        }
                                        if ((commandIds[commandIndex] == 18) && ((Unit2.airStrikeCharges == 0) || (GameState.vars[11] <= 0))) {
                                            return;
                                        }
                                        if ((commandIds[commandIndex] == 27) && ((Unit2.powerSupply - powerDrain - 10 < Unit2.powerDemand) || (GameState.vars[13] <= 0))) {
                                            return;
                                        }
                                        // Choosing a weapon enters targeting and closes the strip;
                                        // vars 27 and 32 record the choice for the level's
                                        // variables.
                                        if ((canIssue(commandIds[commandIndex])) && (!busy)) {
                                            if (commandIds[commandIndex] == 17) {
                                                GameState.vars[27] = 1;
                                            } else if (commandIds[commandIndex] == 27) {
                                                GameState.vars[32] = 1;
                                                if (tutorialCommand == 27) {
                                                    tutorialCommand = -1;
                                                }
                                            }
                                            targeting = true;
                                            weaponBarOpen = false;
                                            int playerCell = -1;
                                            // The strike starts from the first type 7 tile;
                                            // without one the previous home point is kept.
                                            for (int i = 0; i < tiles.length; i++) {
                                                if (tiles[i].type == 7) {
                                                    playerCell = i;
                                                    break;
                                                }
                                            }
                                            if (playerCell != -1) {
                                                homeX = tiles[playerCell].posX;
                                                homeY = tiles[playerCell].posY;
                                                strikeX = homeX;
                                                strikeY = homeY;
                                            }
                                            // The aim starts at the centre of the view.
                                            MapCamera.targetX = MapCamera.scrollX + (MapCamera.viewWidth >> 1);
                                            MapCamera.targetY = MapCamera.scrollY + (MapCamera.viewHeight >> 1);
                                            return;
                                        }
                                        break;
                                    case 26:
                                        targeting = false;
                                        weaponBarOpen = false;
                                        break;
                                }
                                return;
                            }
                            if ((keys & 0x80) != 0 && battleStarted) {
                                targeting = false;
                                weaponBarOpen = false;
                                return;
                            }
                            return;
                        }
                        // Key 128 opens the weapon strip in place of commandIds when no strike is
                        // running.
                        if (keys == 128 && !busy && battleStarted) {
                            if (targeting) {
                                targeting = false;
                            }
                            commandIds = weaponCommands;
                            commandIndex = 0;
                            commandCount = weaponCommands.length;
                            weaponBarOpen = true;
                            previousSelectionMode = 0;
                            return;
                        }
                        // 0x1010 in battle: without targeting it sends every member of the
                        // selected squad to the aim point; with targeting it fires.
                        if (((keys & 0x1010) != 0) && (battleStarted)) {
                            if (!targeting) {
                                if ((squads[0] != null) && (squads[0][selectedSquad] != null)) {
                                    squads[0][selectedSquad].destX = MapCamera.targetX;
                                    squads[0][selectedSquad].destY = MapCamera.targetY;
                                    for (int i = 0; i < squads[0][selectedSquad].count; i++) {
                                        squads[0][selectedSquad].units[i].moveTo((short) MapCamera.targetX, (short) MapCamera.targetY);
                                    }
                                }
                                return;
                            }
                            // beginStrike records the command and target and sets busy; the flight
                            // then heads for that target.
                            strikeSprite = null;
                            beginStrike((short) MapCamera.targetX, (short) MapCamera.targetY);
                            targeting = false;
                            destX = strikeTargetX;
                            destY = strikeTargetY;
                            strikeCommand = commandIds[commandIndex];
                            // Ion strike: uses a charge and loads its sprite; the air strike below
                            // does the same with its own resources.
                            if ((strikeCommand == 17) && (Unit2.ionStrikeCharges > 0)) {
                                Unit2.ionStrikeCharges--;
                                GameState.vars[28] = 1;
                                Dialog sprite = new Dialog();
                                strikeSprite = sprite;
                                sprite.load(ResourceLoader.loadBytes(60), 1, true);
                                strikeSprite.images[0] = ResourceLoader.loadImage(59);
                                ResourceLoader.close();
                            }
                            if ((strikeCommand == 18) && (Unit2.airStrikeCharges > 0)) {
                                Dialog sprite = new Dialog();
                                strikeSprite = sprite;
                                sprite.load(ResourceLoader.loadBytes(62), 1, false);
                                strikeSprite.images[0] = ResourceLoader.loadImage(61);
                                ResourceLoader.close();
                                Unit2.airStrikeCharges--;
                            }
                            // Superweapon: adds 10 to powerDrain and restarts its sprite at
                            // sequence 1.
                            if (strikeCommand == 27) {
                                beginStrike((short) MapCamera.targetX, (short) MapCamera.targetY);
                                powerDrain += 10;
                                targeting = false;
                                destX = strikeTargetX;
                                destY = strikeTargetY;
                                superweaponSprite.resetSequence(1);
                                superweaponSequence = 1;
                            }
                            // Every shot gives a long vibration when vibration is on.
                            if (vibrationOn) {
                                SoundManager.vibrate(2000);
                            }
                            return;
                        }
                        break;
                    case 1:
                        // Cursor mode: each direction mask moves the cursor one cell through
                        // moveCursor (3 previous column, 2 next column, 1 next row, 0 previous
                        // row) and counts the move in vars[35].
                        if (selectionMode == 0) {
                            if ((keys & 0x804) != 0) {
                                if (selectionMode == 0) {
                                    GameState.vars[35]++;
                                }
                                moveCursor(3);
                                return;
                            }
                            if ((keys & 0x2008) != 0) {
                                if (selectionMode == 0) {
                                    GameState.vars[35]++;
                                }
                                moveCursor(2);
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                if (selectionMode == 0) {
                                    GameState.vars[35]++;
                                }
                                moveCursor(1);
                                return;
                            }
                            if ((keys & 0x201) != 0) {
                                if (selectionMode == 0) {
                                    GameState.vars[35]++;
                                }
                                moveCursor(0);
                                return;
                            }
                            if ((keys & 0x1010) != 0) {
                                // With a tutorial command above 9 and a highlighted tile type,
                                // only a cell of that type opens its list.
                                if (tutorialCommand > 9) {
                                    int index = cursorRow * 5 + cursorCol;
                                    new StringBuffer().append("higcell: ").append(highlightCell).toString();
                                    new StringBuffer().append("pos: ").append(index).toString();
                                    if (highlightCell != -1) {
                                        if (highlightCell == tiles[index].type) {
                                            selectTile();
                                            return;
                                        }
                                        GameState.showMessages(new short[]{wrongCellMessage});
                                        return;
                                    }
                                    selectTile();
                                    return;
                                }
                                selectTile();
                                return;
                            }
                            // 0x20 in cursor mode tries to leave the base: the required builtMask
                            // bits must be set, campaign level 9 needs vars[12] at least 1 and
                            // vars[8] at least 2, and message 10002 then gets 1 when vars[17] is
                            // set and power suffices, 0 otherwise.
                            if ((keys & 0x20) != 0) {
                                if (selectionMode == 0) {
                                    if ((builtMask & requiredMask) != requiredMask) {
                                        GameState.showMessages(new short[]{requiredMaskMessage});
                                        return;
                                    }
                                    if (!skirmishMode && currentLevel == 9 && (GameState.vars[12] < 1 || GameState.vars[8] < 2)) {
                                        GameState.showMessages(new short[]{243});
                                        return;
                                    }
                                    if (GameState.vars[17] != 0 && Unit2.powerSupply >= Unit2.powerDemand) {
                                        GameState.showMessages(new short[]{10002, 1});
                                        return;
                                    }
                                    GameState.showMessages(new short[]{10002, 0});
                                    return;
                                }
                                selectTile();
                                return;
                            }
                            if (keys == 64) {
                                setState(STATE_PAUSE);
                                return;
                            }
                            break;
                        }
                        if (selectionMode == 1) {
                            // List: 0x40 returns to cursor mode, 0x8002 and 0x201 move the
                            // selection, 0x1030 runs the command.
                            if ((keys & 0x40) != 0 && selectionMode == 1) {
                                setSelectionMode(0);
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                nextCommand();
                                return;
                            }
                            if ((keys & 0x201) != 0) {
                                previousCommand();
                                return;
                            }
                            if ((keys & 0x1030) != 0) {
                                executeCommand();
                                return;
                            }
                            // a squad's list: 4 or left dismisses the soldier of the row
                            if ((keys & 0x804) != 0 && previousSelectionMode == 2 && commandIds[commandIndex] < 26) {
                                loadPanel(157, 2);
                                return;
                            }
                            if ((keys & 0x40) != 0) {
                                setSelectionMode(previousSelectionMode);
                                return;
                            }
                            break;
                        }
                        if (selectionMode == 2) {
                            // Squad pick: a 0x1030 key adds the unit to a squad with room when
                            // dirty is set; otherwise it lists the squad's members from
                            // encodeKinds(0) on the left side.
                            if ((keys & 0x1030) != 0) {
                                if (dirty && squads[0][selectedSquad].count != 5) {
                                    squads[0][selectedSquad].add(new Unit(squads[0][selectedSquad], selectedUnitType));
                                    // Only here, once a squad is chosen, is the unit paid for.
                                    budget -= getCost(selectedUnitType);
                                    setSelectionMode(0);
                                    refreshCursor();
                                } else {
                                    setSelectionMode(1);
                                    commandIds = squads[0][selectedSquad].encodeKinds(0);
                                    setupList(false);
                                }
                            } else if ((keys & 0x40) != 0) {
                                setSelectionMode(0);
                                refreshCursor();
                            }
                            // 0x804 and 0x2008 switch to the first other active squad and centre
                            // the camera on it.
                            if ((keys & 0x804) == 0 && (keys & 0x2008) == 0) {
                                break;
                            }
                            for (int i = 0; i < squadCounts[0]; i++) {
                                if (i != selectedSquad && squads[0][i].active) {
                                    selectedSquad = i;
                                    centerCamera(squads[0][selectedSquad].centerX, squads[0][selectedSquad].centerY, true);
                                    return;
                                }
                            }
                        }
                        break;
                    case 3:
                        // Paged text: scroll keys move it; 0x20 pages forward and at the end
                        // closes it, back to the main menu or the previous mode.
                        if (currentDialog != null) {
                            if ((keys & 0x201) != 0) {
                                currentDialog.scrollUp();
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                currentDialog.scrollDown();
                                return;
                            }
                            if ((keys & 0x1010) != 0) {
                                currentDialog.scrollDown();
                                return;
                            }
                            if ((keys & 0x20) != 0) {
                                if (currentDialog.canAdvance()) {
                                    currentDialog.scrollDown();
                                    return;
                                }
                                if (previousState == 6) {
                                    setState(6);
                                    return;
                                }
                                MapCamera.needsRedraw = true;
                                setMode(previousMode);
                                currentDialog = null;
                                return;
                            }
                        }
                        break;
                    case 4:
                        // Confirm dialog: 0x201 and 0x8002 scroll, 0x40 cancels (kind 4 goes to
                        // the main menu), 0x20 carries out the dialog's kind.
                        if ((keys & 0x201) != 0) {
                            currentDialog.scrollUp();
                        } else if ((keys & 0x8002) != 0) {
                            currentDialog.scrollDown();
                        } else if ((keys & 0x40) != 0) {
                            MapCamera.needsRedraw = true;
                            switch (dialogKind) {
                                case 4:
                                    setState(6);
                                    break;
                                default:
                                    setMode(previousMode);
                                    break;
                            }
                        }
                        if ((keys & 0x20) != 0) {
                            MapCamera.needsRedraw = true;
                            switch (dialogKind) {
                                // Kind 0 starts the battle: battle music, the opening message,
                                // cursor marks cleared by moveCursor(-1), and commands 7 and 8
                                // unlocked when vars[11] is positive.
                                case 0:
                                    highlightCell = -1;
                                    tutorialCommand = -1;
                                    setMode(2);
                                    GameState.vars[3] = 1;
                                    GameState.vars[35] = 0;
                                    SoundManager.stop();
                                    SoundManager.enableLooping(-1);
                                    SoundManager.play(41);
                                    GameState.vars[18] = 1;
                                    GameState.showMessage(164);
                                    moveCursor(-1);
                                    if (GameState.vars[11] > 0) {
                                        builtMask |= 0x180;
                                    }
                                    battleStarted = true;
                                    break;
                                case 1:
                                    // Kind 1 replaces the member at the list row with the chosen
                                    // unit and pays for it.
                                    squads[0][selectedSquad].replace(new Unit(squads[0][selectedSquad], selectedUnitType), commandIndex);
                                    budget -= getCost(selectedUnitType);
                                    setMode(previousMode);
                                    break;
                                case 2:
                                    // Kind 2 dismisses a member; the list shows members last
                                    // first, so row r is member 5-r-1, e.g. row 0 is member 4.
                                    squads[0][selectedSquad].removeAt(5 - commandIndex - 1);
                                    previousSelectionMode = 0;
                                    refreshCursor();
                                    setSelectionMode(0);
                                    setMode(previousMode);
                                    break;
                                case 3: {
                                    // Kind 3 sells: getCost(19) is negative, so subtracting it
                                    // adds the refund, and the cell becomes free.
                                    if (canIssue(commandIds[commandIndex])) {
                                        budget -= getCost(commandIds[commandIndex]);
                                        int cellIdx = ((cursorRow * 5) + cursorCol);
                                        tiles[cellIdx].removeFromCell(cellIdx);
                                        tiles[cellIdx] = Unit2.freeCell;
                                        Unit2.refreshStates();
                                        setSelectionMode(previousSelectionMode);
                                    }
                                    setMode(previousMode);
                                    break;
                                }
                                case 4:
                                    // Kind 4 reloads the level.
                                    loadStep = 0;
                                    setState(9);
                                    break;
                                case 6:
                                    placeBuilding();
                                    setSelectionMode(0);
                                    setMode(previousMode);
                                    break;
                                case 7:
                                    deployUnit();
                                    setMode(previousMode);
                                    break;
                                case 8: {
                                    // Kind 8 puts a type 0 building at the cursor and starts
                                    // battle mode; the intro is shown first while vars[1] is still
                                    // 0.
                                    int cellIdx = ((cursorRow * 5) + cursorCol);
                                    if (GameState.vars[1] == 0) {
                                        GameState.showIntro();
                                    }
                                    tiles[cellIdx] = new Unit2((byte) 0, 0, (byte) cursorCol, (byte) cursorRow, true);
                                    setMode(2);
                                    break;
                                }
                            }
                        }
                        break;
                    case 5:
                        // Intel: 0x1030 closes it and sets vars[24], 0x804 and 0x2008 change page,
                        // 0x8002 and 0x201 scroll.
                        if ((keys & 0x1030) != 0) {
                            MapCamera.needsRedraw = true;
                            setMode(previousMode);
                            GameState.vars[24] = 1;
                        }
                        if ((keys & 0x804) != 0) {
                            changeIntelPage(-1);
                        }
                        if ((keys & 0x2008) != 0) {
                            changeIntelPage(1);
                        }
                        if ((keys & 0x8002) != 0) {
                            currentDialog.scrollDown();
                        }
                        if ((keys & 0x201) != 0) {
                            currentDialog.scrollUp();
                        }
                        break;
                }
                break;
            }
        }
    }

  /**
   * Remembers the sound that was playing, pauses an active base or battle, and stops sound;
   * resumeGame plays the remembered sound again.
   */
  public final void suspendGame()
  {
    suspendedSound = SoundManager.getCurrentSound();
    if ((screenState == STATE_LEVEL) && (mode == 2 || mode == 1))
      setState(STATE_PAUSE);
    SoundManager.stop();
  }

  /**
   * Forces the HUD and soft keys to redraw, drops keys held before the suspend, and replays the
   * remembered sound looping.
   */
  public final void resumeGame()
  {
    needsRepaint = true;
    dirtyFlags = 3;
    pressedKeys = 0;
    if (suspendedSound >= 0) {
      SoundManager.enableLooping(-1);
      SoundManager.play(suspendedSound);
    }
  }

  /**
   * Sizes popup text: a fixed width of 212, and a height of what is left of 320 after the title
   * area (106 plus the title image height), twice the value com.ea.sdk.a.b() gives after
   * highlightFont is selected, and a 25 margin. Example: a 50 px title and a value of 15 give 320
   * - (156 + 30) - 25 = 109.
   */
  private void layoutPopup()
  {
    popupWidth = 212;
    int panelH = 106;
    if (titleImage != null)
      panelH += titleImage.getHeight();

    com.ea.sdk.a.a(highlightFont);

    popupHeight = (320 - (panelH + 2 * com.ea.sdk.a.b()) - 25);
  }

  /**
   * Creates every menu from string ids and the current settings; value rows are packed with
   * minimum, maximum and value so the key handler can step them. It runs at start and on each
   * return to the main menu, because loading a level drops most menus.
   */
  private static void buildMenus()
  {
    soundMenu = new CircularList(8); soundMenu.add(5);
    soundMenu.add(6);

    languageMenu = new CircularList(0);
    for (int i = 0; i < languageCount; ++i) {
      languageMenu.add(1);
    }

    mainMenu = new CircularList(-100); mainMenu.add(18);
    mainMenu.add(36);
    // The continue row, index 1, is hidden while there is no campaign save.
    if (recordStore.isSlotEmpty(2)) {
      mainMenu.markHidden(1);
    }
    mainMenu.add(159);
    mainMenu.add(21);
    mainMenu.add(38);
    // Row 41 is added only when defaultListener reports it.
    if (defaultListener.hasExtraOption())
      mainMenu.add(41);
    mainMenu.add(40);
    mainMenu.add(50);

    helpMenu = new CircularList(57); helpMenu.add(22);
    helpMenu.add(23);
    helpMenu.add(24);
    helpMenu.add(25);
    helpMenu.add(26);
    helpMenu.add(27);

    optionsMenu = new CircularList(59); optionsMenu.add(39);
    // Music and vibration rows range 0 to 1 and start from the settings; vibration stores 1 for
    // off.
    optionsMenu.addPacked(34, (byte)0, (byte)1, (byte)0);
    optionsMenu.addPacked(47, (byte)0, (byte)1, (byte)0);
    optionsMenu.setByteForId(34, musicEnabled);
    optionsMenu.setByteForId(47, vibrationOn ? 0 : 1);

    pauseMenu = new CircularList(58); pauseMenu.add(19);
    pauseMenu.add(20);
    pauseMenu.add(21);
    pauseMenu.addPacked(34, (byte)0, (byte)1, (byte)0);
    pauseMenu.addPacked(47, (byte)0, (byte)1, (byte)0);
    pauseMenu.add(35);
    pauseMenu.setByteForId(34, musicEnabled);
    pauseMenu.setByteForId(47, vibrationOn ? 0 : 1);

    restartMenu = new CircularList(60); restartMenu.add(6);
    restartMenu.add(5);

    newCampaignMenu = new CircularList(56); newCampaignMenu.add(6);
    newCampaignMenu.add(5);

    quitMenu = new CircularList(55); quitMenu.add(6);
    quitMenu.add(5);

    exitMenu = new CircularList(53); exitMenu.add(6);
    exitMenu.add(5);

    skirmishMenu = new CircularList(159); skirmishMenu.add(37);
    skirmishMenu.add(36);

    // Difficulty 0 to 2 and map 0 to 3, drawn left-aligned with the value on the next line.
    skirmishSetupMenu = new CircularList(160); skirmishSetupMenu.addPacked(42, (byte)0, (byte)2, skirmishDifficulty);
    skirmishSetupMenu.alignLastLeft((byte)1);
    skirmishSetupMenu.addPacked(48, (byte)0, (byte)3, skirmishMap);
    skirmishSetupMenu.alignLastLeft((byte)1);
    skirmishSetupMenu.add(46);

    chapterMenu = new CircularList(18); chapterMenu.add(151);
    chapterMenu.add(152);
    chapterMenu.add(153);

    deleteProgressMenu = new CircularList(52); deleteProgressMenu.add(6);
    deleteProgressMenu.add(5);
  }

  /**
   * Shows the string with this id as a confirm dialog of the given kind.
   */
  public static void loadPanel(int textId, int kind)
  {
    showDialog(com.ea.sdk.a.a(textId, null), kind);
  }

  /**
   * Wraps the text to the kind's text area, stores the kind for the 0x20 key and enters mode 4.
   */
  public static void showDialog(CompactString text, int kind)
  {
    // dialog kinds 6 and 7 use the first panel layout
    switch (kind) {
      case 6:
      case 7:
        currentDialog = new SequenceAnimator(text, normalFont, sideTextRect[2], sideTextRect[3]);
        break;
      default:
        currentDialog = new SequenceAnimator(text, normalFont, textRect[2], textRect[3]);
        break;
    }
    dialogKind = kind;
    setMode(4);
  }

  /**
   * Puts each player squad at its map hotspot (squad i uses hotspot i+1) with its previous
   * position the same, and renumbers members by slot starting at frame 0.
   */
  public static void resetFormationPositions()
  {
    for (int i = 0; i < squadCounts[0]; i++) {
      Formation formation = squads[0][i];
      formation.centerX = MapCamera.hotspots[i + 1][0];
      formation.centerY = MapCamera.hotspots[i + 1][1];
      formation.prevX = formation.centerX;
      formation.prevY = formation.centerY;
      for (int k = 0; k < formation.count; k++) {
        formation.units[k].setSlot((byte) k);
        formation.units[k].frame = 0;
      }
    }
  }

  /**
   * Writes the 8-byte settings record to slot 1: music, level reached, skirmish level, language,
   * vibration (1 off), skirmish map, difficulty, campaign completed. loadProgress reads bytes 1 to
   * 7 in the same layout.
   */
  public static void saveProgress()
  {
    byte[] settings = new byte[8];
    settings[0] = (byte) musicEnabled;
    settings[2] = (byte) skirmishLevel;
    settings[1] = (byte) maxUnlockedLevel;
    settings[3] = (byte) com.ea.sdk.a.getLanguage();
    settings[4] = (byte) (vibrationOn ? 0 : 1);
    settings[5] = skirmishMap;
    settings[6] = skirmishDifficulty;
    settings[7] = (byte) (campaignCompleted ? 1 : 0);
    recordStore.write(1, settings);
  }

  /**
   * Writes board origin and budget, then each tile's type, with health, maximum health and bonus
   * for buildings only, then each player squad's ordinal, index, count and members' kind and
   * experience, then strike charges and bonus. loadGame reads in the same order, so both must
   * change together.
   */
  public static void saveGame(int slot)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    StreamUtil.write(stream, (short) boardOriginX);
    StreamUtil.write(stream, (short) boardOriginY);
    StreamUtil.write(stream, budget);
    for (int i = 0; i < tiles.length; i++) {
      StreamUtil.write(stream, tiles[i].type);
      if (tiles[i].type >= 0) {
        StreamUtil.write(stream, (short) tiles[i].health);
        StreamUtil.write(stream, (short) tiles[i].maxHealth);
        StreamUtil.write(stream, (short) tiles[i].bonus);
      }
    }
    StreamUtil.write(stream, (byte) squadCounts[0]);
    for (int i = 0; i < squadCounts[0]; i++) {
      StreamUtil.write(stream, (byte) squads[0][i].ordinal);
      StreamUtil.write(stream, (byte) squads[0][i].regIndex);
      StreamUtil.write(stream, squads[0][i].count);
      for (int k = 0; k < squads[0][i].count; k++) {
        StreamUtil.write(stream, squads[0][i].units[k].kind);
        StreamUtil.write(stream, (byte) squads[0][i].units[k].experience);
      }
    }
    StreamUtil.write(stream, (byte) Unit2.ionStrikeCharges);
    StreamUtil.write(stream, (byte) Unit2.airStrikeCharges);
    StreamUtil.write(stream, (short) (byte) bonus);
    recordStore.write(slot, stream.toByteArray());
  }

  /**
   * Reads the settings record into the progress fields and returns true; with no record it writes
   * zeros with language -1 and returns false.
   */
  private static boolean loadProgress()
  {
    byte[] defaults = new byte[8];
    if (recordStore.isSlotEmpty(1)) {
      // no settings yet: store defaults with no language chosen
      defaults[3] = -1;
      recordStore.write(1, defaults);
      return false;
    }
    byte[] settings = recordStore.read(1);
    skirmishLevel = settings[2];
    maxUnlockedLevel = settings[1];
    savedLanguage = settings[3];
    vibrationOn = settings[4] == 0;
    skirmishMap = settings[5];
    skirmishDifficulty = settings[6];
    campaignCompleted = settings[7] == 1;
    new StringBuffer().append("record founs ").append(musicEnabled).toString();
    return true;
  }

  private static void deleteRecord(int slot)
  {
    try {
      recordStore.deleteSlot(slot);
    } catch (Exception e) {
      // a missing record needs no deleting
    }
  }

  /**
   * Gives the player two empty squad slots and selects the first.
   */
  public static void resetFormations()
  {
    squads[0] = new Formation[2];
    squadCounts[0] = 0;
    selectedSquad = 0;
  }

  /**
   * Clears the board to 25 outside cells at origin 0,0 and drops strike charges and bonus.
   */
  public static void resetTiles()
  {
    boardOriginX = 0;
    boardOriginY = 0;
    tiles = new Unit2[25];
    for (int i = 0; i < 25; i++) {
      tiles[i] = Unit2.outsideCell;
    }
    Unit2.airStrikeCharges = 0;
    Unit2.ionStrikeCharges = 0;
    bonus = 0;
  }

  /**
   * Clears every side's squads and the board; sides 1 and 2 get eleven slots each.
   */
  public static void resetAll()
  {
    resetFormations();
    resetTiles();
    squadsAlive = 0;
    squads[1] = new Formation[11];
    squadCounts[1] = 0;
    squads[2] = new Formation[11];
    squadCounts[2] = 0;
  }

  // the cheat ('3','1','3','9' in mode 2) clears a level once its battle has started
  private static boolean hasBattleStarted()
  {
    return battleStarted;
  }

  // takes the enemy squads off the map
  private static void removeEnemySquads()
  {
    // removeSquad closes the gap and lowers the count for these sides, so removing entry 0 until
    // the count is 0 empties the side.
    for (int side = 1; side < 3; side++) {
      while (squadCounts[side] > 0) {
        removeSquad(squads[side][0]);
      }
    }
  }

  // ends the level: a won one (no loss in vars[29]) moves the player on, then its results
  static void endLevel()
  {
    // vars[29] is the loss flag set by updateGame; a win stores the next level as progress before
    // the results load in state 36.
    if (GameState.vars[29] == 0) {
      currentLevel++;
      if (skirmishMode) {
        skirmishLevel = currentLevel;
      } else {
        maxUnlockedLevel = currentLevel;
      }
      saveProgress();
    }
    setState(36);
  }

  /**
   * Restores a game slot written by saveGame; an empty slot is first filled from the current state
   * and false is returned.
   */
  static boolean loadGame(int slot)
  {
    if (recordStore.isSlotEmpty(slot)) {
      saveGame(slot);
      return false;
    }
    ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.read(slot));
    boardOriginX = StreamUtil.readShort(stream);
    boardOriginY = StreamUtil.readShort(stream);
    budget = StreamUtil.readInt(stream);
    // vars[21] is set below when a type 0 building is at full health.
    GameState.vars[21] = 0;
    for (int i = 0; i < tiles.length; i++) {
      byte kind;
      switch (kind = StreamUtil.readByte(stream)) {
        case -3:
          tiles[i] = Unit2.outsideCell;
          break;
        case -2:
          tiles[i] = Unit2.markedCell;
          break;
        case -1:
          tiles[i] = Unit2.freeCell;
          break;
        default:
          // the board is 5 tiles wide
          tiles[i] = new Unit2(kind, 0, (byte) (i % 5), (byte) (i / 5), false);
          tiles[i].health = StreamUtil.readShort(stream);
          tiles[i].maxHealth = StreamUtil.readShort(stream);
          tiles[i].bonus = StreamUtil.readShort(stream);
          if (tiles[i].type == 0 && tiles[i].health == tiles[i].maxHealth) {
            GameState.vars[21] = 1;
          }
          break;
      }
    }
    // each building counted its power before the ones after it stood: count them all again
    Unit2.recalcTotals();
    Unit2.refreshStates();
    squadCounts[0] = StreamUtil.readByte(stream);
    for (int i = 0; i < squadCounts[0]; i++) {
      // squads[0] must already have room for each saved squad; resetFormations gives it two slots.
      squads[0][i] = new Formation((short) 0, (short) 0, (short) 0, (short) 0);
      squads[0][i].points = 0;
      squads[0][i].ordinal = StreamUtil.readByte(stream);
      squads[0][i].regIndex = StreamUtil.readByte(stream);
      byte memberCount = StreamUtil.readByte(stream);
      squads[0][i].ready = true;
      // Each restored squad counts as alive.
      squadsAlive++;
      for (int k = 0; k < memberCount; k++) {
        byte type = StreamUtil.readByte(stream);
        Unit member = new Unit(squads[0][i], type);
        member.experience = StreamUtil.readByte(stream);
        // restore the level the saved experience has earned
        while (member.level < 2 && member.experience > levelThresholds[member.level + 1]) {
          // Example with thresholds 0, 5, 25: experience 30 levels up twice to level 2; exactly 5
          // stays at level 0, since the test is strict.
          member.levelUp();
        }
        squads[0][i].add(member);
      }
    }
    Unit2.ionStrikeCharges = StreamUtil.readByte(stream);
    Unit2.airStrikeCharges = StreamUtil.readByte(stream);
    bonus = StreamUtil.readShort(stream);
    unitsTrained = 0;
    // Positions come from the map hotspots, not from the save.
    resetFormationPositions();
    return true;
  }

  /**
   * Fills intelCounts with the lowest and highest enemy counts for each of five pages: in the
   * campaign from the level script's bytes, in skirmish from the wave table.
   */
  public static void tallyIntel()
  {
    int length = GameState.levelBytes.length;
    int pos = 0;
    intelCounts = new byte[10];
    int skipping = 0;
    if (!skirmishMode) {
      // The campaign scan looks at script bytes for tag records starting with 123.
      for (; pos + 1 < length; pos++) {
        // a '{' tag of kind 35 opens a skipped section, kind 37 closes it
        if (GameState.levelBytes[pos] == 123 && GameState.levelBytes[pos + 2] == 35) {
          skipping = 1;
        }
        if (GameState.levelBytes[pos] == 123 && GameState.levelBytes[pos + 2] == 37) {
          skipping = 0;
        }
        if (skipping == 0 && GameState.levelBytes[pos] == 123) {
          switch (GameState.levelBytes[pos + 2]) {
            case 13:
            case 20:
              // Records of kind 13 or 20 with 1 at +4 add byte +12 to the low count and byte +14
              // to the high count of node +10, nodes 20 to 24 being pages 0 to 4. Example node 22
              // adds to entries 4 and 5.
              if (GameState.levelBytes[pos + 4] == 1) {
                byte node = GameState.levelBytes[pos + 10];
                byte gained = GameState.levelBytes[pos + 12];
                byte total = GameState.levelBytes[pos + 14];
                intelCounts[2 * (node - 20)] += gained;
                intelCounts[2 * (node - 20) + 1] += total;
              }
              // the loop steps the last byte of the 16
              pos += 15;
              break;
            default:
              break;
          }
        }
      }
    } else {
      // Skirmish: in each wave, columns 6 to 10 count each page's enemies, excess is their sum
      // over byte 0, and each low count is the column minus the excess, floored at 0. Example byte
      // 0 of 3 with columns 2 and 2: excess 1, lows 1 and 1, highs 2 and 2.
      for (int row = 0; row < skirmishWaves.length; row++) {
        int sum = 0;
        byte base = skirmishWaves[row][0];
        for (int col = 6; col < skirmishWaves[row].length; col++) {
          sum += skirmishWaves[row][col];
        }
        int excess = sum - base;
        for (int col = 6; col < skirmishWaves[row].length; col++) {
          intelCounts[2 * (col - 6)] += skirmishWaves[row][col] - excess > 0 ? skirmishWaves[row][col] - excess : 0;
          intelCounts[2 * (col - 6) + 1] += skirmishWaves[row][col];
        }
      }
    }
  }

  /**
   * Group of currentLevel by running totals of levelsPerChapter; e.g. level 5: 4 is not above 5
   * but 8 is, so group 1. Returns -1 past the last group.
   */
  private static int currentChapter()
  {
    byte total = 0;
    for (byte group = 0; group < 3; group++) {
      if ((total += levelsPerChapter[group]) > currentLevel) {
        return group;
      }
    }
    return -1;
  }

  /**
   * True at a campaign level that opens a group (0, 4 or 8); always false in skirmish.
   */
  private static boolean isChapterStart()
  {
    new StringBuffer().append("current_level: ").append(currentLevel).toString();
    if (skirmishMode) {
      return false;
    }
    byte start = 0;
    for (byte group = 0; group < 3; group++) {
      if (start == currentLevel) {
        return true;
      }
      start += levelsPerChapter[group];
    }
    return false;
  }

  /**
   * Builds both fonts from the font images and the data resources offset for the current language,
   * using language 0 when none is set.
   */
  private static void loadFonts()
  {
    int language;
    if ((language = com.ea.sdk.a.getLanguage()) < 0) {
      language = 0;
    }
    normalFont = com.ea.sdk.a.createFont(normalFontImage, ResourceLoader.loadBytes(8 + com.ea.sdk.a.fontResourceOffset(language)));
    highlightFont = com.ea.sdk.a.createFont(highlightFontImage, ResourceLoader.loadBytes(9 + com.ea.sdk.a.fontResourceOffset(language)));
  }

   /**
    * Per-tick work by screenState. currentTime in ms drives the splash timer and each state's
    * elapsed time, and is stored at the end as lastUpdateTime.
    */
   public final void update(long currentTime) {
      switch (screenState) {
         case 1: {
            // State 1 loads sounds, font images, text and listener data, builds the menus, marker
            // sprites and fonts once, then starts the splash.
            SoundManager.loadSound(43);
            SoundManager.loadSound(41);
            SoundManager.loadSound(42);
            highlightFontImage = ResourceLoader.loadImage(3);
            normalFontImage = ResourceLoader.loadImage(4);
            byte[] textData = ResourceLoader.loadBytes(5);
            byte[] listenerData = ResourceLoader.loadBytes(6);
            defaultListener.init(listenerData);
            recordStore = SaveStore.getInstance();
            languageCount = com.ea.sdk.a.load(textData);
            buildMenus();
            arrowSprites = new Dialog();
            arrowSprites.load(ResourceLoader.loadBytes(7), 1, false);
            loadFonts();
            setState(2);
            break;
         }
         case 2:
            // Splash: after 1000 ms the first step loads the splash and loading images; after
            // another 1000 ms the settings load and the saved language decides the first menu.
            if (currentTime - introStartTime > 1000L) {
               if (++introStep < 1) {
                  introStartTime = currentTime;
                  splashImage = ResourceLoader.loadImage(0);
                  loadingImage = ResourceLoader.loadImage(1);
                  arrowSprites.images[0] = ResourceLoader.loadImage(2);
                  break;
               }

               loadProgress();
               splashImage = null;
               Object[] resources = new Object[]{highlightFont, highlightFont, highlightFont, highlightFont, highlightFont};
               defaultListener.setResources(resources);
               int language;
               // A saved language that cannot be found sends the player to the language list in
               // language 0 with bit 0 of mode2 cleared; otherwise it is applied and the sound
               // prompt follows.
               if ((language = com.ea.sdk.a.findLanguage(savedLanguage)) < 0) {
                  com.ea.sdk.a.setLanguage(0);
                  ResourceLoader.setLanguage(0);
                  mode2 &= 0xfe;
                  setState(3);
               } else {
                  ResourceLoader.setLanguage(language);
                  com.ea.sdk.a.setLanguage(language);
                  com.ea.sdk.a.activate(1);
                  setState(4);
               }

               try {
                  backgroundImage = ResourceLoader.loadImage(44);
                  titleImage = ResourceLoader.loadImage(45);
               } catch (Exception e) {}
            }
            break;
         case 3:
            if (currentMenu == null) {
               currentMenu = languageMenu;
            }
            break;
         case 4:
            if (currentMenu == null) {
               currentMenu = soundMenu;
            }
            break;
         case 6:
            if (currentMenu == null) {
               currentDialog = null;
               currentMenu = mainMenu;
            }
            break;
         case 7:
            if (currentMenu == null) {
               currentMenu = chapterMenu;
            }
            break;
         case 9:
            // State 9 does one loading step per update, so the bar is repainted between steps;
            // steps 0 and 11 do nothing and step 14 enters the level.
            System.gc();
            new StringBuffer().append("Loading step: ").append(loadStep).toString();
            switch (loadStep) {
               // Step 1 resets per-level state, stores the level as progress, and drops menus and
               // images; setState(6) rebuilds the menus on the way back.
               case 1:
                  SoundManager.stop();
                  GameState.visible = false;
                  Unit2.speedUpgradesLeft = 1;
                  Unit2.rateUpgradesLeft = 1;
                  Unit2.powerUpgradesLeft = 1;
                  powerDrain = 0;
                  drainTimer = 0;
                  busy = false;
                  tutorialCommand = -1;
                  builtTypes = 1;
                  budget = 0;
                  Unit2.powerSupply = 0;
                  Unit2.powerDemand = 0;
                  Unit2.ionStrikeCharges = 0;
                  Unit2.airStrikeCharges = 0;
                  weaponBarOpen = false;
                  busy = false;
                  slidingTextActive = false;
                  targeting = false;
                  enemiesKilled = 0;
                  unitsLost = 0;
                  unitsTrained = 0;
                  buildingsLost = 0;
                  dirty = false;
                  countdownActive = false;
                  elapsedMillis = 0L;
                  requiredMask = 0;
                  highlightCell = -1;
                  bountyEarned = 0;
                  buildingsDestroyed = 0;
                  battleStarted = false;
                  if (skirmishMode) {
                     skirmishLevel = currentLevel;
                  } else {
                     maxUnlockedLevel = currentLevel;
                  }

                  saveProgress();
                  currentPanel = null;
                  chapterImage = null;
                  backgroundImage = null;
                  titleImage = null;
                  mainMenu = null;
                  optionsMenu = null;
                  helpMenu = null;
                  soundMenu = null;
                  languageMenu = null;
                  mainMenu = null;
                  chapterMenu = null;
                  helpMenu = null;
                  optionsMenu = null;
                  newCampaignMenu = null;
                  exitMenu = null;
                  skirmishMenu = null;
                  skirmishSetupMenu = null;
                  deleteProgressMenu = null;
                  currentMenu = null;
                  currentDialog = null;
                  System.gc();
                  resetGame();
                  break;
               case 2:
                  // Steps 2 to 9 load map tiles, sprites and their images, closing the loader
                  // after each group.
                  MapCamera.tileImage = ResourceLoader.loadImage(65);
                  MapCamera.loadModules(66);
                  ResourceLoader.close();
                  break;
               case 3: {
                  Unit2.weaponSheet = new Dialog();
                  Image image = ResourceLoader.loadImage(63);
                  Unit2.weaponSheet.load(ResourceLoader.loadBytes(64), 1, false);
                  Unit2.weaponSheet.images[0] = image;
                  ResourceLoader.close();
                  break;
               }
               case 4: {
                  if (superweaponSprite == null) {
                     superweaponSprite = new Dialog();
                     superweaponSprite.load(ResourceLoader.loadBytes(58), 1, true);
                     superweaponSprite.images[0] = ResourceLoader.loadImage(57);
                  }

                  Obstacle.tileSheet = new Dialog();
                  Obstacle.tileSheet.load(ResourceLoader.loadBytes(96), 1, false);
                  commandIcons = new Dialog();
                  commandIcons.load(ResourceLoader.loadBytes(97), 1, false);
                  portraitSprite = new Dialog();
                  portraitSprite.load(ResourceLoader.loadBytes(98), 1, false);
                  Obstacle.tileSheet.images[0] = ResourceLoader.loadImage(93);
                  commandIcons.images[0] = ResourceLoader.loadImage(94);
                  portraitSprite.images[0] = ResourceLoader.loadImage(95);
                  ResourceLoader.close();
                  break;
               }
               case 5: {
                  unitSprites = new Dialog[15];
                  unitSprites[4] = new Dialog();
                  unitSprites[4].load(ResourceLoader.loadBytes(67), 2, false);
                  unitSprites[5] = new Dialog();
                  unitSprites[5].load(ResourceLoader.loadBytes(68), 2, false);
                  unitSprites[14] = new Dialog();
                  unitSprites[14].load(ResourceLoader.loadBytes(69), 1, false);
                  unitSprites[3] = new Dialog();
                  unitSprites[3].load(ResourceLoader.loadBytes(70), 1, false);
                  unitSprites[6] = new Dialog();
                  unitSprites[6].load(ResourceLoader.loadBytes(71), 1, false);
                  unitSprites[10] = new Dialog();
                  unitSprites[10].load(ResourceLoader.loadBytes(72), 1, false);
                  unitSprites[11] = new Dialog();
                  unitSprites[11].load(ResourceLoader.loadBytes(73), 1, false);
                  unitSprites[12] = new Dialog();
                  unitSprites[12].load(ResourceLoader.loadBytes(74), 1, false);
                  unitSprites[0] = new Dialog();
                  unitSprites[0].load(ResourceLoader.loadBytes(75), 1, false);
                  unitSprites[2] = new Dialog();
                  unitSprites[2].load(ResourceLoader.loadBytes(76), 1, false);
                  unitSprites[7] = new Dialog();
                  unitSprites[7].load(ResourceLoader.loadBytes(77), 1, false);
                  Unit2.baseSheet = new Dialog();
                  Unit2.baseSheet.load(ResourceLoader.loadBytes(78), 1, false);
                  ResourceLoader.close();
                  break;
               }
               case 6:
                  // Second images for unit sprites 4 and 5 come from variant resources while
                  // variant mode is on.
                  ResourceLoader.setVariantMode(true);
                  unitSprites[4].images[0] = ResourceLoader.loadImage(79);
                  unitSprites[4].images[1] = ResourceLoader.loadImageVariant(79, 80);
                  unitSprites[5].images[0] = ResourceLoader.loadImage(81);
                  unitSprites[5].images[1] = ResourceLoader.loadImageVariant(81, 82);
                  ResourceLoader.setVariantMode(false);
                  ResourceLoader.close();
                  break;
               case 7:
                  unitSprites[14].images[0] = ResourceLoader.loadImage(83);
                  unitSprites[3].images[0] = ResourceLoader.loadImage(84);
                  unitSprites[6].images[0] = ResourceLoader.loadImage(85);
                  unitSprites[10].images[0] = ResourceLoader.loadImage(86);
                  ResourceLoader.close();
                  break;
               case 8:
                  unitSprites[11].images[0] = ResourceLoader.loadImage(87);
                  unitSprites[12].images[0] = ResourceLoader.loadImage(88);
                  unitSprites[0].images[0] = ResourceLoader.loadImage(89);
                  unitSprites[2].images[0] = ResourceLoader.loadImage(90);
                  unitSprites[7].images[0] = ResourceLoader.loadImage(91);
                  Unit2.baseSheet.images[0] = ResourceLoader.loadImage(92);
                  ResourceLoader.close();
                  break;
               case 9: {
                  frameSprite = new Dialog();
                  frameSprite.load(ResourceLoader.loadBytes(54), 1, false);
                  // Step 9 derives the dialog layout from the frame sprite's points: 3 and 4 bound
                  // the panel, 0 and 1 the text area, 2 and 1 the side text area.
                  panelRect[0] = (short)frameSprite.getCoordinate(-1, 0, 3, 0);
                  panelRect[1] = (short)frameSprite.getCoordinate(-1, 0, 3, 1);
                  // Widths and heights are differences between points; a panel 200 wide then moves
                  // right by (240 - 200) >> 1 = 20, since subtraction binds before the shift.
                  panelRect[2] = (short)(frameSprite.getCoordinate(-1, 0, 4, 0) - panelRect[0]);
                  panelRect[3] = (short)(frameSprite.getCoordinate(-1, 0, 4, 1) - panelRect[1]);
                  // center the layout on the 240x320 screen
                  panelRect[0] += (240 - panelRect[2] >> 1);
                  panelRect[1] += (320 - panelRect[3] >> 1);
                  textRect[0] = (short)frameSprite.getCoordinate(-1, 0, 0, 0);
                  textRect[1] = (short)frameSprite.getCoordinate(-1, 0, 0, 1);
                  textRect[2] = (short)(frameSprite.getCoordinate(-1, 0, 1, 0) - textRect[0]);
                  textRect[3] = (short)(frameSprite.getCoordinate(-1, 0, 1, 1) - textRect[1]);
                  // The text areas become screen positions by adding the panel's position.
                  textRect[0] += panelRect[0];
                  textRect[1] += panelRect[1];
                  sideTextRect[0] = (short)frameSprite.getCoordinate(-1, 0, 2, 0);
                  sideTextRect[1] = (short)frameSprite.getCoordinate(-1, 0, 2, 1);
                  sideTextRect[2] = (short)(frameSprite.getCoordinate(-1, 0, 1, 0) - sideTextRect[0]);
                  sideTextRect[3] = (short)(frameSprite.getCoordinate(-1, 0, 1, 1) - sideTextRect[1]);
                  sideTextRect[0] += panelRect[0];
                  sideTextRect[1] += panelRect[1];
                  explosionSprite = new Dialog();
                  explosionSprite.load(ResourceLoader.loadBytes(55), 1, false);
                  markerSprite = new Dialog();
                  markerSprite.load(ResourceLoader.loadBytes(56), 1, true);
                  frameSprite.images[0] = ResourceLoader.loadImage(51);
                  explosionSprite.images[0] = ResourceLoader.loadImage(52);
                  markerSprite.images[0] = ResourceLoader.loadImage(53);
                  ResourceLoader.close();
                  break;
               }
               case 10:
                  // Step 10 reads the skirmish tables, which tallyIntel needs in step 12.
                  if (skirmishMode) {
                     loadSkirmishTables();
                  }
                  break;
               case 12:
                  // Step 12 loads the level script: resource 27 plus the level for campaign levels
                  // below 12, resource 39 for skirmish.
                  actorCount = 0;
                  MapCamera.levelIndex = -1;
                  if (!skirmishMode) {
                     if (currentLevel < 12) {
                        GameState.load(27 + currentLevel, 100);
                        new StringBuffer().append("LEVEL1 + current_level:").append(27 + currentLevel).toString();
                        tallyIntel();
                     }
                  } else {
                     GameState.load(39, 100);
                     tallyIntel();
                  }
                  break;
               case 13:
                  // Step 13 leaves the camera inactive for the campaign and shows the chosen
                  // skirmish map.
                  if (!skirmishMode) {
                     MapCamera.isActive = false;
                  } else {
                     GameState.show(skirmishMap);
                  }
                  break;
               case 14:
                  // Step 14 clears squads and every script variable, puts the level into vars[23],
                  // and enters battle mode.
                  GameState.reset();
                  resetAll();

                  for (int i = 0; i < GameState.vars.length; ++i) {
                     GameState.vars[i] = 0;
                  }

                  if (skirmishMode) {
                     GameState.vars[23] = (byte)skirmishLevel;
                  } else {
                     GameState.vars[23] = (byte)currentLevel;
                  }

                  MapCamera.needsRedraw = true;
                  setState(STATE_LEVEL);
                  setMode(2);
                  break;
               default:
                  break;
            }

            ++loadStep;
            break;
         case 10:
            if (currentMenu == null) {
               currentMenu = helpMenu;
            }
            break;
         case 11:
            // The help page is built once per topic; the key handler clears it to have it rebuilt.
            if (currentDialog == null) {
               layoutPopup();
               currentDialog = new SequenceAnimator(22 + helpTopic, highlightFont, com.ea.sdk.a.a(28 + helpTopic, null), normalFont, popupWidth, popupHeight);
            }
            break;
         case 17: {
            // About screen: builds the text with the MIDlet-Version property, then animates it by
            // elapsed ms.
            int elapsed = (int)(currentTime - lastUpdateTime);
            if (currentDialog == null) {
               layoutPopup();
               CompactString aboutText = com.ea.sdk.a.a(51, scratchText);
               CompactString versionText = aboutText.replaceGroups(SDKMIDlet.getProperty("MIDlet-Version"));
               currentDialog = new SequenceAnimator(38, highlightFont, versionText, normalFont, popupWidth, popupHeight);
            } else {
               currentDialog.update(elapsed);
            }
            break;
         }
         case 18:
            // Runs defaultListener while it reports active, then returns to the main menu.
            if (defaultListener.isActive()) {
               defaultListener.update();
               break;
            }

            setState(6);
            break;
         case 19:
            if (currentMenu == null) {
               currentMenu = optionsMenu;
            }
            break;
         case 20:
            if (currentMenu == null) {
               currentMenu = exitMenu;
            }
            break;
         case 21:
            updateGame(currentTime);
            break;
         case 22:
            if (currentMenu == null) {
               currentMenu = pauseMenu;
            }
            break;
         case 23:
            if (currentMenu == null) {
               currentMenu = restartMenu;
            }
            break;
         case 24:
            if (currentMenu == null) {
               currentMenu = quitMenu;
            }
            break;
         case 26:
            if (currentMenu == null) {
               currentMenu = newCampaignMenu;
            }
            break;
         case 28:
            if (currentMenu == null) {
               currentMenu = skirmishSetupMenu;
            }
            break;
         case 29:
            if (currentMenu == null) {
               currentMenu = skirmishMenu;
            }
            break;
         case 31: {
            int elapsed = (int)(currentTime - lastUpdateTime);
            if (currentDialog != null) {
               currentDialog.update(elapsed);
            }
            break;
         }
         case 32:
            if (currentMenu == null) {
               currentMenu = deleteProgressMenu;
            }
            break;
         case 33:
            if (currentMenu == null) {
               currentMenu = deleteProgressMenu;
            }
            break;
         case 35:
            // Briefing loader: clears the game, loads the panel, the chapter image for the level's
            // group, and text id 120 plus twice the level followed by '||' and text 145. Example
            // level 3 uses id 126.
            if (loadingShown) {
               ResourceLoader.close();
               loadStep = 0;
               resetGame();
               currentPanel = new Dialog();
               currentPanel.load(ResourceLoader.loadBytes(50), 1, false);
               currentPanel.images[0] = ResourceLoader.loadImage(46);
               if (chapterImage == null) {
                  chapterImage = ResourceLoader.loadImage(47 + currentChapter());
               }

               int textId = 120 + (currentLevel << 1);
               currentDialog = new SequenceAnimator(-1, null, com.ea.sdk.a.a(textId, null).append("||" + com.ea.sdk.a.a(145, null)), normalFont, 150, 125);
               // A campaign group's first level shows the chapter title first.
               if (isChapterStart() && !skirmishMode) {
                  setState(STATE_CHAPTER_TITLE);
                  resetAll();
               } else {
                  setState(STATE_BRIEFING);
               }
            }
            break;
         case 36:
            // Rating: 257 with no losses in under 360 s, 258 when only units were lost in under
            // 360 s, 259 otherwise.
            if (loadingShown) {
               ResourceLoader.close();
               if (currentPanel == null) {
                  resetGame();
                  currentPanel = new Dialog();
                  currentPanel.load(ResourceLoader.loadBytes(50), 1, false);
                  currentPanel.images[0] = ResourceLoader.loadImage(46);
                  backgroundImage = ResourceLoader.loadImage(44);
               }

               if (unitsLost != 0 || buildingsLost != 0 || elapsedMillis / 1000L >= 360L) {
                  if (unitsLost != 0 && buildingsLost == 0 && elapsedMillis / 1000L < 360L) {
                     ratingTextId = 258;
                  } else {
                     ratingTextId = 259;
                  }
               } else {
                  ratingTextId = 257;
               }

               setState(30);
            }
            break;
         case 37:
            if (loadingShown) {
               // Shows a GameState screen for mode2, then returns to the previous state.
               GameState.show(mode2);
               setState(previousState);
            }
            break;
         case 38:
            if (loadingShown) {
               // Once the loading image shows, the popup size is measured with the title image and
               // the main menu opens.
               layoutPopup();
               setState(6);
            }
            break;
         case 39:
            if (loadingShown) {
               // Applies a language choice: bit 0 picks where to go next and the rest is the
               // language index; fonts and title image are then reloaded for it.
               // com.ea.sdk.a.activate(1) runs only on the way to the sound prompt.
               int result = mode2 & 1;
               mode2 >>= 1;
               if (mode2 != com.ea.sdk.a.getLanguage()) {
                  ResourceLoader.setLanguage(mode2);
                  com.ea.sdk.a.setLanguage(mode2);
               }

               if (result != 0) {
                  setState(STATE_OPTIONS);
               } else {
                  setState(4);
               }

               if (result == 0) {
                  com.ea.sdk.a.activate(1);
               }

               loadFonts();
               titleImage = null;
               System.gc();
               titleImage = ResourceLoader.loadImage(45);
               ResourceLoader.close();
            }
            break;
         default:
            break;
      }
      lastUpdateTime = currentTime;
   }

    /**
     * Draws the current state. Menu, popup and several level screens skip drawing while
     * needsRepaint is false, so they are redrawn only after input or a change.
     */
    public final void paintScreen(Graphics graphics) {
        com.ea.sdk.a.a(graphics);
        switch (screenState) {
            case 1:
                fillScreen(graphics, 0);
                return;
            case 2:
                fillScreen(graphics, 0);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 120, 160, 3);
                    return;
                }
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 19:
            case 20:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                if (!needsRepaint) {
                    return;
                }
                drawMenu(graphics, true);
                paintSoftKeys(graphics);
                return;
            case 9: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(564651);
                // Loading bar 240*loadStep/15 wide, centred; e.g. step 5 gives 80 px starting at x
                // 80.
                int barWidth = 240 * loadStep / 15;
                graphics.fillRect((240 - barWidth) >> 1, 280, barWidth, 20);
                com.ea.sdk.a.a(highlightFont);
                com.ea.sdk.a.a(com.ea.sdk.a.a(143, scratchText), 120, 260 - (com.ea.sdk.a.b() >> 1), 17);
                return;
            }
            case 11:
                if (!needsRepaint) {
                    return;
                }
                paintPopup(graphics, 5, 4, false);
                paintSoftKeys(graphics);
                return;
            case 17:
                paintPopup(graphics, 120, 1, true);
                paintSoftKeys(graphics);
                return;
            case 18:
                defaultListener.b(graphics);
                return;
            case STATE_LEVEL:
                // In text modes the board stays as drawn until something asks for a repaint.
                if ((mode == 7 || mode == 3 || mode == 4) && currentDialog != null && !needsRepaint) {
                    return;
                }
                if (MapCamera.isActive) {
                    drawBoard(graphics);
                    paintSoftKeys(graphics);
                    return;
                } else {
                    fillScreen(graphics, 0);
                    return;
                }
            case STATE_PAUSE:
                if (!needsRepaint) {
                    return;
                }
                if (!MapCamera.isActive) {
                    fillScreen(graphics, 0);
                    return;
                }
                drawBoard(graphics);
                // Pause draws the board, then the menu clipped to the view, starting higher at y
                // 80.
                graphics.setClip(MapCamera.viewX, MapCamera.viewY, MapCamera.viewWidth, MapCamera.viewHeight);
                drawMenu(graphics, false);
                paintSoftKeys(graphics);
                return;
            case STATE_BRIEFING: {
                if (!needsRepaint) {
                    return;
                }
                fillScreen(graphics, 0);
                // Briefing: the panel, the chapter image at the panel's first point, the text, and
                // page markers when there is more above or below.
                if (currentPanel != null && currentDialog != null && chapterImage != null) {
                    currentPanel.drawFrame(0, graphics, 0, 0);
                    int hotX = currentPanel.getCoordinate(-1, 0, 0, 0);
                    int hotY = currentPanel.getCoordinate(-1, 0, 0, 1);
                    graphics.drawImage(chapterImage, hotX, hotY, 36);
                    currentDialog.drawSegment(75, 80, 0);
                    if (currentDialog.canAdvance()) {
                        arrowSprites.drawModule(3, graphics, 228, 199, 0);
                    }
                    if (currentDialog.canRetreat()) {
                        arrowSprites.drawModule(2, graphics, 228, 80, 0);
                    }
                }
                paintSoftKeys(graphics);
                return;
            }
            case STATE_CHAPTER_TITLE: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(backgroundImage, 120, 160, 3);
                int group = currentChapter();
                CompactString str2 = com.ea.sdk.a.a(group + 151, scratchText);
                com.ea.sdk.a.a(highlightFont);
                com.ea.sdk.a.a(str2, 120, 256, 17);
                // A line of the form -label N- sits above the chapter name, N being the group plus
                // 1.
                str2 = CompactString.fromString("-", 1).concat(com.ea.sdk.a.a(154, scratchText)).append(" ").append("" + (group + 1)).append("-");
                com.ea.sdk.a.a(str2, 120, 256 - com.ea.sdk.a.b() - 5, 17);
                paintSoftKeys(graphics);
                return;
            }
            case 30: {
                fillScreen(graphics, 0);
                if (currentPanel != null) {
                    currentPanel.drawFrame(1, graphics, 0, 0);
                    // a red ring grows at a random spot, then pauses before the next one
                    if (sparkleDelay == 0) {
                        // The ring grows over 14 frames; at size 0 a new spot in x 25 to 214 and y
                        // 45 to 229 is picked and 10 frames pass before it shows.
                        sparkleSize = (sparkleSize + 1) % 15;
                        if (sparkleSize == 0) {
                            sparkleX = 25 + Math.abs(random.nextInt()) % 190;
                            sparkleY = 45 + Math.abs(random.nextInt()) % 185;
                            sparkleDelay = 10;
                        } else if (sparkleX > 25 && sparkleY > 45) {
                            int r = sparkleSize;
                            graphics.setColor(0xff0000);
                            graphics.fillRect(sparkleX, sparkleY, 1, 1);
                            graphics.drawArc(sparkleX - r / 2, sparkleY - r / 2, r, r, 0, 360);
                        }
                    } else {
                        sparkleDelay--;
                    }
                    com.ea.sdk.a.a(highlightFont);
                    // Rows are spaced by com.ea.sdk.a.b() minus 3, labels at x 10 and values
                    // aligned to x 230.
                    int spacing = com.ea.sdk.a.b() - 3;
                    com.ea.sdk.a.a(com.ea.sdk.a.a(248, scratchText), 10, 30, 4);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(250, scratchText), 10, 30 + spacing * 3, 4);
                    com.ea.sdk.a.a(CompactString.fromString(enemiesKilled + "", 1), 230, 30 + spacing * 3, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(251, scratchText), 10, 30 + spacing * 5, 4);
                    com.ea.sdk.a.a(CompactString.fromString(unitsTrained + "", 1), 230, 30 + spacing * 5, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(249, scratchText), 10, 30 + spacing * 7, 4);
                    com.ea.sdk.a.a(CompactString.fromString(unitsLost + "", 1), 230, 30 + spacing * 7, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(252, scratchText), 10, 30 + spacing * 9, 4);
                    com.ea.sdk.a.a(CompactString.fromString(buildingsLost + "", 1), 230, 30 + spacing * 9, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(253, scratchText), 10, 30 + spacing * 11, 4);
                    com.ea.sdk.a.a(CompactString.fromString(bountyEarned + "", 1), 230, 30 + spacing * 11, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(254, scratchText), 10, 30 + spacing * 13, 4);
                    com.ea.sdk.a.a(CompactString.fromString(buildingsDestroyed + "", 1), 230, 30 + spacing * 13, 8);
                    // Time shows as whole minutes then seconds without padding: 125000 ms gives
                    // 2'5''.
                    com.ea.sdk.a.a(com.ea.sdk.a.a(255, scratchText), 10, 30 + spacing * 15, 4);
                    // minutes and seconds
                    com.ea.sdk.a.a(CompactString.fromString(elapsedMillis / 60000L + "'" + (elapsedMillis / 1000L) % 60L + "''", 1), 230, 30 + spacing * 15, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(256, scratchText), 10, 30 + spacing * 18, 4);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(ratingTextId, scratchText), 230, 30 + spacing * 18, 8);
                }
                paintSoftKeys(graphics);
                return;
            }
            case 31:
                paintPopup(graphics, 120, 1, true);
                paintSoftKeys(graphics);
                return;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Drawing the loading image sets loadingShown, which lets these states' update do
                // its work on the next tick.
                graphics.drawImage(loadingImage, 113, 150, 0);
                loadingShown = true;
                return;
            default:
                break;
        }
    }

    /**
     * Paints a band at y with the given height across the full 240 px width, whatever x and width
     * say: 19 steps 12 px apart, each colour raising red by 1, green by 3 and blue by 4 from
     * black, then a last strip at x 228 in (19, 57, 76). Each step's rectangle reaches past the
     * next, which paints over it.
     */
    private static void drawGradientBand(Graphics graphics, int x, int y, int width, int height, int m) {
        graphics.setClip(0, y, 240, height);
        int r = 0;
        int g = 0;
        int b = 0;
        for (int i = 0; i < 19; i++) {
            graphics.setColor(r, g, b);
            graphics.fillRect((i * 12) + 0, y, (i + 1) * 12, height);
            r++;
            g += 3;
            b += 4;
        }
        graphics.setColor(r, g, b);
        graphics.fillRect(228, y, 12, height);
    }

    /**
     * Draws currentMenu: background and title when paintAll, the menu title, then a window of up
     * to five visible rows around the cursor, with markers when rows lie above or below. Type flag
     * 8 hides a row; value rows show label, value and arrows on the selected one.
     */
    private static void drawMenu(Graphics graphics, boolean paintAll) {
        if (currentMenu == null) {
            return;
        }
        if (screenState != STATE_LEVEL) {
            updateMenuKeyLabels();
        }
        if (paintAll) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 120, 160, 3);
            } else {
                fillScreen(graphics, 0);
            }
            if (titleImage != null) {
                graphics.drawImage(titleImage, 120, 53, 17);
            }
        }
        int itemY;
        if (paintAll) {
            // Full-screen menus start at y 186, the pause menu over the board at y 80.
            itemY = 186;
        } else {
            itemY = 80;
        }
        if (currentMenu.titleId != -100) {
            CompactString str;
            if (currentMenu == languageMenu) {
                str = com.ea.sdk.a.a(currentMenu.cursor, currentMenu.titleId, null);
            } else {
                str = com.ea.sdk.a.a(currentMenu.titleId, scratchText);
            }
            com.ea.sdk.a.a(highlightFont);
            com.ea.sdk.a.a(str);
            short[] lines = com.ea.sdk.a.a(str, null, 230, (short) 124);
            com.ea.sdk.a.a(str, lines, 1, lines[0], 120, itemY, 17);
            itemY += lines[0] * com.ea.sdk.a.b();
        }
        itemY += 12;
        int rowHeight = 12;
        // Skirmish setup rows take two lines, label then value.
        if (screenState == 28) {
            rowHeight += 12;
        }
        int selected = currentMenu.cursor;
        // Near the end the window starts earlier so rows after the cursor stay filled. Example
        // count 8, cursor 6: 8 >= 7, so selected = 6 - 1 = 5, stepping back over two visible rows
        // gives 3, and rows 3 to 7 show.
        if (currentMenu.cursor + 2 >= currentMenu.count - 1) {
            selected -= (currentMenu.cursor + 2) - currentMenu.count + 1;
        }
        if (selected <= 0) {
            selected = 0;
        }
        // step back so that up to two visible rows precede the cursor (flag 8 hides a row)
        int skipped = 0;
        for (; skipped < 2 && selected != 0; selected--) {
            if ((currentMenu.types[selected] & 8) == 0) {
                skipped++;
            }
        }
        // A marker above shows when any visible row lies before the window.
        boolean up = false;
        int idx = selected - 1;
        while (idx >= 0) {
            if ((currentMenu.types[idx] & 8) == 0) {
                up = true;
                break;
            }
            idx--;
        }
        if (up) {
            arrowSprites.drawModule(2, graphics, 115, itemY - 6, 0);
        }
        int rowIndex = 0;
        for (int rowIdx = selected; rowIdx < currentMenu.count && rowIndex < 5; rowIdx++) {
            if ((currentMenu.types[rowIdx] & 8) == 0) {
                rowIndex++;
                Object rowFont;
                if (currentMenu.cursor == rowIdx) {
                    rowFont = highlightFont;
                } else {
                    rowFont = normalFont;
                }
                com.ea.sdk.a.a(rowFont);
                CompactString str;
                if (currentMenu == languageMenu) {
                    str = com.ea.sdk.a.a(rowIdx, currentMenu.ids[rowIdx], null);
                } else {
                    str = com.ea.sdk.a.a(currentMenu.ids[rowIdx], null);
                }
                // flag 2 marks a row that shows a value next to its label
                if ((currentMenu.types[rowIdx] & 2) == 0) {
                    if (currentMenu.leftAligned[rowIdx] == 0) {
                        com.ea.sdk.a.a(str, 120, itemY, 1);
                    } else {
                        com.ea.sdk.a.a(str, 5, itemY, 4);
                    }
                    // In the chapter menu, locked chapters get markers on both sides of the label.
                    if (screenState == 7) {
                        int requiredLevel = 0;
                        switch (currentMenu.ids[rowIdx]) {
                            case 151:
                                requiredLevel = 0;
                                break;
                            case 152:
                                requiredLevel = 4;
                                break;
                            case 153:
                                requiredLevel = 8;
                                break;
                            default:
                                break;
                        }
                        if (requiredLevel > maxUnlockedLevel && !campaignCompleted) {
                            int itemW = com.ea.sdk.a.a(str);
                            if (currentMenu.leftAligned[rowIdx] == 0) {
                                arrowSprites.drawModule(4, graphics, (240 - itemW) / 2 - 14, itemY, 0);
                                arrowSprites.drawModule(4, graphics, (itemW + 240) / 2 + 7, itemY, 0);
                            } else {
                                arrowSprites.drawModule(4, graphics, 12, itemY, 0);
                                arrowSprites.drawModule(4, graphics, itemW + 5 + 7, itemY, 0);
                            }
                        }
                    }
                } else {
                    // The value text comes from the current setting, e.g. 43 plus the difficulty
                    // or 115 plus the map.
                    int itemW = com.ea.sdk.a.a(str);
                    CompactString value = null;
                    switch (currentMenu.ids[rowIdx]) {
                        case 34:
                            value = com.ea.sdk.a.a(5 + (musicEnabled == 0 ? 1 : 0), scratchText);
                            break;
                        case 42:
                            value = com.ea.sdk.a.a(43 + skirmishDifficulty, scratchText);
                            break;
                        case 47:
                            value = com.ea.sdk.a.a(5 + (vibrationOn ? 0 : 1), scratchText);
                            break;
                        case 48:
                            value = com.ea.sdk.a.a(115 + skirmishMap, scratchText);
                            break;
                        default:
                            break;
                    }
                    int valueW = com.ea.sdk.a.a(value);
                    if (currentMenu.leftAligned[rowIdx] == 0) {
                        // Centred: label and value as one line with 5 px between; e.g. widths 60
                        // and 30 give a total of 95, the label at x 72 and the value at x 137.
                        int total = itemW + valueW + 5;
                        int valueX = itemW + 5 + (240 - total) / 2;
                        com.ea.sdk.a.a(str, (240 - total) / 2, itemY, 4);
                        com.ea.sdk.a.a(value, valueX, itemY, 4);
                        if (currentMenu.cursor == rowIdx) {
                            arrowSprites.drawModule(0, graphics, (240 - total) / 2 - 6 - 5, itemY, 0);
                            arrowSprites.drawModule(1, graphics, valueX + 5 + valueW, itemY, 0);
                        }
                    } else {
                        // Left-aligned: label at x 5, value on the next line ending at x 229.
                        com.ea.sdk.a.a(str, 5, itemY, 4);
                        com.ea.sdk.a.a(value, 229, itemY + com.ea.sdk.a.b(), 8);
                        if (currentMenu.cursor == rowIdx) {
                            int valW = com.ea.sdk.a.a(value);
                            arrowSprites.drawModule(0, graphics, 221 - valW, itemY + com.ea.sdk.a.b(), 0);
                            arrowSprites.drawModule(1, graphics, 232, itemY + com.ea.sdk.a.b(), 0);
                        }
                    }
                }
                itemY += rowHeight;
            }
        }
        // A marker below shows when more than four visible rows follow the first shown row, except
        // on the language list.
        int below = 0;
        for (int i = selected + 1; i < currentMenu.count; i++) {
            if ((currentMenu.types[i] & 8) == 0) {
                below++;
            }
        }
        if (below > 4 && screenState != 3) {
            arrowSprites.drawModule(3, graphics, 115, itemY + 3, 0);
        }
        needsRepaint = false;
    }

    /**
     * Chooses soft key label ids for menu states. Value rows in options, pause and skirmish setup
     * get left label 15; state 21 hands over to updateModeKeyLabels. In pause and options it also
     * points currentMenu at that state's menu.
     */
    private static void updateMenuKeyLabels() {
        leftKeyLabel = -1;
        rightKeyLabel = -1;
        switch (screenState) {
            case 3:
                leftKeyLabel = 2;
                rightKeyLabel = -1;
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                leftKeyLabel = 10;
                rightKeyLabel = -1;
                break;
            case STATE_OPTIONS:
            case STATE_PAUSE:
            case 28:
                if (screenState == STATE_PAUSE) {
                    currentMenu = pauseMenu;
                } else if (screenState == STATE_OPTIONS) {
                    currentMenu = optionsMenu;
                }
                switch (currentMenu.ids[currentMenu.cursor]) {
                    case 34:
                    case 42:
                    case 47:
                    case 48:
                        leftKeyLabel = 15;
                        rightKeyLabel = -1;
                        break;
                    default:
                        leftKeyLabel = 10;
                        rightKeyLabel = -1;
                        break;
                }
                break;
            case STATE_LEVEL:
                updateModeKeyLabels();
                return;
            default:
                break;
        }
        switch (screenState) {
            case 3:
                // The language list shows a right label only when opened from options.
                if (previousState == STATE_OPTIONS) {
                    rightKeyLabel = 3;
                }
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 17:
            case 19:
            case 22:
            case 23:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 32:
                rightKeyLabel = 9;
                break;
            default:
                break;
        }
        // Asks paintSoftKeys to redraw the labels.
        dirtyFlags |= 2;
    }

    /**
     * Sets bit 1 of dirtyFlags when money or power changed since the last call and clears it
     * otherwise; while a countdown runs the bit stays set every frame so the clock redraws.
     */
    private static void checkHudChanged() {
        if (countdownActive) {
            dirtyFlags |= 1;
        }
        else {
            // Supply, drain and demand in one int, e.g. 100, 10 and 80 give 0x640A50, so one
            // comparison covers all three.
            int status = (Unit2.powerSupply << 16) | (powerDrain << 8) | Unit2.powerDemand;

            if (budget != lastMoney || lastStatus != status) {
                dirtyFlags |= 1;
            } else {
                dirtyFlags &= -2;
            }
            lastMoney = budget;
            lastStatus = status;
        }
    }

    /**
     * Draws the top band when bit 1 of dirtyFlags is set, then the mode overlay: letterbox bars in
     * mode 6, cutscene text and portrait in mode 7, the minimap in battle.
     */
    private static void drawHud(Graphics graphics) {
        int i;
        graphics.setClip(0, 0, 240, 320);
        if ((dirtyFlags & 1) != 0) {
            drawGradientBand(graphics, 0, 0, 240, 0x1a, 0x14);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(564651);
            graphics.fillRect(0, 0x1a, 240, 2);
            String str = "";
            com.ea.sdk.a.a(highlightFont);
            // Money with thousands split off and zero-padded: 12045 shows as $ 12 045, 5 as $  5.
            if (budget / 1000 > 0)
            {
                str += "$ " + budget / 1000 + " ";
                if (budget % 1000 < 10) {
                    str += "00" + budget % 1000;
                } else if (budget % 1000 < 100) {
                    str += "0" + budget % 1000;
                } else {
                    str += budget % 1000;
                }
            } else {
                str += "$ " + " " + budget % 1000;
            }
            com.ea.sdk.a.a(CompactString.fromString(str, 1), 70, 5, 20);
            // Power bars 2 px apart from x 110, one per 6 units: green for supply less drain, red
            // for demand drawn over them. Example supply 150 gives 150*50/150/2 = 25 bars.
            int supplyBars = (Unit2.powerSupply - powerDrain) * 50 / 150 / 2;
            int demandBars = Unit2.powerDemand * 50 / 150 / 2;
            graphics.setColor(65280);
            for (i = 0; i < supplyBars; i++) {
                graphics.fillRect(110 + (i << 1), 3, 1, 6);
            }
            graphics.setColor(16711680);
            for (i = 0; i < demandBars; i++) {
                graphics.fillRect(110 + (i << 1), 3, 1, 6);
            }
        }
        if (mode == 6) {
            if (letterboxStep > 10) {
                letterboxStep = 10;
            }
            // The bars grow 5 px per step, and the viewport top never goes above 28.
            int height = letterboxStep * 5;
            int viewTop = height > 28 ? height : 28;
            if (letterboxStep < 10) {
                MapCamera.setViewport(0, viewTop, 240, 320 - (viewTop * 2), MapCamera.mapPixelWidth, MapCamera.mapPixelHeight);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, height);
            graphics.fillRect(0, 320 - height, 240, height);
            letterboxStep += letterboxDelta;
            // When the bars have closed back to 0 the normal view returns and battle resumes.
            if (letterboxStep == 0) {
                MapCamera.setViewport(0, 28, 240, 272, MapCamera.mapPixelWidth, MapCamera.mapPixelHeight);
                setMode(2);
                return;
            }
        } else if (mode == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 50);
            graphics.fillRect(0, 270, 240, 50);
            // Cutscene text sits in the bottom band; a name and portrait show when the page has
            // one.
            cutscenePages[cutscenePage].drawSegment(0, 270, 0);
            if (cutscenePortraits[cutscenePage] != -1) {
                com.ea.sdk.a.a(highlightFont);
                if (cutscenePortraits[cutscenePage] == 0) {
                    com.ea.sdk.a.a(com.ea.sdk.a.a(302, scratchText), 170, 25, 9);
                } else {
                    com.ea.sdk.a.a(com.ea.sdk.a.a(303, scratchText), 170, 25, 9);
                }
                portraitSprite.drawFrame(cutscenePortraits[cutscenePage], graphics, 240, 1);
                return;
            }
        } else if (mode == 2) {
            drawMinimap(graphics);
        }
    }

    /**
     * Moves an ion (17) or air (18) strike toward destX, destY by 6 px per update. At the target
     * it drops 18 hits at random spots, each dealing 180 damage to side 1 units within 40 px and
     * leaving an explosion; then the ion strike flies home and the air strike flies to 0,0.
     * Arriving at the home point clears busy and ends it.
     */
    private void updateStrikeFlight(int elapsed) {

        if (pauseTimer > 0) {
            pauseTimer -= elapsed;
            return;
        }

        if ((attackStep >= 0) && (strikeCommand == 17)) {
            strikeSprite.advanceSequence(0, 1);
        }

        // move origin point toward destination at fixed speed of 6 units per tick
        int dx = strikeX - destX;
        int dy = strikeY - destY;

        int dist;
        // Within 5 px it snaps onto the target; otherwise it steps 6 px along the direction.
        // Example dx 30 and dy 40 with a magnitude of 50 move it 3 and 4 toward the target.
        if ((dist = StreamCodec.approxMagnitude(dx, dy)) < 5) {
            strikeX = destX;
            strikeY = destY;

        } else {

            strikeX -= (dx * 6) / dist;
            strikeY -= (dy * 6) / dist;
        }

        strikeFrame = StreamCodec.selectByBits(-dx, -dy, (byte) 0);

        if ((strikeX == destX) && (strikeY == destY)) {

            if ((strikeX == homeX) && (strikeY == homeY)) {
                busy = false;
                attackStep = -1;

            } else {
                attackStep++;
                // Hits are numbered 0 to 17; when the count reaches 18 the strike leaves.
                if (attackStep < 18) {

                    // Scatter of -59 to 60 px on each axis around the target.
                    int ox = (60 - (Math.abs(random.nextInt()) % 120));
                    int oy = (60 - (Math.abs(random.nextInt()) % 120));

                    int tx = (destX + ox);
                    int ty = (destY + oy);

                    Unit enemy;

                    for (int i = 0; i < squadCounts[1]; i++) {
                        if (squads[1][i] != null) {
                            for (int j = 0; squads[1][i] != null && j < squads[1][i].count; j++) {
                                enemy = squads[1][i].units[j];
                                if ((StreamCodec.approxMagnitude(tx - enemy.posX, ty - enemy.posY) < 40)) {

                                    enemy.takeDamage(180);
                                }
                            }
                        }
                    }

                    if (vibrationOn) {
                        SoundManager.vibrate(100);
                    }

                    addEffect(tx, ty, explosionSprite, (byte) 0);

                    if (strikeCommand == 17) {
                        // The ion strike waits 100 ms between hits; the air strike hits on every
                        // update.
                        pauseTimer = 100;
                    } else {
                        pauseTimer = 0;
                    }

                } else {

                    if (strikeCommand == 17) {

                        destX = homeX;
                        destY = homeY;
                        attackStep = -1;

                    } else {
                        // Air strike: home and target become 0,0, so it flies there and the home
                        // check then ends it.
                        homeX = 0;
                        homeY = 0;
                        destX = 0;
                        destY = 0;
                    }
                }
            }
        }
    }

    /**
     * Advances the level by mode. Base mode updates the player's squads, buildings and camera and
     * sets some script variables; battle also scrolls by held keys and runs strikes, effects,
     * sparks, power drain, the countdown and the loss check; mode 6 follows focusGroup. The actor
     * list is then compacted and re-sorted by y for drawing.
     */
    private void updateGame(long now) {
        // Until the camera is active only pending script messages are shown.
        if (!MapCamera.isActive) {
            if (GameState.hasPendingMessage()) {
                GameState.showPending();
            }
            return;
        }
        int elapsed = (int) (now - lastUpdateTime);
        switch (mode) {
            case 1:
                checkHudChanged();
                // Base mode moves only the player's two squads.
                for (int i = 0; i < 2; i++) {
                    if (squads[0][i] != null && squads[0][i].active) {
                        squads[0][i].update(now, elapsed, true);
                    }
                }
                updateBuildings(now, elapsed);
                MapCamera.scroll(4);
                MapCamera.update();
                // vars[31] is 1 while the budget is below costs[7], 700.
                if (budget < costs[7]) {
                    GameState.vars[31] = 1;
                } else {
                    GameState.vars[31] = 0;
                }
                if (GameState.hasPendingMessage()) {
                    GameState.showPending();
                }
                // Campaign level 9: vars[17] is 1 once vars[12] is at least 1 and vars[8] at least
                // 2, the same rule that gates leaving the base.
                if (!skirmishMode && currentLevel == 9) {
                    if (GameState.vars[12] >= 1 && GameState.vars[8] >= 2) {
                        GameState.vars[17] = 1;
                        break;
                    }
                    GameState.vars[17] = 0;
                }
                break;
            case 2: {
                checkHudChanged();
                if (!weaponBarOpen) {
                    // Held keys count as activity in vars[35] and scroll the camera; while aiming,
                    // the aim follows.
                    if (pressedKeys != 0) {
                        GameState.vars[35]++;
                    }
                    MapCamera.applyKeys(pressedKeys);
                    if (targeting && pressedKeys != 0) {
                        centerCamera(MapCamera.targetX, MapCamera.targetY, true);
                    }
                }
                // All three sides update in battle.
                for (int team = 0; team < 3; team++) {
                    for (int i = 0; i < squadCounts[team]; i++) {
                        squads[team][i].update(now, elapsed, true);
                    }
                }
                updateBuildings(now, elapsed);
                if (busy) {
                    switch (strikeCommand) {
                        case 17:
                        case 18:
                            updateStrikeFlight(elapsed);
                            break;
                        case 27:
                            updateAreaDamage(elapsed);
                            break;
                        default:
                            break;
                    }
                }
                if (effectCount > 0) {
                    updateEffects(elapsed);
                }
                // every 66 ms each active entry advances one step and its offsets jitter
                for (int i = 0; i < 10; i++) {
                    if (sparkAges[i] != 0) {
                        sparkTimers[i] += elapsed;
                        if (sparkTimers[i] >= 66) {
                            sparkTimers[i] -= 66;
                            sparkAges[i]++;
                            // Past age 10 a spark goes inactive; its jitter grows with age, e.g.
                            // at age 3 it moves up to 3 px either way.
                            if (sparkAges[i] > 10) {
                                sparkAges[i] = 0;
                            }
                            sparkX[i] += GameState.random.nextInt() % (sparkAges[i] + 1);
                            sparkY[i] += GameState.random.nextInt() % (sparkAges[i] + 1);
                        }
                    }
                }
                if (slidingTextActive) {
                    updateSlidingText(elapsed);
                }
                Effects.update(now);
                if (!targeting) {
                    MapCamera.scroll(16);
                } else {
                    MapCamera.scroll(4);
                }
                MapCamera.update();
                MapCamera.redrawObjectsNearUnits();
                Unit.stateChanged = false;
                // Power drain falls by 1 each full second while vars[5] is positive.
                if (powerDrain > 0 && GameState.vars[5] > 0 && (drainTimer += elapsed) >= 1000) {
                    drainTimer -= 1000;
                    powerDrain--;
                    Unit2.refreshStates();
                }
                if (GameState.hasPendingMessage()) {
                    GameState.showPending();
                }
                if (countdownActive && (countdownElapsed += elapsed) > countdownLimit) {
                    countdownActive = false;
                    GameState.vars[30] = 1;
                }
                elapsedMillis += elapsed;
                // Loss once the battle has begun (vars[3]): when vars[4], the type 0 building
                // count, is 0, or when no squad is alive and either power falls short or there are
                // no type 3 buildings, no strike charges and no type 9 buildings.
                if (GameState.vars[3] != 0 && (GameState.vars[4] == 0 || squadsAlive == 0 && (Unit2.powerDemand > Unit2.powerSupply
                        || GameState.vars[7] == 0 && Unit2.ionStrikeCharges == 0 && Unit2.airStrikeCharges == 0 && GameState.vars[13] == 0))) {
                    GameState.vars[29] = 1;
                }
                break;
            }
            case 6:
                if (focusGroup != null && focusGroup.units != null) {
                    focusGroup.updateCenter();
                    centerCamera(focusGroup.centerX, focusGroup.centerY, true);
                }
                for (int team = 0; team < 3; team++) {
                    for (int i = 0; i < squadCounts[team]; i++) {
                        squads[team][i].update(now, elapsed, true);
                    }
                }
                updateBuildings(now, elapsed);
                if (busy) {
                    switch (strikeCommand) {
                        case 17:
                        case 18:
                            updateStrikeFlight(elapsed);
                            break;
                        case 27:
                            updateAreaDamage(elapsed);
                            break;
                        default:
                            break;
                    }
                }
                if (effectCount > 0) {
                    updateEffects(elapsed);
                }
                if (slidingTextActive) {
                    updateSlidingText(elapsed);
                }
                Effects.update(now);
                MapCamera.scroll(4);
                MapCamera.update();
                MapCamera.redrawObjectsNearUnits();
                Unit.stateChanged = false;
                if (GameState.hasPendingMessage()) {
                    GameState.showPending();
                }
                break;
            default:
                break;
        }
        // drop empty slots from the actor list
        if (actorsRemoved) {
            int kept = 0;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null) {
                    actors[kept] = actors[i];
                    kept++;
                }
            }
            actorCount = kept;
        }
        actorsRemoved = false;
        // keep actors ordered by their y position, moving each changed one into place
        int index = 0;
        while (index < actorCount) {
            if (actors[index].positionChanged) {
                int start = index;
                int pos = index;
                actors[pos].positionChanged = false;
                int advance;
                // After moving an actor up, checking resumes at start+1; after moving one down,
                // another actor now sits at start, so start is checked again.
                if (pos > 0 && actors[pos].posY < actors[pos - 1].posY) {
                    for (; pos > 0 && actors[pos].posY < actors[pos - 1].posY; pos--) {
                        Actor swap = actors[pos];
                        actors[pos] = actors[pos - 1];
                        actors[pos - 1] = swap;
                    }
                    advance = 1;
                } else if (pos < actorCount - 1 && actors[pos].posY > actors[pos + 1].posY) {
                    for (; pos < actorCount - 1 && actors[pos].posY > actors[pos + 1].posY; pos++) {
                        Actor swap = actors[pos];
                        actors[pos] = actors[pos + 1];
                        actors[pos + 1] = swap;
                    }
                    advance = 0;
                } else {
                    advance = 1;
                }
                index = start + advance;
                continue;
            }
            index++;
        }
        // Drives the phase of drawSweep.
        animStep += 4;
    }

    /**
     * Starts a strike of the selected command at the target unless one is already running;
     * superweaponTime is set to 5000 ms for the superweapon's damage.
     */
    private static void beginStrike(short targetX, short targetY) {
        if (busy) {
            return;
        }
        superweaponTime = 5000;
        strikeCommand = commandIds[commandIndex];
        busy = true;
        strikeTargetX = targetX;
        strikeTargetY = targetY;
    }

    /**
     * Superweapon tick: plays sequence 1 once, then 0, and while superweaponTime stays positive
     * deals elapsed/3 damage to each side 1 unit within 100 px of the target. Example at 60 ms per
     * update: 20 damage a tick, about 1666 over 5000 ms.
     */
    private void updateAreaDamage(int elapsed) {
        if (busy && strikeCommand == 27) {
            this.superweaponSprite.advanceSequence(this.superweaponSequence, 1);
            if (this.superweaponSprite.finished[this.superweaponSequence]) {
                this.superweaponSequence = 0;
            }
            if ((superweaponTime -= elapsed) > 0) {
                for (int i = 0; i < squadCounts[1]; i++) {
                    Formation group = squads[1][i];
                    for (int j = 0; j < group.count; j++) {
                        if (StreamCodec.approxMagnitude(strikeTargetX - group.units[j].posX, strikeTargetY - group.units[j].posY) < 100) {
                            group.units[j].takeDamage(elapsed / 3);
                        }
                    }
                }
            } else {
                busy = false;
            }
            return;
        }
    }

    /**
     * Price of a command. Positive table entries are fixed; otherwise, for the cell at the cursor,
     * 19 returns a negative refund, 20 a repair price, 21 a fixed price per tile type, and any
     * other id 0.
     */
    public static int getCost(int command) {

        if (costs[command] <= 0) {

            int idx = (cursorRow * 5) + cursorCol;
            switch (command) {
                case 19:
                    // Refund in proportion to health: a type 2 building (400) at half health gives
                    // -200.
                    return -((costs[tiles[idx].type] * tiles[idx].health) / tiles[idx].maxHealth);

                case 20:
                    break;

                case 21:
                    switch (tiles[idx].type) {

                        case 0:
                            return 1000;
                        case 1:
                            return 1200;
                        case 2:
                            return 800;
                        case 3:
                            return 500;
                        case 4:
                            return 1400;
                        case 5:
                            return 1200;
                        case 6:
                            return 1000;
                        case 7:
                            return 1600;
                        case 8:
                            return 1500;
                        case 9:
                            return 2500;
                        default:
                            break;
                    }
                    break;

                default:
                    return 0;

            }

            // Repair price in proportion to missing health: type 0 (1000) at 30 of 100 health
            // costs 700. Command 21 on a tile type without a fixed price also ends here.
            return (costs[tiles[idx].type] * (tiles[idx].maxHealth - tiles[idx].health)) / tiles[idx].maxHealth;
        }

        return costs[command];
    }

    /**
     * Whether a command may be used now. Unrestricted commands, the tutorial command and command 1
     * always pass; the rest need their prerequisite bits, must not be disabled, and must pass
     * checks on script variables and the cell at the cursor.
     */
    private static boolean canIssue(int command) {
        if (((unrestrictedCommands & (1 << command)) == 0) && (command != tutorialCommand) && (command != 1)) {

            // Example: prerequisites[3] is 2, so command 3 needs bit 1 of builtTypes;
            // prerequisites[12] is 260 and needs bits 2 and 8.
            if ((builtTypes & prerequisites[command]) != prerequisites[command]) {
                return false;

            }

            if ((disabledMask & (1 << command)) != 0) {
                return false;
            }

            int row = cursorRow;
            int col = cursorCol;

            switch (command) {
                case 17:
                case 18:
                    // Strikes need vars[11], the count of type 7 buildings.
                    if (GameState.vars[11] == 0) {
                        return false;
                    }

                    break;

                case 19:
                    // Type 0 cannot be sold, nor type 7 on campaign level 4 or type 9 on campaign
                    // level 8.
                    if (tiles[(row * 5) + col].type == 0) {
                        return false;
                    }

                    if ((tiles[(row * 5) + col].type == 7) && (currentLevel == 4) && (!skirmishMode)) {
                        return false;
                    }

                    if ((tiles[(row * 5) + col].type == 9) && (currentLevel == 8) && (!skirmishMode)) {
                        return false;
                    }

                    break;

                case 20:
                    // Only a damaged building can be repaired.
                    if (tiles[(row * 5) + col].health == tiles[(row * 5) + col].maxHealth) {
                        return false;
                    }

                    break;

                case 27:
                    if (GameState.vars[13] == 0) {
                        return false;
                    }

                    break;

                default:
                    break;
            }

            return true;

        }

        return true;
    }

    /**
     * Places the selected command as a new building of that type at the cursor, refreshes building
     * states, returns to the previous selection mode, pays, and clears the tutorial step.
     */
    private static void placeBuilding() {
        int row = cursorRow;
        int col = cursorCol;
        tiles[(row * 5) + col] = new Unit2(commandIds[commandIndex], 0, (byte) col, (byte) row, true);

        Unit2.refreshStates();
        setSelectionMode(previousSelectionMode);
        budget -= getCost(commandIds[commandIndex]);

        tutorialCommand = -1;
        tutorialMessage = -1;
    }

    /**
     * Command 14 is bought at once and raises bonus; any other unit switches to squad picking with
     * the camera moved to the selected squad, payment waiting for the pick. Either way the
     * command's builtMask bit is set.
     */
    private static void deployUnit() {

        selectedUnitType = commandIds[commandIndex];

        new StringBuffer().append("unitID: ").append(selectedUnitType).toString();

        if (selectedUnitType == 14) {
            bonus++;
            builtMask |= (1 << commandIds[commandIndex]);
            budget -= getCost(selectedUnitType);

        } else if (squads[0][selectedSquad] != null) {

            setSelectionMode(2);
            MapCamera.moveX = -MapCamera.targetX + squads[0][selectedSquad].centerX;
            MapCamera.moveY = -MapCamera.targetY + squads[0][selectedSquad].centerY;
            MapCamera.targetX = squads[0][selectedSquad].centerX;
            MapCamera.targetY = squads[0][selectedSquad].centerY;
            MapCamera.clampPending();
            builtMask |= (1 << commandIds[commandIndex]);
        }

        tutorialCommand = -1;
        tutorialMessage = -1;

    }

    /**
     * Runs the selected list command for the cursor cell after money and building-state checks.
     * Ids up to 9 place buildings, ids above 16 except 28 act on the cell or buy strikes and
     * upgrades, and the rest deploy units or edit a squad.
     */
    private void executeCommand() {
        int selectedTileIndex = (cursorRow * 5) + cursorCol;

        // A price above the budget shows message 148, except in a squad's member list.
        if (canIssue(commandIds[commandIndex]) && getCost(commandIds[commandIndex]) > budget && previousSelectionMode != 2) {

            GameState.showMessages(new short[]{148});
            return;

        }

        // A building in state 2 allows only commands 19 to 22; others show message 149.
        if (tiles[selectedTileIndex].type >= 0 && tiles[selectedTileIndex].state == 2
                && canIssue(commandIds[commandIndex]) && commandIds[commandIndex] != 19 && commandIds[commandIndex] != 20
                && commandIds[commandIndex] != 21 && commandIds[commandIndex] != 22) {

            GameState.showMessages(new short[]{149});
            return;

        }

        // building placement, other commands, or unit deployment, chosen by command id range
        if (commandIds[commandIndex] <= 9) {

            if (canIssue(commandIds[commandIndex]) && tiles[selectedTileIndex].type == -1) {
                // During a tutorial step other building commands show its message, except command
                // 1.
                if (tutorialCommand > 0 && commandIds[commandIndex] != tutorialCommand && commandIds[commandIndex] != 1 && tutorialMessage != -1) {

                    GameState.showMessages(new short[]{tutorialMessage});
                    return;

                }

                // The command's builtMask bit must be set, else message 10003 with the command id.
                if ((builtMask & (1 << commandIds[commandIndex])) == 0) {

                    GameState.showMessages(new short[]{10003, commandIds[commandIndex]});
                    return;

                }

                placeBuilding();
                return;

            }
        } else if (commandIds[commandIndex] > 16 && commandIds[commandIndex] != 28) {

            switch (commandIds[commandIndex]) {
                case 17:
                    if (canIssue(commandIds[commandIndex])) {
                        budget -= getCost(commandIds[commandIndex]);
                        Unit2.ionStrikeCharges++;
                        return;
                    }
                    break;

                case 18:
                    if (canIssue(commandIds[commandIndex])) {
                        budget -= getCost(commandIds[commandIndex]);
                        Unit2.airStrikeCharges++;
                        return;
                    }
                    break;

                case 19:
                    if (canIssue(commandIds[commandIndex])) {
                        loadPanel(147, 3);
                        return;
                    }
                    break;

                case 20:
                    if (canIssue(commandIds[commandIndex])) {
                        if (tutorialCommand > 0 && commandIds[commandIndex] != tutorialCommand && tutorialMessage != -1) {

                            GameState.showMessages(new short[]{tutorialMessage});
                            return;
                        }

                        setSelectionMode(previousSelectionMode);
                        budget -= getCost(commandIds[commandIndex]);
                        tiles[selectedTileIndex].repair();
                        return;

                    }
                    break;

                case 21:
                    if (canIssue(commandIds[commandIndex])) {
                        setSelectionMode(previousSelectionMode);
                        budget -= getCost(commandIds[commandIndex]);
                        return;

                    }
                    break;

                case 22:
                    if (canIssue(commandIds[commandIndex])) {
                        short[] infoText = new short[1];

                        switch (tiles[(cursorRow * 5) + cursorCol].type) {
                            case 0:
                                infoText[0] = 73;
                                break;
                            case 1:
                                infoText[0] = 74;
                                break;
                            case 2:
                                infoText[0] = 75;
                                break;
                            case 3:
                                infoText[0] = 76;
                                break;
                            case 4:
                                infoText[0] = 77;
                                break;
                            case 5:
                                infoText[0] = 78;
                                break;
                            case 6:
                                infoText[0] = 79;
                                break;
                            case 7:
                                infoText[0] = 80;
                                break;
                            case 8:
                                infoText[0] = 81;
                                break;
                            case 9:
                                infoText[0] = 82;
                                break;
                            default:
                                infoText[0] = 87;
                                break;
                        }

                        GameState.showMessages(infoText);
                        setSelectionMode(previousSelectionMode);
                        return;
                    }
                    break;

                case 23:
                    // Upgrade 23 is used once: the tile's list is rebuilt without it, and every
                    // player unit gains 10% damage and speed rounded down, e.g. 25 damage becomes
                    // 27.
                    Unit2.speedUpgradesLeft = 0;
                    buildOptions(tiles[selectedTileIndex]);

                    for (int i = 0; i < squadCounts[0]; i++) {
                        Unit[] members = squads[0][i].units;
                        byte count = squads[0][i].count;
                        for (int j = 0; j < count; j++) {
                            members[j].damage += (members[j].damage * 10) / 100;
                            members[j].speed += (members[j].speed * 10) / 100;

                        }

                    }

                    budget -= getCost(commandIds[commandIndex]);
                    setSelectionMode(0);

                    break;

                case 24:
                    // Upgrade 24 raises rateBonus of kinds 10 to 12; upgrade 25 raises their
                    // powerBonus.
                    Unit2.rateUpgradesLeft = 0;

                    buildOptions(tiles[selectedTileIndex]);

                    for (int i = 0; i < squadCounts[0]; i++) {
                        Unit[] members = squads[0][i].units;
                        byte count = squads[0][i].count;
                        for (int j = 0; j < count; j++) {
                            switch (members[j].kind) {
                                case 10:
                                case 11:
                                case 12:
                                    members[j].rateBonus++;
                                    break;
                                default:
                                    break;
                            }

                        }

                    }

                    budget -= getCost(commandIds[commandIndex]);
                    setSelectionMode(0);

                    return;

                case 25:
                    Unit2.powerUpgradesLeft = 0;

                    buildOptions(tiles[selectedTileIndex]);

                    for (int i = 0; i < squadCounts[0]; i++) {
                        Unit[] members = squads[0][i].units;
                        byte count = squads[0][i].count;
                        for (int j = 0; j < count; j++) {
                            switch (members[j].kind) {
                                case 10:
                                case 11:
                                case 12:
                                    members[j].powerBonus++;
                                    break;
                                default:
                                    break;
                            }

                        }

                    }

                    budget -= getCost(commandIds[commandIndex]);
                    setSelectionMode(0);

                    return;

                case 26:
                    setSelectionMode(0);
                    refreshCursor();
                    return;

                case 29:
                    // Intel opens only when some high count in intelCounts is above zero.
                    if (canIssue(commandIds[commandIndex])) {
                        new StringBuffer().append("nodAttacks.size() ").append(intelCounts.length).toString();
                        int attackers = 0;
                        for (int i = 1; i < intelCounts.length; i += 2)
                            attackers += intelCounts[i];

                        if (attackers > 0) {

                            MapCamera.needsRedraw = true;

                            setMode(5);
                            return;

                        }
                    }
                    break;

                default:
                    break;
            }

        } else {

            new StringBuffer().append("unit id: ").append(selectedUnitType).toString();
            new StringBuffer().append("last ").append(previousSelectionMode).toString();

            // From cursor mode: tutorial and builtMask checks (message 10004), then deployUnit.
            if (previousSelectionMode == 0) {

                if (canIssue(commandIds[commandIndex])) {

                    if (tutorialCommand > 0 && commandIds[commandIndex] != tutorialCommand && tutorialMessage != -1) {

                        GameState.showMessages(new short[]{tutorialMessage});
                        return;

                    }

                    if ((builtMask & (1 << commandIds[commandIndex])) == 0) {

                        GameState.showMessages(new short[]{10004, commandIds[commandIndex]});
                        return;

                    }

                    deployUnit();

                    return;

                }

            } else if (previousSelectionMode == 2) {

                // From a squad's list: row 28 adds the unit and pays for it; a member row asks
                // about replacing that member, dialog kind 1.
                if (squads[0][selectedSquad] != null) {

                    if (commandIds[commandIndex] != 28) {

                        loadPanel(158, 1);

                    } else {

                        squads[0][selectedSquad].add(new Unit(squads[0][selectedSquad], selectedUnitType));
                        budget -= getCost(selectedUnitType);

                    }
                }

                setSelectionMode(0);
                refreshCursor();

                return;
            }
        }
    }

    /**
     * 1500 per type 0 building and 500 per type 4 building, counted in vars by addTileScore, plus
     * 250 per bonus. Example 1, 2 and 3 give 1500 + 1000 + 750 = 3250.
     */
    public static int getCapacity() {
        int result = 0;
        result += 1500 * GameState.vars[4];
        result += 500 * GameState.vars[8];
        result += bonus * 250;

        return result;
    }

    /**
     * Opens the command list for the cursor cell: the building list on a free cell, the tile's own
     * list otherwise, nothing for a tile in state 3. The list position resets only when the array
     * changes, so reopening the same list keeps it.
     */
    private void selectTile() {
        int idx = (cursorRow * 5) + cursorCol;
        if (selectionMode == 0) {
            byte[] commands;
            if (tiles[idx].type == -1) {
                commands = this.defaultCommands;
                setSelectionMode(1);
            } else {
                if (tiles[idx].state == 3) {
                    return;
                }
                commands = tiles[idx].commands;
                setSelectionMode(1);
            }
            if (commands != commandIds) {
                commandIds = commands;
                // Passing true puts the list on the right, at x 199.
                setupList(true);
            }
        }
    }

    private static void nextCommand() {
        // advance the selection, scrolling the visible window and wrapping around
        if (commandIndex == (commandCount - 1)) {
            firstVisibleCommand = 0;
        } else if (commandIndex == (firstVisibleCommand + visibleCommands - 1)) {
            firstVisibleCommand++;

        }

        // Example with 9 commands and 6 shown: from index 5 with first 0, first becomes 1 and the
        // index 6; from index 8, first returns to 0 and the index wraps to 0.
        commandIndex = (commandIndex + 1) % commandCount;

    }

    /**
     * Steps back, scrolling up at the window's top and wrapping from the first entry to the last;
     * e.g. 9 commands with 6 shown, from index 0 first becomes 3 and the index 8.
     */
    private static void previousCommand() {
        if (commandIndex == 0) {
            firstVisibleCommand = commandCount - visibleCommands;

        } else if (commandIndex == firstVisibleCommand) {
            firstVisibleCommand--;

        }

        commandIndex = (commandIndex + commandCount - 1) % commandCount;

    }

	/**
	 * Moves the board cursor one cell (0 previous row, 1 next row, 2 next column, 3 previous
	 * column; any other value only clears marks), refusing cells of type -3 or -2, marks the new
	 * cell's neighbours, and aims the camera at the cell centre.
	 */
	private static void moveCursor(int direction){
		int row=cursorRow;
		int col=cursorCol;
		
		switch(direction){
			case 0: // previous row
			{
				int index=(row-1)*5+col;
				if( row>0 && tiles[index].type!=-3 && tiles[index].type!=-2 ){
					clearNeighbourMarks(cursorCol, cursorRow);
					row--;
					cursorRow--;
					markNeighbours(cursorCol, cursorRow, Unit2.markedCell);	
				}
				break;
			}
			case 1: // next row
			{
				int index=(row+1)*5+col;
				if( row<4 && tiles[index].type!=-3 && tiles[index].type!=-2 ){
					clearNeighbourMarks(cursorCol, cursorRow);
					row++;
					cursorRow++;
					markNeighbours(cursorCol, cursorRow, Unit2.markedCell);	
				}
				break;
			}
			case 2: // next column
			{
				int index=row*5+col+1;
				if( col<4 && tiles[index].type!=-3 && tiles[index].type!=-2 ){
					clearNeighbourMarks(cursorCol, cursorRow);
					col++;
					cursorCol++;
					markNeighbours(cursorCol, cursorRow, Unit2.markedCell);
				}
				break;
			}
			case 3: // previous column
			{
				int index=row*5+col-1;
				if( col>0 && tiles[index].type!=-3 && tiles[index].type!=-2 ){
					clearNeighbourMarks(cursorCol, cursorRow);
					col--;
					cursorCol--;
					markNeighbours(cursorCol, cursorRow, Unit2.markedCell);
				}
				break;
			}
			default:
				clearNeighbourMarks(cursorCol, cursorRow);
				break;
		}
		
		// Cell centre: x = origin + row*10 + col*32 + 16, y = origin + row*32 - col*10 + 16.
		// Example row 1, col 2: 90 across and 28 down.
		MapCamera.targetX=boardOriginX+row*10+16+(col<<5);
		MapCamera.targetY=boardOriginY+(row<<5)+16-col*10;
		// The camera moves by the distance from the view centre to that point, clamped by
		// MapCamera.
		MapCamera.moveX=MapCamera.targetX-(MapCamera.scrollX+(MapCamera.viewWidth>>1));
		MapCamera.moveY=MapCamera.targetY-(MapCamera.scrollY+(MapCamera.viewHeight>>1));
		MapCamera.clampPending();
	}
	
	
	
	/**
	 * Updates each building; one at 0 health or less leaves an explosion object, leaves its cell,
	 * counts in buildingsLost and becomes the free cell, and building states are refreshed.
	 */
	private static void updateBuildings( long elapsedTime, int frameTime ){
		for( int i=0; i<tiles.length ; i++ ){
			if( tiles[i].type>=0 ){
				tiles[i].update(elapsedTime, frameTime);
				if(tiles[i].health<=0){
					Obstacle fx=new Obstacle((byte)14,(short)tiles[i].posX,(short)tiles[i].posY,(byte)4);
					MapCamera.addObject(fx);
					
					tiles[i].removeFromCell(i);
					
					buildingsLost++;
					if(vibrationOn) SoundManager.vibrate(700);
					tiles[i]=Unit2.freeCell;
					Unit2.refreshStates();
				}
			}
		}
	}
	
    /**
     * From the building's position, tries each PathFinder direction one 32 px step away and keeps
     * the unblocked spot closest to (toX, toY); with none it keeps the building's position. A spot
     * of 100, 50 returns 6553650; no building returns -1.
     */
    private static int chooseStepToward(Unit2 building, int toX, int toY)
    {
    	if( building == null ) return -1;
        int newX = building.posX;
        int newY = building.posY;
        int best = 0x0fffffff;
        int bestDir = -1;
        
        for(int dir = 0; dir < PathFinder.DIRECTIONS.length; dir++)
        {
            int cx = newX + (PathFinder.DIRECTIONS[dir][0] << 1 << 4);
            int cy = newY + (PathFinder.DIRECTIONS[dir][1] << 1 << 4);
            int dist;
            if(MapCamera.isBlocked(cx, cy) == false && (dist = StreamCodec.approxMagnitude(cx - toX, cy - toY)) < best)
            {
                best = dist;
                bestDir = dir;
            }
        }
        if(bestDir !=  -1)
        {
            newX += PathFinder.DIRECTIONS[bestDir][0] << 1 << 4;
            newY += PathFinder.DIRECTIONS[bestDir][1] << 1 << 4;
        }
        // x in the high 16 bits, y in the low ones
        return (newX << 16) + newY;
    }
    
	/**
	 * Finds the nearest building of targetType by squared distance from (fromX, fromY), or with
	 * fallbackAny the nearest of any type, and returns the packed step beside it from
	 * chooseStepToward; -1 when none qualifies. A unit of kind 22 also takes that building as its
	 * target.
	 */
	static int spotNearClosestBuilding(int fromX, int fromY, int targetType,
			boolean fallbackAny, Unit unit) {
		Unit2 closestOfType = null;
		Unit2 closest = null;
		int closestOfTypeDistance = 0x0fffffff;
		int closestDistance = 0x0fffffff;
		int dist;
		int cnt = 0;
		// find the closest building, and the closest one of the wanted type
		for ( int i = 0; i < tiles.length; i++) {
			if (tiles[i].type >= 0) {
				if ((dist = ((fromX - tiles[i].posX) * (fromX - tiles[i].posX) + (fromY - tiles[i].posY)
						* (fromY - tiles[i].posY))) < closestDistance) {
					closest = tiles[i];
					closestDistance = dist;
				}
				if (tiles[i].type == targetType && dist < closestOfTypeDistance) {
					closestOfType = tiles[i];
					closestOfTypeDistance = dist;
				}
			}
		}
		if (closestOfType != null) {
			if (unit.kind == HEADQ_ID)
				unit.target = closestOfType;
			return chooseStepToward( closestOfType, fromX, fromY);
		}
		if (fallbackAny) {
			if (unit.kind == HEADQ_ID)
				unit.target = closest;
			return chooseStepToward( closest, fromX, fromY);
		} else
			return -1;
	}
	

	/**
	 * Draws the level: map, base grid and cursor in mode 1, buildings, actors, selected squad,
	 * squad destinations, sparks, strikes, effects, sliding text, the aim marker with the weapon
	 * strip or command list, the HUD, dialogs and the countdown. It also sets the level's soft key
	 * labels by mode.
	 */
	private void drawBoard(Graphics g){	
		MapCamera.paint(g);
		
		if( mode==1 ){
			int originX=boardOriginX-MapCamera.scrollX+MapCamera.viewX;
			int originY=boardOriginY-MapCamera.scrollY+MapCamera.viewY;
			
			// dotted outlines of the 5x5 isometric board
			for( int row=0; row<5; row++ ){
				// Each row starts 10 px right and 32 down; each column moves 32 right and 10 up.
				int cellX=originX+row*10;
				int cellY=originY+(row<<5);
				for( int col=0; col<5; col++ ){
					// Outside cells get no outline; marked cells one colour, other cells another.
					if( tiles[row*5+col].type!=-3 ){
						if( tiles[row*5+col].type==-2 ){
							g.setColor( COLOR_BLOCKED_TILE );
						}
						else{
							g.setColor( COLOR_TILE_EMPTY );
						}
						g.setStrokeStyle( 1 );
						g.drawLine( cellX+1-5, cellY+1+5, cellX+1+32-2-5, cellY+1-5 );
						g.drawLine( cellX+1+32-2-5, cellY+1-5, cellX+1+32-2+5, cellY+1+32-2-5 );
						g.drawLine( cellX+1+32-2+5, cellY+1+32-2-5, cellX+1+5, cellY+1+32-2+5 );
						g.drawLine( cellX+1+5, cellY+1+32-2+5, cellX+1-5, cellY+1+5 );
						g.setStrokeStyle( 0 );
					}
					cellX+=32;
					cellY-=10;
				}
			}
        			
    		// Corners of the cursor cell, inset by one pixel, for the fill and the sweep.
    		topLeftX=originX+cursorRow*10+(cursorCol<<5);
    		topLeftY=originY+(cursorRow<<5)-(cursorCol<<1)*5;
    		topRightX=topLeftX+32-5-1;	
            topRightY=topLeftY-5+1;	
            bottomRightX=topLeftX+32+5-1;	
            bottomRightY=topLeftY+32-5-1;
            bottomLeftX=topLeftX+5+1;
            bottomLeftY=topLeftY+32+5-1;
            topLeftX=topLeftX-5+1;
            topLeftY=topLeftY+5+1;
    		// While the list is open the cursor cell is filled, in one colour on a free cell and
    		// another on a building.
    		if( selectionMode==SELECTION_MODE_LIST ){
    			int color;
    			if( tiles[cursorRow*5+cursorCol].type==-1 ){
    				color=COLOR_TILE_SELECTED;
    			}
    			else{
    				color=COLOR_BUILDING_SELECTED;
    			}
    			
    			com.ea.sdk.a.fillTriangle(topLeftX, topLeftY, topRightX, topRightY, bottomRightX, bottomRightY, color );
    			com.ea.sdk.a.fillTriangle(topLeftX, topLeftY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY, color );
    		}			
			drawSweep( g, 32, COLOR_GRID_CELL );
		}

    	for( int i=0; i<25 ; i++ ){
    		// Buildings are drawn only within 32 px of the view.
    		if( tiles[i].type >= 0 && MapCamera.scrollX <= tiles[i].posX + 32 && MapCamera.scrollY <= tiles[i].posY + 32
    				&& MapCamera.scrollX + MapCamera.viewWidth + 32 >= tiles[i].posX
    				&& MapCamera.scrollY + MapCamera.viewHeight + 32 >= tiles[i].posY ){
				int markerScreenX=0;
				int markerScreenY=0;
				
				int cursorScreenX=0;
				int cursorScreenY=0;
				
				// A tile of the highlighted type gets a sweep, and a marker drawn above it when
				// its centre differs from the cursor cell's centre in both x and y.
				if( highlightCell!=-1 && tiles[i].type==highlightCell ){
					markerScreenX=tiles[i].posX-MapCamera.scrollX+MapCamera.viewX;
	    			markerScreenY=tiles[i].posY-MapCamera.scrollY+MapCamera.viewY;
	    			
	    			topLeftX=markerScreenX-16;
	    			topLeftY=markerScreenY-16;	
	                topRightX=topLeftX+32-5-1;	
	                topRightY=topLeftY-5+1;	
	                bottomRightX=topLeftX+32+5-1;	
	                bottomRightY=topLeftY+32-5-1;
	                bottomLeftX=topLeftX+5+1;
	                bottomLeftY=topLeftY+32+5-1;
	                topLeftX=topLeftX-5+1;
	                topLeftY=topLeftY+5+1;
        			drawSweep( g, 32, COLOR_HINT );
        			
        			cursorScreenX=boardOriginX-MapCamera.scrollX+MapCamera.viewX+16+cursorRow*10+(cursorCol<<5);
    				cursorScreenY=boardOriginY-MapCamera.scrollY+MapCamera.viewY+16+(cursorRow<<5)-(cursorCol<<1)*5;
				}					
    			
    			tiles[i].draw(g);
    			
    			if( highlightCell!=-1 && tiles[i].type==highlightCell && markerScreenX!=cursorScreenX && markerScreenY!=cursorScreenY ){
    				markerSprite.drawCurrent									(10, g, markerScreenX, markerScreenY-16);
    				markerSprite.advanceSequence									(10, 1);
    			}
    		}
    	}

    	
        for(int i = 0; i < actorCount; i++){
        	if( actors[i]!=null ) actors[i].draw(g);
        }
        
        if( squads[0][selectedSquad]!=null && squads[0][selectedSquad].active ) squads[0][selectedSquad].draw();	

		
		if( mode==1 ){
			// In cursor mode over a building, its name from buildingNameIds shows in a black box
			// at the top.
			if( selectionMode==0 && tiles[cursorRow*5+cursorCol].type>=0 ){
				g.setColor(0);
				scratchText=com.ea.sdk.a.a( buildingNameIds[ tiles[cursorRow*5+cursorCol].type ], scratchText );
				com.ea.sdk.a.a( highlightFont );	
				
				int nameWidth=com.ea.sdk.a.a( scratchText );
				int nameHeight=com.ea.sdk.a.b();
				
				g.fillRect((240 - nameWidth - 10)/2, 28, nameWidth+10, nameHeight+2);					
				
				com.ea.sdk.a.a( scratchText, 120, 29, 1);
			}
		}
		
		if( mode==2 ){
			for( int i=0; i<2; i++ ){
				// A squad's destination marker shows until its centre is within 20 px of it.
				if( squads[0][i]!=null && squads[0][i].active
						&& StreamCodec.approxMagnitude(squads[0][i].destX - squads[0][i].centerX, squads[0][i].destY - squads[0][i].centerY) >= 20 ){
					int ax = squads[0][i].destX - MapCamera.scrollX
							+ MapCamera.viewX;
					int ay = squads[0][i].destY - MapCamera.scrollY
							+ MapCamera.viewY;
					markerSprite.advanceSequence(i + 4, 1);
					markerSprite.drawCurrent(i + 4, g, ax, ay);
				}	
			}
			
			Effects.paint( g );
		}
		
        // In scripted modes the left label is hidden and the right one shows while GameState is
        // visible; cutscenes show only the left label.
        if(mode == 6 || mode == 7){
        	Effects.paint(g);
        	leftKeyLabel = -1;
        	if(GameState.visible)
                rightKeyLabel = 14;	
            else
                rightKeyLabel = -1;
            if(mode == 7)
            {
                leftKeyLabel = 13;
                rightKeyLabel = -1;
            }
        }
        
        if( mode!=3 && mode!=4 ){
        	for( int i=0; i<10; i++ ){
        		if( sparkAges[i]==0 ) continue;
				g.setColor( sparkColors[i] );
				for( int j=0; j<( sparkAges[i]<<1 ); j++ ){
					short s1=sparkX[ i ];
					short s2=sparkY[ i ];
					g.drawLine( s1-1, s2-1, s1+1, s2+1 );
					g.drawLine( s1-1, s2+1, s1+1, s2-1 );
				}
			}
        }
		
        if(  busy ){
        	switch( strikeCommand  ){

        		case 17:
        			// The ion sprite plays its sequence during the hits and shows a direction
        			// frame while flying.
        			if(attackStep>=0){
        				strikeSprite.drawCurrent( 0, g, strikeX-MapCamera.scrollX+MapCamera.viewX, strikeY-MapCamera.scrollY+MapCamera.viewY );
        			}
        			else{
        				strikeSprite.drawFrame( strikeFrame, g, strikeX-MapCamera.scrollX+MapCamera.viewX, strikeY-MapCamera.scrollY+MapCamera.viewY );
        			}
        			break;
        		case 18:
        			strikeSprite.drawFrame( strikeFrame, g, strikeX-MapCamera.scrollX+MapCamera.viewX, strikeY-MapCamera.scrollY+MapCamera.viewY );
        			break;

        		case 27:
        			superweaponSprite.drawCurrent( superweaponSequence, g, strikeTargetX-MapCamera.scrollX+MapCamera.viewX, strikeTargetY-MapCamera.scrollY+MapCamera.viewY );

        			// In the last 2000 ms of the superweapon, vertical lines every mod px cover
        			// the view, mod shrinking as time runs out: 1500 ms gives mod 7.
        			if( superweaponTime<2000){
        				// vertical flash lines, brightest at the screen centre
        				int mod=(superweaponTime/300)+2;
        				int viewW=MapCamera.viewWidth/mod;
        				for( int i=0; i<viewW; i++ ){
        					int color;
        					if( i*mod<120 ){
        						color=(((120-i*mod)<<4)/120);
        					}
        					else{
        						color=(((i*mod)-120)<<4)/120;
        					}
        					g.setColor(0xffffffff - (color * 0x111100));
        					g.fillRect( i*mod, MapCamera.viewY, 1, MapCamera.viewHeight  );
        				}
        			}
        			break;
        		default:
        			break;
        	}
        }	

        if(effectCount>0){
        	for( int i=0; i<10; i++ ){
        		if( effectAnimators[i]!=null ){
					int ax = effectX[i] - MapCamera.scrollX
							+ MapCamera.viewX;
					int ay = effectY[i] - MapCamera.scrollY
							+ MapCamera.viewY;
					effectAnimators[i].draw(g, ax, ay);
        		}
        	}
        }	
		
		if( slidingTextActive==true && screenState!=STATE_PAUSE ){
			com.ea.sdk.a.a( highlightFont );
			
			int pos_x,pos_y;
			
			// text slides from (slideFromX, slideFromY) to (slideToX, slideToY) while slideTime counts down from 1000
			if( slideTime>=0 ){
				// Example slideTime 250: the text is 75% of the way to its end; below 0 it stays
				// at the end.
				pos_x=slideFromX + ( (slideToX-slideFromX)*(1000-slideTime)/1000 );
				pos_y=slideFromY + ( (slideToY-slideFromY)*(1000-slideTime)/1000 );
			}
			else{
				pos_x=slideToX;
				pos_y=slideToY;
			}
			com.ea.sdk.a.a( slidingText, pos_x, pos_y, 4 );
		}

		if( mode!=6 && mode!=7 ){

			int ax = MapCamera.viewX + MapCamera.targetX - MapCamera.scrollX;
			int ay = MapCamera.viewY + MapCamera.targetY - MapCamera.scrollY;
			
			int animType	=-1;
			
			if( mode==2){
				// Aiming draws a red frame 136 px across with gaps at the middle of each side, and
				// inner corner marks.
				if( targeting ){	
					animType		=7;
					g.setColor( 16711680 );
					g.fillRect( ax-68, ay-68, 62, 2 );
					g.fillRect( ax+6, ay-68, 62, 2 );
					g.fillRect( ax-68, ay+68, 62, 2 );
					g.fillRect( ax+6, ay+68, 62, 2 );
					g.fillRect( ax-68, ay-68, 2, 62 );
					g.fillRect( ax-68, ay+6, 2, 62 );
					g.fillRect( ax+68, ay-68, 2, 62 );
					g.fillRect( ax+68, ay+6, 2, 62 );
					 
					g.fillRect( ax-68+8, ay-68+8, 22, 2 );
					g.fillRect( ax+68-22-8, ay-68+8, 22, 2 );
					g.fillRect( ax-68+8, ay+68-8, 22, 2 );
					g.fillRect( ax+68-22-8, ay+68-8, 22, 2 );
					
					g.fillRect( ax-68+8, ay-68+8, 2, 22 );
					g.fillRect( ax-68+8, ay+68-8-22, 2, 22 );
					g.fillRect( ax+68-8, ay-68+8, 2, 22 );
					g.fillRect( ax+68-8, ay+68-8-22, 2, 22 );
				}
				else{
					// Otherwise a small cross, green for squad 0 and blue for the other squad.
					g.setColor( (selectedSquad==0) ? 65280 : 255 );
					g.fillRect( ax-3, ay-3+1, 6, 4 );
					g.fillRect( ax-3+1, ay-3, 4, 6 );
					
					g.setColor( 0 );
					g.fillRect( ax-1, ay-1, 2, 2 );
				}
			}
			else if( mode==1 ){
				animType		=6;
			}
			
			if( animType!=-1 ){
				markerSprite.drawCurrent										( animType, g, ax, ay );
				markerSprite.advanceSequence									( animType, 1 );
			}
			
			if( weaponBarOpen ){
				// Weapon strip: 36 px per command, centred, so four commands start at x 48. An
				// unavailable command shows frame 30, the selected one frame 31 and its charges
				// for 17 and 18.
				int cmdX=(240-36*commandIds.length)/2;
				g.setColor( 208724 );
				g.fillRect( cmdX, 266, 36*commandIds.length, 34 );
				g.setColor( 16777215 );
				g.drawRect( cmdX-1, 265, 36*commandIds.length+2, 36 );
				for( int i=0; i<commandIds.length; i++ ){
					if( canIssue( commandIds[i] ) ){
						commandIcons.drawFrame( commandIconFrames[ commandIds[i] ], g, cmdX, 266 );
						if( i==commandIndex ){
							if( commandIds[i]==18 ){
								com.ea.sdk.a.a( normalFont );
								com.ea.sdk.a.a( CompactString.fromString( ""+Unit2.airStrikeCharges, 1 ), cmdX+3, 267, 4 );
							}
							else if( commandIds[i]==17 ){
								com.ea.sdk.a.a( normalFont );
								com.ea.sdk.a.a( CompactString.fromString( ""+Unit2.ionStrikeCharges, 1 ), cmdX+3, 267, 4 );
							}
						}
					}
					else{
						commandIcons.drawFrame( 30, g, cmdX, 266 );
					}
					if( i==commandIndex ){
						commandIcons.drawFrame( 31, g, cmdX, 266 );
					}
					if( commandIds[i]==tutorialCommand ){
						setSweepOrigin( cmdX, 266, 36, 34 );
						drawSweep( g, 36, COLOR_HINT );
					}
					cmdX+=36;
				}
			}
			
			else if( selectionMode==SELECTION_MODE_LIST && mode == MODE_BASE ){
				paintList( g );
			}
		}
		
		drawHud(g);

		// Dialog modes choose their own soft key labels over the board.
		if( mode==4 ){
			leftKeyLabel = -1;
			rightKeyLabel = -1;
		
			if(currentDialog!=null)
			{
				paintDialog(g, 0);
			
				if( dialogKind == 4 ){
					leftKeyLabel = 17;
					rightKeyLabel = 12;
				}
				else{
					leftKeyLabel = 5;
					rightKeyLabel = 6;
				}
			}
		}
		else if( mode==5 ){
			if(currentDialog!=null){
				paintDialog(g, 0);
			}
			leftKeyLabel = 10;
			rightKeyLabel = -1;
		}
		else if( mode==3 ){
			leftKeyLabel = -1;
			rightKeyLabel = -1;
			
			if(currentDialog!=null)
			{
				paintDialog(g, 1);
				leftKeyLabel = (currentDialog.canAdvance())?13:10;
			}
		}

		// Countdown clock at the top right as 0M'SS''; e.g. 95000 ms left shows 01'35''. Under two
		// minutes it sets vars[33], under thirty seconds vars[34].
		if( countdownActive && screenState!=STATE_PAUSE ){
			drawGradientBand( g, 0, 0, 240, 28, 0x14 );
			
			long timeLeft=countdownLimit-countdownElapsed;
			String minutes=""+(timeLeft/60000L);
			
			com.ea.sdk.a.a( highlightFont );
			
			String clock="0"+(timeLeft/60000L)+"'";
			
			if((timeLeft/1000L%60L)>9L){
				clock=clock+(timeLeft/1000L%60L)+"''";
			}
			else{
				clock=clock+"0"+(timeLeft/1000L%60L)+"''";
			}
			
			com.ea.sdk.a.a( CompactString.fromString( clock, 1 ), 230, 23, 40 );
			
			if( timeLeft<120000L){
				GameState.vars[33]=1;
			}
			if( timeLeft<30000L){
				GameState.vars[34]=1;
			}
		}
	}

	/**
	 * Draws the dialog panel (black with a line every other row, the frame sprite and a 3 px
	 * border), then the text: an intel page with its unit picture in mode 5, the main text area
	 * for frame 0 with kinds other than 6 and 7, and otherwise the side text area, with a building
	 * picture for kind 6 or a command icon for kind 7. Markers show when more text lies below or
	 * above.
	 */
	private static void paintDialog(Graphics graphics, int frame) {
		if (currentDialog == null) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
		graphics.setColor(1520716);
		for (int row = 0; row < panelRect[3]; row += 2) {
			graphics.fillRect(panelRect[0], panelRect[1] + row, panelRect[2], 1);
		}
		frameSprite.drawFrame(frame, graphics, panelRect[0] - 5, panelRect[1] - 5);
		graphics.setColor(564651);
		graphics.fillRect(panelRect[0], panelRect[1], 3, panelRect[3]);
		graphics.fillRect(panelRect[0], panelRect[1], panelRect[2], 3);
		graphics.fillRect(panelRect[0], panelRect[1] + panelRect[3] - 3, panelRect[2], 3);
		graphics.fillRect(panelRect[0] + panelRect[2] - 3, panelRect[1], 3, panelRect[3]);
		if (mode == 5) {
			graphics.setColor(16777215);
			graphics.fillRect(sideTextRect[0] - 5, sideTextRect[1], 1, sideTextRect[3]);
			currentDialog.drawSegment(sideTextRect[0], sideTextRect[1], 20);
			Dialog btnSprite = null;
			switch (intelPage + 20) {
				case 20 :
					btnSprite = unitSprites[10];
					break;
				case 21 :
					btnSprite = unitSprites[11];
					break;
				case 22 :
					btnSprite = unitSprites[12];
					break;
				case 23 :
					btnSprite = unitSprites[4];
					break;
				case 24 :
					btnSprite = unitSprites[14];
					break;
			}
			// Page 3 shows two sprites, both using their second image.
			if (intelPage + 20 == 23) {
				Dialog extraSprite = unitSprites[5];
				extraSprite.imageIndex = 1;
				btnSprite.imageIndex = 1;
				extraSprite.drawFrame(2, graphics, panelRect[0] + sideTextRect[0] >> 1, panelRect[1] + (panelRect[3] >> 1) - 10);
			}
			btnSprite.drawFrame(2, graphics, panelRect[0] + sideTextRect[0] >> 1, panelRect[1] + (panelRect[3] >> 1));
			arrowSprites.drawModule(0, graphics, panelRect[0] + 10, textRect[1] + textRect[3] / 4, 0);
			arrowSprites.drawModule(1, graphics, sideTextRect[0] - 15, textRect[1] + textRect[3] / 4, 0);
		} else if (frame == 0 && dialogKind != 6 && dialogKind != 7) {
			currentDialog.drawSegment(textRect[0], textRect[1], 20);
		} else {
			graphics.setColor(16777215);
			graphics.fillRect(sideTextRect[0] - 5, sideTextRect[1], 1, sideTextRect[3]);
			currentDialog.drawSegment(sideTextRect[0], sideTextRect[1], 20);
			if (frame != 1) {
				if (dialogKind == 6) {
					Unit2.baseSheet.drawFrame(0 + commandIds[commandIndex], graphics,
							textRect[0] + (textRect[2] - sideTextRect[2] - 32 >> 1),
							textRect[1] + (textRect[3] >> 2));
				} else if (dialogKind == 7) {
					commandIcons.drawFrame(commandIds[commandIndex], graphics,
							textRect[0] + (textRect[2] - sideTextRect[2] >> 1) - 36,
							textRect[1] + (textRect[3] >> 2));
				}
			}
		}
		if (currentDialog.canAdvance()) {
			arrowSprites.drawModule(3, graphics, sideTextRect[0] + (sideTextRect[2] >> 1) - 4, panelRect[1] + panelRect[3], 0);
		}
		if (currentDialog.canRetreat()) {
			arrowSprites.drawModule(2, graphics, sideTextRect[0] + (sideTextRect[2] >> 1) - 4, panelRect[1] - 6, 0);
		}
	}

	/**
	 * Moves to the next or previous page with a non-zero high count, wrapping between 0 and 4, and
	 * builds its text: name 166 plus the page, '||', text 176, the count or count range, '||',
	 * then text 171 plus the page. Example lo 2, hi 5 adds ': 2-5||'.
	 */
	private static void changeIntelPage(int step) {
		// skip pages whose upper bound is zero
		do {
			intelPage += step;
			if (step > 0 && intelPage == 5) {
				intelPage = 0;
			} else if (step < 0 && intelPage < 0) {
				intelPage = 4;
			}
		} while (intelCounts[2 * intelPage + 1] == 0);
		byte lo = intelCounts[2 * intelPage];
		byte hi = intelCounts[2 * intelPage + 1];
		CompactString base = com.ea.sdk.a.a(166 + intelPage, scratchText);
		CompactString withBar = base.append("||");
		CompactString prefixed = withBar.concat(com.ea.sdk.a.a(176, scratchText));
		CompactString full;
		if (lo != hi) {
			full = prefixed.append(new StringBuffer().append(": ").append(lo).append("-").append(hi).append("||")
					.toString());
		} else {
			full = prefixed.append(new StringBuffer().append(": ").append(lo).append("||").toString());
		}
		CompactString label = full.concat(com.ea.sdk.a.a(171 + intelPage, null));
		currentDialog = new SequenceAnimator(-1, null, label, normalFont, sideTextRect[2], sideTextRect[3]);
	}

	/**
	 * Resets the list to the top of commandIds and fixes its window: at most 6 rows of 34 px, 204
	 * high, so the top is 38 + 24 = 62; longList puts it at x 199, otherwise at x 5.
	 */
	private static void setupList(boolean longList) {
		commandIndex = 0;
		firstVisibleCommand = 0;
		commandCount = commandIds.length;
		visibleCommands = commandIds.length >= 6 ? 6 : commandIds.length;
		listHeight = 204;
		listY = 38 + (252 - listHeight) / 2;
		listX = longList ? 199 : 5;
	}

	/**
	 * Draws the command list. For a squad's members it shows the icons and a box with the selected
	 * member's name, health bar and level marks; otherwise icons, unavailable frames, the selected
	 * command's name, price and charges, and empty frames for unused rows.
	 */
	private void paintList(Graphics graphics) {
		graphics.setColor(3637);
		graphics.fillRect(listX, listY - 4, 36, 4);
		graphics.setColor(3637);
		graphics.fillRect(listX, listY + listHeight, 36, 4);
		arrowSprites.drawModule(3, graphics, (listX + 18) - 4, (listY + listHeight) + 5, 0);
		arrowSprites.drawModule(2, graphics, (listX + 18) - 4, (listY - 5) - 6, 0);
		graphics.setColor(208724);
		graphics.fillRect(listX, listY, 36, listHeight);
		com.ea.sdk.a.a(normalFont);
		int rowHeight = 34;
		short[] wrapped = null;
		int textWidth = 0;
		// Names wider than 79 px are wrapped, and the selected row grows by one line.
		if (commandNameIds[commandIds[commandIndex]] >= 0 && (textWidth = com.ea.sdk.a.a(scratchText = com.ea.sdk.a.a(commandNameIds[commandIds[commandIndex]], scratchText))) > 79) {
			wrapped = com.ea.sdk.a.a(scratchText, null, 79, (short) 124);
			rowHeight = 34 + com.ea.sdk.a.b();
		}
		if (previousSelectionMode == 2) {
			int x = listX;
			int y = listY;
			y += (commandIndex - firstVisibleCommand) * 34;
			x += 36;
			graphics.setColor(208724);
			graphics.fillRect(x, y, 82, rowHeight);
			commandIcons.drawFrame(35, graphics, x, y);
			commandIcons.drawFrame(36, graphics, x, y + rowHeight);
			com.ea.sdk.a.a(normalFont);
			if (commandIds[commandIndex] == 26) {
				com.ea.sdk.a.a(com.ea.sdk.a.a(9, scratchText), x + 4, y + 4, 4);
			} else if (commandIds[commandIndex] != 28) {
				y += 2;
				if (wrapped == null) {
					com.ea.sdk.a.a(scratchText, x + 2, y, 4);
				} else {
					com.ea.sdk.a.a(scratchText, wrapped, 1, wrapped[0], x + 2, y, 4);
					y += com.ea.sdk.a.b() * (wrapped[0] - 1);
				}
				// Members are listed last first, so row r is member 5-r-1.
				Unit unit = squads[0][selectedSquad].units[5 - commandIndex - 1];
				int barY = y + (com.ea.sdk.a.b() + 2);
				graphics.setColor(65280);
				// Health bar 30 px wide scaled by health, e.g. 50 of 100 fills 15; one chevron per
				// member level.
				graphics.fillRect(x + 2, barY, 30 * unit.health / unit.maxHealth, 3);
				graphics.setColor(255);
				graphics.drawRect(x + 2, barY, 30, 3);
				graphics.setColor(65280);
				barY += 4;
				if (unit.level >= 1) {
					graphics.drawLine((x + 2) + 4, barY, x + 2, barY + 4);
					graphics.drawLine((x + 2) + 4, barY, (x + 2) + 8, barY + 4);
				}
				barY += 2;
				if (unit.level == 2) {
					graphics.drawLine((x + 2) + 4, barY, x + 2, barY + 4);
					graphics.drawLine((x + 2) + 4, barY, (x + 2) + 8, barY + 4);
				}
			}
			int rowY = listY;
			for (int slot = firstVisibleCommand; slot < firstVisibleCommand + visibleCommands; slot++) {
				commandIcons.drawFrame(commandIconFrames[commandIds[slot]], graphics, listX, rowY);
				if (slot == commandIndex) {
					if (commandIds[commandIndex] != 28 && commandIds[commandIndex] != 26) {
						commandIcons.drawFrame(32, graphics, listX, rowY);
					} else {
						commandIcons.drawFrame(31, graphics, listX, rowY);
					}
				}
				rowY += 34;
			}
		} else {
			if (commandIds[commandIndex] == 3 && canIssue(commandIds[commandIndex])) {
				// Command 3 shows a circle 100 px across around the aim point.
				int centerX = MapCamera.targetX - MapCamera.scrollX + MapCamera.viewX;
				int centerY = MapCamera.targetY - MapCamera.scrollY + MapCamera.viewY;
				// grows the arc to a full circle, then shrinks it from its start
				graphics.setColor(16777215);
				graphics.drawArc(centerX - 50, centerY - 50, 100, 100, arcStart + 2, arcSweep - arcStart);
				// The arc grows 20 degrees a frame to 360, then its start follows 20 a frame until
				// 360, then both reset.
				if (arcSweep < 360) {
					arcSweep += 20;
				} else {
					arcSweep = 360;
					if (arcStart < 360) {
						arcStart += 20;
					} else {
						arcStart = 0;
						arcSweep = 0;
					}
				}
			}
			int x = listX;
			int y = listY;
			for (int slot = firstVisibleCommand; slot < firstVisibleCommand + visibleCommands; slot++) {
				if (slot == commandIndex) {
					graphics.setColor(208724);
					graphics.fillRect(x - 87 + 5, y, 82, rowHeight);
					commandIcons.drawFrame(37, graphics, x, y);
					commandIcons.drawFrame(38, graphics, x, y + rowHeight);
				}
				if (!canIssue(commandIds[slot])) {
					commandIcons.drawFrame(30, graphics, x, y);
					if (slot == commandIndex) {
						commandIcons.drawFrame(32, graphics, x, y);
						com.ea.sdk.a.a(
								com.ea.sdk.a.a(177, scratchText), x - 2, y + 2, 8);
					}
				} else {
					commandIcons.drawFrame(commandIconFrames[commandIds[slot]], graphics, x, y);
					if (slot == commandIndex) {
						commandIcons.drawFrame(31, graphics, x, y);
					}
					if (slot == commandIndex) {
						switch (commandIds[slot]) {
							case 14 :
								com.ea.sdk.a.a(CompactString.fromString(new StringBuffer().append("")
										.append(bonus).toString(), 1), x + 3, y + 1, 4);
								break;
							case 17 :
								com.ea.sdk.a.a(CompactString.fromString(new StringBuffer().append("")
										.append(Unit2.ionStrikeCharges).toString(), 1), x + 3, y + 1, 4);
								break;
							case 18 :
								com.ea.sdk.a.a(CompactString.fromString(new StringBuffer().append("")
										.append(Unit2.airStrikeCharges).toString(), 1), x + 3, y + 1, 4);
						}
						int cost = getCost(commandIds[commandIndex]);
						if (textWidth <= 79) {
							com.ea.sdk.a.a(scratchText, x - 2, y + 2, 8);
							if (cost != 0) {
								com.ea.sdk.a.a(CompactString.fromString(new StringBuffer()
										.append(cost).append(" $").toString(), 1), x - 2, (y + rowHeight) - 2, 40);
							}
						} else {
							com.ea.sdk.a.a(scratchText, wrapped, 1, wrapped[0], x - 2, y, 8);
							if (cost != 0) {
								com.ea.sdk.a.a(CompactString.fromString(new StringBuffer()
										.append(cost).append(" $").toString(), 1), x - 2, y + rowHeight, 40);
							}
						}
					}
				}
				if (slot == commandIndex) {
					commandIcons.drawFrame(32, graphics, x, y);
				}
				if (commandIds[slot] == tutorialCommand) {
					setSweepOrigin(x, y, 36, 34);
					drawSweep(graphics, 36, COLOR_HINT);
				}
				y += 34;
			}
			// Rows after the last command, up to 6, are drawn as empty frames.
			for (int fill = firstVisibleCommand + visibleCommands; fill < 6; fill++) {
				commandIcons.drawFrame(28, graphics, x, y);
				y += 34;
			}
		}
	}

	/**
	 * Draws a full-screen text page: background, title image, the dialog's title text, then the
	 * text from index up to limit, with markers when more lies above or below; drawNow selects
	 * draw instead of drawSegment.
	 */
	private static void paintPopup(Graphics graphics, int index, int limit, boolean drawNow) {
		if (currentDialog == null) {
			return;
		}
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 120, 160, 3);
		} else {
			fillScreen(graphics, 0);
		}
		int titleY = 106;
		if (titleImage != null) {
			graphics.drawImage(titleImage, 120, 53, 17);
			titleY += titleImage.getHeight();
		}
		SequenceAnimator dialog = currentDialog;
		if (dialog.titleId >= 0 && dialog.titleFont != null) {
			CompactString label = com.ea.sdk.a.a(dialog.titleId, scratchText);
			com.ea.sdk.a.a(dialog.titleFont);
			com.ea.sdk.a.a(label, 120, titleY, 17);
		}
		int textY = titleY + 2 * com.ea.sdk.a.b();
		com.ea.sdk.a.a(highlightFont);
		if (currentDialog.canRetreat()) {
			arrowSprites.drawModule(2, graphics, 115, textY - 6, 0);
		}
		int endY;
		if (!drawNow) {
			endY = textY + currentDialog.drawSegment(index, textY, limit);
		} else {
			endY = textY + currentDialog.draw(graphics, index, textY, limit);
		}
		if (currentDialog.canAdvance()) {
			arrowSprites.drawModule(3, graphics, 117, endY, 0);
		}
	}

	/**
	 * Fills the whole 240 by 320 screen with one colour.
	 */
	private static void fillScreen(Graphics graphics, int color) {
		com.ea.sdk.a.a(graphics, 0, 0, 240, 320);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Draws the soft key labels at the bottom corners. In the level and pause states it draws only
	 * when bit 2 of dirtyFlags is set, over a freshly painted band; the language list passes the
	 * current language to the text call.
	 */
	private static void paintSoftKeys(Graphics graphics) {
		if ((screenState == STATE_LEVEL || screenState == STATE_PAUSE) && mode != 6 && mode != 7) {
			if ((dirtyFlags & 2) == 0) {
				return;
			}
			drawGradientBand(graphics, 0, 302, 240, 18, 20);
			com.ea.sdk.a.a(graphics, 0, 0, 240, 320);
			graphics.setColor(564651);
			graphics.fillRect(0, 300, 240, 2);
		}
		com.ea.sdk.a.a(highlightFont);
		if (screenState == 3) {
			if (rightKeyLabel >= 0) {
				com.ea.sdk.a.a(com.ea.sdk.a.a(com.ea.sdk.a.getLanguage(), rightKeyLabel, scratchText),
						238, 320, 40);
			}
			if (leftKeyLabel >= 0) {
				com.ea.sdk.a.a(com.ea.sdk.a.a(com.ea.sdk.a.getLanguage(), leftKeyLabel,
						scratchText), 2, 320, 36);
			}
		} else {
			if (rightKeyLabel >= 0) {
				com.ea.sdk.a.a(com.ea.sdk.a.a(rightKeyLabel, scratchText), 238, 320, 40);
			}
			if (leftKeyLabel >= 0) {
				com.ea.sdk.a.a(com.ea.sdk.a.a(leftKeyLabel, scratchText), 2, 320, 36);
			}
		}
		dirtyFlags &= ~2;
	}

	/**
	 * Removes a formation's units from the actor list and from its side. Other sides close the gap
	 * and lower their count; a player squad keeps its slot with count 0 and ready false, so squad
	 * indexes stay stable. Key labels are then refreshed.
	 */
	public static void removeSquad(Formation formation) {
		short side = formation.side;
		int count = squadCounts[side];
		Formation[] slots = squads[side];
		int index;
		for (index = 0; slots[index] != formation
				&& index < count; index++) {
		}
		if (index == count) {
			return;
		}
		for (int u = 0; u < formation.count; u++) {
			removeActor(formation.units[u]);
			formation.units[u] = null;
		}
		formation.units = null;
		if (side != 0) {
			slots[index] = null;
			for (int u = index; u < count - 1; u++) {
				slots[u] = slots[u + 1];
			}
			squadCounts[side]--;
		} else {
			formation.count = 0;
			slots[index].ready = false;
		}
		updateModeKeyLabels();
	}

	/**
	 * Counts slideTime down; at -1000 the ends swap and it restarts at 1000, so the text slides
	 * in, holds a second, slides back and holds again. After the second swap it stops and clears
	 * vars[18].
	 */
	private static void updateSlidingText(int elapsed) {
		slideTime -= elapsed;
		if (slideTime <= -1000) {
			int tmp = slideToX;
			slideToX = slideFromX;
			slideFromX = tmp;
			int tmp2 = slideToY;
			slideToY = slideFromY;
			slideFromY = tmp2;
			slideTime = 1000;
			slidePasses++;
			if (slidePasses > 1) {
				slidingTextActive = false;
				GameState.vars[18] = 0;
			}
		}
	}

	/**
	 * Starts a one-shot animation at a map point in the first free of 10 slots; with all taken the
	 * effect is dropped.
	 */
	static void addEffect(int x, int y, Dialog sprite, byte animation) {
		if (effectCount == 10) {
			return;
		}
		int slot;
		for (slot = 0; slot < 10
				&& effectAnimators[slot] != null; slot++) {
		}
		effectCount++;
		effectAnimators[slot] = new SpriteAnimator(sprite);
		effectAnimators[slot].play(animation, (byte) 0, (byte) 1);
		effectX[slot] = x;
		effectY[slot] = y;
	}

	/**
	 * Advances each effect and frees its slot when it has finished.
	 */
	private static void updateEffects(int elapsed) {
		if (effectCount <= 0) {
			return;
		}
		for (int i = 0; i < 10; i++) {
			if (effectAnimators[i] != null) {
				effectAnimators[i].update(elapsed);
				if (effectAnimators[i].finished) {
					effectAnimators[i] = null;
					effectCount--;
				}
			}
		}
	}

	/**
	 * Reads resource 40: level count, rows per level, 11-byte wave rows for all levels with only
	 * the current level's kept, five bounty shorts, one byte pair per difficulty with only the
	 * chosen one kept, then a count and that many pairs of shorts. Example difficulty 1 skips 2
	 * bytes, reads 2, then skips 2.
	 */
	static void loadSkirmishTables() {
		try {
			ResourceLoader loader = new ResourceLoader(40);
			tableLevelCount = loader.readByte();
			int rowsBefore = 0;
			int rowsAfter = 0;
			int idx;
			for (idx = 0; idx != currentLevel; idx++) {
				rowsBefore += loader.readByte();
			}
			waveCount = loader.readByte();
			// The current level's own row count was just read as waveCount.
			idx++;
			for (; idx != tableLevelCount; idx++) {
				rowsAfter += loader.readByte();
			}
			loader.skip(rowsBefore * 11);
			skirmishWaves = new byte[waveCount][11];
			for (int idx2 = 0; idx2 != waveCount; idx2++) {
				loader.read(skirmishWaves[idx2]);
			}
			loader.skip(rowsAfter * 11);
			enemyBounties = new short[5];
			for (int idx2 = 0; idx2 < 5; idx2++) {
				enemyBounties[idx2] = loader.readShort();
			}
			loader.skip(2 * skirmishDifficulty);
			bonusStart = loader.readByte();
			bonusEnd = loader.readByte();
			loader.skip(2 * (3 - skirmishDifficulty - 1));
			tileTypesB = new short[cursorStateD = loader.readByte()];
			tileTypesC = new short[cursorStateD];
			for (int idx2 = 0; idx2 < cursorStateD; idx2++) {
				tileTypesB[idx2] = loader.readShort();
				tileTypesC[idx2] = loader.readShort();
			}
			GameState.vars[19] = waveCount;
			GameState.vars[20] = 0;
			fadeRate = 50;
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
	}

	/**
	 * Moves the camera so (x, y) comes to the view centre, clamped; snap also puts the aim point
	 * there.
	 */
	public static void centerCamera(int x, int y, boolean snap) {
		MapCamera.moveX = -(MapCamera.scrollX + MapCamera.viewWidth / 2) + x;
		MapCamera.moveY = -(MapCamera.scrollY + MapCamera.viewHeight / 2) + y;
		MapCamera.clampPending();
		if (snap) {
			MapCamera.targetX = x;
			MapCamera.targetY = y;
		}
	}

	/**
	 * Clears effects, actors (100 slots), all squads and the board, and drops level sprites and
	 * the loader, then asks for garbage collection before more loading.
	 */
	private static void resetGame() {
		effectCount = 0;
		for (int i = 0; i < 10; i++) {
			effectAnimators[i] = null;
		}
		actors = new Actor[100];
		actorCount = 0;
		resetAll();
		PathFinder.reset();
		MapCamera.release();
		Obstacle.tileSheet = null;
		Unit2.baseSheet = null;
		commandIcons = null;
		unitSprites = null;
		GameState.release();
		Unit2.weaponSheet = null;
		explosionSprite = null;
		markerSprite = null;
		frameSprite = null;
		strikeSprite = null;
		ResourceLoader.close();
		System.gc();
	}

	// Marks the four neighbours of a cell: free cells always, blocked cells only when
	// none of their edges crosses an obstacle.
	public static void markNeighbours(int column, int row, Unit2 markerTile)
	{
		int count = 0;
		for(int k = 0; k < 4; k++)
		{
			int markY = row + PathFinder.DIRECTIONS[k][1];
			int markX = column + PathFinder.DIRECTIONS[k][0];
			int markIndex = markX + markY * 5;
			if(markX < 0 || markX >= 5 || markY < 0 || markY >= 5)
			{
				continue;
			}
			// An already marked neighbour is set again; an outside one only when none of its four
			// traced edges crosses terrain.
			boolean needsUpdate = tiles[markIndex].type == -2;
			boolean needsUpdate1 = false;
			if(tiles[markIndex].type == -3)
			{
				boolean blocked = false;
				// Corners of the neighbour's cell on the map, offset by 5 px; the four traced
				// lines run along its edges.
				int left = boardOriginX + markY * 10 + (markX << 5) - 5;
				int top = boardOriginY + (markY << 5) - markX * 10 - 5;
				int farX = boardOriginX + (markY + 1) * 10 + (markX + 1 << 5);
				int farY = boardOriginY + (markY + 1 << 5) - (markX + 1) * 10 + 10;
				int rightX = left + 32;
				int rightY = top;
				int lowerX = boardOriginX + (markY + 1) * 10 + (markX << 5) + 5;
				int lowerY = boardOriginY + (markY + 1 << 5) - markX * 10 + 5;
				blocked |= MapCamera.traceLine(left, top, rightX, rightY, (byte) 1, PathFinder.terrainCost, false);
				blocked |= MapCamera.traceLine(left, top, lowerX, lowerY, (byte) 1, PathFinder.terrainCost, false);
				blocked |= MapCamera.traceLine(farX, farY, rightX, rightY, (byte) 1, PathFinder.terrainCost, false);
				blocked |= MapCamera.traceLine(farX, farY, lowerX, lowerY, (byte) 1, PathFinder.terrainCost, false);
				needsUpdate1 = !blocked;
			}
			if(needsUpdate | needsUpdate1)
			{
				tiles[markIndex] = markerTile;
			}
		}

	}

	/**
	 * Turns the cursor's marked neighbours back into outside cells before the cursor moves.
	 */
	private static void clearNeighbourMarks(int column, int row)
	{
		int count = 0;
		for(int k = 0; k < 4; k++)
		{
			int markIndex = column + PathFinder.DIRECTIONS[k][0] + (row + PathFinder.DIRECTIONS[k][1]) * 5;
			if(column + PathFinder.DIRECTIONS[k][0] >= 0
					&& column + PathFinder.DIRECTIONS[k][0] < 5
					&& row + PathFinder.DIRECTIONS[k][1] >= 0
					&& row + PathFinder.DIRECTIONS[k][1] < 5
					&& tiles[markIndex].type == -2)
			{
				tiles[markIndex] = Unit2.outsideCell;
			}
		}

	}

	/**
	 * Draws a 50 px map at the top left only while power covers demand: enemies red, player squads
	 * and buildings green, positions scaled by 48 over the map size. Example x 480 on a 960 px map
	 * lands at 25.
	 */
	private static void drawMinimap(Graphics graphics)
	{
		if(Unit2.powerSupply - powerDrain >= Unit2.powerDemand)
		{
			com.ea.sdk.a.a(graphics, 0, 0, 51, 51);
			graphics.setColor(0x444735);
			graphics.fillRect(0, 0, 50, 50);
			graphics.setColor(0);
			graphics.drawRect(0, 0, 50, 50);
			graphics.drawRect(1, 1, 50, 50);
			graphics.setColor(0xff0000);
			if(squads != null)
			{
				for(int i = 0; i < squadCounts[1]; i++)
				{
					if(squads[1][i].units == null)
					{
						continue;
					}
					Unit enemyUnits[] = squads[1][i].units;
					for(int j = 0; j < squads[1][i].count; j++)
					{
						graphics.fillRect(1 + enemyUnits[j].posX * 48 / MapCamera.mapPixelWidth, 1 + enemyUnits[j].posY * 48 / MapCamera.mapPixelHeight, 2, 2);
					}

				}

				graphics.setColor(65280);
				if(squads[0] != null)
				{
					for(int k = 0; k < 2; k++)
					{
						if(squads[0][k] == null || !squads[0][k].active || squads[0][k].units == null)
						{
							continue;
						}
						Unit ownUnits[] = squads[0][k].units;
						for(int l = 0; l < squads[0][k].count; l++)
						{
							graphics.fillRect(1 + ownUnits[l].posX * 48 / MapCamera.mapPixelWidth, 1 + ownUnits[l].posY * 48 / MapCamera.mapPixelHeight, 2, 2);
						}

					}

				}
			}
			for(int index = 0; index < 25; index++)
			{
				if(tiles[index] == null || tiles[index].type < 0)
				{
					continue;
				}
				graphics.fillRect(1 + tiles[index].posX * 48 / MapCamera.mapPixelWidth, 1 + tiles[index].posY * 48 / MapCamera.mapPixelHeight, 3, 3);
			}

		}
	}

	// Draws a running highlight along the edges of the frame set by setSweepOrigin.
	private static void drawSweep(Graphics graphics, int period, int color)
	{
		// The head moves down the edge from topLeft toward bottomLeft as phase goes from 0 to
		// period; the same offset, turned, is applied from the other corners.
		int phase = animStep % period;
		int head[] = {
				topLeftX + ((bottomLeftX - topLeftX) * phase) / period,
				topLeftY + ((bottomLeftY - topLeftY) * phase) / period
		};
		int dx = head[0] - topLeftX;
		int dy = head[1] - topLeftY;
		graphics.setColor(color);
		graphics.setStrokeStyle(0);
		// In the last 10 steps the dash wraps round a corner, so each corner gets two pieces.
		if(period - phase <= 10)
		{
			int tail[] = {
					topLeftX + ((bottomLeftX - topLeftX) * (phase + 10)) / period,
					topLeftY + ((bottomLeftY - topLeftY) * (phase + 10)) / period
			};
			int tailDx = tail[0] - bottomLeftX;
			int tailDy = tail[1] - bottomLeftY;
			graphics.drawLine(bottomLeftX, bottomLeftY, head[0], head[1]);
			graphics.drawLine(bottomLeftX, bottomLeftY, bottomLeftX + tailDy, bottomLeftY - tailDx);
			graphics.drawLine(topRightX, topRightY, bottomRightX - dx, bottomRightY - dy);
			graphics.drawLine(topRightX, topRightY, topRightX - tailDy, topRightY + tailDx);
			graphics.drawLine(topLeftX, topLeftY, topRightX - dy, topRightY + dx);
			graphics.drawLine(topLeftX, topLeftY, topLeftX + tailDx, topLeftY + tailDy);
			graphics.drawLine(bottomRightX, bottomRightY, bottomLeftX + dy, bottomLeftY - dx);
			graphics.drawLine(bottomRightX, bottomRightY, bottomRightX - tailDx, bottomRightY - tailDy);
		} else
		{
			int tail[] = {
					topLeftX + ((bottomLeftX - topLeftX) * (phase + 10)) / period,
					topLeftY + ((bottomLeftY - topLeftY) * (phase + 10)) / period
			};
			int tailDx = tail[0] - topLeftX;
			int tailDy = tail[1] - topLeftY;
			graphics.drawLine(tail[0], tail[1], head[0], head[1]);
			graphics.drawLine(bottomRightX - tailDx, bottomRightY - tailDy, bottomRightX - dx, bottomRightY - dy);
			graphics.drawLine(topRightX - tailDy, topRightY + tailDx, topRightX - dy, topRightY + dx);
			graphics.drawLine(bottomLeftX + tailDy, bottomLeftY - tailDx, bottomLeftX + dy, bottomLeftY - dx);
		}
	}

	// The frame is always 36 by 34 pixels; the size arguments are not used.
	private static void setSweepOrigin(int left, int top, int width, int height)
	{
		topLeftX = left;
		topLeftY = top;
		topRightX = (topLeftX + 36) - 1;
		topRightY = topLeftY + 1;
		bottomRightX = (topLeftX + 36) - 1;
		bottomRightY = (topLeftY + 34) - 1;
		bottomLeftX = topLeftX + 1;
		bottomLeftY = (topLeftY + 34) - 1;
		topLeftX++;
		topLeftY++;
	}

	/**
	 * Centres the map camera on the cursor cell.
	 */
	public static void refreshCursor()
	{
		MapCamera.centerOn(cursorRow, cursorCol);
	}

	/**
	 * Switches screenState after entry work: state 3 builds fonts for the language list, 4 stops
	 * sound, 6 rebuilds menus and releases game resources, and 35 to 39 wait again for the loading
	 * image. It then records the old state, asks for a full repaint and sets soft key labels.
	 */
	public static void setState(int state)
	{
		switch(state)
		{
		case 3:
			normalFont = com.ea.sdk.a.createFont(normalFontImage, ResourceLoader.loadBytes(11));
			highlightFont = com.ea.sdk.a.createFont(highlightFontImage, ResourceLoader.loadBytes(10));
			break;

		case 4:
			stopSoundForPrompt();
			break;

		case 6:
			buildMenus();
			resetGame();
			if(backgroundImage == null)
			{
				backgroundImage = ResourceLoader.loadImage(44);
			}
			if(titleImage == null)
			{
				titleImage = ResourceLoader.loadImage(45);
			}
			break;

		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			loadingShown = false;
			break;

		default:
			break;
		}
		needsRepaint = true;
		dirtyFlags |= 1;
		previousState = screenState;
		screenState = state;
		updateMenuKeyLabels();
	}

	/**
	 * Switches the level mode, keeping the old one; mode 5 opens the first intel page with
	 * enemies, modes 3 and 4 ask for the HUD band to redraw.
	 */
	public static void setMode(int newMode)
	{
		previousMode = mode;
		mode = newMode;
		switch(newMode)
		{
		default:
			break;

		case 5:
			// Starting from -1 makes the forward step land on page 0 or the next non-empty page.
			intelPage = -1;
			changeIntelPage(1);
			break;

		case 3:
		case 4:
			dirtyFlags |= 1;
			break;
		}
		updateModeKeyLabels();
	}

	/**
	 * Changes the board selection mode, remembers the old one for going back, and refreshes
	 * labels.
	 */
	public static void setSelectionMode(int newSelectionMode)
	{
		needsRepaint = true;
		previousSelectionMode = selectionMode;
		selectionMode = newSelectionMode;
		updateSelectionKeyLabels();
	}

	/**
	 * Labels for base input: list or squad pick shows 7 and 9, cursor mode 16 and 11.
	 */
	private static void updateSelectionKeyLabels()
	{
		switch(selectionMode)
		{
		default:
			break;

		case 1:
		case 2:
			leftKeyLabel = 7;
			rightKeyLabel = 9;
			break;

		case 0:
			leftKeyLabel = 16;
			rightKeyLabel = 11;
			break;
		}
		dirtyFlags |= 2;
	}

	/**
	 * Labels for the level mode: base defers to the selection labels; battle shows 15 on the left
	 * only with more than one squad alive, and 11 on the right.
	 */
	public static void updateModeKeyLabels()
	{
		switch(mode)
		{
		default:
			break;

		case 1:
			updateSelectionKeyLabels();
			return;

		case 2:
			if(squadsAlive > 1)
			{
				leftKeyLabel = 15;
			} else
			{
				leftKeyLabel = -1;
			}
			rightKeyLabel = 11;
			break;
		}
		dirtyFlags |= 2;
	}

	/**
	 * Adds amount to the player's count for a tile type, kept in vars[4 + type] for types 0 to 9,
	 * and to vars[1] for every player tile; other sides are ignored. Example type 7 goes to
	 * vars[11].
	 */
	public static void addTileScore(Unit2 tile, int amount)
	{
		if(tile.side != 0)
		{
			return;
		}
		switch(tile.type)
		{
		default:
			break;

		case 0:
			GameState.vars[4] += amount;
			break;

		case 1:
			GameState.vars[5] += amount;
			break;

		case 3:
			GameState.vars[7] += amount;
			break;

		case 2:
			GameState.vars[6] += amount;
			break;

		case 5:
			GameState.vars[9] += amount;
			break;

		case 4:
			GameState.vars[8] += amount;
			break;

		case 6:
			GameState.vars[10] += amount;
			break;

		case 7:
			GameState.vars[11] += amount;
			break;

		case 8:
			GameState.vars[12] += amount;
			break;

		case 9:
			GameState.vars[13] += amount;
			break;
		}
		GameState.vars[1] += amount;
	}

	/**
	 * Sets the tile's command list by type. Type 8 lists only the upgrades still left (24, 25, 23)
	 * before 19, 20 and 22; e.g. with the speed upgrade used the list is 24, 25, 19, 20, 22.
	 */
	public static void buildOptions(Unit2 tile)
	{
		byte options[];
		switch(tile.type)
		{
		case 0:
			(options = new byte[2])[0] = 20;
			options[1] = 22;
			break;

		case 2:
			(options = new byte[6])[0] = 10;
			options[1] = 11;
			options[2] = 12;
			options[3] = 19;
			options[4] = 20;
			options[5] = 22;
			break;

		case 5:
			(options = new byte[7])[0] = 13;
			options[1] = 14;
			options[2] = 15;
			options[3] = 16;
			options[4] = 19;
			options[5] = 20;
			options[6] = 22;
			break;

		case 6:
			options = new byte[4];
			options[0] = 19;
			options[1] = 20;
			options[2] = 22;
			options[3] = 29;
			(new StringBuffer()).append("option_list.length ").append(options.length).toString();
			break;

		case 7:
			(options = new byte[5])[0] = 17;
			options[1] = 18;
			options[2] = 19;
			options[3] = 20;
			options[4] = 22;
			break;

		case 8:
			int i = 0;
			options = new byte[3 + Unit2.speedUpgradesLeft + Unit2.rateUpgradesLeft + Unit2.powerUpgradesLeft];
			if(Unit2.rateUpgradesLeft == 1)
			{
				i++;
				options[0] = 24;
			}
			if(Unit2.powerUpgradesLeft == 1)
			{
				options[i++] = 25;
			}
			if(Unit2.speedUpgradesLeft == 1)
			{
				options[i++] = 23;
			}
			options[i++] = 19;
			options[i++] = 20;
			options[i] = 22;
			break;

		case 9:
			(options = new byte[3])[0] = 19;
			options[1] = 20;
			options[2] = 22;
			break;

		default:
			options = defaultOptions;
			break;
		}
		tile.commands = options;
	}

	/**
	 * Sets stats and sprites by unit kind; unitSprites must already be loaded, in loading step 5.
	 * Kinds without a case keep their values.
	 */
	public static void initUnit(Unit unit)
	{
		switch(unit.kind)
		{
		default:
			break;

		case 10:
			unit.moveSpeed = 100;
			unit.maxHealth = 100;
			unit.health = 100;
			unit.sprite = unitSprites[0];
			unit.cooldown = 60;
			unit.price = 10;
			unit.armor = 1;
			unit.range = 60;
			break;

		case 11:
			unit.moveSpeed = 100;
			unit.maxHealth = 75;
			unit.health = 75;
			unit.sprite = unitSprites[0];
			unit.cooldown = 60;
			unit.price = 15;
			unit.armor = 6;
			unit.range = 70;
			break;

		case 12:
			unit.moveSpeed = 100;
			unit.maxHealth = 125;
			unit.health = 125;
			unit.sprite = unitSprites[2];
			unit.cooldown = 60;
			unit.price = 10;
			unit.armor = 6;
			unit.range = 60;
			break;

		case 13:
			unit.moveSpeed = 71;
			unit.maxHealth = 300;
			unit.health = 300;
			unit.sprite = unitSprites[3];
			unit.price = 12;
			unit.armor = 8;
			unit.range = 75;
			break;

		case 15:
			unit.moveSpeed = 71;
			unit.maxHealth = 500;
			unit.health = 500;
			unit.sprite = unitSprites[4];
			unit.secondarySprite = unitSprites[5];
			unit.price = 15;
			unit.armor = 10;
			unit.range = 60;
			break;

		case 16:
			unit.moveSpeed = 125;
			unit.maxHealth = 700;
			unit.health = 700;
			unit.sprite = unitSprites[6];
			unit.secondarySprite = unitSprites[7];
			unit.price = 20;
			unit.armor = 12;
			unit.range = 50;
			break;

		case 20:
			unit.moveSpeed = 100;
			unit.maxHealth = 100;
			unit.health = 100;
			unit.sprite = unitSprites[10];
			unit.cooldown = 60;
			unit.price = 10;
			unit.armor = 0;
			unit.range = 60;
			break;

		case 21:
			unit.cooldown = 60;
			unit.moveSpeed = 100;
			unit.maxHealth = 75;
			unit.health = 75;
			unit.sprite = unitSprites[11];
			unit.price = 15;
			unit.armor = 5;
			unit.range = 70;
			break;

		case 22:
			unit.moveSpeed = 100;
			unit.maxHealth = 100;
			unit.health = 100;
			unit.sprite = unitSprites[12];
			unit.cooldown = 60;
			unit.price = 15;
			unit.armor = 0;
			unit.range = 80;
			break;

		case 23:
			unit.moveSpeed = 71;
			unit.maxHealth = 500;
			unit.health = 500;
			unit.sprite = unitSprites[4];
			unit.secondarySprite = unitSprites[5];
			unit.price = 16;
			unit.armor = 10;
			unit.range = 60;
			// Kind 23 is the only one given an ability here.
			unit.ability = 1;
			unit.abilityLevel = 1;
			break;

		case 24:
			unit.moveSpeed = 71;
			unit.maxHealth = 200;
			unit.health = 200;
			unit.sprite = unitSprites[14];
			unit.price = 13;
			unit.armor = 8;
			unit.range = 75;
			break;
		}
	}

	// Appends the actor and bubbles it down so the list stays sorted by priority.
	public static void addActor(Actor actor)
	{
		actors[actorCount++] = actor;
		for(int i = actorCount - 1; i > 0; i--)
		{
			// A null slot ahead is swapped past as well, so the new actor moves in front of
			// removed slots.
			if(actors[i - 1] != null && actors[i].priority >= actors[i - 1].priority)
			{
				break;
			}
			Actor swapped = actors[i];
			actors[i] = actors[i - 1];
			actors[i - 1] = swapped;
		}

	}

	/**
	 * Nulls the actor's slot and marks the list; updateGame compacts it on its next run.
	 */
	public static void removeActor(Actor actor)
	{
		for(int i = 0; i < actorCount; i++)
		{
			if(actors[i] == actor)
			{
				actors[i] = null;
				break;
			}
		}

		actorsRemoved = true;
	}

	/**
	 * Stores the music setting, enables sound when positive, and plays the tune for the context:
	 * 42 for a paused base, 41 for a paused battle, 43 elsewhere; then waits 500 ms.
	 */
	private static void setSoundVolume(int volume)
	{
		musicEnabled = volume;
		SoundManager.setEnabled(volume > 0);
		SoundManager.enableLooping(-1);
		if(screenState == STATE_PAUSE)
		{
			if(mode == 1)
			{
				SoundManager.play(42);
			} else
			{
				SoundManager.play(41);
			}
		} else
		{
			SoundManager.play(43);
		}
		try
		{
			Thread.sleep(500L);
		}
		catch(Exception exception) { }
	}

	// on the sound prompt: nothing plays until the player has answered it
	private static void stopSoundForPrompt()
	{
		SoundManager.stop();
	}

	/**
	 * Menu background image, which is null while a level is loaded since loading step 1 drops it.
	 */
	static Image getMenuBackground()
	{
		return backgroundImage;
	}

	/**
	 * Clears the whole screen to black for any layer.
	 */
	static void drawBaseLayer(Graphics graphics, int layer)
	{
		fillScreen(graphics, 0);
	}
}
