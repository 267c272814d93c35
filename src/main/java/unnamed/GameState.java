package unnamed;

import com.ea.sdk.ResourceLoader;
import java.util.Random;

/**
 * The level variables and the level script that drives them, with its queue of messages.
 *
 * A script (resources 27..39) is a row of entries: '{', u8 length of the entry, u16 kind,
 * then 16-bit little-endian arguments. Kinds:
 *   1 message textId      queue a message
 *   2 set var, value      vars[var] = value
 *   3 wait var, value     go on once vars[var] >= value
 *   4 end                 the level is over: results
 *   5 map n               load map n and show it
 *   35 block / 37 end of block: skipped, unless show(n) runs the n-th block
 * other kinds (13 and 20: attack waves) are data for the intel screen.
 */
public final class GameState {

  static byte[] vars = new byte[64];

  static byte[] levelBytes;

  static Random random = new Random();

  // the message on screen may be skipped with the right soft key
  static boolean canSkip;

  // a message of the script is on screen
  static boolean visible;

  private static int pc;
  private static int stepsPerCall;
  private static int returnPc = -1;
  private static short[] queue = new short[16];
  private static int queued;

  static void load(int resId, int steps) {
    levelBytes = ResourceLoader.loadBytes(resId);
    stepsPerCall = steps;
    reset();
  }

  static void reset() {
    pc = 0;
    returnPc = -1;
    queued = 0;
    visible = false;
    canSkip = false;
  }

  static void release() {
    levelBytes = null;
  }

  private static int arg(int entry, int n) {
    return (short) ((levelBytes[entry + 4 + 2 * n] & 0xff) | (levelBytes[entry + 5 + 2 * n] << 8));
  }

  /** Runs script block n (counted from 0), then goes on where the script was. */
  static void show(int n) {
    for (int p = 0; p < levelBytes.length; p += levelBytes[p + 1] & 0xff) {
      if (levelBytes[p + 2] == 35 && n-- == 0) {
        returnPc = pc;
        pc = p + (levelBytes[p + 1] & 0xff);
        return;
      }
    }
  }

  /** Runs the script until it waits; true if a message is queued. */
  static boolean hasPendingMessage() {
    if (visible && BattleScreen.mode != 3 && BattleScreen.mode != 4)
      visible = false;
    for (int steps = 0; levelBytes != null && pc < levelBytes.length && steps < stepsPerCall; steps++) {
      int kind = levelBytes[pc + 2];
      int next = pc + (levelBytes[pc + 1] & 0xff);
      switch (kind) {
        case 1:
          showMessage(arg(pc, 0));
          break;
        case 2:
          vars[arg(pc, 0)] = (byte) arg(pc, 1);
          break;
        case 3:
          if (vars[arg(pc, 0)] < arg(pc, 1))
            return queued > 0 && !visible;
          break;
        case 4:
          BattleScreen.setState(36);
          next = levelBytes.length;
          break;
        case 5:
          MapCamera.levelIndex = (byte) arg(pc, 0);
          MapCamera.loadLevel();
          MapCamera.setViewport(0, 28, 240, 272, MapCamera.mapPixelWidth, MapCamera.mapPixelHeight);
          MapCamera.isActive = true;
          MapCamera.needsRedraw = true;
          break;
        case 35:
          // a block runs only through show(n): skip to its end
          while (next < levelBytes.length && levelBytes[next + 2] != 37)
            next += levelBytes[next + 1] & 0xff;
          next += levelBytes[next + 1] & 0xff;
          break;
        case 37:
          if (returnPc >= 0) {
            next = returnPc;
            returnPc = -1;
          }
          break;
      }
      pc = next;
    }
    return queued > 0 && !visible;
  }

  /** Shows the oldest queued message. */
  static void showPending() {
    int id = queue[0];
    System.arraycopy(queue, 1, queue, 0, --queued);
    BattleScreen.currentDialog = new SequenceAnimator(com.ea.sdk.a.a(id, null), BattleScreen.lock, BattleScreen.layoutB[2], BattleScreen.layoutB[3]);
    BattleScreen.setMode(3);
    visible = true;
  }

  /**
   * Queues messages. 10002, n asks whether to start the battle (n = 1: while power is low),
   * 10003, c and 10004, c tell that building or unit c needs another building first.
   */
  static void showMessages(short[] ids) {
    switch (ids[0]) {
      case 10002:
        BattleScreen.loadPanel(304 + ids[1], 0);
        return;
      case 10003:
      case 10004:
        showMessage(306 + ids[0] - 10003);
        return;
    }
    for (int k = 0; k < ids.length; k++)
      showMessage(ids[k]);
  }

  static void showMessage(int id) {
    if (queued < queue.length)
      queue[queued++] = (short) id;
  }

  /** Queues the hint of the current level. */
  static void showIntro() {
    showMessage(121 + 2 * vars[23]);
  }

  static void dismiss() {
    queued = 0;
  }
}
