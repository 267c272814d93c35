/*
 * Static map piece drawn from one frame of the shared tileSheet. The constructor measures the
 * bounding box of the frame's modules, moves it to the obstacle's position and decodes the flag
 * bits. It then traces the outline into the path grid when solid and registers with BattleScreen
 * when sorted with units. draw paints only while needsRedraw is set and clears it afterwards, and
 * damage has no effect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Obstacle extends Actor {
  public static Dialog tileSheet;
  private short kind;
  private boolean visibleSprite;
  // its outline blocks the way (flag 2)
  private boolean solid;
  // drawn in the actor list, in y order with the units (flag 1)
  public boolean sortedWithUnits;
  /**
   * Holds x, y, width and height; the constructor turns x and y into map coordinates.
   */
  short[] bounds;
  public boolean needsRedraw;

  Obstacle(byte kindId, short posX, short posY, byte flags) {
    this.posX = posX;
    this.posY = posY;
    this.kind = kindId;
    this.bounds = new short[4];
    Dialog sheetRef = tileSheet;
    short kindIndex = this.kind;
    short[] bounds = this.bounds;
    short minX = 29999;
    short minY = 29999;
    int maxX = -29999;
    int maxY = -29999;

    // Bounding box of all modules in the frame; rotations 4..7 swap width and height
    for (int m = sheetRef.frameModuleCount[kindIndex] - 1; m >= 0; m--) {
      // Each module takes four shorts: source index, x offset, y offset and rotation.
      short srcIndex = sheetRef.frameParts[kindIndex][m << 2];
      short offX = sheetRef.frameParts[kindIndex][(m << 2) + 1];
      short offY = sheetRef.frameParts[kindIndex][(m << 2) + 2];
      short rotation = sheetRef.frameParts[kindIndex][(m << 2) + 3];
      short spanX;
      short spanY;
      switch (rotation) {
        case 4:
        case 5:
        case 6:
        case 7:
          spanX = sheetRef.heights[srcIndex];
          spanY = sheetRef.widths[srcIndex];
          break;
        case 0:
        case 1:
        case 2:
        case 3:
        default:
          spanX = sheetRef.widths[srcIndex];
          spanY = sheetRef.heights[srcIndex];
      }

      if (minX > offX) {
        minX = offX;
      }

      if (minY > offY) {
        minY = offY;
      }

      // For example, a module at offX -8 with width 16 pushes the right edge to 8; bounds then
      // store minX and the span maxX - minX.
      if (maxX < offX + spanX) {
        maxX = offX + spanX;
      }

      if (maxY < offY + spanY) {
        maxY = offY + spanY;
      }
    }

    bounds[0] = minX;
    bounds[1] = minY;
    bounds[2] = (short)(maxX - minX);
    bounds[3] = (short)(maxY - minY);
    // For example, a frame-relative minX of -8 at posX 100 gives a left edge of 92 on the map.
    this.bounds[0] = (short)(this.bounds[0] + this.posX);
    this.bounds[1] = (short)(this.bounds[1] + this.posY);
    // Without bit 4, draw still clears needsRedraw but paints nothing.
    this.visibleSprite = (flags & 4) != 0;
    this.solid = (flags & 2) != 0;
    this.sortedWithUnits = (flags & 1) != 0;
    this.markOutline((byte)90);
    if (this.sortedWithUnits) {
      BattleScreen.addActor(this);
    }

    this.active = false;
    this.needsRedraw = true;
  }

  // if solid, traces the outline 10 px inside its bounds into the path grid as blocked (90); the argument is not used
  public final void markOutline(byte cost) {
    // The four lines are the top, left, right and bottom edges, in that order.
    if (this.solid) {
      MapCamera.traceLine(
              this.bounds[0] + 10,
              this.bounds[1] + 10,
              this.bounds[0] + this.bounds[2] - 10,
              this.bounds[1] + 10,
              (byte)90,
              PathFinder.terrainCost,
              true);
      MapCamera.traceLine(
              this.bounds[0] + 10,
              this.bounds[1] + 10,
              this.bounds[0] + 10,
              this.bounds[1] + this.bounds[3] - 10,
              (byte)90,
              PathFinder.terrainCost,
              true);
      MapCamera.traceLine(
              this.bounds[0] + this.bounds[2] - 10,
              this.bounds[1] + 10,
              this.bounds[0] + this.bounds[2] - 10,
              this.bounds[1] + this.bounds[3] - 10,
              (byte)90,
              PathFinder.terrainCost,
              true);
      MapCamera.traceLine(
              this.bounds[0] + 10,
              this.bounds[1] + this.bounds[3] - 10,
              this.bounds[0] + this.bounds[2] - 10,
              this.bounds[1] + this.bounds[3] - 10,
              (byte)90,
              PathFinder.terrainCost,
              true);
    }
  }

  /**
   * Unlike draw, this paints at a screen point the caller supplies, with no culling and no
   * needsRedraw check.
   */
  final void drawKind(Graphics graphics, int drawX, int drawY) {
    tileSheet.drawFrame(this.kind, graphics, drawX, drawY);
  }

  final void draw(Graphics graphics) {
    if (!this.needsRedraw) {
      return;
    }
    // Culls against the view widened by the bounds' width and height, measured from posX/posY
    // rather than from the bounds' origin; for example, posX 100 with width 40 stays drawable
    // while scrollX is at most 140.
    if (MapCamera.scrollX <= this.posX + this.bounds[2]
            && MapCamera.scrollY < this.posY + this.bounds[3]
            && MapCamera.scrollX + MapCamera.viewWidth + this.bounds[2] > this.posX
            && MapCamera.scrollY + MapCamera.viewHeight + this.bounds[3] > this.posY
            && this.visibleSprite) {
      // Converts map to screen coordinates by subtracting the scroll and adding the view origin.
      int drawX = this.posX + MapCamera.viewX - MapCamera.scrollX;
      int drawY = this.posY + MapCamera.viewY - MapCamera.scrollY;
      tileSheet.drawFrame(this.kind, graphics, drawX, drawY);
    }

    // The flag is cleared even when the obstacle is culled or hidden, so a later paint needs
    // needsRedraw set again.
    this.needsRedraw = false;
  }

  @Override
  final void takeDamage(int damage) {
  }

  public final int getX() {
    return this.posX;
  }

  public final int getY() {
    return this.posY;
  }

  public final int getWeaponX() {
    return this.posX;
  }

  public final int getWeaponY() {
    return this.posY;
  }
}
