package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import unnamed.BitmapFont;
import unnamed.ResourceManager;
import unnamed.ShapeSet;
import unnamed.SoundPlayer;
import unnamed.SpriteTable;

/**
 * The game's canvas. Owns the resources, runs the loop (a Timer with a
 * RepaintTask), turns key events into the masks the scenes test, switches
 * scenes with a fade, and draws the text and bars the scenes share.
 *
 * <p>Key mask: bit d for keypad digit d, 10 '*', 11 '#', 12 fire, 13 up,
 * 14 down, 15 left, 16 right, 19 the clear (back) key.
 */
public final class GameContext extends Canvas
{
	/** Glyph order of the bitmap fonts: a text byte is the index of its character here. */
	private static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz .,:;!?'\"-+/()%&*#=<>_@|";

	/** Glyph that ends a line in a laid-out text. */
	private static final byte NEWLINE = (byte) GLYPHS.indexOf('|');

	/** The space glyph, where a laid-out line may break. */
	private static final byte SPACE = (byte) GLYPHS.indexOf(' ');

	/**
	 * Fade states: FADE_OUT darkens to black and holds at FADE_DONE until a new screen calls
	 * refresh(). FADE_IN then lightens back to FADE_NONE.
	 */
	private static final int FADE_NONE = 0, FADE_OUT = 1, FADE_DONE = 2, FADE_IN = 3;
	/**
	 * Fade length in ms of frame time. tick() adds the clamped dt, so one stalled frame advances a
	 * fade by at most 200 ms.
	 */
	private static final int FADE_TIME = 300;

	/**
	 * Set once by init(); getInstance() returns null before that.
	 */
	private static GameContext instance;

	MOHApp app;

	private boolean running;
	/**
	 * Set through setFramePending and cleared only at the end of paint().
	 */
	private boolean framePending;
	private boolean suspended;
	private Timer timer;
	private long lastTime;

	private ResourceManager resources;
	private ShapeSet shapes;
	private SoundPlayer sound;
	private SpriteTable sprites;
	private BitmapFont[] fonts;
	private String[] strings;
	private Random random;

	private Scene[] scenes;
	Scene scene;
	private int nextScene = -1;

	/** Number of (image, mask) pairs in ResourceIndex.entries. */
	int totalItems;

	/** State bits the scenes set while they run (MenuScene 0x1000000, MenuScreen 0x2000000); no surviving code reads them. */
	private int flags;

	/**
	 * Bits of the keys held, laid out as in the class comment; a bit stays set until its key is
	 * released or cleared.
	 */
	private int keys;
	/**
	 * Label id of the soft key pressed since the last frame; tick() hands it to the scene once and
	 * then clears it.
	 */
	private int softKey;
	int leftKey;
	int rightKey;

	/** Raw code of the last key pressed. */
	static int lastKeyCode;

	private int fadeState = FADE_NONE;
	private int fadeTime;
	private int[] fadeRow;

	/**
	 * Starts empty, so drawing the laid-out lines before any setMessage draws nothing.
	 */
	private byte[][] lines = new byte[0][];
	private int lineCount;

	/** State MenuScreen enters with; -1 for its main menu. */
	int menuState = -1;

	/** The mission being played, the highest one unlocked, and each mission's best stats. */
	private int level;
	private int maxLevel;
	/**
	 * One slot per mission. The length of 8 sets the mission count for recordStats and for the
	 * saved record's layout.
	 */
	private int[] levelValues = new int[8];
	private int[] levelCounts = new int[8];
	private int[] levelTotals = {-1, -1, -1, -1, -1, -1, -1, -1};
	private int[] levelScores = new int[8];

	/** The mission last won. */
	private int lastLevel;

	/** The record store that keeps the progress. */
	private static final String STORE = "moh";

	/** True once progress has been saved (or read back). */
	private boolean saved;

	/**
	 * Private: the one instance is made by init().
	 */
	private GameContext(MOHApp app)
	{
		this.app = app;
	}

