import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Makes the shooter's binary resources in src/main/resources/moh (ids as in unnamed/ResourceIndex.java):
 * animation data (0), palette (1), regions (4), fonts (12-19), the intro map (20), sounds (29-42) and
 * placeholder images, and the missions: unit table (11), maps (21-28) and their tilesets (187-190).
 * Run from the repository root: java tools/MohResources.java
 */
public class MohResources {
    /**
     * Relative to the working directory, so every output lands under the repository only when run
     * from its root.
     */
    static final String DIR = "src/main/resources/moh/";
    /** Must match GameContext.GLYPHS: a text byte is the index of its character. */
    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz .,:;!?'\"-+/()%&*#=<>_@|";

    public static void main(String[] args) throws IOException {
        // FileOutputStream and ImageIO.write do not create missing directories, so this must come
        // before the first write.
        new File(DIR).mkdirs();
        palette();
        regions();
        animations();
        fonts();
        introMap();
        sounds();
        image(2, 16, 16, 0xff302818);
        image(5, 64, 64, 0x40a0a0a0);
        image(6, 16, 16, 0xff404040);
        image(7, 16, 16, 0xff404040);
        missions();
        // Each name goes through image() with "../", so these files land one directory above moh,
        // as <name>.png.
        String[] products = {"tet", "fnr", "smc"}; // the "More games" products (GameRegistry: /<p>.png)
        // Adding i * 0x203000 moves only red and green without a carry: i = 2 gives 0xff60a060,
        // and alpha stays 0xff.
        for (int i = 0; i < products.length; i++) image("../" + products[i], 120, 80, 0xff204060 + i * 0x203000);
    }

    // ---- palette (1): 32 RGB colours; MenuScreen uses 4 frame, 7/9 selected fill/border, 8/10 other rows
    static final int[] PALETTE = {
        0x000000, 0xffffff, 0x808080, 0x404040, 0xb0a070, 0xc02020, 0x601010, 0x6b5a2a,
        0x2a2a20, 0xffe080, 0x707060, 0x40a040, 0x205020, 0x4060c0, 0x805030, 0xff9020,
        0xa0c060, 0x60a0a0, 0xc080c0, 0xe0d040, 0x90b0e0, 0xd06060, 0x70d070, 0x5080ff,
        0xc0a080, 0xa07050, 0x8090a0, 0xe0e0c0, 0x306080, 0x904080, 0x50c0a0, 0xd0b0a0};

