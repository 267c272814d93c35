package com.ea.sdk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stand-in for the missing EA SDK class com.ea.sdk.a (the text and 2D drawing helper),
 * written from its callers. It keeps a current Graphics, a current bitmap font and the
 * string banks of every language.
 *
 * Text data (resource 5), little-endian:
 *   u8 languageCount, languageCount x u8 fontOffset,
 *   u8 bankCount, bankCount x u16 firstId (bank b holds ids firstId[b] .. firstId[b+1]-1),
 *   per language: u16 count, count x { u16 length, length bytes ISO-8859-1 }.
 * Font data (resources 8..11): u8 height, u8 firstChar, u8 count, count x { u16 x, u8 width };
 * the glyphs stand in one row of the font image.
 */
public final class a {

  private static Graphics graphics;
  private static Object[] font;

  private static byte[] textData;
  private static int[] languageStart;
  private static byte[] fontOffsets;
  private static int[] bankFirst;
  private static int language = -1;
  private static int activeBanks;
  private static CompactString[] texts;

  /** Makes g the Graphics that later calls draw on. */
  public static void a(Graphics g) {
    graphics = g;
  }

  /** Sets the clip of g and makes g the current Graphics. */
  public static void a(Graphics g, int x, int y, int w, int h) {
    graphics = g;
    g.setClip(x, y, w, h);
  }

  /** Opens the clip of g to the whole screen and makes g the current Graphics. */
  public static void resetClip(Graphics g) {
    a(g, 0, 0, 240, 320);
  }

