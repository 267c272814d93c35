/*
 * Keeps up to 24 shots in parallel arrays indexed by slot; a slot is free while its target is
 * null. fire fills the first free slot. update records the time that paint uses, applies the
 * damage of each shot that has arrived and frees its slot. paint draws every shot in flight
 * between its start and the target's current position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Shots in flight: each hits its target when it arrives. */
public final class Effects {

  private static final int MAX = 24;
  // pixels a shot flies in a second
  private static final int SPEED = 300;

  private static int[] types = new int[MAX];
  private static int[] powers = new int[MAX];
  private static long[] starts = new long[MAX];
  private static int[] durations = new int[MAX];
  private static int[] fromX = new int[MAX];
  private static int[] fromY = new int[MAX];
  private static Actor[] targets = new Actor[MAX];
  private static long lastTime;

  /** A shot of kind type (0 gun, 1 turret) from the weapon of from to to, leaving at time. */
  public static void fire(int type, int power, long time, Actor from, Actor to, int flags) {
    // When every slot is busy, the shot is dropped.
    for (int i = 0; i < MAX; i++) {
      if (targets[i] == null) {
        types[i] = type;
        powers[i] = power;
        starts[i] = time;
        fromX[i] = from.getWeaponX();
        fromY[i] = from.getWeaponY();
        targets[i] = to;
        // Flight time in milliseconds, from the approximate distance at 300 pixels a second: 300
        // pixels gives 1000 + 1. The + 1 keeps it above zero for the division in paint.
        durations[i] = StreamCodec.approxMagnitude(to.getX() - fromX[i], to.getY() - fromY[i]) * 1000 / SPEED + 1;
        return;
      }
    }
  }

  public static void update(long now) {
    lastTime = now;
    for (int i = 0; i < MAX; i++) {
      if (targets[i] != null && now - starts[i] >= durations[i]) {
        targets[i].takeDamage(powers[i]);
        targets[i] = null;
      }
    }
  }

  public static void paint(Graphics g) {
    for (int i = 0; i < MAX; i++) {
      if (targets[i] == null)
        continue;
      int t = (int) (lastTime - starts[i]);
      int x = fromX[i] + (targets[i].getX() - fromX[i]) * t / durations[i] - MapCamera.scrollX + MapCamera.viewX;
      int y = fromY[i] + (targets[i].getY() - fromY[i]) * t / durations[i] - MapCamera.scrollY + MapCamera.viewY;
      g.setColor(types[i] == 0 ? 0xffff00 : 0xff8000);
      g.fillRect(x - 1, y - 1, 2 + types[i], 2 + types[i]);
    }
  }
}
