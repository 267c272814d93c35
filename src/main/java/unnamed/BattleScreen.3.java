package unnamed;

import com.ea.sdk.GameData;
import com.ea.sdk.LocalizedString;
import com.ea.sdk.PlatformHooks;
import com.ea.sdk.Resources;
import com.ea.sdk.SaveStore;
import com.ea.sdk.SoundManager;
import com.ea.sdk.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
  // sound that was playing when the game was suspended, -1 if none
  private static int pendingKey = -1;
  private static int screenState = 1;
  private static int exitTarget = -1;
  static int mode = 1;
  static int phase = 1;

  private static Image titleImage;

  public static Formation[][] cellGrid = new Formation[3][];
  public static int selectedUnit = 0;
  public static int lives = 0;
  public static int coins = 0;
  private static int initialCount;
  static boolean advanced = false;

  private static SaveStore recordStore;

  private static int musicEnabled;
  public static boolean musicOn = true;

  static boolean dirty = false;
  private static boolean active = true;

  private static int pressedKeys;

  private static final PlatformHooks defaultListener = new SplashScreen();
  public static SequenceAnimator currentDialog;
  private int cursorX;
  private int bottomRow;
  static Object lock;
  static Object dataHolder;

  private static Image backImage;
  private static Image backgroundImage2;

  private static CircularList introScript;
  private static CircularList loopScript;
  private static CircularList menuB;
  private static CircularList exitScript;
  private static CircularList menuD;
  private static CircularList bonusScript;
  private static CircularList deathScript;
  private static CircularList menuSprite10;
  private static CircularList loseScript;
  private static CircularList menuSprite12;
  private static CircularList menuE;
  private static CircularList endScript;
  private static CircularList menuF;
  private static CircularList helpScript;
  static int currentLevel = 0;
  static int maxUnlockedLevel = 0;

  private static boolean hintShown = false;
  private static int lastResult = -1;

  private static byte[] attackNodes;
  public static int dirtyFlags;
  public static int bonus = 0;
  public static int budget = 10000;
  public static Unit2[] tiles;
  public static int boardOriginX;
  public static int boardHeight;

  static short[] layoutB = new short[4];
  private static short[] altPanelRect = new short[4];

  static int[] cellCounts = new int[3];

  static byte[][] rawData;
  static byte cellFlag = 0;

  private static byte cursorStateB = 0;

  static int bestLap = 0;
  static int counterB;

  // number of levels in each of the three level groups
  private static byte[] groupWeights = { 4, 4, 4 };
  // experience needed to reach each member level
  static final byte[] levelThresholds = { 0, 5, 25 };

  public final void suspendGame()
  {
    pendingKey = SoundManager.getCurrentSound();
    if ((screenState == 21) && (mode == 2 || mode == 1))
      setState(22);
    SoundManager.stop();
  }

  public final void resumeGame()
  {
    active = true;
    dirtyFlags = 3;
    pressedKeys = 0;
    if (pendingKey >= 0) {
      SoundManager.enableLooping(-1);
      SoundManager.play(pendingKey);
    }
  }

  private void layoutPanels()
  {
    cursorX = 212;
    int panelH = 106;
    if (titleImage != null)
      panelH += titleImage.getHeight();

    TextRenderer.setFont(dataHolder);

    bottomRow = (320 - (panelH + 2 * TextRenderer.getFontHeight()) - 25);
  }

  private static void buildScripts()
  {
    introScript = new CircularList(8); introScript.add(5);
    introScript.add(6);

    loopScript = new CircularList(0);
    for (int i = 0; i < initialCount; ++i) {
      loopScript.add(1);
    }

    menuB = new CircularList(-100); menuB.add(18);
    menuB.add(36);
    if (recordStore.isSlotEmpty(2)) {
      menuB.markHidden(1);
    }
    menuB.add(159);
    menuB.add(21);
    menuB.add(38);
    if (defaultListener.hasExtraOption())
      menuB.add(41);
    menuB.add(40);
    menuB.add(50);

    menuD = new CircularList(57); menuD.add(22);
    menuD.add(23);
    menuD.add(24);
    menuD.add(25);
    menuD.add(26);
    menuD.add(27);

    bonusScript = new CircularList(59); bonusScript.add(39);
    bonusScript.addPacked(34, (byte)0, (byte)1, (byte)0);
    bonusScript.addPacked(47, (byte)0, (byte)1, (byte)0);
    bonusScript.setByteForId(34, musicEnabled);

    deathScript = new CircularList(58); deathScript.add(19);
    deathScript.add(20);
    deathScript.add(21);
    deathScript.addPacked(34, (byte)0, (byte)1, (byte)0);
    deathScript.addPacked(47, (byte)0, (byte)1, (byte)0);
    deathScript.add(35);
    deathScript.setByteForId(34, musicEnabled);

    menuSprite10 = new CircularList(60); menuSprite10.add(6);
    menuSprite10.add(5);

    loseScript = new CircularList(56); loseScript.add(6);
    loseScript.add(5);

    menuSprite12 = new CircularList(55); menuSprite12.add(6);
    menuSprite12.add(5);

    menuE = new CircularList(53); menuE.add(6);
    menuE.add(5);

    endScript = new CircularList(159); endScript.add(37);
    endScript.add(36);

    menuF = new CircularList(160); menuF.addPacked(42, (byte)0, (byte)2, cellFlag);
    menuF.markLast((byte)1);
    menuF.addPacked(48, (byte)0, (byte)3, cursorStateB);
    menuF.markLast((byte)1);
    menuF.add(46);

    exitScript = new CircularList(18); exitScript.add(151);
    exitScript.add(152);
    exitScript.add(153);

    helpScript = new CircularList(52); helpScript.add(6);
    helpScript.add(5);
  }

  public static void showDialogById(int textId, int kind)
  {
    showDialog(TextRenderer.getText(textId, null), kind);
  }

  public static void showDialog(LocalizedString text, int kind)
  {
    // dialog kinds 6 and 7 use the first panel layout
    switch (kind) {
      case 6:
      case 7:
        currentDialog = new SequenceAnimator(text, lock, layoutB[2], layoutB[3]);
        break;
      default:
        currentDialog = new SequenceAnimator(text, lock, altPanelRect[2], altPanelRect[3]);
        break;
    }
    exitTarget = kind;
    setMode(4);
  }

  public static void resetFormationPositions()
  {
    for (int i = 0; i < cellCounts[0]; i++) {
      Formation formation = cellGrid[0][i];
      formation.posX = LevelLayout.spawnPoints[i + 1][0];
      formation.posY = LevelLayout.spawnPoints[i + 1][1];
      formation.prevX = formation.posX;
      formation.prevY = formation.posY;
      for (int k = 0; k < formation.memberCount; k++) {
        formation.members[k].setIndex(k);
        formation.members[k].frame = 0;
      }
    }
  }

  public static void saveSettings()
  {
    byte[] settings = new byte[8];
    settings[0] = (byte) musicEnabled;
    settings[2] = (byte) bestLap;
    settings[1] = (byte) maxUnlockedLevel;
    settings[3] = (byte) TextRenderer.getLanguage();
    settings[4] = (byte) (musicOn ? 0 : 1);
    settings[5] = cursorStateB;
    settings[6] = cellFlag;
    settings[7] = (byte) (hintShown ? 1 : 0);
    recordStore.write(1, settings);
  }

  public static void saveGame(int slot)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    StreamUtil.write(stream, (short) boardOriginX);
    StreamUtil.write(stream, (short) boardHeight);
    StreamUtil.write(stream, budget);
    for (int i = 0; i < tiles.length; i++) {
      StreamUtil.write(stream, tiles[i].kind);
      if (tiles[i].kind >= 0) {
        StreamUtil.write(stream, (short) tiles[i].current);
        StreamUtil.write(stream, (short) tiles[i].target);
        StreamUtil.write(stream, (short) tiles[i].extra);
      }
    }
    StreamUtil.write(stream, (byte) cellCounts[0]);
    for (int i = 0; i < cellCounts[0]; i++) {
      StreamUtil.write(stream, (byte) cellGrid[0][i].gridColumn);
      StreamUtil.write(stream, (byte) cellGrid[0][i].gridRow);
      StreamUtil.write(stream, cellGrid[0][i].memberCount);
      for (int k = 0; k < cellGrid[0][i].memberCount; k++) {
        StreamUtil.write(stream, cellGrid[0][i].members[k].type);
        StreamUtil.write(stream, (byte) cellGrid[0][i].members[k].experience);
      }
    }
    StreamUtil.write(stream, (byte) Unit2.placedCount);
    StreamUtil.write(stream, (byte) Unit2.upgradeCount);
    StreamUtil.write((OutputStream) stream, (short) (byte) bonus);
    recordStore.write(slot, stream.toByteArray());
  }

  private static boolean loadSettings()
  {
    byte[] defaults = new byte[8];
    if (recordStore.isSlotEmpty(1)) {
      // no settings yet: store defaults with no language chosen
      defaults[3] = -1;
      recordStore.write(1, defaults);
      return false;
    }
    byte[] settings = recordStore.read(1);
    bestLap = settings[2];
    maxUnlockedLevel = settings[1];
    lastResult = settings[3];
    musicOn = settings[4] == 0;
    cursorStateB = settings[5];
    cellFlag = settings[6];
    hintShown = settings[7] == 1;
    new StringBuffer().append("record founs ").append(musicEnabled).toString();
    return true;
  }

  private static void deleteRecord(int slot)
  {
    try {
      recordStore.delete(slot);
    } catch (Exception e) {
      // a missing record needs no deleting
    }
  }

  public static void resetFormations()
  {
    cellGrid[0] = new Formation[2];
    cellCounts[0] = 0;
    selectedUnit = 0;
  }

  public static void resetTiles()
  {
    boardOriginX = 0;
    boardHeight = 0;
    tiles = new Unit2[25];
    for (int i = 0; i < 25; i++) {
      tiles[i] = Unit2.EMPTY;
    }
    Unit2.upgradeCount = 0;
    Unit2.placedCount = 0;
    bonus = 0;
  }

  public static void resetAll()
  {
    resetFormations();
    resetTiles();
    lives = 0;
    cellGrid[1] = new Formation[11];
    cellCounts[1] = 0;
    cellGrid[2] = new Formation[11];
    cellCounts[2] = 0;
  }

  static boolean loadGame(int slot)
  {
    if (recordStore.isSlotEmpty(slot)) {
      saveGame(slot);
      return false;
    }
    ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.read(slot));
    boardOriginX = StreamUtil.readShort(stream);
    boardHeight = StreamUtil.readShort(stream);
    budget = StreamUtil.readInt(stream);
    GameData.flags[21] = 0;
    for (int i = 0; i < tiles.length; i++) {
      byte kind;
      switch (kind = StreamUtil.readByte(stream)) {
        case -3:
          tiles[i] = Unit2.EMPTY;
          break;
        case -2:
          tiles[i] = Unit2.BLOCKED;
          break;
        case -1:
          tiles[i] = Unit2.LOCKED;
          break;
        default:
          // the board is 5 tiles wide
          tiles[i] = new Unit2(kind, 0, (byte) (i % 5), (byte) (i / 5), false);
          tiles[i].current = StreamUtil.readShort(stream);
          tiles[i].target = StreamUtil.readShort(stream);
          tiles[i].extra = StreamUtil.readShort(stream);
          if (tiles[i].kind == 0 && tiles[i].current == tiles[i].target) {
            GameData.flags[21] = 1;
          }
          break;
      }
    }
    cellCounts[0] = StreamUtil.readByte(stream);
    for (int i = 0; i < cellCounts[0]; i++) {
      cellGrid[0][i] = new Formation((short) 0, (short) 0, (short) 0, (short) 0);
      cellGrid[0][i].state = 0;
      cellGrid[0][i].gridColumn = (short) StreamUtil.readByte(stream);
      cellGrid[0][i].gridRow = (short) StreamUtil.readByte(stream);
      byte memberCount = StreamUtil.readByte(stream);
      cellGrid[0][i].loaded = true;
      lives++;
      for (int k = 0; k < memberCount; k++) {
        byte type = StreamUtil.readByte(stream);
        Member member = new Member(cellGrid[0][i], type);
        member.experience = StreamUtil.readByte(stream);
        // restore the level the saved experience has earned
        while (member.level < 2 && member.experience > levelThresholds[member.level + 1]) {
          member.levelUp();
        }
        cellGrid[0][i].addMember(member);
      }
    }
    Unit2.placedCount = StreamUtil.readByte(stream);
    Unit2.upgradeCount = StreamUtil.readByte(stream);
    bonus = StreamUtil.readByte(stream);
    counterB = 0;
    resetFormationPositions();
    return true;
  }

  public static void tallyAttackNodes()
  {
    int length = GameData.levelBytes.length;
    int pos = 0;
    attackNodes = new byte[10];
    int skipping = 0;
    if (!advanced) {
      for (; pos + 1 < length; pos++) {
        // a '{' tag of kind 35 opens a skipped section, kind 37 closes it
        if (GameData.levelBytes[pos] == 123 && GameData.levelBytes[pos + 2] == 35) {
          skipping = 1;
        }
        if (GameData.levelBytes[pos] == 123 && GameData.levelBytes[pos + 2] == 37) {
          skipping = 0;
        }
        if (skipping == 0 && GameData.levelBytes[pos] == 123) {
          switch (GameData.levelBytes[pos + 2]) {
            case 13:
            case 20:
              if (GameData.levelBytes[pos + 4] == 1) {
                byte node = GameData.levelBytes[pos + 10];
                byte gained = GameData.levelBytes[pos + 12];
                byte total = GameData.levelBytes[pos + 14];
                attackNodes[2 * (node - 20)] += gained;
                attackNodes[2 * (node - 20) + 1] += total;
              }
              pos += 16;
              break;
            default:
              break;
          }
        }
      }
    } else {
      for (int row = 0; row < rawData.length; row++) {
        int sum = 0;
        byte base = rawData[row][0];
        for (int col = 6; col < rawData[row].length; col++) {
          sum += rawData[row][col];
        }
        int excess = sum - base;
        for (int col = 6; col < rawData[row].length; col++) {
          attackNodes[2 * (col - 6)] += rawData[row][col] - excess > 0 ? rawData[row][col] - excess : 0;
          attackNodes[2 * (col - 6) + 1] += rawData[row][col];
        }
      }
    }
  }

  private static int currentGroup()
  {
    byte total = 0;
    for (byte group = 0; group < 3; group++) {
      if ((total += groupWeights[group]) > currentLevel) {
        return group;
      }
    }
    return -1;
  }

  private static boolean isGroupStart()
  {
    new StringBuffer().append("current_level: ").append(currentLevel).toString();
    if (advanced) {
      return false;
    }
    byte start = 0;
    for (byte group = 0; group < 3; group++) {
      if (start == currentLevel) {
        return true;
      }
      start += groupWeights[group];
    }
    return false;
  }

  private static void loadFonts()
  {
    int language;
    if ((language = TextRenderer.getLanguage()) < 0) {
      language = 0;
    }
    lock = TextRenderer.createFont(backImage, Resources.load(8 + TextRenderer.fontResourceOffset(language)));
    dataHolder = TextRenderer.createFont(backgroundImage2, Resources.load(9 + TextRenderer.fontResourceOffset(language)));
  }
}