	static void init(MOHApp app)
	{
		instance = new GameContext(app);
	}

	public static GameContext getInstance()
	{
		return instance;
	}

	// ------------------------------------------------------------------
	// Lifecycle and loop
	// ------------------------------------------------------------------

	/** Loads what every scene shares and creates the scenes. */
	final void initGame()
	{
		resources = new ResourceManager();
		shapes = new ShapeSet();
		shapes.loadPalette(resources);
		shapes.loadRegions(resources);
		shapes.loadData(resources);
		sound = new SoundPlayer(resources);
		sprites = new SpriteTable();
		fonts = new BitmapFont[4];
		for (int i = 0; i < 4; i++)
		{
			// The four fonts come from resources 12, 14, 16 and 18.
			fonts[i] = BitmapFont.load(resources, 12 + (i << 1), 1);
		}
		// A read error keeps the strings read up to it.
		strings = loadStrings(3);
		// Runs after the SoundPlayer exists, since the saved record holds the sound setting.
		loadProgress();
		random = new Random();
		// The entries come in (image, mask) pairs, hence the halving: 40 entries make 20 items.
		totalItems = unnamed.ResourceIndex.entries.length >> 1;
		// The order fixes the ids: changeScene(0) is MenuScreen, 1 is BattleScreen and 2 is
		// MenuScene.
		scenes = new Scene[] {new MenuScreen(this), new BattleScreen(this, shapes), new MenuScene(this)};
	}

	/** Starts the loop on the first scene. */
	final void startGame()
	{
		running = true;
		lastTime = System.currentTimeMillis();
		// The game opens on scenes[2], the MenuScene.
		scene = scenes[2];
		scene.enter();
		timer = new Timer();
		// RepaintTask runs every 40 ms from now on, until destroyGame cancels the timer.
		timer.schedule(new RepaintTask(this), 0, 40);
	}

	final boolean needsResume()
	{
		return suspended;
	}

	final void resumeGame()
	{
		suspended = false;
		// Restarts the clock, so the time spent paused is not counted as the first frame's dt.
		lastTime = System.currentTimeMillis();
		repaint();
	}

	final void pauseGame()
	{
		suspended = true;
		sound.stopCurrent();
		if (scene != null)
		{
			scene.onSuspend();
		}
	}

	final void destroyGame()
	{
		running = false;
		if (timer != null)
		{
			timer.cancel();
		}
		// Releases one player per sound resource id.
		for (int i = 0; i < unnamed.SoundData.resourceIds.length; i++)
		{
			sound.releasePlayer(i);
		}
	}

	static boolean isRunning(GameContext c)
	{
		return c.running;
	}

	static boolean isFramePending(GameContext c)
	{
		return c.framePending;
	}

	static void setFramePending(GameContext c, boolean pending)
	{
		c.framePending = pending;
	}

	static boolean isSuspended(GameContext c)
	{
		return c.suspended;
	}

	/** One frame: scene switch, fade, keys, then the scene's update. */
	final void tick()
	{
		long now = System.currentTimeMillis();
		int dt = (int) (now - lastTime);
		lastTime = now;
		// Clamps a stall: a 1000 ms gap counts as 200 ms, so actors and fades never jump further
		// than that.
		if (dt > 200)
		{
			dt = 200;
		}
		if (showInfo)
		{
			// Slow motion: a 40 ms frame counts as 10 ms.
			dt >>= 2;
		}
		// A requested switch happens at the start of a frame. The old scene gets onLeave before
		// the new one gets enter.
		if (nextScene != -1)
		{
			scene.onLeave();
			scene = scenes[nextScene];
			nextScene = -1;
			scene.enter();
		}
		if (fadeState == FADE_OUT || fadeState == FADE_IN)
		{
			fadeTime += dt;
			if (fadeTime >= FADE_TIME)
			{
				// A fade-out stays black in FADE_DONE; a fade-in ends with no overlay.
				fadeState = (fadeState == FADE_OUT) ? FADE_DONE : FADE_NONE;
			}
		}
		// Read and cleared first, so a soft key press reaches onKey once. Held keys stay in keys.
		int key = softKey;
		softKey = 0;
		scene.onKey(keys, key);
		scene.update(dt);
	}

