package unnamed;

import javax.microedition.lcdui.Graphics;

/** A soldier or vehicle of a squad (Formation). Its stats come from BattleScreen.initUnit. */
public final class Unit extends Actor {

  // the unit list of some squad changed
  static boolean dirty;
  // some unit died this frame
  static boolean stateChanged;

  Formation formation;
  byte kind;
  int weight;
  int currentWeight;
  byte slot;
  int frame;
  int experience;
  int level;
  int health;
  int maxHealth;
  int damage = 10;
  int speed = 100;
  int rateBonus;
  int powerBonus;
  int moveSpeed;
  int cooldown = 60;
  int price;
  int armor;
  int range;
  int ability;
  int abilityLevel;
  Dialog sprite;
  Dialog secondarySprite;
  Actor target;

  private int destX;
  private int destY;
  private int reload;
  // the 16-px cells of the way to (destX, destY), the last first (PathFinder), and the next one
  private byte[] pathX;
  private byte[] pathY;
  private int waypoint;

  public Unit(Formation formation, byte kind) {
    this.formation = formation;
    this.kind = kind;
    this.side = formation.side;
    BattleScreen.initUnit(this);
    // Reads price after initUnit, so whatever initUnit left in price becomes the starting weight.
    weight = price;
    currentWeight = weight;
    posX = formation.centerX;
    posY = formation.centerY;
    destX = posX;
    destY = posY;
  }

  final void setSlot(byte slot) {
    this.slot = slot;
    posX = formation.centerX + Formation.offsets[slot][0];
    posY = formation.centerY + Formation.offsets[slot][1];
    destX = posX;
    destY = posY;
    positionChanged = true;
  }

  /** Sends the unit to its place in the squad around (x, y). */
  public final void moveTo(short x, short y) {
    // The unit aims for its own slot's offset from the point, not the point itself.
    destX = x + Formation.offsets[slot][0];
    destY = y + Formation.offsets[slot][1];
    // The path is stored last cell first, so waypoint starts at the first cell to visit. When
    // findPath returns 0, waypoint is -1 and update heads straight for (destX, destY).
    waypoint = PathFinder.findPath(posX / 16, posY / 16, destX / 16, destY / 16) - 1;
    pathX = new byte[waypoint + 1];
    pathY = new byte[waypoint + 1];
    System.arraycopy(PathFinder.pathX, 0, pathX, 0, waypoint + 1);
    System.arraycopy(PathFinder.pathY, 0, pathY, 0, waypoint + 1);
  }

  final void levelUp() {
    level++;
    // Damage grows by a fifth, e.g. 10 to 12. Below 5 the integer division adds nothing.
    damage += damage / 5;
    armor++;
  }

