/*
 * Generates the strategy game's resource files into one directory: PNG images for art, fonts and
 * tiles, and .bin files for font metrics, text banks, sprite layouts, maps, level scripts,
 * skirmish tables and MIDI tunes. main calls the writers in a fixed order, and where two calls
 * write the same id the later one wins, as with image 94. Binary data is built in memory through
 * u16, which is little-endian; only the MIDI writer uses its own big-endian fields. Script files
 * are streams of entries framed by entry.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Makes the strategy game's resources 0..98 in src/main/resources/cnc (n.png images, n.bin data):
 * placeholder art in one colour (sprite sheets as coloured rectangles), fonts drawn from DejaVu Sans,
 * English texts, small maps and level scripts, tiny MIDI tunes. Run: java tools/CncResources.java
 */
public class CncResources {

  static final File DIR = new File("src/main/resources/cnc");
  static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

  public static void main(String[] args) throws Exception {
    DIR.mkdirs();
    // art: one colour each
    png(0, plain(240, 320, 0x2e4a1f));
    png(1, plain(14, 20, 0xe0c040));
    png(44, plain(240, 320, 0x1c2630));
    png(45, plain(200, 60, 0x8a1c1c));
    png(46, plain(240, 320, 0x202a20));
    for (int i = 0; i < 3; i++)
      png(47 + i, plain(60, 80, 0x506070 + 0x202000 * i));
    // fonts: 4 + 8 the normal font, 3 + 9 the highlighted one; 11 and 10 the same for the language list
    byte[] normal = font(4, 0xd8d8d8);
    byte[] bright = font(3, 0xffe060);
    bin(8, normal);
    bin(9, bright);
    bin(11, normal);
    bin(10, bright);
    bin(5, texts());
    bin(6, moreGames());
    // sprite sheets: image id, data id, frames, w, h, hotspots per frame, sequences, loop flag
    sheet(2, 7, 5, 6, 8, 0, 1, 0);
    sheet(52, 55, 3, 16, 16, 0, 3, 1);
    sheet(53, 56, 11, 12, 12, 0, 11, 0);
    sheet(57, 58, 2, 40, 40, 0, 2, 0);
    sheet(59, 60, 8, 16, 16, 0, 1, 0);
    sheet(61, 62, 8, 12, 12, 0, 8, 0);
    sheet(63, 64, 8, 10, 10, 1, 8, 0);
    sheet(92, 78, 22, 32, 32, 2, 22, 0);
    sheet(93, 96, 16, 24, 24, 0, 1, 0);
    sheet(94, 97, 39, 36, 34, 0, 1, 0);
    // Replaces the plain strip that the sheet call above wrote for image 94, so it must come after
    // that call.
    png(94, icons(39, 36, 34));
    sheet(95, 98, 4, 50, 50, 0, 1, 0);
    int[] unitImages = { 89, 90, 84, 79, 81, 85, 91, 86, 87, 88, 83 };
    int[] unitData = { 75, 76, 70, 67, 68, 71, 77, 72, 73, 74, 69 };
    // Eleven unit sheets of 8 frames at 8 by 8 pixels, paired by index: image 89 with data 75, and
    // so on.
    for (int i = 0; i < unitData.length; i++)
      sheet(unitImages[i], unitData[i], 8, 8, 8, 0, 8, 0);
    png(80, palette(0x00ff00 + 0, 0xff4040));
    png(82, palette(0x00ff00 + 0x3000, 0xff4040));
    // dialog frame: no parts; hotspots 3..4 the panel, 0..1 the text, 2 the text beside a picture
    bin(54, sprite(new int[0][], new int[][][] { { { 10, 10 }, { 210, 140 }, { 60, 10 }, { 0, 0 }, { 220, 150 } }, {} }, 1, 0));
    png(51, plain(4, 4, 0x808080));
    // briefing and results panel: the whole screen, hotspot 0 where the portrait stands
    bin(50, sprite(new int[][] { { 0, 0, 240, 320 } }, new int[][][] { { { 10, 190 } }, {} }, 1, 0, new int[][] { { 0 }, { 0 } }));
    // map tiles
    png(65, strip(4, 24, 24));
    // Tile data for image 65 is a tile count, then each tile's x in the strip (0, 24, 48, 72) and
    // a y of 0.
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    u16(m, 4);
    for (int i = 0; i < 4; i++) {
      u16(m, i * 24);
      u16(m, 0);
    }
    bin(66, m.toByteArray());
    for (int level = 0; level < 5; level++)
      map(level);
    for (int level = 0; level < 12; level++)
      bin(27 + level, script(level));
    bin(39, skirmishScript());
    bin(40, skirmishTables());
    // Tunes 41 to 43 play the same four notes, each id 12 semitones (an octave) above the last.
    for (int i = 0; i < 3; i++)
      bin(41 + i, midi(new int[] { 48 + 12 * i, 52 + 12 * i, 55 + 12 * i, 60 + 12 * i }));
    // png takes any id, so this file is named moregames.png, the icon path that moreGames writes.
    png("moregames", plain(32, 32, 0x3060c0));
  }

