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
 *   4 end                 the level is won: saved, results
 *   5 map n               load map n and show it
 *   6 board x, y          the base board's origin on the map
 *   7 building type, cell a finished building of the player on the board
 *   8 money n             budget = n
 *   9 allow mask, mask2   what may be built and trained: builtMask bits 0-15, 16-31
 *   10 squad kind...      a squad of the player at the next hotspot (from 1)
 *   11 mode n             setMode(n), the board cursor in view
 *   12 point command, message, building type, message, mask, message
 *                         the command to give (tutorialCommand) and the message for any other (tutorialMessage), the
 *                         building to select (highlightCell) and the message for any other, the builtMask
 *                         bits the battle needs (requiredMask) and the message while they are missing
 *   13 and 20 wave 1, hotspot, var, kind, gained, total (16 bytes)
 *                         an enemy squad of total units of kind at the hotspot, counted in vars[var];
 *                         it marches on the headquarters (the intel screen reads gained and total)
 *   15 focus side, n      the letterbox (mode 6) follows squad n of side, until the right soft key
 *                         sets vars[25]; focus -1 ends it
 *   16 scene textId, portrait, ...   a cut-scene (mode 7): a text a page, portrait -1 for none
 *   17 until var, value   go on once vars[var] <= value
 *   18 lose var, value, textId   from now on, vars[var] >= value loses the level (dialog kind 4)
 *   19 timer seconds      the bonus countdown
 *   21 saved n            a saved game (won levels and Save and quit keep one) stands for the next n entries
 *   22 bounty n           money earned: budget and the results' bounty
 *   35 block / 37 end of block: skipped, unless show(n) runs the n-th block
 */
public final class GameState {

  /**
   * Bytes: a value set by kind 2 is cut to -128..127.
   */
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
  private static int loseVar;
  private static int loseValue;
  private static int loseText;

  static void load(int resId, int steps) {
    levelBytes = ResourceLoader.loadBytes(resId);
    stepsPerCall = steps;
    pc = 0;
    returnPc = -1;
    reset();
  }

  /** Forgets the messages and the loss; a block that show(n) started is kept. */
  static void reset() {
    loseText = 0;
    queued = 0;
    visible = false;
    canSkip = false;
  }

  static void release() {
    levelBytes = null;
  }

  private static int arg(int entry, int n) {
    // Argument n is a signed little-endian 16-bit value: the bytes FF FF give -1.
    return (short) ((levelBytes[entry + 4 + 2 * n] & 0xff) | (levelBytes[entry + 5 + 2 * n] << 8));
  }

