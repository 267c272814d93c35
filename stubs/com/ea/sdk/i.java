package com.ea.sdk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stand-in for the missing EA SDK class com.ea.sdk.i, the base of the "More games" listener,
 * written from its callers. The real service cannot be had: this one offers its screen only if
 * its data (resource 6) lists products, and shows them as a list whose entries open their link.
 *
 * Data, little-endian: u16 titleId, u16 backId, u8 count,
 * count x { u16 nameId, u8 iconLength, icon name, u8 urlLength, url } (text ids of bank 2).
 */
public abstract class i {

  private int titleId;
  private int backId;
  private int[] nameIds;
  private String[] icons;
  private String[] urls;
  private Image[] images;
  private Object[] fonts;
  private boolean active;
  private int selected;

  /** Exit hook: called when a link can only be opened after the game ends. */
  protected abstract void a();

  /** Paints the background of the screen. */
  public abstract void a(Graphics g);

  /** Loads the icon of a product. */
  public abstract Image a(String name);

  public final void init(byte[] data) {
    titleId = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
    backId = (data[2] & 0xff) | ((data[3] & 0xff) << 8);
    int count = data[4] & 0xff;
    nameIds = new int[count];
    icons = new String[count];
    urls = new String[count];
    images = new Image[count];
    int pos = 5;
    for (int k = 0; k < count; k++) {
      nameIds[k] = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
      pos += 2;
      icons[k] = new String(data, pos + 1, data[pos] & 0xff);
      pos += 1 + (data[pos] & 0xff);
      urls[k] = new String(data, pos + 1, data[pos] & 0xff);
      pos += 1 + (data[pos] & 0xff);
    }
  }

  /** The fonts: [0] title, [1] entries, [2] selected entry, [3] soft key. */
  public final void setResources(Object[] fonts) {
    this.fonts = fonts;
  }

  public final boolean hasExtraOption() {
    return nameIds.length > 0;
  }

  public final void start() {
    active = true;
    selected = 0;
  }

  public final boolean isActive() {
    return active;
  }

  /** Loads the icons not loaded yet, one a frame. */
  public final void update() {
    for (int k = 0; k < images.length; k++)
      if (images[k] == null && icons[k].length() > 0) {
        images[k] = a(icons[k]);
        if (images[k] == null)
          icons[k] = "";
        return;
      }
  }

  /** Keys: 8 up, 16 down, 4 or 1 open, 2 back. */
  public final void keyPressed(int key) {
    if (key == 8)
      selected = (selected + nameIds.length - 1) % nameIds.length;
    else if (key == 16)
      selected = (selected + 1) % nameIds.length;
    else if (key == 2)
      active = false;
    else if ((key == 4 || key == 1) && urls[selected].length() > 0) {
      try {
        if (SDKMIDlet.instance.platformRequest(urls[selected]))
          a();
      }
      catch (Exception e) {}
    }
  }

  public final void b(Graphics g) {
    a.resetClip(g);
    a(g);
    a.a(fonts[0]);
    a.a(a.a(titleId, null), 120, 40, Graphics.TOP | Graphics.HCENTER);
    int y = 100;
    for (int k = 0; k < nameIds.length; k++) {
      if (images[k] != null) {
        g.drawImage(images[k], 120, y, Graphics.TOP | Graphics.HCENTER);
        y += images[k].getHeight() + 2;
      }
      a.a(fonts[k == selected ? 2 : 1]);
      a.a(a.a(nameIds[k], null), 120, y, Graphics.TOP | Graphics.HCENTER);
      if (k == selected)
        g.drawRect(10, y - 2, 219, a.b() + 3);
      y += a.b() + 10;
    }
    a.a(fonts[3]);
    a.a(a.a(backId, null), 238, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }
}