  // ***** texts *****

  static final String[][] TEXTS = {
    { "0", "Language" }, { "1", "English" }, { "2", "Select" }, { "3", "Back" }, { "4", "Language" },
    { "5", "Yes" }, { "6", "No" }, { "7", "OK" }, { "8", "Enable sound?" }, { "9", "Back" },
    { "10", "Select" }, { "11", "Menu" }, { "12", "Cancel" }, { "13", "Next" }, { "14", "Skip" },
    { "15", "Change" }, { "16", "Battle" }, { "17", "Continue" }, { "18", "Campaign" }, { "19", "Resume" },
    { "20", "Restart level" }, { "21", "Help" }, { "22", "Controls" }, { "23", "The base" },
    { "24", "Buildings" }, { "25", "Squads" }, { "26", "Battle" }, { "27", "Special weapons" },
    { "28", "Move with 2, 4, 6, 8 or the arrows. Select with 5. The left soft key starts the battle, the right soft key opens the menu." },
    { "29", "Build on the free cells of your base. Each building needs power: build power plants." },
    { "30", "Buildings open new commands, units and upgrades." },
    { "31", "Train soldiers into squads of up to five. In a squad's list, 5 replaces a soldier, 4 dismisses him." },
    { "32", "Move the cursor and press 5 to send the selected squad. The left soft key picks another squad." },
    { "33", "Press 0 for the special weapons once you own the buildings that provide them." },
    { "34", "Sound" }, { "35", "Save and quit" }, { "36", "Continue" }, { "37", "New game" }, { "38", "About" },
    { "39", "Reset progress" }, { "40", "Options" }, { "41", "More games" }, { "42", "Difficulty" },
    { "43", "Easy" }, { "44", "Normal" }, { "45", "Hard" }, { "46", "Start" }, { "47", "Vibration" },
    { "48", "Map" }, { "50", "Exit" }, { "51", "Strategy game|Version \\0" },
    { "52", "Delete all progress?" }, { "53", "Exit the game?" }, { "55", "Quit to the menu?" },
    { "56", "Start a new campaign?" }, { "57", "Help" }, { "58", "Paused" }, { "59", "Options" },
    { "60", "Restart the level?" },
    { "61", "Headquarters" }, { "62", "Power plant" }, { "63", "Barracks" }, { "64", "Turret" },
    { "65", "Refinery" }, { "66", "Factory" }, { "67", "Radar" }, { "69", "Upgrade centre" }, { "70", "Superweapon" },
    { "71", "Weapons centre" }, { "72", "Upgrade centre" },
    { "73", "Headquarters: the heart of the base. Lose it and the battle is lost." },
    { "74", "Power plant: powers the other buildings." }, { "75", "Barracks: trains soldiers." },
    { "76", "Turret: fires at enemy soldiers in range." }, { "77", "Refinery: the factory and the radar need it." },
    { "78", "Factory: builds tanks." }, { "79", "Radar: shows the map and the enemy waves." },
    { "80", "Weapons centre: sells strikes." }, { "81", "Upgrade centre: sells upgrades for your soldiers." },
    { "82", "Superweapon: strikes an area of the map." },
    { "85", "Sell" }, { "86", "Repair" }, { "87", "Info" }, { "88", "Rate upgrade" }, { "89", "Power upgrade" },
    { "90", "Speed upgrade" }, { "95", "Rifleman" }, { "96", "Grenadier" }, { "97", "Rocket soldier" },
    { "98", "Light tank" }, { "99", "Extra squad" }, { "100", "Heavy tank" }, { "101", "Commander" },
    { "102", "Ion strike" }, { "103", "Air strike" },
    { "115", "Desert" }, { "116", "Valley" }, { "117", "River" }, { "118", "Hills" },
    { "143", "Loading..." }, { "145", "Press 5 to start." }, { "147", "Sell this building?" },
    { "148", "Not enough money." }, { "149", "Not enough power." }, { "151", "Chapter 1" },
    { "152", "Chapter 2" }, { "153", "Chapter 3" }, { "154", "Chapter" }, { "157", "Dismiss this unit?" }, { "158", "Replace this unit?" },
    { "159", "Skirmish" }, { "160", "Skirmish" }, { "164", "The battle begins." },
    { "176", "Soldiers" }, { "247", "Intel" }, { "177", "Not available" },
    { "248", "Results" }, { "249", "Units lost" }, { "250", "Enemies destroyed" }, { "251", "Units trained" },
    { "252", "Buildings lost" }, { "253", "Bounty" }, { "254", "Buildings destroyed" }, { "255", "Time" },
    { "256", "Rating" }, { "257", "Excellent" }, { "258", "Good" }, { "259", "Fair" },
    { "302", "Commander" }, { "303", "Enemy" },
    { "243", "Build an upgrade centre and two refineries before the battle." },
    { "260", "Welcome, commander. The headquarters stands in the middle of your base." },
    { "261", "Move the cursor to a free cell, press 5 and build a power plant." },
    { "262", "Build a power plant first." }, { "263", "Now build a barracks." },
    { "264", "Finish the lessons before the battle." },
    { "265", "Select the marked barracks and train a rifleman." }, { "266", "Select the barracks." },
    { "267", "Press the left soft key to start the battle. Beat every enemy squad." },
    { "268", "Mission failed. Try again?" }, { "269", "Enemy squads are coming!" },
    { "270", "Commander, the enemy has found our base." }, { "271", "Your base will fall before nightfall." },
    { "272", "Hold the base, whatever it takes." },
    { "304", "Start the battle?" }, { "305", "The base is ready. Start the battle?" },
    { "306", "Build the building this needs first." }, { "307", "Build the building this unit needs first." },
    { "308", "More games" }, { "309", "Back" }, { "310", "Game catalogue" },
  };
  /**
   * Bank starts and the string count: bank 0 holds ids 0..3, bank 1 holds ids 4..307 and bank 2
   * holds ids 308..310.
   */
  static final int BANK1 = 4, BANK2 = 308, COUNT = 311;