  /** Runs script block n (counted from 0), then goes on where the script was. */
  static void show(int n) {
    // Walks the entries by their length bytes and counts '35' blocks from 0. Only one return point
    // is kept, so another show before the block ends replaces it.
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
    // visible drops once the battle leaves modes 3, 4 and 6, so the next queued message may show.
    if (visible && BattleScreen.mode != 3 && BattleScreen.mode != 4 && BattleScreen.mode != 6)
      visible = false;
    // The loss is checked before any step runs. Moving pc to the end stops the script.
    if (loseText > 0 && vars[loseVar] >= loseValue) {
      BattleScreen.loadPanel(loseText, 4);
      loseText = 0;
      pc = levelBytes.length;
    }
    // At most stepsPerCall entries run per call, so a long script spreads over frames.
    for (int steps = 0; levelBytes != null && pc < levelBytes.length && steps < stepsPerCall; steps++) {
      int kind = levelBytes[pc + 2];
      // next is taken before the entry runs; kinds 4, 21, 35 and 37 move it.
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
          BattleScreen.endLevel();
          BattleScreen.saveGame(BattleScreen.skirmishMode ? 3 : 2);
          next = levelBytes.length;
          break;
        case 5:
          MapCamera.levelIndex = (byte) arg(pc, 0);
          MapCamera.loadLevel();
          MapCamera.setViewport(0, 28, 240, 272, MapCamera.mapPixelWidth, MapCamera.mapPixelHeight);
          MapCamera.isActive = true;
          MapCamera.needsRedraw = true;
          break;
        case 6:
          BattleScreen.boardOriginX = arg(pc, 0);
          BattleScreen.boardOriginY = arg(pc, 1);
          break;
        case 7:
          // The board is 5 cells wide: cell 12 is column 2, row 2.
          BattleScreen.tiles[arg(pc, 1)] = new Unit2((byte) arg(pc, 0), 0, (byte) (arg(pc, 1) % 5), (byte) (arg(pc, 1) / 5), false);
          break;
        case 8:
          BattleScreen.budget = arg(pc, 0);
          break;
        case 9:
          // arg sign-extends, so the first mask is cut to 16 bits. Bits are only ever added here.
          BattleScreen.builtMask |= arg(pc, 0) & 0xffff | arg(pc, 1) << 16;
          break;
        case 10: {
          int n = BattleScreen.squadCounts[0]++;
          // Squad n stands at hotspot n + 1, since hotspots count from 1.
          Formation squad = BattleScreen.squads[0][n] = new Formation((short) 0, (short) n, (short) 2, (short) (n + 1));
          squad.ready = true;
          BattleScreen.squadsAlive++;
          // One unit per argument after the 4-byte header: an entry of length 10 gives 3 units.
          for (int k = 0; k < (next - pc - 4) / 2; k++)
            squad.add(new Unit(squad, (byte) arg(pc, k)));
          BattleScreen.unitsTrained = 0;
          break;
        }
        case 11:
          BattleScreen.setMode(arg(pc, 0));
          BattleScreen.refreshCursor();
          break;
        case 12:
          BattleScreen.tutorialCommand = (short) arg(pc, 0);
          BattleScreen.tutorialMessage = (short) arg(pc, 1);
          BattleScreen.highlightCell = (short) arg(pc, 2);
          BattleScreen.wrongCellMessage = (short) arg(pc, 3);
          BattleScreen.requiredMask = arg(pc, 4);
          BattleScreen.requiredMaskMessage = (short) arg(pc, 5);
          break;
        case 13:
        case 20: {
          int n = BattleScreen.squadCounts[1]++;
          Formation wave = BattleScreen.squads[1][n] = new Formation((short) 1, (short) n, (short) arg(pc, 2), (short) arg(pc, 1));
          wave.ready = true;
          for (int k = 0; k < arg(pc, 5); k++) {
            Unit unit = new Unit(wave, (byte) arg(pc, 3));
            wave.add(unit);
            unit.moveTo((short) Unit2.baseX, (short) Unit2.baseY);
          }
          break;
        }
        case 15:
          // A negative side ends the focus and pulls the letterbox back.
          visible = canSkip = arg(pc, 0) >= 0;
          if (!canSkip) {
            BattleScreen.letterboxDelta = -1;
            break;
          }
          BattleScreen.focusGroup = BattleScreen.squads[arg(pc, 0)][arg(pc, 1)];
          BattleScreen.letterboxStep = 0;
          BattleScreen.letterboxDelta = 1;
          BattleScreen.setMode(6);
          break;
        case 16:
          // Each page takes two arguments, 4 bytes: text id and portrait.
          BattleScreen.cutscenePageCount = (next - pc - 4) / 4;
          for (int k = 0; k < BattleScreen.cutscenePageCount; k++) {
            BattleScreen.cutscenePages[k] = new SequenceAnimator(com.ea.sdk.a.a(arg(pc, 2 * k), null), BattleScreen.normalFont, 240, 50);
            BattleScreen.cutscenePortraits[k] = arg(pc, 2 * k + 1);
          }
          BattleScreen.cutscenePage = 0;
          BattleScreen.setMode(7);
          // The script stops here for this call, so no entry after the cut-scene runs in the same
          // frame.
          pc = next;
          return false;
        case 17:
          if (vars[arg(pc, 0)] > arg(pc, 1))
            return queued > 0 && !visible;
          break;
        case 18:
          loseVar = arg(pc, 0);
          loseValue = arg(pc, 1);
          loseText = arg(pc, 2);
          break;
        case 19:
          // Seconds to ms: 90 gives 90000.
          BattleScreen.countdownLimit = arg(pc, 0) * 1000L;
          BattleScreen.countdownElapsed = 0;
          BattleScreen.countdownActive = true;
          break;
        case 21:
          // the saved game of the campaign or the skirmish, if there is one, stands for the next n entries
          if (!BattleScreen.recordStore.isSlotEmpty(BattleScreen.skirmishMode ? 3 : 2) && BattleScreen.loadGame(BattleScreen.skirmishMode ? 3 : 2))
            for (int k = 0; k < arg(pc, 0); k++)
              next += levelBytes[next + 1] & 0xff;
          break;
        case 22:
          BattleScreen.budget += arg(pc, 0);
          BattleScreen.bountyEarned += arg(pc, 0);
          break;
        case 35:
          // a block runs only through show(n): skip to its end
          while (next < levelBytes.length && levelBytes[next + 2] != 37)
            next += levelBytes[next + 1] & 0xff;
          next += levelBytes[next + 1] & 0xff;
          break;
        case 37:
          // The end of a block started by show() returns to where the script was; reached in the
          // normal flow, it does nothing.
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
    // Shifts the queue down, so messages show oldest first.
    System.arraycopy(queue, 1, queue, 0, --queued);
    BattleScreen.currentDialog = new SequenceAnimator(com.ea.sdk.a.a(id, null), BattleScreen.normalFont, BattleScreen.sideTextRect[2], BattleScreen.sideTextRect[3]);
    BattleScreen.setMode(3);
    visible = true;
  }

  /**
   * Queues messages. 10002, n asks whether to start the battle (n = 1: the base is ready for it),
   * 10003, c and 10004, c tell that building or unit c needs another building first.
   */
  static void showMessages(short[] ids) {
    switch (ids[0]) {
      case 10002:
        // Panel 304 + n: n = 1 gives 305.
        BattleScreen.loadPanel(304 + ids[1], 0);
        return;
      case 10003:
      case 10004:
        // 10003 queues text 306, 10004 queues 307.
        showMessage(306 + ids[0] - 10003);
        return;
    }
    for (int k = 0; k < ids.length; k++)
      showMessage(ids[k]);
  }

  static void showMessage(int id) {
    // The queue holds 16; messages beyond that are dropped.
    if (queued < queue.length)
      queue[queued++] = (short) id;
  }

  /** Queues the hint of the current level. */
  static void showIntro() {
    // The hint follows vars[23]: level 2 gives text 125.
    showMessage(121 + 2 * vars[23]);
  }

  static void dismiss() {
    // Drops the queued messages; the one on screen stays.
    queued = 0;
  }
}