	protected final void paint(Graphics g)
	{
		if (scene != null && scene.isEntered())
		{
			scene.paint(g);
		}
		else
		{
			g.setColor(clearColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (fadeState != FADE_NONE)
		{
			// Alpha follows the elapsed time: 150 ms of 300 gives 128. FADE_DONE always draws
			// fully black.
			int a = (fadeTime << 8) / FADE_TIME;
			if (a > 255 || fadeState == FADE_DONE)
			{
				a = 255;
			}
			if (fadeState == FADE_IN)
			{
				// A fade-in runs the alpha backwards, from 255 down to 0.
				a = 255 - a;
			}
			if (fadeRow == null)
			{
				// Allocated once at the screen width of the first fade, and reused after that.
				fadeRow = new int[getWidth()];
			}
			for (int i = 0; i < fadeRow.length; i++)
			{
				fadeRow[i] = a << 24;
			}
			// Resets the clip, so a clip left by the scene does not cut the overlay short.
			g.setClip(0, 0, getWidth(), getHeight());
			for (int y = 0; y < getHeight(); y++)
			{
				// The same black ARGB row is blended over every screen line, since processAlpha is
				// true.
				g.drawRGB(fadeRow, 0, 0, 0, y, fadeRow.length, 1, true);
			}
		}
		framePending = false;
	}

	// ------------------------------------------------------------------
	// Scenes, fades, flags
	// ------------------------------------------------------------------

	/** Switches to scene {@code id} (0 menu, 1 mission) at the next frame. */
	final void changeScene(int id)
	{
		// Only recorded here; tick() makes the switch at the next frame.
		nextScene = id;
	}

	/** Ends the game: the loop then destroys the MIDlet. */
	final void closeScene()
	{
		running = false;
	}

	/** A new screen: fades it in, unless a fade-out is still under way; keys held before do not carry over. */
	final void refresh()
	{
		// A fade-out still running is left to reach black; otherwise the new screen fades in from
		// black.
		if (fadeState != FADE_OUT)
		{
			fadeState = FADE_IN;
			fadeTime = 0;
		}
		resetKeys();
	}

	final void startFadeOut()
	{
		fadeState = FADE_OUT;
		fadeTime = 0;
	}

	/** True once a fade-out has ended and the screen is black. */
	final boolean isFadeDone()
	{
		return fadeState == FADE_DONE;
	}

	/** True while the screen fades; the scenes ignore keys then. */
	final boolean isBusy()
	{
		return fadeState == FADE_OUT || fadeState == FADE_IN;
	}

	/** Asks for a repaint of the given screen area. */
	final void setViewport(int x, int y, int w, int h)
	{
		repaint(x, y, w, h);
	}

	final void setFlags(int bits)
	{
		flags |= bits;
	}

	final void clearFlags(int bits)
	{
		flags &= ~bits;
	}

	// ------------------------------------------------------------------
	// Input
	// ------------------------------------------------------------------

	protected final void keyPressed(int keyCode)
	{
		lastKeyCode = keyCode;
		// -6 and -7 are taken as the left and right soft keys. They report the label id of that
		// key, not a bit.
		if (keyCode == -6)
		{
			softKey = leftKey;
		}
		else if (keyCode == -7)
		{
			softKey = rightKey;
		}
		keys |= keyBit(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		keys &= ~keyBit(keyCode);
	}

	private int keyBit(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			// KEY_NUM0 is the code of '0', so '5' gives bit 5.
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR)
		{
			return 1 << 10;
		}
		if (keyCode == KEY_POUND)
		{
			return 1 << 11;
		}
		if (keyCode == -8)
		{
			return 1 << 19;
		}
		// Tested before getGameAction, so the soft keys can never set a direction or fire bit.
		if (keyCode == -6 || keyCode == -7)
		{
			return 0;
		}
		switch (getGameAction(keyCode))
		{
		case FIRE:
			return 1 << 12;
		case UP:
			return 1 << 13;
		case DOWN:
			return 1 << 14;
		case LEFT:
			return 1 << 15;
		case RIGHT:
			return 1 << 16;
		}
		return 0;
	}

	/** Drops the given held keys until they are pressed again. */
	final void clearKeys(int mask)
	{
		keys &= ~mask;
	}

	/** Forgets the keys held and pressed, and the last raw key code. */
	final void resetKeys()
	{
		keys = 0;
		softKey = 0;
		lastKeyCode = 0;
	}

	/** Labels (text ids, 0 for none) of the left and right soft keys. */
	final void setSoftKeys(int left, int right)
	{
		leftKey = left;
		rightKey = right;
	}

	/** A short key click, when sound is on. */
	final void playClick()
	{
		if (sound.isEnabled())
		{
			try
			{
				// MIDP tone: note 84, 30 ms, volume 60. A device without tones throws, and the
				// click is skipped.
				Manager.playTone(84, 30, 60);
			}
			catch (Exception e)
			{
			}
		}
	}

	// ------------------------------------------------------------------
	// Resources
	// ------------------------------------------------------------------

	public final ResourceManager getResources()
	{
		return resources;
	}

	final ShapeSet getShapes()
	{
		return shapes;
	}

	final SoundPlayer getSound()
	{
		return sound;
	}

	final SpriteTable getSprites()
	{
		return sprites;
	}

	final BitmapFont getFont(int id)
	{
		return fonts[id];
	}

	final int getLevel()
	{
		return level;
	}

	final void setLevel(int l)
	{
		level = l;
	}

	/** The highest mission unlocked. */
	final int getMaxLevel()
	{
		return maxLevel;
	}

	/** Each mission's best value (accuracy). */
	final int[] getLevelValues()
	{
		return levelValues;
	}

	/** Each mission's count (kills) of its best run. */
	final int[] getLevelCounts()
	{
		return levelCounts;
	}

	/** Each mission's total (enemies); -1 while it has none. */
	final int[] getLevelTotals()
	{
		return levelTotals;
	}

	/** The game was played before but no mission has been won yet: the start skips its prompts, the sound as saved. */
	final boolean isFirstRun()
	{
		return saved && maxLevel == 0;
	}

	/** Progress has been saved: the start asks before going on with it. */
	final boolean hasSave()
	{
		return saved && maxLevel > 0;
	}

	/** The mission last won, where mission select's marker starts. */
	final int getCurrentLevel()
	{
		return lastLevel;
	}

	// ------------------------------------------------------------------
	// Text
	// ------------------------------------------------------------------

	/** Reads a text resource, one string a line, each turned into glyphs. */
	private String[] loadStrings(int id)
	{
		Vector v = new Vector();
		try
		{
			InputStream in = resources.openResource(id);
			StringBuffer line = new StringBuffer();
			int c;
			// One byte is one char; '\r' is dropped and '\n' ends a string. A last line with no
			// '\n' is not kept.
			while ((c = in.read()) != -1)
			{
				if (c == '\n')
				{
					// Glyph indices stay below 128, which lets getBytes() in drawLabel and
					// setMessage give the same bytes back.
					v.addElement(new String(toBytes(line.toString())));
					line.setLength(0);
				}
				else if (c != '\r')
				{
					line.append((char) c);
				}
			}
			in.close();
		}
		catch (Exception e)
		{
		}
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	/** The string {@code id}, as glyphs. */
	final String getString(int id)
	{
		return strings[id];
	}

	/** A number as glyph bytes. */
	static byte[] numberText(int n)
	{
		return toBytes(Integer.toString(n));
	}

	/** Draws glyph strings one after another as one line; the anchor applies to the whole line. */
	static void drawParts(Graphics g, byte[][] parts, BitmapFont font, int x, int y, int anchor)
	{
		int w = 0;
		for (int i = 0; i < parts.length; i++)
		{
			// Each part counts its width plus one spacing; this total places the whole line for
			// right and centre anchors.
			w += font.bytesWidth(parts[i], 0, parts[i].length) + font.getSpacing();
		}
		// 8 is RIGHT and 1 is HCENTER. They move x once for the whole line, and each part is then
		// drawn keeping only VCENTER (2) or BOTTOM (0x20).
		if ((anchor & 8) != 0)
		{
			x -= w;
		}
		else if ((anchor & 1) != 0)
		{
			x -= w >> 1;
		}
		for (int i = 0; i < parts.length; i++)
		{
			font.drawText(g, parts[i], 0, parts[i].length, x, y, anchor & (2 | 0x20));
			x += font.bytesWidth(parts[i], 0, parts[i].length) + font.getSpacing();
		}
	}

	/** Turns text into glyph bytes; an unknown character becomes a space. */
	static byte[] toBytes(String s)
	{
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
		{
			int g = GLYPHS.indexOf(s.charAt(i));
			// A character missing from GLYPHS, such as an accented letter, is drawn as a space.
			b[i] = (g < 0) ? SPACE : (byte) g;
		}
		return b;
	}

	final int getCenterX()
	{
		return getWidth() >> 1;
	}

	final int getCenterY()
	{
		return getHeight() >> 1;
	}

	/** Draws string {@code id}. */
	final void drawLabel(Graphics g, int id, BitmapFont font, int x, int y, int anchor)
	{
		byte[] b = strings[id].getBytes();
		font.drawText(g, b, 0, b.length, x, y, anchor);
	}

	/** Lays string {@code id} out into lines no wider than {@code width}. */
	final void setMessage(int id, BitmapFont font, int width)
	{
		byte[] text = strings[id].getBytes();
		Vector v = new Vector();
		int start = 0;
		while (start < text.length)
		{
			int end = start;
			int fit = -1;
			while (end < text.length && text[end] != NEWLINE)
			{
				// Remembers the last space where the text before it still fits.
				if (text[end] == SPACE && font.bytesWidth(text, start, end - start) <= width)
				{
					fit = end;
				}
				end++;
			}
			// Breaks at that space only when the whole line is too wide. A line with no fitting
			// space stays whole, even if it is too wide.
			if (font.bytesWidth(text, start, end - start) > width && fit > start)
			{
				end = fit;
			}
			byte[] line = new byte[end - start];
			System.arraycopy(text, start, line, 0, line.length);
			v.addElement(line);
			// Skips the space or NEWLINE that ended the line. Two NEWLINEs in a row give an empty
			// line.
			start = end + 1;
		}
		lines = new byte[v.size()][];
		v.copyInto(lines);
		lineCount = lines.length;
	}

	/** Draws the laid-out lines. */
	final void drawMeter(Graphics g, BitmapFont font, int lineHeight, int x, int y, int anchor)
	{
		drawLineRange(g, font, lineHeight, x, y, anchor, 0, lineCount);
	}

	/** Draws {@code count} laid-out lines from {@code first}; VCENTER centres the block on {@code y}. */
	final void drawLineRange(Graphics g, BitmapFont font, int lineHeight, int x, int y, int anchor, int first, int count)
	{
		// Trims count to the lines left; first itself is not checked.
		if (first + count > lineCount)
		{
			count = lineCount - first;
		}
		if ((anchor & 2) != 0)
		{
			// VCENTER: three lines of 10 px move the first line up by 15.
			y -= (count * lineHeight) >> 1;
		}
		for (int i = 0; i < count; i++)
		{
			byte[] b = lines[first + i];
			font.drawText(g, b, 0, b.length, x, y + i * lineHeight, anchor & ~2);
		}
	}

	final int getLineCount()
	{
		return lineCount;
	}

	/** Opens the text view on help page {@code page} (strings 200 on). */
	final void loadText(int page)
	{
		// Leaves 14 px each side. The left soft key shows label 3, which handleTextKeys takes as
		// back.
		setMessage(200 + page, fonts[3], getWidth() - 28);
		scrollPos = 0;
		setSoftKeys(3, 0);
	}

	/** Lays the paged info text (help page 2) out for MenuScreen's info pages. */
	final void loadInfoText()
	{
		setMessage(202, fonts[3], getWidth() - 36);
	}

	/** Lines the text view shows at once. */
	private int textRows()
	{
		// Rows of 10 px below header shape 374, less the 18 px bar and a 16 px margin. A 320 px
		// screen with a 60 px header gives 22 rows.
		return (getHeight() - shapes.getHeight(374, 0) - 18 - 16) / 10;
	}

	/** Draws the text view below the header. */
	final void drawText(Graphics g)
	{
		int top = shapes.getHeight(374, 0) + 8;
		drawLineRange(g, fonts[3], 10, 14, top, 0, scrollPos, textRows());
		// Arrow frame 0 when there are more lines that way, frame 1 when there are none.
		shapes.drawFrame(g, 362, scrollPos > 0 ? 0 : 1, getWidth() - 8, top + 4);
		shapes.drawFrame(g, 363, scrollPos + textRows() < lineCount ? 0 : 1, getWidth() - 8, getHeight() - 30);
		drawOverlay(g);
	}

	/** Up and down scroll the text view; back closes it. */
	final void handleTextKeys(int mask, int key)
	{
		// 0x80000 is bit 19, the clear key; key 3 is the left soft key labelled 3.
		if ((mask & 0x80000) != 0 || key == 3)
		{
			clearKeys(0x80000);
			playClick();
			scrollPos = -1;
			return;
		}
		// 0x2004 is up (bit 13) or keypad 2. Clearing the bits makes one step per press, not per
		// frame.
		if ((mask & 0x2004) != 0)
		{
			clearKeys(0x2004);
			if (scrollPos > 0)
			{
				scrollPos--;
			}
		}
		// 0x4100 is down (bit 14) or keypad 8.
		if ((mask & 0x4100) != 0)
		{
			clearKeys(0x4100);
			if (scrollPos + textRows() < lineCount)
			{
				scrollPos++;
			}
		}
	}

	/** The text view's first line shown, -1 once it is closed. */
	final int selectedItem()
	{
		return scrollPos;
	}

	// ------------------------------------------------------------------
	// Bars
	// ------------------------------------------------------------------

	/** The title bar along the top of the screen. */
	final void drawFrame(Graphics g)
	{
		g.setColor(0x202018);
		g.fillRect(0, 0, getWidth(), 18);
		g.setColor(0x803533);
		g.drawLine(0, 17, getWidth(), 17);
	}

	/** A dark band {@code h} high at {@code y} behind the header picture. */
	final void drawHeader(Graphics g, int h, int y)
	{
		g.setColor(0x202018);
		g.fillRect(0, y, getWidth(), h);
	}

	/** A framed box {@code w} x {@code h} centred across the screen at {@code y}, titled with string {@code id}. */
	final void drawTextBox(Graphics g, int id, int y, int w, int h)
	{
		int x = (getWidth() - w) >> 1;
		g.setColor(0x131211);
		g.fillRect(x, y, w, h);
		shapes.applyColor(g, 4);
		g.drawRect(x, y, w - 1, h - 1);
		drawLabel(g, id, fonts[2], getCenterX(), y + 8, 1 | 2);
	}

	/** A list of strings from {@code y}, one row each, the selected one highlighted. */
	final void drawMenu(Graphics g, int y, short[] items, int selected, int first, int count)
	{
		for (int i = first; i < first + count && i < items.length; i++)
		{
			if (i == selected)
			{
				shapes.applyColor(g, 7);
				// The highlight is 140 px wide, centred; rows are 18 px apart.
				g.fillRect(getCenterX() - 70, y - 1, 140, 15);
				shapes.applyColor(g, 9);
				g.drawRect(getCenterX() - 70, y - 1, 139, 14);
			}
			drawLabel(g, items[i], fonts[2], getCenterX(), y + 6, 1 | 2);
			y += 18;
		}
	}

	/** The soft-key bar along the bottom, with the two labels. */
	final void drawOverlay(Graphics g)
	{
		int y = getHeight() - 18;
		g.setColor(0x202018);
		g.fillRect(0, y, getWidth(), 18);
		g.setColor(0x803533);
		g.drawLine(0, y, getWidth(), y);
		if (leftKey != 0)
		{
			drawLabel(g, leftKey, fonts[2], 3, y + 9, 2);
		}
		if (rightKey != 0)
		{
			drawLabel(g, rightKey, fonts[2], getWidth() - 3, y + 9, 8 | 2);
		}
	}

	// ---- called by the mission (BattleScreen and its actors) ----

	/** Cheat 3: the player takes no damage. */
	boolean invincible;

	/** Cheat 9: slow motion, the game runs at a quarter of its speed. */
	boolean showInfo;

	/** First line shown by the text view, -1 while it is closed. */
	static int scrollPos = -1;

	/** Colour the canvas shows while no scene is drawn. */
	private int clearColor;

	/** The six weapon slots, made on first use from WEAPONS. */
	private Scroller[] weapons;

	/**
	 * Per slot (0 rifle, 1 shotgun, 2 scoped rifle, 3 auto rifle, 4 grenades, 5 airdrop):
	 * type, clip, reserve, reload ms, shot delay ms, -1 for one shot a press, 2 if dropped
	 * when empty, aim range, damage, damage lost a pixel of distance, -1 unless the shots spread,
	 * 1 if the clip refills without reserve, 1 if a shot hits the whole aim cone.
	 */
	private static final short[][] WEAPONS = {
		{0, 8, 0, 1500, 350, -1, 0, 8, 150, 1, -1, 1, 0},
		{1, 6, 24, 2000, 800, -1, 2, 24, 200, 2, -1, 0, 1},
		{2, 5, 15, 2500, 1200, -1, 2, 4, 400, 1, -1, 0, 0},
		{3, 30, 90, 200, 100, 0, 2, 12, 60, 1, 0, 0, 0},
		{4, 5, 0, 0, 800, -1, 0, -1, 0, 0, -1, 0, 0},
		{5, 0, 0, 0, 1000, -1, 0, -1, 0, 0, -1, 0, 0}
	};

	final Scroller getWeapon(int slot)
	{
		if (weapons == null)
		{
			// Built once. Later calls return the same Scroller for a slot, so changes made to it
			// carry over.
			weapons = new Scroller[WEAPONS.length];
			for (int i = 0; i < weapons.length; i++)
			{
				short[] w = WEAPONS[i];
				Scroller s = new Scroller();
				s.type = w[0];
				s.clipSize = w[1];
				s.maxReserve = w[2];
				s.reloadTime = w[3];
				s.shotDelay = w[4];
				s.fireMode = w[5];
				s.dropMode = w[6];
				s.range = w[7];
				s.power = w[8];
				s.damageFalloff = w[9];
				s.spread = w[10];
				s.unlimitedAmmo = w[11] != 0;
				s.hitsWholeCone = w[12] != 0;
				weapons[i] = s;
			}
		}
		return weapons[slot];
	}

	/** A random number from lo to hi, both included. */
	final int randomInt(int lo, int hi)
	{
		// hi must be at least lo, or Random.nextInt throws; randomInt(3, 5) gives 3, 4 or 5.
		return lo + random.nextInt(hi - lo + 1);
	}

	final Random getRandom()
	{
		return random;
	}

	final void vibrate()
	{
		javax.microedition.lcdui.Display.getDisplay(app).vibrate(200);
	}

	/** True while any key is held. */
	final boolean isAnyKeyPressed()
	{
		return keys != 0;
	}

	/** Story dialogs and hints play on the newest mission unlocked. */
	final boolean dialogsEnabled()
	{
		// Replaying an earlier mission skips them.
		return level >= maxLevel;
	}

	final void setClearColor(int color)
	{
		clearColor = color;
	}

	static void drawBytes(Graphics g, byte[] text, BitmapFont font, int x, int y, int anchor)
	{
		font.drawText(g, text, 0, text.length, x, y, anchor);
	}

	/** Draws literal text (the cheat menu). */
	final void drawText(Graphics g, String text, BitmapFont font, int x, int y, int anchor)
	{
		drawBytes(g, toBytes(text), font, x, y, anchor);
	}

	/** A won mission: keeps its best score, opens the next mission and moves on to it (from the last, to the first). */
	final void recordStats(int score, int bonus, int hits, int takedowns)
	{
		// Taken before level moves on, so layoutText and highScore refer to the mission just won.
		lastLevel = level;
		if (score > levelScores[level])
		{
			levelScores[level] = score;
		}
		// Only winning the newest mission unlocks one more; maxLevel stops at 7.
		if (level == maxLevel && maxLevel < levelScores.length - 1)
		{
			maxLevel++;
		}
		// Moves on to the next mission, wrapping from 7 back to 0.
		level = (level + 1) % levelScores.length;
	}

	/** Keeps the won mission's value, count and total when the value is its best, then saves. */
	final void layoutText(int value, int count, int total)
	{
		// A tie also counts as best, so the latest run's count and total replace the older ones.
		if (value >= levelValues[lastLevel])
		{
			levelValues[lastLevel] = value;
			levelCounts[lastLevel] = count;
			levelTotals[lastLevel] = total;
		}
		// Saves even when nothing improved, which also keeps the level and maxLevel set by
		// recordStats.
		saveProgress();
	}

	/** The best score of the mission last won. */
	final int highScore()
	{
		return levelScores[lastLevel];
	}

	/** Writes the sound setting and the progress to the record store. */
	final void saveProgress()
	{
		try
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			// Layout: a boolean, three bytes, then four ints per mission, 132 bytes in all.
			// loadProgress reads the same order, so change both together.
			out.writeBoolean(sound.isEnabled());
			out.writeByte(maxLevel);
			out.writeByte(level);
			out.writeByte(lastLevel);
			for (int i = 0; i < levelScores.length; i++)
			{
				out.writeInt(levelValues[i]);
				out.writeInt(levelCounts[i]);
				out.writeInt(levelTotals[i]);
				out.writeInt(levelScores[i]);
			}
			byte[] data = b.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try
			{
				// The only record is record 1, the id the first addRecord gets in a new store.
				if (store.getNumRecords() == 0)
				{
					store.addRecord(data, 0, data.length);
				}
				else
				{
					store.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				// Closed even when writing fails; on any failure saved keeps its value.
				store.closeRecordStore();
			}
			saved = true;
		}
		catch (Exception e)
		{
		}
	}

	/** Reads what saveProgress wrote, if anything. */
	private void loadProgress()
	{
		try
		{
			// false: nothing is created. With no store this throws, and the defaults stay with
			// saved false.
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// The record's bytes are already in memory, so the store can close before they are
			// read.
			store.closeRecordStore();
			sound.setEnabled(in.readBoolean());
			// Read as signed bytes, which holds for values up to 7.
			maxLevel = in.readByte();
			level = in.readByte();
			lastLevel = in.readByte();
			for (int i = 0; i < levelScores.length; i++)
			{
				levelValues[i] = in.readInt();
				levelCounts[i] = in.readInt();
				levelTotals[i] = in.readInt();
				levelScores[i] = in.readInt();
			}
			saved = true;
		}
		catch (Exception e)
		{
		}
	}
}
