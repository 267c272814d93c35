package com.ea.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A stand-in for the missing EA SDK class com.ea.sdk.ResourceLoader, written from its callers.
 * Resource id n is the file /cnc/n.png (images) or /cnc/n.bin (other data) in the jar; for a
 * language L > 0 (set by setLanguage) a file in /cnc/L/ replaces it. Opening a loader
 * makes its resource the current stream; the read methods read it, little-endian.
 */
public final class ResourceLoader {

  private static InputStream current;
  private static int language;
  private static boolean variantMode;
  private static int lastImageId = -1;
  private static int[] lastImageRgb;
  private static int lastImageWidth;

  public ResourceLoader(int id) throws IOException {
    close();
    current = open(id, ".bin");
  }

  private static InputStream open(int id, String ext) throws IOException {
    InputStream in = null;
    if (language > 0)
      in = ResourceLoader.class.getResourceAsStream("/cnc/" + language + "/" + id + ext);
    if (in == null)
      in = ResourceLoader.class.getResourceAsStream("/cnc/" + id + ext);
    if (in == null)
      throw new IOException("no resource " + id);
    return in;
  }

  public static void setLanguage(int lang) {
    language = lang;
  }

  public static byte[] loadBytes(int id) {
    try {
      InputStream in = open(id, ".bin");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0)
        out.write(buf, 0, n);
      in.close();
      return out.toByteArray();
    }
    catch (IOException e) {
      return null;
    }
  }

  public static Image loadImage(int id) {
    try {
      InputStream in = open(id, ".png");
      Image img = Image.createImage(in);
      in.close();
      if (variantMode) {
        lastImageId = id;
        lastImageWidth = img.getWidth();
        lastImageRgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(lastImageRgb, 0, lastImageWidth, 0, 0, lastImageWidth, img.getHeight());
      }
      return img;
    }
    catch (IOException e) {
      return null;
    }
  }

  /** While on, the pixels of the last image loaded are kept for loadImageVariant. */
  public static void setVariantMode(boolean on) {
    variantMode = on;
    if (!on)
      lastImageRgb = null;
  }

  /**
   * Image imageId recoloured by palette image paletteId: each pixel of the palette's top row
   * is replaced by the pixel below it.
   */
  public static Image loadImageVariant(int imageId, int paletteId) {
    if (lastImageId != imageId || lastImageRgb == null)
      loadImage(imageId);
    int[] sheet = lastImageRgb;
    int width = lastImageWidth;
    Image palette = loadImage(paletteId);
    if (sheet == null || palette == null)
      return null;
    int n = palette.getWidth();
    int[] map = new int[n * 2];
    palette.getRGB(map, 0, n, 0, 0, n, 2);
    int[] rgb = new int[sheet.length];
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] = sheet[i];
      for (int k = 0; k < n; k++)
        if (map[k] == rgb[i]) {
          rgb[i] = map[n + k];
          break;
        }
    }
    return Image.createRGBImage(rgb, width, rgb.length / width, true);
  }

  /** Closes the current stream. */
  public static void close() {
    try {
      if (current != null)
        current.close();
    }
    catch (IOException e) {}
    current = null;
  }

  public int read() throws IOException {
    return current.read();
  }

  public int read(byte[] b) throws IOException {
    int n = 0;
    while (n < b.length) {
      int r = current.read(b, n, b.length - n);
      if (r < 0)
        break;
      n += r;
    }
    return n;
  }

  public byte readByte() throws IOException {
    int b = current.read();
    if (b < 0)
      throw new IOException("end of resource");
    return (byte) b;
  }

  public short readShort() throws IOException {
    return (short) ((readByte() & 0xff) | (readByte() << 8));
  }

  public void skip(int n) throws IOException {
    while (n > 0) {
      long s = current.skip(n);
      if (s <= 0) {
        readByte();
        s = 1;
      }
      n -= s;
    }
  }
}