  final void update(long now, int elapsed, boolean fight) {
    // on from cell to cell, the last cell (0, found twice) gives way to the destination itself
    if (waypoint > 0 && posX == pathX[waypoint] * 16 + 8 && posY == pathY[waypoint] * 16 + 8)
      waypoint--;
    int dx = (waypoint > 0 ? pathX[waypoint] * 16 + 8 : destX) - posX;
    int dy = (waypoint > 0 ? pathY[waypoint] * 16 + 8 : destY) - posY;
    int dist = StreamCodec.approxMagnitude(dx, dy);
    // Pixels this frame, e.g. moveSpeed 100 and elapsed 50 give 2 + 1 = 3. The +1 keeps a 1 px
    // step even at moveSpeed 0.
    int step = moveSpeed * elapsed / 2000 + 1;
    if (dist > 0) {
      frame = StreamCodec.selectByBits(dx, dy, (byte) frame);
      // Snaps exactly onto the cell centre or destination, which the equality checks above and
      // below depend on.
      if (dist <= step) {
        posX += dx;
        posY += dy;
      } else if (!MapCamera.isBlocked(posX + dx * step / dist, posY + dy * step / dist)) {
        posX += dx * step / dist;
        posY += dy * step / dist;
      } else if (!MapCamera.isBlocked(posX + dx * step / dist, posY)) {
        // the corner of a wall cell on a slant: round it
        posX += dx * step / dist;
      } else if (!MapCamera.isBlocked(posX, posY + dy * step / dist)) {
        // When all three moves are blocked, the unit stays put but positionChanged is still set.
        posY += dy * step / dist;
      }
      positionChanged = true;
    }
    reload -= elapsed;
    if (!fight || reload > 0)
      return;
    Actor best = null;
    // Only targets strictly closer than range count, so range 0 never picks one.
    int bestDist = range;
    for (int s = 0; s < 3; s++) {
      if (s == side)
        continue;
      for (int f = 0; f < BattleScreen.squadCounts[s]; f++) {
        Formation other = BattleScreen.squads[s][f];
        for (int u = 0; other != null && u < other.count; u++) {
          int d = StreamCodec.approxMagnitude(other.units[u].posX - posX, other.units[u].posY - posY);
          if (d < bestDist) {
            bestDist = d;
            best = other.units[u];
          }
        }
      }
    }
    // the enemy shoots the player's buildings too
    for (int i = 0; side == 1 && i < BattleScreen.tiles.length; i++) {
      int d = StreamCodec.approxMagnitude(BattleScreen.tiles[i].posX - posX, BattleScreen.tiles[i].posY - posY);
      // Tiles with a negative type are never targeted.
      if (BattleScreen.tiles[i].type >= 0 && d < bestDist) {
        bestDist = d;
        best = BattleScreen.tiles[i];
      }
    }
    // with none in range, once where it was sent, it makes for the nearest building (an HQ first)
    if (best == null && side == 1 && posX == destX && posY == destY) {
      int spot = BattleScreen.spotNearClosestBuilding(posX, posY, 0, true, this);
      if (spot != -1)
        moveTo((short) (spot >> 16), (short) spot);
      // Waits cooldown * 20 before searching again, e.g. 1200 at the default cooldown of 60.
      reload = cooldown * 20;
    }
    if (best != null) {
      target = best;
      frame = StreamCodec.selectByBits(best.posX - posX, best.posY - posY, (byte) frame);
      Effects.fire(0, damage + rateBonus + powerBonus, now, this, best, 0);
      reload = cooldown * 20;
      // a shot that will kill, through the target's armour, earns experience
      if (best instanceof Unit && ((Unit) best).health <= Math.max(damage + rateBonus + powerBonus - ((Unit) best).armor, 1)) {
        experience++;
        // Levels stop at 2. The threshold is read for the level being reached.
        if (level < 2 && experience > BattleScreen.levelThresholds[level + 1])
          levelUp();
      }
    }
  }

  final void draw(Graphics graphics) {
    int x = posX - MapCamera.scrollX + MapCamera.viewX;
    int y = posY - MapCamera.scrollY + MapCamera.viewY;
    if (sprite == null) {
      graphics.setColor(side == 0 ? 0x00ff00 : 0xff0000);
      graphics.fillRect(x - 3, y - 3, 6, 6);
      return;
    }
    // Sides other than the player use the second image, when the sheet has one.
    sprite.imageIndex = side == 0 || sprite.images.length < 2 ? 0 : 1;
    sprite.drawFrame(frame % sprite.frameParts.length, graphics, x, y);
    if (secondarySprite != null)
      secondarySprite.drawFrame(frame % secondarySprite.frameParts.length, graphics, x, y);
  }

  public final void takeDamage(int amount) {
    // Armour absorbs damage, but every hit takes at least 1.
    health -= amount > armor ? amount - armor : 1;
    // A later hit on a unit already at or below 0 calls remove again.
    if (health <= 0 && formation.units != null) {
      stateChanged = true;
      formation.remove(this);
    }
  }

  public final int getX() {
    return posX;
  }

  public final int getY() {
    return posY;
  }

  public final int getWeaponX() {
    return posX;
  }

  public final int getWeaponY() {
    // Shots leave from 4 px above the unit's position.
    return posY - 4;
  }
}