  /** Draws a region of img, turned by transform (Sprite.TRANS_*), on the current Graphics. */
  public static void a(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
    graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? 20 : anchor);
  }

  public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
    graphics.setColor(color);
    graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  /** Makes a font (see createFont) the current one. */
  public static void a(Object f) {
    if (f != null)
      font = (Object[]) f;
  }

  /** The line height of the current font. */
  public static int b() {
    return ((byte[]) font[1])[0] & 0xff;
  }

  public static Object createFont(Image img, byte[] data) {
    return new Object[] { img, data };
  }

  /** The offset of the font data of language lang from the first font resource. */
  public static int fontResourceOffset(int lang) {
    return fontOffsets[lang];
  }

  // ***** texts *****

  /** Takes the text data; returns the number of languages. */
  public static int load(byte[] data) {
    textData = data;
    int count = data[0] & 0xff;
    fontOffsets = new byte[count];
    System.arraycopy(data, 1, fontOffsets, 0, count);
    int pos = 1 + count;
    bankFirst = new int[(data[pos] & 0xff) + 1];
    pos++;
    for (int i = 0; i < bankFirst.length - 1; i++, pos += 2)
      bankFirst[i] = u16(pos);
    languageStart = new int[count];
    for (int lang = 0; lang < count; lang++) {
      languageStart[lang] = pos;
      int n = u16(pos);
      pos += 2;
      for (int i = 0; i < n; i++)
        pos += 2 + u16(pos);
    }
    bankFirst[bankFirst.length - 1] = u16(languageStart[0]);
    return count;
  }

  /** The saved language if there is one, the only language if there is one, else -1. */
  public static int findLanguage(int saved) {
    if (saved >= 0 && saved < languageStart.length)
      return saved;
    return languageStart.length == 1 ? 0 : -1;
  }

  public static void setLanguage(int lang) {
    language = lang;
    texts = new CompactString[bankFirst[bankFirst.length - 1]];
    for (int bank = 0; bank < bankFirst.length - 1; bank++)
      if ((activeBanks & (1 << bank)) != 0)
        activate(bank);
  }

  public static int getLanguage() {
    return language;
  }

  /** Decodes the strings of a bank in the current language, so that a(id, ..) finds them. */
  public static void activate(int bank) {
    activeBanks |= 1 << bank;
    for (int id = bankFirst[bank]; id < bankFirst[bank + 1]; id++)
      texts[id] = a(language, id, null);
  }

  /** Text id of the current language (empty if its bank is not active). */
  public static CompactString a(int id, CompactString reuse) {
    CompactString s = id >= 0 && id < texts.length ? texts[id] : null;
    return s != null ? s : CompactString.fromString("", 1);
  }

  /** Text id of language lang. */
  public static CompactString a(int lang, int id, CompactString reuse) {
    int pos = languageStart[lang];
    if (id >= u16(pos))
      return CompactString.fromString("", 1);
    pos += 2;
    for (int i = 0; i < id; i++)
      pos += 2 + u16(pos);
    CompactString s = new CompactString();
    s.encoding = 2;
    s.length = (short) u16(pos);
    s.bytes = textData;
    s.offset = pos + 2;
    return s;
  }

  private static int u16(int pos) {
    return (textData[pos] & 0xff) | ((textData[pos + 1] & 0xff) << 8);
  }

  // ***** drawing text *****

  /** The width of s in the current font. */
  public static int a(CompactString s) {
    return width(s, 0, s == null ? 0 : s.length);
  }

  private static int width(CompactString s, int from, int to) {
    int w = 0;
    for (int i = from; i < to; i++)
      w += glyphWidth(s.charAt(i));
    return w;
  }

  private static int glyphWidth(int c) {
    byte[] d = (byte[]) font[1];
    int i = c - (d[1] & 0xff);
    if (i < 0 || i >= (d[2] & 0xff))
      i = '?' - (d[1] & 0xff);
    return d[3 + i * 3 + 2] & 0xff;
  }

  /** Draws s at x, y; anchor as Graphics.drawString (no vertical flag = top). */
  public static void a(CompactString s, int x, int y, int anchor) {
    draw(s, 0, s.length, x, y, anchor);
  }

  private static void draw(CompactString s, int from, int to, int x, int y, int anchor) {
    if ((anchor & Graphics.RIGHT) != 0)
      x -= width(s, from, to);
    else if ((anchor & Graphics.HCENTER) != 0)
      x -= width(s, from, to) >> 1;
    if ((anchor & Graphics.BOTTOM) != 0)
      y -= b();
    else if ((anchor & Graphics.VCENTER) != 0)
      y -= b() >> 1;
    Image img = (Image) font[0];
    byte[] d = (byte[]) font[1];
    for (int i = from; i < to; i++) {
      int g = s.charAt(i) - (d[1] & 0xff);
      if (g < 0 || g >= (d[2] & 0xff))
        g = '?' - (d[1] & 0xff);
      int p = 3 + g * 3;
      int w = d[p + 2] & 0xff;
      if (w > 0)
        graphics.drawRegion(img, (d[p] & 0xff) | ((d[p + 1] & 0xff) << 8), 0, w, d[0] & 0xff, 0, x, y, 20);
      x += w;
    }
  }

  /**
   * Breaks s into lines no wider than width, and after each breakChar. Returns lines[0] = line count,
   * lines[n] = index of the first char of line n, lines[count + 1] = length + 1.
   */
  public static short[] a(CompactString s, short[] lines, int width, short breakChar) {
    if (lines == null)
      lines = new short[50];
    int count = 0;
    int start = 0;
    do {
      int end = start;
      int lastSpace = -1;
      while (end < s.length && s.charAt(end) != breakChar) {
        if (s.charAt(end) == ' ')
          lastSpace = end;
        if (end > start && width(s, start, end + 1) > width) {
          if (lastSpace > start)
            end = lastSpace;
          break;
        }
        end++;
      }
      if (count + 3 > lines.length) {
        short[] more = new short[lines.length * 2];
        System.arraycopy(lines, 0, more, 0, lines.length);
        lines = more;
      }
      lines[++count] = (short) start;
      start = end < s.length && (s.charAt(end) == breakChar || s.charAt(end) == ' ') ? end + 1 : end;
    } while (start < s.length);
    lines[0] = (short) count;
    lines[count + 1] = (short) (s.length + 1);
    return lines;
  }

  /** Draws count lines of s from line first on, one font height apart. */
  public static void a(CompactString s, short[] lines, int first, int count, int x, int y, int anchor) {
    for (int n = first; n < first + count; n++) {
      int end = lines[n + 1];
      if (end > s.length || s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '|')
        end--;
      draw(s, lines[n], Math.max(lines[n], end), x, y, anchor);
      y += b();
    }
  }
}
