/*
 * A building on the 5 by 5 base board held in BattleScreen.tiles, or a placeholder cell when its
 * type is negative. Static power totals are rebuilt from every building not under construction,
 * and refreshStates then puts the finished buildings in state 1 or 2 with matching sprite
 * sequences. State 3 lasts until a build timer runs out. Footprints are traced into the path grid
 * at cost 80 and reset to 1 on removal, and a type 3 building in state 1 attacks units of side 1
 * squads within range.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit2 extends Actor {
  /**
   * This is a squared distance, so a type 3 building reaches 100 px.
   */
  private int range = 10000;
  private int buildTimer;
  public byte type = -1;
  public byte[] commands;
  public int bonus = 0;
  public int health = 1500;
  public int maxHealth = 1500;
  /**
   * States 1 and 2 follow the power balance and state 3 means under construction; placeholders
   * stay at 0.
   */
  public int state = 0;
  private int cooldown;
  private byte aimDirection;
  static short powerSupply;
  static short powerDemand;
  private static int[] powerDemandTable = new int[]{
    0, 0, 8, 5, 8, 10, 8, 10, 5, 20
  };
  /**
   * Used only when a building is placed already built; one that starts under construction keeps
   * the 1500 default.
   */
  static final int[] maxHealthTable = new int[]{1000, 300, 350, 400, 300, 500, 200, 300, 200, 800, 0};
  public static Dialog weaponSheet;
  static Dialog baseSheet;
  static int ionStrikeCharges;
  static int airStrikeCharges;
  private SpriteAnimator sprite;
  // board cells without a building: outside the base, outside and marked around the cursor, free to build on
  static final Unit2 outsideCell;
  static final Unit2 markedCell;
  static final Unit2 freeCell;
  // 1 while the upgrade centre still offers that upgrade
  public static int powerUpgradesLeft;
  public static int rateUpgradesLeft;
  public static int speedUpgradesLeft;
  public static int baseX;
  public static int baseY;

  // places the building at its board cell and traces its outline into the path grid with the given cost
  private void markFootprint(int col, int row, byte cost) {
    final int originX = BattleScreen.boardOriginX;
    final int originY = BattleScreen.boardOriginY;
    // Each column steps 32 right and 10 up, and each row steps 10 right and 32 down; for example,
    // col 1, row 2 puts posX at originX + 68 and posY at originY + 70.
    this.posX = originX + row * 10 + (col << 5) + 16;
    this.posY = originY + (row << 5) - col * 10 + 16;
    int x0 = originX + row * 10 + (col << 5) - 5;
    int y0 = originY + (row << 5) - col * 10 - 5;
    // This equals originX + (row + 1) * 10 + (col + 1) * 32; the four points are the cell's
    // corners, traced as its four sides.
    int x1 = originX + (row + 1) * 10 + (row + 1 - row + col << 5) - (col << 5) + (col << 5);
    int y1 = originY + (row + 1 << 5) - (col + 1) * 10 + 10;
    int xr0 = x0 + 32;
    int yr0 = y0;
    int x1b = originX + (row + 1) * 10 + (col << 5) + 5;
    int y1b = originY + (row + 1 << 5) - col * 10 + 5;
    MapCamera.traceLine(x0, y0, xr0, yr0, cost, PathFinder.terrainCost, true);
    MapCamera.traceLine(x0, y0, x1b, y1b, cost, PathFinder.terrainCost, true);
    MapCamera.traceLine(x1, y1, xr0, yr0, cost, PathFinder.terrainCost, true);
    MapCamera.traceLine(x1, y1, x1b, y1b, cost, PathFinder.terrainCost, true);
  }

  /**
   * Placeholders with a negative type skip the sprite, footprint and neighbour work but still go
   * through addTileScore. A building placed under construction starts in state 3 with a 2000
   * timer; otherwise it takes its health from the table and applies its state at once.
   */
  public Unit2(byte type, int side, byte col, byte row, boolean building) {
    this.side = side;
    this.type = type;
    if (this.type >= 0) {
      this.sprite = new SpriteAnimator(baseSheet);
      this.sprite.play((byte) 10, (byte)0, (byte) 1);
      this.state = 1;
      if (this.side == 0) {
        BattleScreen.builtTypes |= 1 << this.type;
        BattleScreen.builtMask |= 1 << this.type;
      }

      this.markFootprint(col, row, (byte) 80);
      if (building) {
        this.state = 3;
        this.buildTimer = 2000;
      } else {
        this.health = maxHealthTable[this.type];
        this.maxHealth = this.health;
        this.applyState();
      }

      BattleScreen.markNeighbours(col, row, freeCell);
    }

    if (type == 0) {
      baseX = this.posX;
      baseY = this.posY;
      BattleScreen.cursorCol = col;
      BattleScreen.cursorRow = row;
    }

    BattleScreen.addTileScore(this, 1);
  }

  /**
   * The state set here for types 0 and 1 is overwritten by refreshStates for buildings already in
   * tiles. recalcTotals must run first because refreshStates reads the totals, and sequence type +
   * 11 is the state 2 variant.
   */
  private void applyState() {
    if (this.type == 1) {
      this.state = 1;
    } else if (this.type == 0) {
      this.state = 1;
    }

    recalcTotals();
    refreshStates();
    BattleScreen.buildOptions(this);
    if (this.state == 2) {
      this.sprite.play((byte) (this.type + 11), (byte) 0, (byte) 1);
    } else {
      this.sprite.play(this.type, (byte) 0, (byte) 1);
    }
  }

  /**
   * For example, one finished type 1 building and one type 3 building give supply 15 and demand 5;
   * buildings in state 3 count for nothing.
   */
  public static void recalcTotals() {
    powerDemand = 0;
    powerSupply = 0;

    for (int i1 = 0; i1 < BattleScreen.tiles.length; i1++) {
      if (BattleScreen.tiles[i1].type >= 0 && BattleScreen.tiles[i1].state != 3) {
        if (BattleScreen.tiles[i1].type == 1) {
          powerSupply = (short)(powerSupply + 15);
        }

        powerDemand = (short)(powerDemand + powerDemandTable[BattleScreen.tiles[i1].type]);
      }
    }

    BattleScreen.dirtyFlags |= 1;
  }

  public static void refreshStates() {
    // State 1 when the total demand fits within the available power, otherwise state 2
    int newState = 0;
    // For example, supply 15, drain 5 and demand 10 give 10 <= 10, so the state is 1.
    if (powerDemand <= powerSupply - BattleScreen.powerDrain) {
      newState = 1;
      GameState.vars[26] = 0;
    } else {
      newState = 2;
      GameState.vars[26] = 1;
    }

    for (int i = 0; i < BattleScreen.tiles.length; i++) {
      if (BattleScreen.tiles[i].type >= 0 && BattleScreen.tiles[i].state != 3) {
        // A sprite restarts only when its building's state actually changes.
        if (newState == 1 && BattleScreen.tiles[i].state != newState) {
          BattleScreen.tiles[i].sprite.play(BattleScreen.tiles[i].type, (byte)0, (byte) 1);
        } else if (newState == 2 && BattleScreen.tiles[i].state != newState) {
          BattleScreen.tiles[i].sprite.play((byte) (BattleScreen.tiles[i].type + 11), (byte)0, (byte) 1);
        }

        BattleScreen.tiles[i].state = newState;
      }
    }
  }

  /**
   * The index is row * 5 + col. The totals are adjusted by subtraction, and refreshStates does not
   * run here. Existing neighbours' footprints are retraced at 80 afterwards, because resetting
   * this cell's outline to 1 can overwrite lines they share.
   */
  public final void removeFromCell(int index) {
    int row = index / 5;
    int col = index % 5;
    this.markFootprint(col, row, (byte) 1);
    powerDemand = (short)(powerDemand - powerDemandTable[this.type]);
    if (this.type == 1) {
      powerSupply = (short)(powerSupply - 15);
    }

    BattleScreen.addTileScore(this, -1);
    if (BattleScreen.mode == 2 || BattleScreen.mode == 6 || BattleScreen.mode == 7) {
      BattleScreen.addEffect(this.posX, this.posY, BattleScreen.explosionSprite, (byte)0);
    }

    for (int dir = 0; dir < PathFinder.DIRECTIONS.length; dir++) {
      int nRow = row + PathFinder.DIRECTIONS[dir][1];
      int idx = (col + PathFinder.DIRECTIONS[dir][0]) + nRow * 5;
      if (col + PathFinder.DIRECTIONS[dir][0] >= 0
              && col + PathFinder.DIRECTIONS[dir][0] < 5
              && nRow >= 0
              && nRow < 5
              && BattleScreen.tiles[idx].type >= 0) {
        BattleScreen.tiles[idx].markFootprint(col + PathFinder.DIRECTIONS[dir][0], nRow, (byte) 80);
      }
    }
  }

  public final void update(long now, int delta) {
    if (this.type < 0) {
      return;
    }
    // Leaving state 3 lets recalcTotals inside applyState count this building.
    if (this.state == 3) {
      this.buildTimer -= delta;
      if (this.buildTimer <= 0) {
        this.state = 2;
        this.applyState();
        refreshStates();
      }
    }

    boolean found = false;
    // Fires at most once per update, at the first unit in range, once cooldown has reached 0 or
    // below; it then waits 500, and the damage is 12 minus the unit's level.
    if (this.type == 3 && this.state == 1) {
      for (int cell = 0; cell < BattleScreen.squadCounts[1]; cell++) {
        Unit[] units = BattleScreen.squads[1][cell].units;
        byte count = BattleScreen.squads[1][cell].count;

        for (int u = 0; u < count; u++) {
          int dx = units[u].posX - this.posX;
          int dy = units[u].posY - this.posY;
          int distSq = dx * dx + dy * dy;
          if (distSq <= this.range && !found && this.cooldown <= 0) {
            found = true;
            this.aimDirection = StreamCodec.selectByBits(dx, dy, this.aimDirection);
            int damage = 12 - units[u].level;
            Effects.fire(1, damage, now, this, units[u], 0);
            this.cooldown = 500;
          }
        }
      }
    }

    this.cooldown -= delta;
    this.sprite.update(delta);
  }

  public final void draw(Graphics graphics) {
    if (this.type < 0) {
      return;
    }
    int drawX = this.posX - MapCamera.scrollX + MapCamera.viewX;
    int drawY = this.posY - MapCamera.scrollY + MapCamera.viewY;
    this.sprite.draw(graphics, drawX, drawY);
    // Sequence 10 is the one started at construction. Any other sequence gets the weapon frame for
    // aimDirection at the point baseSheet gives for that sequence, and the health bar moves 5 px
    // up.
    if (this.type == 3 && this.sprite.animId != 10) {
      drawX += baseSheet.getCoordinate(this.sprite.animId, 0, 1, 0);
      drawY += baseSheet.getCoordinate(this.sprite.animId, 0, 1, 1);
      weaponSheet.drawFrame(this.aimDirection, graphics, drawX, drawY);
      drawY -= 5;
    }

    // Health bar
    if (this.health != this.maxHealth && this.health != 10000) {
      graphics.setColor(255);
      graphics.fillRect(drawX - 10, drawY - 16, 20, 4);
      graphics.setColor(16777215);
      graphics.fillRect(drawX - 10 + 1, drawY - 16 + 1, 18 * this.health / this.maxHealth, 2);
    }
  }

  public final void takeDamage(int damage) {
    // vars[22] flags any hit; vars[21] is cleared when side 0's type 0 building is hit and set
    // again by repair.
    if (this.health == 10000) {
      return;
    }
    this.health -= damage;
    GameState.vars[22] = 1;
    if (this.type == 0 && this.side == 0) {
      GameState.vars[21] = 0;
    }
  }

  public final void repair() {
    this.health = this.maxHealth;
    if (this.type == 0) {
      GameState.vars[21] = 1;
    }
  }

  @Override
  public final int getX() {
    return this.posX + baseSheet.getCoordinate(-1, this.type, 0, 0);
  }

  @Override
  public final int getY() {
    return this.posY + baseSheet.getCoordinate(-1, this.type, 0, 1);
  }

  public final int getWeaponX() {
    return this.posX + baseSheet.getCoordinate(this.sprite.animId, 0, 1, 0) + weaponSheet.getCoordinate(this.aimDirection, 0, 0, 0);
  }

  public final int getWeaponY() {
    return this.posY + baseSheet.getCoordinate(this.sprite.animId, 0, 1, 1) + weaponSheet.getCoordinate(this.aimDirection, 0, 0, 1);
  }

  static {
    outsideCell = new Unit2((byte) -3, 1, (byte) 1, (byte) 1, false);
    markedCell = new Unit2((byte) -2, 1, (byte) 1, (byte) 1, false);
    freeCell = new Unit2((byte) -1, 1, (byte) 1, (byte) 1, false);
    powerUpgradesLeft = 1;
    rateUpgradesLeft = 1;
    speedUpgradesLeft = 1;
  }
}
