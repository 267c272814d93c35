package unnamed;

import javax.microedition.lcdui.Graphics;

/** Something on the battle map that is drawn in y order and can be hit: a building, an object or a soldier. */
public abstract class Actor {

  // map position in pixels
  public int posX;
  public int posY;

  // 0 the player, 1 the enemy
  public int side;

  public boolean active = true;

  // set when posY changed, so that the actor list is sorted again
  public boolean positionChanged;

  // drawing order among actors added at once: lower first
  public int priority;

  abstract void draw(Graphics graphics);

  abstract void takeDamage(int damage);

  public abstract int getX();

  public abstract int getY();

  // where its shots start
  public abstract int getWeaponX();

  public abstract int getWeaponY();
}
