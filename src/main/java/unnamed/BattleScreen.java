package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
	private static int backgroundAlpha = -1;
	private static int backgroundColor = 0;
	private static int screenState = 1;
	private static int menuState = 1;
	private static int state2 = -1;
	private static int selectionMode = 0;
	private static int buttonValue = 0;
	static int mode = 1;
	static int phase = 1;
	static Random random = new Random(System.currentTimeMillis());
	private static Image image12;
	private static Image image13;
	private static Dialog currentPanel;
	private static Image cursorImage;
	private static Dialog image6;
	private static Dialog image7;
	public static Unit[][] cellGrid = new Unit[3][];
	public static int unitIndex = 0;
	public static int lives = 0;
	public static int difficulty = 1;
	public static int builtMask = 1;
	public static int disabledMask = 0;
	public static int coins = 0;
	private static int initialCount;
	public static com.ea.sdk.Text font = com.ea.sdk.Text.create("", 1);
	private static Dialog[] imageArray1;
	private Dialog currentScreen;
	private static Dialog cursorSprite;
	public static Dialog activeScreen2;
	static boolean paused = false;
	private static boolean blinkFlag = false;
	static boolean bool2 = false;
	private static com.ea.sdk.Storage recordStore;
	private static int musicEnabled;
	public static boolean musicOn = true;
	static boolean dirty = false;
	private static boolean active = true;
	private static boolean bool7 = false;
	private static int pressedKeys;
	private static final com.ea.sdk.EventListener defaultListener = new DefaultListener();
	private int tapCount;
	private long lastTapTime;
	public static MenuPanel currentDialog;
	private int cursorX;
	private int cursorY;
	private int dialogOffset;
	static Object lock;
	static Object dataHolder;
	
	private static Image backImage;
	private static Image backgroundImage2;
	private static Cursor activeScreen;
	private static Cursor introScript;
	private static Cursor loopScript;
	private static Cursor menuB;
	private static Cursor exitScript;
	private static Cursor helpScript;
	private static Cursor menuD;
	private static Cursor bonusScript;
	private static Cursor deathScript;
	private static Cursor menuSprite10;
	private static Cursor loseScript;
	private static Cursor menuSprite12;
	private static Cursor menuE;
	private static Cursor endScript;
	private static Cursor menuF;
	private static int homeX;
	private static int homeY;
	private static int destX;
	private static int destY;
	private static int dragOriginX;
	private static int dragOriginY;
	private static int effectFrame = 0;
	static int currentLevel = 0;
	static int subLevel = 0;
	private static boolean hintShown = false;
	private static int lastResult = -1;
	private static byte[] attackNodes;
	private static int bufferPos = 0;
	static byte hitCount;
	static long lastUpdateTime = 0L;
	private static int missCount = 0;
	private static int comboCount = 0;
	private static int sparkleDelay = 0;
	private static int flashCount = 0;
	private static long deadline;
	static int cameraX;
	static int cameraY;
	public static int dirtyFlags;
	private static int lastMoney;
	private static int lastStatus;
	static int costAccumulator = 0;
	private static int jumpCount = 0;
	private int effectAnim = 1;
	private int pauseTimer = 0;
	public static int bonus = 0;
	private static byte difficulty2;
	public static int budget = 10000;
	public static byte[] commandIds = { 1, 2, 3, 4 };
	private static int actionCount = 0;
	private static int bonusB = 0;
	public static int actionIndex = 0;
	private static int visibleCommands = 0;
	private static int listX = 0;
	private static int listY = 0;
	private static int listOffset = 0;
	public static Tile[] tiles;
	public static int cursorCol = 0;
	public static int cursorRow = 0;
	public static int targetCol;
	public static int targetRow;
	private static Dialog menuA;
	private static Dialog frameSprite;
	private static Dialog itemSprite;
	private static boolean busy = false;
	private static byte attackStep = -1;
	private static short comboTimer = 0;
	private static short actionCode = 0;
	private static short baseX = 0;
	private static short baseY = 0;
	private int arcStart = 0;
	private int arcSweep = 0;
	private static short[] layoutA = new short[4];
	static short[] layoutB = new short[4];
	private static short[] altPanelRect = new short[4];
	private static int animStep = 0;
	private static int cellB = 0;
	private static int cellC = 0;
	private static int cellD = 0;
	private static int cellE = 0;
	private static int cellF = 0;
	private static int cellG = 0;
	private static int cellH = 0;
	private static int cellI = 0;
	private static Image bgImageA = null;
	private static Image bgImageB = null;
	private static int introStep = -1;
	private static long introStartTime = 0L;
	private static int clickX;
	private static int bottomMessageId;
	static int[] cellCounts = new int[3];
	static boolean effectsActive = false;
	static int pointerStartX;
	static int pointerStartY;
	static int pointerEndX;
	static int pointerEndY;
	static int pendingIndex = 0;
	static com.ea.sdk.Text pointerPoint;
	static int pointerState = 0;
	private static Effect[] effects2 = new Effect[10];
	private static int[] effectX = new int[10];
	private static int[] effectY = new int[10];
	private static int effectCount = 0;
	static short[] tileTypesA;
	static short[] tileTypesB;
	static short[] tileTypesC;
	static byte[][] rawData;
	private static byte cursorStateA = 0;
	static byte cursorStateB = 0;
	private static byte cellFlag = 0;
	static byte selectionFlag;
	public static long totalTime = 0L;
	static long bestTime = 0L;
	static int bestLap = 0;
	private static byte gameMode = 0;
	static int bonusStart = 0;
	static int bonusEnd = 0;
	static int fadeRate = 50;
	static int counterA;
	static int counterB;
	static int isSecondRound;
	private static int SUBSTEPS_COUNT;
	static int counterD;
	static int counterE;
	private static int flashTime;
	private static boolean endShown = false;
	private static int fadeStep = 0;
	private static int fadeTimer = 0;
	static Unit focusGroup;
	static short angle;
	static short heroY;
	private static long elapsedMillis;
	public static boolean bonusActive = false;
	public static long bonusElapsed;
	public static long bonusLimit;
	public static int bestScore;
	public static short ammoPrimary;
	public static short ammoSecondary;
	public static short ammoSpecial;
	static int queueLength;
	static int activeSlot;
	static MenuPanel[] effects = new MenuPanel[7];
	static int[] effectTimers = new int[7];
	private static Actor[] actors;
	private static int actorCount = 0;
	private static boolean eventsDirty = false;
	private byte[] menuOrder = { 1, 2, 3, 4, 5, 6, 8, 7, 9 };
	private static byte[] defaultOptions = { 19, 20, 22 };
	private static byte[] commandsA = { 18, 17, 27, 26 };
	private static byte[] animationFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29 };
	private static short[] pointsTable = { 0, 1, 2, 4, 1, 18, 18, 64, 64, 128, 4, 68, 260, 32, 48, 96, 288, 128, 384, 0, 0, 256,
			0, 0, 0, 0, 0, 512, 0, 0 };
	private static short[] costs = { 1000, 300, 400, 500, 500, 600, 600, 700, 1000, 1000, 100, 200, 300, 250, 500, 1000,
			1250, 750, 1200, 0, 0, 0, 0, 2500, 2500, 2500, 0, 0, 0, 0 };
	private static short[] keyCodeMap = { 61, 62, 63, 64, 65, 66, 67, 71, 69, 70, 95, 96, 97, 98, 99, 100, 101, 102, 103, 85, 86,
			-1, 87, 90, 88, 89, 9, -1, -1, 247 };
	private static byte[] groupWeights = { 4, 4, 4 };
	static final byte[] speedTable = { 0, 0, 0, 0, 20, 20, 30, -5, 50, 50, 60, -10 };
	static final byte[] levelThresholds = { 0, 5, 25 };
	private static int[] colorTable = { 61, 62, 63, 64, 65, 66, 67, 71, 72, 70 };
	private static int[] bufferInts = new int[10];
	private static byte[] bufferBytes = new byte[10];
	private static short[] bufferShortsA = new short[10];
	private static short[] bufferShortsB = new short[10];
	private static short[] bufferShortsC = new short[10];
	private static int[] keyMasks = { 1024, 256, 1024, 65536 };
	private static byte keyIndex = 0;

	public final void releaseKeys(int mask)
	{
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
						tapCount = 0;
						return;
					default:
						return;
				}
			default:
				return;
		}
	}
}