  static byte[] texts() throws IOException {
    String[] s = new String[COUNT];
    for (int i = 0; i < COUNT; i++)
      s[i] = "-";
    // Lines for 12 missions, with even ids for the mission and odd ids for its hint: 122 becomes
    // Mission 2. and 123 becomes Hint for mission 2.
    for (int i = 120; i < 144; i++)
      s[i] = (i % 2 == 0 ? "Mission " : "Hint for mission ") + ((i - 120) / 2 + 1) + ".";
    // Ids 166..170 become Enemy unit 1..5, and ids 171..175 share one line.
    for (int i = 166; i < 176; i++)
      s[i] = i < 171 ? "Enemy unit " + (i - 165) : "An enemy unit.";
    // TEXTS is applied last and overrides the generated lines: id 143 gets Loading... instead of
    // the hint for mission 12.
    for (String[] t : TEXTS)
      s[Integer.parseInt(t[0])] = t[1];
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(1); // languages
    o.write(0); // font offset of English
    o.write(3); // banks: 0 language list, 1 game, 2 more games
    // The first id of each of the three banks, then the end id, 311.
    u16(o, 0);
    u16(o, BANK1);
    u16(o, BANK2);
    u16(o, COUNT);
    for (String t : s) {
      byte[] b = t.getBytes("ISO-8859-1");
      u16(o, b.length);
      o.write(b);
    }
    return o.toByteArray();
  }