    static void palette() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c : PALETTE) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so the shifts give red, green
            // and blue; 32 colours make 96 bytes.
            b.write(c >> 16); b.write(c >> 8); b.write(c);
        }
        write("1.bin", b.toByteArray());
    }

    // ---- regions (4): 998 blit rectangles, all empty (the animations draw no images)
    static void regions() throws IOException {
        // Nine zero bytes a region, 8982 bytes in all; the size is all that is written.
        write("4.bin", new byte[998 * 9]);
    }

    // ---- animation data (0): 687 animations, fixed array sizes (ShapeSet.loadData)
    static short[] offsets = new short[1374], records = new short[11876], operands = new short[32048];
    static byte[] opcodes = new byte[10897];
    static int frames, ops, args;

    /** One frame: colour, then (op, operands) instructions, with marker points. */
    static void frame(int duration, int colour, int[][] instructions) {
        // Starts at 1 for the leading setColor that every frame gets.
        int count = 1;
        // Record layout: instruction count, duration, first opcode index, first operand index. The
        // count is patched in once the instructions are written.
        records[frames * 4] = 0;
        records[frames * 4 + 1] = (short) duration;
        records[frames * 4 + 2] = (short) ops;
        records[frames * 4 + 3] = (short) args;
        opcodes[ops++] = 10;
        opcodes[ops++] = (byte) colour;
        for (int[] in : instructions) {
            opcodes[ops++] = (byte) in[0];
            // The colour must stay within the 32-colour palette, since it is stored as a signed
            // byte.
            if (in[0] == 10) opcodes[ops++] = (byte) in[1]; // setColor: the colour is the next opcode byte
            else for (int i = 1; i < in.length; i++) operands[args++] = (short) in[i];
            count++;
        }
        records[frames * 4] = (short) count;
        frames++;
    }

    static void anim(int id, int frameCount) {
        // Call anim() before the animation's frames: it records the current frame counter as the
        // animation's first frame.
        offsets[id * 2] = (short) frames;
        offsets[id * 2 + 1] = (short) frameCount;
    }

    /**
     * Instruction arrays are {opcode, operands...}: 4 and 3 take x, y, w, h; 7 takes a point.
     */
    static int[] rect(int x, int y, int w, int h) { return new int[] {4, x, y, w, h}; }
    static int[] box(int x, int y, int w, int h) { return new int[] {3, x, y, w, h}; }
    static int[] marker(int x, int y) { return new int[] {7, x, y}; }

    static void animations() throws IOException {
        // One point per mission; each of the eight frames below carries all eight markers.
        int[][] levelMarks = {{60, 150}, {95, 110}, {140, 130}, {180, 90}, {215, 140}, {250, 100}, {275, 160}, {240, 190}};
        for (int id = 0; id < 687; id++) {
            // Ids drawn by playerAnim never reach the switch, so a case for one of those ids would
            // be dead.
            if (playerAnim(id)) continue;
            switch (id) {
            case 362: case 363: // page arrows: 0 enabled, 1 disabled
                anim(id, 2);
                frame(100, 9, new int[][] {rect(-4, -4, 8, 8)});
                frame(100, 3, new int[][] {rect(-4, -4, 8, 8)});
                break;
            case 364: // menu background, centred on the screen
                anim(id, 1);
                frame(100, 8, new int[][] {rect(-120, -160, 240, 320), new int[] {10, 12}, box(-100, -110, 200, 220)});
                break;
            case 365: // title picture
                anim(id, 1);
                frame(100, 7, new int[][] {rect(-80, -40, 160, 70), new int[] {10, 9}, box(-80, -40, 160, 70)});
                break;
            case 368: case 369: case 370: // briefing frame: left end, middle, right end (32 px pieces)
                anim(id, 1);
                // Id 370 sits left of its origin (x -32) so the right end can be placed at the
                // right edge. The last rect is the 4 px top strip in colour 4.
                frame(100, 0, new int[][] {rect(id == 370 ? -32 : 0, 0, 32, 284), new int[] {10, 4}, rect(id == 370 ? -32 : 0, 0, 32, 4)});
                break;
            case 371: { // campaign map, one frame a mission, with a marker per mission
                anim(id, 8);
                for (int f = 0; f < 8; f++) {
                    // 12 instructions: three rects, one setColor, eight markers.
                    int[][] in = new int[12][];
                    in[0] = rect(0, 0, 320, 240);
                    in[1] = new int[] {10, 16};
                    in[2] = rect(30, 60, 120, 110);
                    in[3] = rect(170, 70, 130, 140);
                    for (int m = 0; m < 8; m++) in[4 + m] = marker(levelMarks[m][0], levelMarks[m][1]);
                    frame(100, 12, in);
                }
                break;
            }
            case 372: // page-dots row
                anim(id, 1);
                frame(100, 4, new int[][] {rect(-20, 0, 40, 12)});
                break;
            case 374: // header along the top
                anim(id, 1);
                frame(100, 7, new int[][] {rect(-120, 0, 240, 24), new int[] {10, 9}, box(-120, 0, 240, 24)});
                break;
            case 431: // splash logo
                anim(id, 1);
                frame(100, 1, new int[][] {rect(-60, -30, 120, 60), new int[] {10, 5}, rect(-50, -20, 100, 40)});
                break;
            case 435: // splash background strip, scrolled left
                anim(id, 1);
                frame(100, 12, new int[][] {rect(0, 0, 320, 120)});
                break;
            case 50: case 51: case 52: case 53: // a soldier's jump over cover: he leaves the ground on frame 1
                anim(id, 4);
                // Frame 0 stands at y -14 and frames 1-3 at -18, which is 4 px off the ground.
                for (int f = 0; f < 4; f++) frame(100, 11 + id % 21, new int[][] {rect(-6, -14 - (f == 0 ? 0 : 4), 12, 14)});
                break;
            case 349: // the mortar fires: the shell leaves on frame 13
                anim(id, 16);
                // Only frame 13 is drawn 3 px higher.
                for (int f = 0; f < 16; f++) frame(60, 11 + id % 21, new int[][] {rect(-8, -8 - (f == 13 ? 3 : 0), 16, 16)});
                break;
            case 514: // bunker: soldiers come out at markers 0 and 1; marker 2 is where it is aimed at
                anim(id, 1);
                frame(100, 3, new int[][] {rect(-16, -32, 32, 32), marker(-12, 6), marker(12, 6), marker(0, -16)});
                break;
            default: // a body-sized coloured rectangle standing on its origin
                anim(id, 1);
                // 11 + id % 21 gives colours 11-31, always inside the palette.
                frame(100, 11 + id % 21, new int[][] {rect(-6, -14, 12, 14)});
            }
        }
        // Order and widths are the file format: big-endian shorts for offsets, records and
        // operands, with the opcodes as raw bytes in between.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(DIR + "0.bin"));
        for (short s : offsets) out.writeShort(s);
        for (short s : records) out.writeShort(s);
        out.write(opcodes);
        for (short s : operands) out.writeShort(s);
        out.close();
    }

    static boolean in(int id, int first, int last) { return id >= first && id <= last; }

    /**
     * The player's animations (FrameTable rows 0-21; frame counts and markers Player2 waits for: the throw
     * lets go at frame 2, a kick lands from frame 4), the HUD (top bar 22 px: weapon portrait, ammo pips,
     * reload dial, health) and the aim marks. False for an id it does not draw.
     */
    static boolean playerAnim(int id) {
        // One shared setColor(19) instruction, reused by several branches below.
        int[] c = {10, 19};
        if (in(id, 463, 486)) { // legs: standing, walking
            anim(id, 2);
            frame(150, 28, new int[][] {rect(-5, -9, 4, 9), rect(1, -9, 4, 9)});
            // Ids 471 and up shorten the left leg to 6 px in frame 1.
            frame(150, 28, new int[][] {rect(-5, -9, 4, id < 471 ? 9 : 6), rect(1, -9, 4, 9)});
        } else if (in(id, 522, 525)) { // dying: sinks to the ground
            anim(id, 4);
            // Each frame is lower and wider: f = 3 gives rect(-12, -7, 24, 5).
            for (int f = 0; f < 4; f++) frame(250, 14, new int[][] {rect(-6 - 2 * f, -22 + 5 * f, 12 + 4 * f, 14 - 3 * f)});
        } else if (in(id, 545, 550)) { // throw: the hand (marker) lets go at frame 2
            anim(id, 4);
            for (int f = 0; f < 4; f++) frame(120, 13, new int[][] {rect(-6, -22, 12, 14), c, rect(-2 + 3 * f, -28 + f, 3, 3), marker(4, -26)});
        } else if (in(id, 609, 612)) { // kick (knife, crate, objective): lands from frame 4
            anim(id, 6);
            for (int f = 0; f < 6; f++) frame(80, 13, new int[][] {rect(-6, -22, 12, 14), c, rect(4, -10 + f, 3 + f, 3)});
        } else if (in(id, 627, 634)) { // hit: flinches red
            anim(id, 3);
            for (int f = 0; f < 3; f++) frame(120, f == 1 ? 13 : 5, new int[][] {rect(-6 + f, -22, 12, 14)});
        } else if (in(id, 537, 544) || in(id, 651, 654) || in(id, 656, 686) || id == 655 || in(id, 635, 650)
                || in(id, 619, 626) || in(id, 457, 462) || in(id, 613, 618)) { // standing, walking, firing, reloading, in cover
            // True for 655-678 only.
            boolean fire = in(id, 655, 686) && !in(id, 679, 686);
            boolean low = in(id, 457, 462) || in(id, 613, 618);
            anim(id, 2);
            // On a firing frame 0 the small square jumps to y -30.
            for (int f = 0; f < 2; f++) frame(fire ? 60 : 150, 13, new int[][] {rect(-6, low ? -16 : -22, 12, low ? 8 : 14),
                c, fire && f == 0 ? rect(-2, -30, 4, 4) : rect(-2, (low ? -20 : -26) + f, 4, 4)});
        } else if (id == 554) { // shadow
            anim(id, 1);
            frame(100, 0, new int[][] {rect(-7, -2, 14, 3)});
        } else if (in(id, 518, 521)) { // ring under the player
            anim(id, 1);
            frame(100, id == 520 ? 19 : 2, new int[][] {box(-8, -3, 16, 5)});
        } else if (id == 425 || id == 422 || id == 423 || id == 412 || id == 413) { // HUD: portrait box, bar ends, health face
            anim(id, 1);
            // 412 and 413 extend left of the origin; 422 and 423 are 3 px wide.
            int x = id == 412 || id == 413 ? -24 : 0, w = id == 422 || id == 423 ? 3 : 24;
            frame(100, id == 413 ? 12 : id == 412 ? 6 : 8, new int[][] {rect(x, 0, w, 22), new int[] {10, 4}, box(x, 0, w, 22)});
        } else if (in(id, 401, 405)) { // ammo pips: 0 loaded, 1 empty, 2 in stock
            int w = id == 401 ? 3 : id == 403 || id == 405 ? 6 : 4;
            anim(id, 3);
            for (int f = 0; f < 3; f++) frame(100, f == 1 ? 3 : f == 2 ? 9 : id == 404 ? 5 : 19, new int[][] {rect(0, 0, w, 7)});
        } else if (id == 410 || id == 411 || id == 414) { // spare clips (0-4, last = endless); timer bars
            anim(id, 6);
            // For 410, frame f is 2f px wide and frame 5 is an outline. The other ids grow by 3 px
            // a frame, from 3 to 18.
            for (int f = 0; f < 6; f++) frame(100, id == 410 ? 0 : 19, new int[][] {id == 410 ? (f == 5 ? box(1, 1, 9, 5) : rect(1, 1, 2 * f, 5)) : rect(-9, 4, 3 * f + 3, 3)});
        } else if (in(id, 415, 418) || id == 31) { // speech / reload voice, radio
            anim(id, 2);
            for (int f = 0; f < 2; f++) frame(200, id == 31 ? 15 : 17 + f, new int[][] {rect(-4, -9, 8, 4 + f)});
        } else if (id == 424 || id == 454 || id == 455 || in(id, 508, 513)) { // weapon portraits and pick-ups: 0 and 1 alike
            int[][] icon = {id == 424 ? rect(-10, -2, 20, 4) : id == 508 ? rect(-10, -2, 20, 3) : id == 513 ? rect(-8, -3, 16, 5)
                : id == 512 ? rect(-9, -2, 18, 4) : rect(-5, -5, 10, 10), id == 511 ? new int[] {10, 5} : id == 508 ? new int[] {10, 0} : new int[] {10, 9},
                id == 511 ? rect(-1, -4, 2, 8) : id == 508 ? rect(-3, -4, 6, 2) : id == 512 ? rect(-2, 2, 3, 4) : rect(-2, -1, 4, 2)};
            int colour = id == 511 ? 1 : id == 510 || id == 454 ? 12 : id == 509 || id == 455 ? 26 : 14;
            anim(id, 2);
            frame(100, colour, icon);
            // Frame 1 repeats frame 0's three instructions and adds one.
            frame(100, colour, new int[][] {icon[0], icon[1], icon[2], {2, -8, -7, 16, 14}}); // a pick-up's box
        } else if (in(id, 25, 30) || in(id, 33, 44)) { // aim: brackets, target marks, airstrike spot
            anim(id, 1);
            boolean bracket = id == 28 || id == 29 || id == 36 || id == 37 || in(id, 39, 40) || in(id, 42, 43);
            int colour = id == 26 || id == 41 || id == 44 || in(id, 39, 40) || in(id, 42, 43) ? 2 : 5;
            frame(100, colour, new int[][] {bracket ? rect(-1, -1, 3, 3) : id == 34 ? rect(-1, -6, 3, 6) : box(-6, -6, 12, 12)});
        } else {
            return false;
        }
        return true;
    }

    // ---- fonts: descriptors 12/14/16/18, glyph sheets 13/15/17/19 (proportional, BitmapFont type 1)
    static void fonts() throws IOException {
        font(0, new Font("DejaVu Sans", Font.BOLD, 12), 0xffffe080);
        font(1, new Font("DejaVu Sans", Font.BOLD, 12), 0xff201808);
        font(2, new Font("DejaVu Sans", Font.PLAIN, 10), 0xffffffff);
        font(3, new Font("DejaVu Sans", Font.PLAIN, 10), 0xffd8d0b8);
    }

    static void font(int n, Font f, int argb) throws IOException {
        // A throwaway 1x1 image exists only to get FontMetrics before the sheet size is known.
        Graphics2D m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = m.getFontMetrics(f);
        // Line height is ascent plus descent, without leading; glyph rows are spaced by exactly
        // this.
        int h = fm.getAscent() + fm.getDescent(), x = 0, y = 0, sheetW = 256;
        int[][] rects = new int[GLYPHS.length()][];
        for (int i = 0; i < rects.length; i++) {
            int w = fm.charWidth(GLYPHS.charAt(i));
            // Rows wrap at 256 px. The sheet height is known only after this loop: the last row's
            // y plus h.
            if (x + w > sheetW) { x = 0; y += h; }
            rects[i] = new int[] {x, y, w};
            x += w;
        }
        BufferedImage img = new BufferedImage(sheetW, y + h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(new Color(argb, true));
        for (int i = 0; i < rects.length; i++) {
            // drawString takes the baseline, so the ascent moves each glyph down to the top of its
            // cell.
            g.drawString(String.valueOf(GLYPHS.charAt(i)), rects[i][0], rects[i][1] + fm.getAscent());
        }
        ImageIO.write(img, "png", new File(DIR + (13 + 2 * n) + ".png"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Descriptor: font number, type 1, line height, a zero byte, glyph count, then x, y, width
        // per glyph in GLYPHS order. Font n goes to (12 + 2n).bin with its sheet in (13 + 2n).png.
        out.writeShort(n);
        out.writeShort(1);
        out.writeShort(h);
        out.writeByte(0);
        out.writeShort(rects.length);
        for (int[] r : rects) { out.writeShort(r[0]); out.writeShort(r[1]); out.writeShort(r[2]); }
        write((12 + 2 * n) + ".bin", b.toByteArray());
    }

    // ---- map 20: only its size and area 0 (the intro camera path with a few walkers) are used
    static void introMap() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        int w = 32, h = 32;
        // Header {0, w, h, 0, 0}. The size is written as bytes, so w and h must stay at 255 or
        // less.
        out.write(new byte[] {0, (byte) w, (byte) h, 0, 0});
        // Tile layer, then two zero bytes, then a flag layer of the same w * h size.
        out.write(new byte[w * h]);
        out.write(new byte[] {0, 0});
        out.write(new byte[w * h]);
        out.write(new byte[] {0, 0, 0, 0, 0}); // objects, portals, stages, triggers, segments
        out.writeByte(1); // one area
        out.writeByte(2); // two tracks
        // Point durations reach 4000, the track's tick count, and the walkers span the whole
        // 0-4000 range.
        track(out, 4000, new int[][] {{120, 140, 0, 0}, {300, 220, 4000, 0}},
            new int[][] {{28, 60, 150, 330, 240, 0, 4000, 0}, {2, 40, 190, 300, 270, 500, 3500, 0}});
        track(out, 3000, new int[][] {{300, 220, 0, 0}, {380, 380, 3000, 0}},
            new int[][] {{26, 320, 250, 420, 420, 0, 3000, 0}});
        write("20.bin", b.toByteArray());
    }

    /** A track: points {x, y, duration, hold}; frames {anim code, sx, sy, ex, ey, start, duration, hold}. */
    static void track(DataOutputStream out, int ticks, int[][] points, int[][] frames) throws IOException {
        out.writeShort(0);
        out.writeShort(ticks);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(points.length);
        for (int[] p : points) for (int v : p) out.writeShort(v);
        out.writeByte(frames.length);
        for (int[] f : frames) {
            for (int v : f) out.writeShort(v);
            // Every frame entry ends with a true flag.
            out.writeBoolean(true);
        }
        out.writeByte(0); // ranges
        out.writeByte(0); // events
    }

    // ---- missions: unit table (11), maps 21-28 (BattleScreen.levelTable column 2) and tilesets 187-190 (column 1)
    static final int[] TILESET = {188, 187, 187, 188, 190, 190, 189, 189};
    /** Tileset colours by id 187-190: ground, ground 2, wall, cover (sandbags). */
    static final int[][] TILE_COLOURS = {
        {0xffc8b070, 0xffb8a060, 0xff6a5a48, 0xff8a7a50}, {0xff4a7030, 0xff406428, 0xff5a5a58, 0xff7a7048},
        {0xff686058, 0xff605850, 0xff3a3634, 0xff7a6a50}, {0xffe0e4e8, 0xffd0d8e0, 0xff707880, 0xff9a9080}};
    /** LookupTables.objectTypes: a map object's code is the index of its type here. */
    static final int[] TYPES = {30, 68, 45, 52, 54, 4, 5, 44, 55, 41, 53, 2, 15, 74, 26, 24, 3, 43, 12, 7, 46, 50, 35, 42,
        40, 49, 31, 60, 48, 58, 57, 56, 33, 77, 75, 8, 6, 13, 9, 36, 38, 39, 11, 47, 22, 20, 10, 16, 32, 51, 63, 70, 28,
        34, 27, 71, 66, 67, 72, 73};
    /**
     * Per mission, what its areas hold. Areas are bands of 24x20 tiles stacked from the bottom (area 0, where the
     * player starts) up; x, y are tiles within the band. Objects {area, type, x, y, path, trigger}: soldiers 2, 3
     * rifleman, 4 sniper, 6 officer, 5 asleep, 68 waits, 12/13 gun emplacements, 15 ally, 20/22 summoners,
     * 36 trap; 30 manned gun, 31 manned mortar, 32 vehicle, 33 bunker, 38-40 mines, 41-43 objectives,
     * 44-49 supply crates, 50 barrel, 70 supply drop, 72 wave spawner, 73 spawn point.
     * Goals per area {kind, arg}: 0 walk into trigger arg, 1 kill object arg, 2 kill arg soldiers, 3 clear area.
     * Triggers {area, x1, y1, x2, y2} (a map needs one at least); paths {area, x, y, x, y, ...}.
     */
    static final int[][][] OBJECTS = {
        {{0, 2, 21, 4, 0, -1}, {0, 4, 18, 11, -1, -1}, {0, 45, 3, 8, -1, -1}, {0, 38, 10, 14, -1, -1},
            {1, 2, 8, 6, 1, -1}, {1, 12, 17, 5, -1, -1}, {1, 44, 20, 15, -1, -1}, {1, 3, 15, 11, -1, -1}},
        {{0, 6, 18, 5, -1, -1}, {0, 2, 9, 4, 0, -1}, {0, 3, 16, 12, -1, -1}, {0, 46, 3, 4, -1, -1},
            {1, 30, 8, 6, -1, -1}, {1, 50, 16, 11, -1, -1}, {1, 2, 21, 5, 1, -1}, {1, 70, 12, 3, -1, 0}},
        {{0, 31, 17, 4, -1, -1}, {0, 39, 6, 12, -1, -1}, {0, 40, 12, 15, -1, -1}, {0, 50, 14, 8, -1, -1},
            {0, 2, 11, 4, 0, -1}, {1, 33, 12, 5, -1, -1}, {1, 3, 6, 8, -1, -1}, {1, 47, 20, 14, -1, -1}},
        {{0, 20, 12, 5, -1, -1}, {0, 2, 21, 8, 0, -1}, {0, 48, 3, 5, -1, -1},
            {1, 72, 12, 10, -1, 0}, {1, 73, 4, 3, 1, -1}, {1, 73, 19, 3, 1, -1}},
        {{0, 32, 2, 7, 0, 0}, {0, 5, 15, 5, -1, -1}, {0, 68, 19, 12, -1, -1}, {0, 2, 10, 4, 1, -1},
            {1, 36, 12, 3, -1, -1}, {1, 31, 3, 8, -1, -1}, {1, 2, 18, 8, -1, -1}, {1, 45, 20, 16, -1, -1}},
        {{0, 41, 12, 5, -1, 0}, {0, 2, 10, 7, -1, -1}, {0, 3, 15, 4, -1, -1},
            {1, 43, 6, 5, -1, 1}, {1, 2, 8, 8, -1, -1}, {1, 13, 17, 4, -1, -1}, {1, 49, 20, 15, -1, -1}},
        {{0, 13, 5, 4, -1, -1}, {0, 12, 18, 4, -1, -1}, {0, 2, 12, 6, 0, -1}, {0, 38, 12, 11, -1, -1},
            {1, 22, 12, 6, -1, 0}, {1, 6, 12, 3, -1, -1}, {1, 3, 5, 9, -1, -1}},
        {{0, 15, 5, 16, -1, -1}, {0, 2, 12, 5, 0, -1}, {0, 3, 17, 9, -1, -1}, {0, 49, 3, 6, -1, -1},
            {1, 30, 6, 5, -1, -1}, {1, 31, 18, 4, -1, -1}, {1, 2, 12, 9, -1, -1},
            {2, 6, 12, 3, -1, -1}, {2, 3, 7, 6, -1, -1}, {2, 4, 17, 5, -1, -1}, {2, 70, 12, 8, -1, 0}}};
    static final int[][][] GOALS = {
        {{2, 2}, {0, 0}}, {{1, 0}, {3, 0}}, {{3, 0}, {0, 0}}, {{2, 3}, {0, -1}},
        {{2, 2}, {0, 1}}, {{2, 2}, {0, 2}}, {{3, 0}, {1, 5}}, {{2, 2}, {3, 0}, {1, 7}}};
    static final int[][][] TRIGGERS = {
        {{1, 10, 1, 13, 2}}, {{1, 2, 1, 21, 9}}, {{1, 10, 1, 13, 2}}, {{1, 2, 1, 21, 15}},
        {{0, 6, 11, 17, 12}, {1, 10, 1, 13, 2}}, {{0, 7, 2, 17, 9}, {1, 2, 2, 11, 9}, {1, 10, 1, 13, 2}},
        {{1, 2, 8, 21, 12}}, {{2, 2, 1, 21, 9}}};
    static final int[][][] PATHS = {
        {{0, 21, 3, 21, 15}, {1, 8, 5, 16, 5}}, {{0, 9, 3, 9, 14}, {1, 21, 4, 21, 15}}, {{0, 11, 3, 11, 15}},
        {{0, 21, 3, 21, 16}, {1, 4, 3, 12, 16}}, {{0, 2, 7, 21, 7}, {0, 10, 3, 10, 9}}, {}, {{0, 12, 5, 12, 15}},
        {{0, 12, 4, 12, 15}}};

    static void missions() throws IOException {
        unitTable();
        for (int id = 187; id <= 190; id++) {
            BufferedImage img = new BufferedImage(128, 32, BufferedImage.TYPE_INT_ARGB);
            for (int t = 0; t < 16; t++) {
                // Tiles are 16 px in an 8 x 2 grid: t & 7 gives the column and t >> 3 the row.
                // Tiles 4-15 repeat ground colour 0.
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                    img.setRGB((t & 7) * 16 + x, (t >> 3) * 16 + y, TILE_COLOURS[id - 187][t < 4 ? t : 0]);
                }
            }
            ImageIO.write(img, "png", new File(DIR + id + ".png"));
        }
        for (int m = 0; m < 8; m++) missionMap(m);
    }

    /**
     * Unit attributes, one 33-short record a group that ChaserUnit.loadStats reads (groups 0-22): frame group
     * (Tables.frameGroups index), flags, hp, attack range, chase range, hit %, damage, attack pause min/max,
     * wander limit, start delay, patrol count, cooldown min/max, attack %, pause, recover, retreat, rage
     * (min/max each), speed px/s, direction, sleep delays, aim delay, charge speed, attempts, streak,
     * rank (Tables.dropKinds index), summoned unit (Tables.summonTypes index).
     */
    static void unitTable() throws IOException {
        // 33 shorts; each group edits its own clone so that groups never share changes.
        short[] soldier = {7, 0x002, 100, 120, 170, 45, 12, 800, 1600, 30, 400, 20, 500, 1000, 50, 300, 600,
            0, 0, 3000, 5000, 4000, 8000, 40, 2, 300, 200, 300, 4, 3, 2, 1, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Group count first, then 23 records of 66 bytes.
        out.writeShort(23);
        for (int g = 0; g < 23; g++) {
            short[] u = soldier.clone();
            u[0] = (short) (g == 10 ? 6 : g % 2); // frame groups 1 and 2 (they have every pose a soldier takes), the trap 6
            if (g == 0 || g == 3) u[1] = 0x012;                                                  // soldier, officer: close in
            if (g == 1) u[1] = 0x0c2;                                                            // rifleman: seeks cover
            if (g == 2) { u[3] = 200; u[5] = 70; u[6] = 30; u[23] = 30; u[27] = 600; u[31] = 2; }   // sniper
            if (g == 3) { u[2] = 150; u[5] = 55; u[6] = 15; u[31] = 3; }                          // officer
            if (g == 9 || g == 10) { u[1] = 1; u[2] = 250; u[3] = 160; u[6] = 8; u[7] = 150; u[8] = 300; u[23] = 0; u[31] = 0; } // gunner, trap
            if (g >= 11 && g <= 13) { u[2] = 200; u[31] = 4; }                                   // allies, guards
            // Summoners 14-22 cycle summon index g % 4: 2, 3, 0, 1, ...
            if (g >= 14) { u[2] = 3; u[7] = 3000; u[8] = 5000; u[23] = 0; u[32] = (short) (g % 4); } // summoners
            for (short v : u) out.writeShort(v);
        }
        write("11.bin", b.toByteArray());
    }

    /** Mission m: its areas (OBJECTS) in walls, with a hut and cover each; the top wall of each lower band has a gap. */
    static void missionMap(int m) throws IOException {
        // One 20-row band per goal entry, so every area used in OBJECTS, TRIGGERS and PATHS must
        // be below GOALS[m].length. h goes out as a byte, so there can be 12 areas at most.
        int areas = GOALS[m].length, w = 24, h = 20 * areas;
        byte[] tiles = new byte[w * h], flags = new byte[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Ground 2 on every seventh diagonal, where (x + 3y) % 7 == 0.
            int t = (x + y * 3) % 7 == 0 ? 1 : 0, ly = y % 20;
            // Border columns, the bottom row and each band's top row are walls, but bands below
            // the top leave tiles 10-13 open. A 3 x 3 hut moves right with m % 3.
            if (x == 0 || x == w - 1 || y == h - 1 || ly == 0 && (y == 0 || x < 10 || x > 13)
                || x >= 5 + m % 3 && x <= 7 + m % 3 && ly >= 13 && ly <= 15) t = 2;
            else if (ly == 10 && x > 12 && x < 20 || x == 4 && ly > 11 && ly < 16) t = 3;
            tiles[y * w + x] = (byte) t;
            flags[y * w + x] = (byte) (t == 2 ? 5 : t == 3 ? 11 : 0); // wall: blocks walk and sight; cover
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.write(new byte[] {0, (byte) w, (byte) h, 0, 0});
        out.write(tiles);
        out.write(new byte[] {0, 0});
        out.write(flags);
        // OBJECTS[m] come first and PLAYER_OBJECTS after them; the total is written as one byte.
        out.writeByte(OBJECTS[m].length + PLAYER_OBJECTS.length); // objects: code, x, y, path, trigger, area mask
        for (int i = 0; i < OBJECTS[m].length + PLAYER_OBJECTS.length; i++) {
            int[] o = i < OBJECTS[m].length ? OBJECTS[m][i] : PLAYER_OBJECTS[i - OBJECTS[m].length];
            int code = 0;
            while (TYPES[code] != o[1]) code++;
            // Tile centres in px, with y shifted by the band's top; the last value is a one-bit
            // area mask. Mission 0's {0, 2, 21, 4} gives x 344, y 320 + 72 = 392, mask 1.
            for (int v : new int[] {code, o[2] * 16 + 8, top(areas, o[0]) + o[3] * 16 + 8, o[4], o[5], 1 << o[0]}) out.writeShort(v);
        }
        out.writeByte(0); // portals
        out.writeByte(areas); // area tile bounds, player start (at the bottom of the band), goal kind and arg, no paths
        for (int a = 0; a < areas; a++) {
            int y = top(areas, a) / 16;
            out.write(new byte[] {0, (byte) y, (byte) (w - 3), (byte) (y + 19)}); // ends short of the east wall
            // The start is x 56 in area 0 and 184 elsewhere, at tile row y + 18, just above the
            // band's bottom row. Area 0 of two bands starts at y 608.
            for (int v : new int[] {a == 0 ? 56 : 184, (y + 18) * 16, GOALS[m][a][0], GOALS[m][a][1], -1, -1}) out.writeShort(v);
        }
        out.writeByte(TRIGGERS[m].length + PLAYER_TRIGGERS.length); // triggers: px rect, text (textIds), path
        for (int i = 0; i < TRIGGERS[m].length + PLAYER_TRIGGERS.length; i++) {
            int[] t = i < TRIGGERS[m].length ? TRIGGERS[m][i] : PLAYER_TRIGGERS[i - TRIGGERS[m].length];
            int y = top(areas, t[0]);
            // Five-value entries (TRIGGERS) get text 1 and path -1; seven-value PLAYER_TRIGGERS
            // entries carry their own.
            int text = t.length > 5 ? t[5] : 1, path = t.length > 5 ? t[6] : -1; // the goals' triggers: no text (1), no path
            // Tile corners are inclusive, so + 16 covers the last tile: {1, 10, 1, 13, 2} in a
            // two-band map gives 160, 16, 224, 48.
            for (int v : new int[] {t[1] * 16, y + t[2] * 16, t[3] * 16 + 16, y + t[4] * 16 + 16, text, path}) out.writeShort(v);
        }
        out.writeByte(PATHS[m].length); // paths: points at tile centres
        for (int[] p : PATHS[m]) {
            // A path is its area plus x, y pairs, so length / 2 drops the area: {0, 21, 3, 21, 15}
            // has 2 points.
            out.writeByte(p.length / 2);
            for (int i = 1; i < p.length; i += 2) {
                out.writeShort(p[i] * 16 + 8);
                out.writeShort(top(areas, p[0]) + p[i + 1] * 16 + 8);
            }
        }
        // x 192 is the middle of the gap in the top wall (tiles 10-13, 160-224 px), 24 px below
        // area 0's top.
        playerPaths(out, 192, top(areas, 0) + 24);
        write((21 + m) + ".bin", b.toByteArray());
    }

    /**
     * What the player meets in the first area of every mission, in OBJECTS' form (area, type, tile x, tile y in
     * the area, path, trigger): a supply crate of each kind (44-49: they drop grenades, a first aid kit, a
     * shotgun, an automatic rifle, a scoped rifle, an airdrop), a mounted gun with its crew (31), a machine
     * gunner in his nest (12) and a gun post to blow up with a timed charge (35).
     */
    static final int[][] PLAYER_OBJECTS = {{0, 44, 5, 2, -1, -1}, {0, 45, 7, 2, -1, -1}, {0, 46, 9, 2, -1, -1},
        {0, 47, 11, 2, -1, -1}, {0, 48, 13, 2, -1, -1}, {0, 49, 15, 2, -1, -1},
        {0, 31, 19, 9, -1, -1}, {0, 12, 20, 2, -1, -1}, {0, 35, 11, 15, -1, -1}};

    /**
     * In TRIGGERS' form plus text and path: one shows a radio message (text 130, textIds 3), one plays
     * path 0 (no text, textIds 1).
     */
    static final int[][] PLAYER_TRIGGERS = {{0, 18, 17, 20, 18, 3, -1}, {0, 9, 11, 11, 12, 1, 0}};

    /**
     * Path 0, the scripted look ahead: the camera pans to (x, y), the way out of the first area, while text 131
     * (textIds 4) waits for a key, then it comes back to the player without text (textIds 1).
     */
    static void playerPaths(DataOutputStream out, int x, int y) throws IOException {
        out.writeByte(1);
        out.writeByte(2);
        for (int t = 0; t < 2; t++) {
            out.writeShort(t == 0 ? 4 : 1);
            out.writeShort(t == 0 ? 2500 : 1500);
            out.writeByte(0);
            out.writeByte(1); // the whole world is drawn
            out.writeByte(2);
            int[][] points = {{-2, -2, 1, 300}, t == 0 ? new int[] {x, y, 1700, 500} : new int[] {-1, -1, 1200, 300}};
            for (int[] p : points) for (int v : p) out.writeShort(v);
            out.write(new byte[] {0, 0, 0}); // frames, ranges, events
        }
    }

    /** Top of area band a, px: area 0 is the lowest. */
    static int top(int areas, int a) {
        // 320 px is a band's 20 rows of 16 px. With 3 areas, area 0 starts at 640 and area 2 at 0.
        return (areas - 1 - a) * 320;
    }

    // ---- sounds 29-42 (sound index 0-13): small MIDI files; 8-13 are tunes, the rest short effects
    static void sounds() throws IOException {
        int[][] tunes = {
            {60, 64, 67, 72, 67, 64, 60, 55}, {72, 71, 69, 67, 65, 64, 62, 60}, {48, 55, 60, 55, 48, 55, 60, 67},
            {67, 67, 69, 71, 72, 71, 69, 67}, {60, 62, 64, 65, 67, 69, 71, 72}, {72, 67, 64, 60, 55, 52, 48, 43}};
        for (int i = 0; i < 14; i++) {
            // Effects 0-7 play two notes, falling by 4 semitones, each 4 higher than the last;
            // indices 8-13 play the six tunes in order.
            int[] notes = i >= 8 ? tunes[i - 8] : new int[] {50 + i * 4, 46 + i * 4};
            write((29 + i) + ".mid", midi(i >= 8 ? 0 : 115 + i % 4, notes, i >= 8 ? 96 : 24));
        }
    }

    static byte[] midi(int program, int[] notes, int len) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Each event's delta time is a single byte, which is a valid MIDI variable-length quantity
        // only below 128; len 96 and 24 both fit. Program change, on channel 0.
        t.write(new byte[] {0, (byte) 0xc0, (byte) program});
        for (int n : notes) {
            t.write(new byte[] {0, (byte) 0x90, (byte) n, 100});
            t.write(new byte[] {(byte) len, (byte) 0x80, (byte) n, 0});
        }
        // End-of-track meta event; a track chunk must end with it.
        t.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeBytes("MThd");
        // Format 0, one track, 96 ticks a quarter note, so a tune note lasts one quarter.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(t.size());
        out.write(t.toByteArray());
        return b.toByteArray();
    }

    /**
     * id is an Object so it can be a number or a relative name such as "../tet".
     */
    static void image(Object id, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        ImageIO.write(img, "png", new File(DIR + id + ".png"));
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(DIR + name);
        f.write(data);
        f.close();
    }
}