  static byte[] moreGames() throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // Text ids 308 to 310 are written as u16, with a byte of 1 before the third. The two strings
    // after them carry one-byte lengths, so each must stay under 256 bytes.
    u16(o, 308);
    u16(o, 309);
    o.write(1);
    u16(o, 310);
    byte[] icon = "cnc/moregames".getBytes("ISO-8859-1");
    o.write(icon.length);
    o.write(icon);
    byte[] link = "http://localhost/catalogue/games".getBytes("ISO-8859-1");
    o.write(link.length);
    o.write(link);
    return o.toByteArray();
  }

  // ***** fonts *****

  static byte[] font(int imageId, int rgb) throws Exception {
    // Loads the TrueType file at FONT at 11 points; a missing file throws and stops main.
    Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(11f);
    Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    FontMetrics fm = g0.getFontMetrics(f);
    // Covers the 95 printable ASCII codes 32..126. Each cell is the glyph's advance plus one pixel
    // of gap, and total sums the cells to give the image width.
    int first = 32, count = 95, h = fm.getHeight(), total = 0;
    for (int c = first; c < first + count; c++)
      total += fm.charWidth(c) + 1;
    BufferedImage img = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setFont(f);
    g.setColor(new Color(rgb));
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // A three-byte header of line height, first code and count, so the height must fit in a byte.
    o.write(h);
    o.write(first);
    o.write(count);
    int x = 0;
    for (int c = first; c < first + count; c++) {
      // Drawing at the ascent puts the top of each cell at y 0. For each glyph the metrics hold
      // its u16 x in the strip and its cell width.
      g.drawString(String.valueOf((char) c), x, fm.getAscent());
      u16(o, x);
      o.write(fm.charWidth(c) + 1);
      x += fm.charWidth(c) + 1;
    }
    png(imageId, img);
    return o.toByteArray();
  }

  // ***** sprites (Dialog layout, little-endian) *****

  /** frames coloured rectangles w x h in one strip; sequence i shows frame i % frames. */
  static void sheet(int imageId, int dataId, int frames, int w, int h, int hotspots, int sequences, int loop)
      throws IOException {
    // Frame i of the strip lies at x = i * w; module i cuts it out, and frame i shows that module
    // as its only part.
    png(imageId, strip(frames, w, h));
    int[][] modules = new int[frames][];
    int[][][] spots = new int[frames][][];
    int[][] parts = new int[frames][];
    for (int i = 0; i < frames; i++) {
      modules[i] = new int[] { i * w, 0, w, h };
      spots[i] = new int[hotspots][];
      for (int k = 0; k < hotspots; k++)
        spots[i][k] = new int[] { 0, k == 0 ? 0 : -h / 2 };
      parts[i] = new int[] { i };
    }
    byte[] data = sprite(modules, spots, sequences, loop, parts);
    // parts stand centred on the position; the command icons (97) at its top left, as their list draws them
    for (int i = 0; i < frames && dataId != 97; i++)
      setCentre(data, frames, i, -w / 2, -h / 2);
    bin(dataId, data);
  }

  static byte[] sprite(int[][] modules, int[][][] hotspots, int sequences, int loop) throws IOException {
    return sprite(modules, hotspots, sequences, loop, new int[hotspots.length][0]);
  }

  static byte[] sprite(int[][] modules, int[][][] hotspots, int sequences, int loop, int[][] parts)
      throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // Four zero bytes lead, then a module count and, for each module, x, y, w and h as u16, which
    // is 8 bytes a module.
    o.write(new byte[4]);
    o.write(modules.length);
    for (int[] mod : modules)
      for (int v : mod)
        u16(o, v);
    // One frame per hotspot array. Each frame holds a part count, 6 bytes per part (module index,
    // u16 dx, u16 dy, flag byte), a hotspot count and 4 bytes per hotspot. Every count is a single
    // byte.
    o.write(hotspots.length);
    for (int f = 0; f < hotspots.length; f++) {
      o.write(parts[f].length);
      for (int p : parts[f]) {
        o.write(p);
        // Part offsets start at zero; setCentre patches them afterwards.
        u16(o, 0);
        u16(o, 0);
        o.write(0);
      }
      o.write(hotspots[f].length);
      for (int[] s : hotspots[f]) {
        u16(o, s[0]);
        u16(o, s[1]);
      }
    }
    o.write(sequences);
    // Each sequence has a loop byte and two steps, both showing frame s modulo the frame count, so
    // sequence 7 of a 3-frame sheet shows frame 1.
    for (int s = 0; s < sequences; s++) {
      o.write(loop);
      o.write(2);
      for (int k = 0; k < 2; k++) {
        o.write(s % hotspots.length);
        u16(o, 0);
        u16(o, 0);
        o.write(3);
        o.write(0);
      }
    }
    return o.toByteArray();
  }

  /** Sets the offset of the only part of frame f (sheets of one module a frame, no hotspots before it). */
  static void setCentre(byte[] data, int frames, int f, int dx, int dy) {
    // Start of frame 0: 4 lead bytes, the module count, 8 bytes per module, then the frame count;
    // 5 frames give 46. This needs as many modules as frames, which sheet provides.
    int pos = 4 + 1 + frames * 8 + 1;
    for (int i = 0; i < f; i++)
      pos += 1 + 6 + 1 + (data[pos + 7] & 0xff) * 4;
    // Writes dx and dy little-endian, after the part count byte and the module index byte.
    data[pos + 2] = (byte) dx;
    data[pos + 3] = (byte) (dx >> 8);
    data[pos + 4] = (byte) dy;
    data[pos + 5] = (byte) (dy >> 8);
  }

  // ***** maps and scripts *****

  static void map(int level) throws IOException {
    int w = 20, h = 20;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(w);
    o.write(h);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        o.write((x + y + level) % 4 == 0 ? 1 + level % 3 : 0);
    o.write(new byte[w * h]);
    // Each level writes three files, so level 4 writes ids 24, 25 and 26.
    bin(12 + 3 * level, o.toByteArray());
    o = new ByteArrayOutputStream();
    u16(o, 0); // no walls
    bin(13 + 3 * level, o.toByteArray());
    o = new ByteArrayOutputStream();
    int[][] spots = { { 120, 360 }, { 80, 300 }, { 160, 300 }, { 240, 80 }, { 360, 120 } };
    u16(o, spots.length);
    for (int[] s : spots) {
      u16(o, s[0]);
      u16(o, s[1]);
    }
    u16(o, 0); // nothing to skip
    // a row of rocks between the first squad and the base: drawn, and in the way (flags 4 and 2)
    u16(o, 4);
    u16(o, 0);
    for (int k = 0; k < 4; k++) {
      // Each rock is a kind byte of 3, x 120, y of 252, 276, 300 or 324, then the flag byte 6.
      o.write(3);
      u16(o, 120);
      u16(o, 252 + 24 * k);
      o.write(6);
    }
    o.write(0); // no groups
    bin(14 + 3 * level, o.toByteArray());
  }

  static void entry(ByteArrayOutputStream o, int kind, int... args) {
    o.write('{');
    // The length byte counts the brace, itself and the u16 kind, plus 2 bytes per argument, so two
    // arguments give 8.
    o.write(4 + 2 * args.length);
    u16(o, kind);
    for (int a : args) {
      // the intel screen's scan takes any byte 123 for the start of an entry
      if ((a & 0xff) == '{' || (a >> 8 & 0xff) == '{')
        throw new IllegalArgumentException("argument " + a);
      // Arguments are little-endian, so -1 writes two 0xff bytes and 1 << 11 writes 0x00 then
      // 0x08; both pass the check.
      u16(o, a);
    }
  }

  // what each campaign level lets the player build and train (builtMask)
  static final int[] ALLOW = { 0x402, 0xC0E, 0x1C1E, 0x7C3E, 0x7C7E, 0x7CFE, 0xFDFE, 0xFFFE, 0x1FFFE, 0x1FFFE,
      0x1FFFE, 0x1FFFE };
  /**
   * Passed to every wave and to each script's kind-17 entry.
   */
  static final int ENEMIES = 36;

  /** The board with its headquarters, money and squads, unless a game is saved; what may be built; the loss. */
  static void setUp(ByteArrayOutputStream o, int map, int money, int allow, int squads) {
    entry(o, 5, map);
    // Gets 4 + squads - 1, so 4 for one squad and 5 for two; the second kind-10 entry below
    // follows only with two squads.
    entry(o, 21, 4 + squads - 1);
    entry(o, 6, 200, 270);
    entry(o, 7, 0, 12);
    entry(o, 8, money);
    entry(o, 10, 10, 10, 10);
    if (squads > 1)
      entry(o, 10, 11, 11, 12);
    // The 17-bit mask is split into two u16 arguments: 0x1FFFE gives 0xFFFE and 1.
    entry(o, 9, allow & 0xffff, allow >> 16);
    entry(o, 18, 29, 1, 268);
  }

  /** Waves at the start of the battle; the level is won once their squads are beaten. */
  static void battle(ByteArrayOutputStream o, int level) {
    entry(o, 3, 3, 1);
    // level / 3 + 1 waves, so level 7 gets three. In its first wave the fourth argument is 20 + 7
    // % 4 % 5 = 23, and the last two are 2 + 7 / 4 = 3.
    for (int w = 0; w <= level / 3; w++)
      entry(o, 13, 1, 3 + w % 2, ENEMIES, 20 + (w + level) % (1 + level / 2) % 5, 2 + level / 4, 2 + level / 4);
  }

  static byte[] script(int level) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // Level 3 starts with 4500 money and one squad, level 4 with 5000 and two, and the map repeats
    // every five levels.
    setUp(o, level % 5, 3000 + 500 * level, ALLOW[level], level < 4 ? 1 : 2);
    entry(o, 11, 1);
    if (level == 0) {
      // the first level teaches: a power plant, a barracks, a rifleman from the marked barracks
      // until the lessons end, the battle needs a grenadier, which this level never allows
      entry(o, 12, 1, 262, -1, 0, 1 << 11, 264);
      entry(o, 1, 260);
      entry(o, 1, 261);
      entry(o, 3, 5, 1);
      entry(o, 9, 4, 0);
      entry(o, 12, 2, 263, -1, 0, 1 << 11, 264);
      entry(o, 1, 263);
      entry(o, 3, 6, 1);
      entry(o, 12, 10, 265, 2, 266, 1 << 11, 264);
      entry(o, 1, 265);
      entry(o, 3, 14, 4);
      entry(o, 12, -1, -1, -1, 0, 0, 0);
      entry(o, 1, 267);
    }
    if (level == 2)
      entry(o, 16, 270, 0, 271, 1, 272, 0);
    battle(o, level);
    if (level == 1) {
      // the camera follows the first enemy squad until the right soft key
      entry(o, 15, 1, 0);
      entry(o, 3, 25, 1);
      entry(o, 15, -1);
      entry(o, 1, 269);
    }
    if (level >= 4)
      entry(o, 19, 120 + 30 * level);
    entry(o, 17, ENEMIES, 0);
    // the money the won level earns, kept with the base for the next one
    entry(o, 22, 1500 + 250 * level);
    // Every script, campaign or skirmish, ends with a kind-4 entry.
    entry(o, 4);
    return o.toByteArray();
  }

  /** One block a map (show(map) runs it), then the battle of them all. */
  static byte[] skirmishScript() {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int map = 0; map < 4; map++) {
      // Kind 35 and kind 37 entries frame each block: maps 0..3, 5000 money, the full build mask
      // and two squads.
      entry(o, 35);
      setUp(o, map, 5000, 0x1FFFE, 2);
      entry(o, 37);
    }
    entry(o, 11, 1);
    // Uses level 2's waves, which is one wave because 2 / 3 + 1 = 1.
    battle(o, 2);
    entry(o, 19, 600);
    entry(o, 17, ENEMIES, 0);
    entry(o, 4);
    return o.toByteArray();
  }

  static byte[] skirmishTables() throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    int levels = 10;
    // Ten levels: a count byte, one byte of 1 for each level, then an 11-byte row for each level.
    o.write(levels);
    for (int i = 0; i < levels; i++)
      o.write(1);
    for (int i = 0; i < levels; i++)
      o.write(new byte[] { 3, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0 });
    // Five u16 values from 10 to 30 in steps of 5, then three byte pairs (60, 90), (45, 75), (30,
    // 60) and a closing zero byte.
    for (int k = 0; k < 5; k++)
      u16(o, 10 + 5 * k);
    for (int d = 0; d < 3; d++) {
      o.write(60 - 15 * d);
      o.write(90 - 15 * d);
    }
    o.write(0);
    return o.toByteArray();
  }

  // ***** sound: a format 0 MIDI file of a few notes *****

  static byte[] midi(int[] notes) throws IOException {
    ByteArrayOutputStream t = new ByteArrayOutputStream();
    for (int n : notes) {
      // Each note is a note-on on channel 0 at velocity 80 with no delay, then its note-off 0x60
      // ticks later.
      t.write(new byte[] { 0, (byte) 0x90, (byte) n, 80 });
      t.write(new byte[] { 0x60, (byte) 0x80, (byte) n, 0 });
    }
    t.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write("MThd".getBytes("ISO-8859-1"));
    // Header length 6, format 0, one track and 0x60 ticks per quarter note, so each note lasts one
    // beat.
    o.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60 });
    o.write("MTrk".getBytes("ISO-8859-1"));
    int n = t.size();
    // The track length is big-endian, as MIDI requires, unlike u16 elsewhere in this class.
    o.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
    o.write(t.toByteArray());
    return o.toByteArray();
  }

  // ***** images *****

  static BufferedImage plain(int w, int h, int rgb) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, w, h);
    return img;
  }

  static BufferedImage strip(int n, int w, int h) {
    BufferedImage img = new BufferedImage(n * w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    for (int i = 0; i < n; i++) {
      // Hues are spread evenly so that neighbouring frames differ: n 4 gives hues 0, 0.25, 0.5 and
      // 0.75.
      g.setColor(Color.getHSBColor(i / (float) n, 0.6f, 0.8f));
      g.fillRect(i * w, 0, w, h);
    }
    return img;
  }

  /** The command icons: frame 30 greys out a command that cannot be issued, 31 and 32 frame the selected row. */
  static BufferedImage icons(int n, int w, int h) {
    BufferedImage img = new BufferedImage(n * w, h, BufferedImage.TYPE_INT_ARGB);
    img.createGraphics().drawImage(strip(n, w, h), 0, 0, null);
    // Redraws frames 30 to 32: frame 30 becomes a checkerboard of dark and transparent pixels, 31
    // a grey 2-pixel border and 32 a white one, both with transparent insides. n must be at least
    // 33.
    for (int x = 30 * w; x < 33 * w; x++)
      for (int y = 0; y < h; y++) {
        boolean edge = x % w < 2 || x % w >= w - 2 || y < 2 || y >= h - 2;
        img.setRGB(x, y, x < 31 * w ? ((x + y) % 2 == 0 ? 0xff202020 : 0) : edge ? (x < 32 * w ? 0xffa0a0a0 : 0xffffffff) : 0);
      }
    return img;
  }

  /** Palette: the top pixel is replaced by the one below it. */
  static BufferedImage palette(int from, int to) {
    // One column of two pixels: row 0 holds from and row 1 holds to.
    BufferedImage img = new BufferedImage(1, 2, BufferedImage.TYPE_INT_RGB);
    img.setRGB(0, 0, from);
    img.setRGB(0, 1, to);
    return img;
  }

  static void u16(ByteArrayOutputStream o, int v) {
    // ByteArrayOutputStream keeps only the low 8 bits of each write, so this writes v
    // little-endian: 308 gives 0x34, then 0x01.
    o.write(v);
    o.write(v >> 8);
  }

  static void png(Object id, BufferedImage img) throws IOException {
    ImageIO.write(img, "png", new File(DIR, id + ".png"));
  }

  static void bin(int id, byte[] data) throws IOException {
    FileOutputStream out = new FileOutputStream(new File(DIR, id + ".bin"));
    out.write(data);
    out.close();
  }
}
