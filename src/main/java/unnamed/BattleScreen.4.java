package unnamed;

import com.ea.sdk.CompactString;
import com.ea.sdk.LevelData;
import com.ea.sdk.Listener;
import com.ea.sdk.ResourceLoader;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SaveStore;
import com.ea.sdk.SoundManager;
import com.ea.sdk.TextManager;
import javax.microedition.lcdui.Image;

// Main game controller: a state machine that drives loading, menus and play.
public final class BattleScreen {
   private static int keyCode = 0;
   private static int screenState = 1;
   private static int menuState = 1;
   static int phase = 1;
   private static Image backgroundImage;
   private static Image titleImage;
   private static Dialog currentPanel;
   private static Image cursorImage;
   private static Dialog hudSprite;
   private static Dialog arrowSprites;
   public static Unit[][] cellGrid = new Unit[3][];
   public static int difficulty2 = 1;
   public static int builtMask = 1;
   public static int coins = 0;
   private static int initialCount;
   public static CompactString font = CompactString.create("", 1);
   private static Dialog[] buttonSprites;
   private Dialog currentScreen;
   public static Dialog activeScreen2;
   static boolean paused = false;
   private static boolean blinkFlag = false;
   static boolean advanced = false;
   private static SaveStore recordStore;
   public static boolean musicOn = true;
   static boolean dirty = false;
   private static boolean debugMode = false;
   private static final Listener defaultListener = new DefaultListener();
   public static MenuPanel currentDialog;
   private int cursorX;
   private int bottomRow;
   private int dialogOffset;
   static Object lock;
   static Object dataHolder;
   private static Image backImage;
   private static Image backgroundImage2;
   private static Cursor activeScreen;
   private static Cursor introScript;
   private static Cursor loopScript;
   private static Cursor menuB;
   private static Cursor exitScript;
   private static Cursor helpScript;
   private static Cursor menuD;
   private static Cursor bonusScript;
   private static Cursor deathScript;
   private static Cursor menuSprite10;
   private static Cursor loseScript;
   private static Cursor menuSprite12;
   private static Cursor menuE;
   private static Cursor endScript;
   private static Cursor menuF;
   static int currentLevel = 0;
   static int maxUnlockedLevel = 0;
   private static int lastResult = -1;
   static byte mode2;
   static long elapsedTime = 0L;
   private static long deadline;
   static int costAccumulator = 0;
   private static int jumpCount = 0;
   public static int bonus = 0;
   public static int budget = 10000;
   private static Dialog menuA;
   private static Dialog frameSprite;
   private static Dialog itemSprite;
   private static boolean busy = false;
   private static short[] layoutA = new short[4];
   static short[] layoutB = new short[4];
   private static short[] altPanelRect = new short[4];
   private static Image bgImageA = null;
   private static Image bgImageB = null;
   private static int introStep = -1;
   private static long introStartTime = 0L;
   static boolean effectsActive = false;
   private static byte cellFlag = 0;
   static int bestLap = 0;
   static int counterA;
   static int counterB;
   static int isSecondRound;
   private static int capturedCount;
   static int bonusCount;
   static int counterE;
   private static int flashTime;
   private static boolean endShown = false;
   static short angle;
   private static long elapsedMillis;
   public static boolean bonusActive = false;
   public static int bestScore;
   public static short ammoSecondary;
   private static int actorCount = 0;

   public final void update(long currentTime) {
      switch (screenState) {
         case 1: {
            SoundManager.loadSound(43);
            SoundManager.loadSound(41);
            SoundManager.loadSound(42);
            backgroundImage2 = ResourceLoader.loadImage(3);
            backImage = ResourceLoader.loadImage(4);
            byte[] textData = ResourceLoader.loadBytes(5);
            byte[] listenerData = ResourceLoader.loadBytes(6);
            defaultListener.init(listenerData);
            recordStore = SaveStore.getInstance();
            initialCount = TextManager.load(textData);
            buildScripts();
            arrowSprites = new Dialog();
            byte[] arrowData = ResourceLoader.loadBytes(7);
            boolean arrowFlag = false;
            byte[] arrowBytes = arrowData;
            Dialog arrowTarget = arrowSprites;
            arrowSprites.load(arrowBytes, 1, arrowFlag);
            loadIcons();
            setState(2);
            break;
         }
         case 2:
            if (currentTime - introStartTime > 1000L) {
               if (++introStep < 1) {
                  introStartTime = currentTime;
                  bgImageA = ResourceLoader.loadImage(0);
                  bgImageB = ResourceLoader.loadImage(1);
                  arrowSprites.images[0] = ResourceLoader.loadImage(2);
                  break;
               }

               loadProgress();
               bgImageA = null;
               Object[] resources = new Object[]{dataHolder, dataHolder, dataHolder, dataHolder, dataHolder};
               defaultListener.setResources(resources);
               int language;
               if ((language = TextManager.findLanguage(lastResult)) < 0) {
                  TextManager.setLanguage(0);
                  ResourceLoader.setLanguage(0);
                  mode2 &= 0xfe;
                  setState(3);
               } else {
                  ResourceLoader.setLanguage(language);
                  TextManager.setLanguage(language);
                  TextManager.activate(1);
                  setState(4);
               }

               try {
                  backgroundImage = ResourceLoader.loadImage(44);
                  titleImage = ResourceLoader.loadImage(45);
               } catch (Exception e) {}
            }
            break;
         case 3:
            if (activeScreen == null) {
               activeScreen = loopScript;
            }
            break;
         case 4:
            if (activeScreen == null) {
               activeScreen = introScript;
            }
            break;
         case 6:
            if (activeScreen == null) {
               currentDialog = null;
               activeScreen = menuB;
            }
            break;
         case 7:
            if (activeScreen == null) {
               activeScreen = exitScript;
            }
            break;
         case 9:
            System.gc();
            new StringBuffer().append("Loading step: ").append(keyCode).toString();
            switch (keyCode) {
               case 1:
                  SoundManager.stopAll();
                  MessageBox.visible = false;
                  Tile.stateA = 1;
                  Tile.stateB = 1;
                  Tile.stateC = 1;
                  costAccumulator = 0;
                  jumpCount = 0;
                  busy = false;
                  angle = -1;
                  difficulty2 = 1;
                  budget = 0;
                  Tile.countA = 0;
                  Tile.countB = 0;
                  Tile.countC = 0;
                  Tile.countD = 0;
                  paused = false;
                  busy = false;
                  effectsActive = false;
                  blinkFlag = false;
                  counterA = 0;
                  isSecondRound = 0;
                  counterB = 0;
                  capturedCount = 0;
                  dirty = false;
                  bonusActive = false;
                  elapsedMillis = 0L;
                  bestScore = 0;
                  ammoSecondary = -1;
                  bonusCount = 0;
                  counterE = 0;
                  debugMode = false;
                  if (advanced) {
                     bestLap = currentLevel;
                  } else {
                     maxUnlockedLevel = currentLevel;
                  }

                  saveProgress();
                  currentPanel = null;
                  cursorImage = null;
                  backgroundImage = null;
                  titleImage = null;
                  menuB = null;
                  menuD = null;
                  helpScript = null;
                  introScript = null;
                  loopScript = null;
                  menuB = null;
                  exitScript = null;
                  helpScript = null;
                  menuD = null;
                  menuSprite10 = null;
                  menuSprite12 = null;
                  menuE = null;
                  endScript = null;
                  menuF = null;
                  activeScreen = null;
                  currentDialog = null;
                  System.gc();
                  resetGame();
                  break;
               case 2:
                  MapCamera.tileImage = ResourceLoader.loadImage(65);
                  MapCamera.loadModules(66);
                  ResourceLoader.close();
                  break;
               case 3: {
                  Tile.introDialog = new Dialog();
                  Image image = ResourceLoader.loadImage(63);
                  Dialog introDialog = Tile.introDialog;
                  byte[] introData = ResourceLoader.loadBytes(64);
                  boolean introFlag = false;
                  byte[] introBytes = introData;
                  Dialog introTarget = introDialog;
                  introDialog.load(introBytes, 1, introFlag);
                  Tile.introDialog.images[0] = image;
                  ResourceLoader.close();
                  break;
               }
               case 4: {
                  if (currentScreen == null) {
                     currentScreen = new Dialog();
                     Dialog screen = currentScreen;
                     byte[] screenData = ResourceLoader.loadBytes(58);
                     boolean screenFlag = true;
                     byte[] screenBytes = screenData;
                     Dialog screenTarget = screen;
                     screen.load(screenBytes, 1, screenFlag);
                     currentScreen.images[0] = ResourceLoader.loadImage(57);
                  }

                  Obstacle.tileSheet = new Dialog();
                  Dialog sheet = Obstacle.tileSheet;
                  byte[] sheetData = ResourceLoader.loadBytes(96);
                  boolean sheetFlag = false;
                  byte[] sheetBytes = sheetData;
                  Dialog sheetTarget = sheet;
                  sheet.load(sheetBytes, 1, sheetFlag);
                  menuA = new Dialog();
                  Dialog menu = menuA;
                  byte[] menuData = ResourceLoader.loadBytes(97);
                  boolean menuFlag = false;
                  byte[] menuBytes = menuData;
                  Dialog menuTarget = menu;
                  menu.load(menuBytes, 1, menuFlag);
                  itemSprite = new Dialog();
                  Dialog item = itemSprite;
                  byte[] itemData = ResourceLoader.loadBytes(98);
                  boolean itemFlag = false;
                  byte[] itemBytes = itemData;
                  Dialog itemTarget = item;
                  item.load(itemBytes, 1, itemFlag);
                  Obstacle.tileSheet.images[0] = ResourceLoader.loadImage(93);
                  menuA.images[0] = ResourceLoader.loadImage(94);
                  itemSprite.images[0] = ResourceLoader.loadImage(95);
                  ResourceLoader.close();
                  break;
               }
               case 5: {
                  buttonSprites = new Dialog[15];
                  buttonSprites[4] = new Dialog();
                  buttonSprites[4].load(ResourceLoader.loadBytes(67), 2, false);
                  buttonSprites[5] = new Dialog();
                  buttonSprites[5].load(ResourceLoader.loadBytes(68), 2, false);
                  buttonSprites[14] = new Dialog();
                  Dialog button14 = buttonSprites[14];
                  byte[] button14Data = ResourceLoader.loadBytes(69);
                  boolean button14Flag = false;
                  byte[] button14Bytes = button14Data;
                  Dialog button14Target = button14;
                  button14.load(button14Bytes, 1, button14Flag);
                  buttonSprites[3] = new Dialog();
                  Dialog button3 = buttonSprites[3];
                  byte[] button3Data = ResourceLoader.loadBytes(70);
                  boolean button3Flag = false;
                  byte[] button3Bytes = button3Data;
                  Dialog button3Target = button3;
                  button3.load(button3Bytes, 1, button3Flag);
                  buttonSprites[6] = new Dialog();
                  Dialog button6 = buttonSprites[6];
                  byte[] button6Data = ResourceLoader.loadBytes(71);
                  boolean button6Flag = false;
                  byte[] button6Bytes = button6Data;
                  Dialog button6Target = button6;
                  button6.load(button6Bytes, 1, button6Flag);
                  buttonSprites[10] = new Dialog();
                  Dialog button10 = buttonSprites[10];
                  byte[] button10Data = ResourceLoader.loadBytes(72);
                  boolean button10Flag = false;
                  byte[] button10Bytes = button10Data;
                  Dialog button10Target = button10;
                  button10.load(button10Bytes, 1, button10Flag);
                  buttonSprites[11] = new Dialog();
                  Dialog button11 = buttonSprites[11];
                  byte[] button11Data = ResourceLoader.loadBytes(73);
                  boolean button11Flag = false;
                  byte[] button11Bytes = button11Data;
                  Dialog button11Target = button11;
                  button11.load(button11Bytes, 1, button11Flag);
                  buttonSprites[12] = new Dialog();
                  Dialog button12 = buttonSprites[12];
                  byte[] button12Data = ResourceLoader.loadBytes(74);
                  boolean button12Flag = false;
                  byte[] button12Bytes = button12Data;
                  Dialog button12Target = button12;
                  button12.load(button12Bytes, 1, button12Flag);
                  buttonSprites[0] = new Dialog();
                  Dialog button0 = buttonSprites[0];
                  byte[] button0Data = ResourceLoader.loadBytes(75);
                  boolean button0Flag = false;
                  byte[] button0Bytes = button0Data;
                  Dialog button0Target = button0;
                  button0.load(button0Bytes, 1, button0Flag);
                  buttonSprites[2] = new Dialog();
                  Dialog button2 = buttonSprites[2];
                  byte[] button2Data = ResourceLoader.loadBytes(76);
                  boolean button2Flag = false;
                  byte[] button2Bytes = button2Data;
                  Dialog button2Target = button2;
                  button2.load(button2Bytes, 1, button2Flag);
                  buttonSprites[7] = new Dialog();
                  Dialog button7 = buttonSprites[7];
                  byte[] button7Data = ResourceLoader.loadBytes(77);
                  boolean button7Flag = false;
                  byte[] button7Bytes = button7Data;
                  Dialog button7Target = button7;
                  button7.load(button7Bytes, 1, button7Flag);
                  Tile.tileDialog = new Dialog();
                  Dialog tileDialog = Tile.tileDialog;
                  byte[] tileData = ResourceLoader.loadBytes(78);
                  boolean tileFlag = false;
                  byte[] tileBytes = tileData;
                  Dialog tileTarget = tileDialog;
                  tileDialog.load(tileBytes, 1, tileFlag);
                  ResourceLoader.close();
                  break;
               }
               case 6:
                  ResourceLoader.setVariantMode(true);
                  buttonSprites[4].images[0] = ResourceLoader.loadImage(79);
                  buttonSprites[4].images[1] = ResourceLoader.loadImageVariant(79, 80);
                  buttonSprites[5].images[0] = ResourceLoader.loadImage(81);
                  buttonSprites[5].images[1] = ResourceLoader.loadImageVariant(81, 82);
                  ResourceLoader.setVariantMode(false);
                  ResourceLoader.close();
                  break;
               case 7:
                  buttonSprites[14].images[0] = ResourceLoader.loadImage(83);
                  buttonSprites[3].images[0] = ResourceLoader.loadImage(84);
                  buttonSprites[6].images[0] = ResourceLoader.loadImage(85);
                  buttonSprites[10].images[0] = ResourceLoader.loadImage(86);
                  ResourceLoader.close();
                  break;
               case 8:
                  buttonSprites[11].images[0] = ResourceLoader.loadImage(87);
                  buttonSprites[12].images[0] = ResourceLoader.loadImage(88);
                  buttonSprites[0].images[0] = ResourceLoader.loadImage(89);
                  buttonSprites[2].images[0] = ResourceLoader.loadImage(90);
                  buttonSprites[7].images[0] = ResourceLoader.loadImage(91);
                  Tile.tileDialog.images[0] = ResourceLoader.loadImage(92);
                  ResourceLoader.close();
                  break;
               case 9: {
                  frameSprite = new Dialog();
                  Dialog frame = frameSprite;
                  byte[] frameData = ResourceLoader.loadBytes(54);
                  boolean frameFlag = false;
                  byte[] frameBytes = frameData;
                  Dialog frameTarget = frame;
                  frame.load(frameBytes, 1, frameFlag);
                  layoutA[0] = (short)frameSprite.getCoordinate(-1, 0, 3, 0);
                  layoutA[1] = (short)frameSprite.getCoordinate(-1, 0, 3, 1);
                  layoutA[2] = (short)(frameSprite.getCoordinate(-1, 0, 4, 0) - layoutA[0]);
                  layoutA[3] = (short)(frameSprite.getCoordinate(-1, 0, 4, 1) - layoutA[1]);
                  // center the layout on the 240x320 screen
                  layoutA[0] += (240 - layoutA[2] >> 1);
                  layoutA[1] += (320 - layoutA[3] >> 1);
                  altPanelRect[0] = (short)frameSprite.getCoordinate(-1, 0, 0, 0);
                  altPanelRect[1] = (short)frameSprite.getCoordinate(-1, 0, 0, 1);
                  altPanelRect[2] = (short)(frameSprite.getCoordinate(-1, 0, 1, 0) - altPanelRect[0]);
                  altPanelRect[3] = (short)(frameSprite.getCoordinate(-1, 0, 1, 1) - altPanelRect[1]);
                  altPanelRect[0] += layoutA[0];
                  altPanelRect[1] += layoutA[1];
                  layoutB[0] = (short)frameSprite.getCoordinate(-1, 0, 2, 0);
                  layoutB[1] = (short)frameSprite.getCoordinate(-1, 0, 2, 1);
                  layoutB[2] = (short)(frameSprite.getCoordinate(-1, 0, 1, 0) - layoutB[0]);
                  layoutB[3] = (short)(frameSprite.getCoordinate(-1, 0, 1, 1) - layoutB[1]);
                  layoutB[0] += layoutA[0];
                  layoutB[1] += layoutA[1];
                  activeScreen2 = new Dialog();
                  Dialog panel = activeScreen2;
                  byte[] panelData = ResourceLoader.loadBytes(55);
                  boolean panelFlag = false;
                  byte[] panelBytes = panelData;
                  Dialog panelTarget = panel;
                  panel.load(panelBytes, 1, panelFlag);
                  hudSprite = new Dialog();
                  Dialog hud = hudSprite;
                  byte[] hudData = ResourceLoader.loadBytes(56);
                  boolean hudFlag = true;
                  byte[] hudBytes = hudData;
                  Dialog hudTarget = hud;
                  hud.load(hudBytes, 1, hudFlag);
                  frameSprite.images[0] = ResourceLoader.loadImage(51);
                  activeScreen2.images[0] = ResourceLoader.loadImage(52);
                  hudSprite.images[0] = ResourceLoader.loadImage(53);
                  ResourceLoader.close();
                  break;
               }
               case 12:
                  actorCount = 0;
                  MapCamera.levelIndex = -1;
                  if (!advanced) {
                     if (currentLevel < 12) {
                        LevelData.load(27 + currentLevel, 100);
                        new StringBuffer().append("LEVEL1 + current_level:").append(27 + currentLevel).toString();
                        tallyCounts();
                     }
                  } else {
                     LevelData.load(39, 100);
                  }
                  break;
               case 13:
                  if (!advanced) {
                     MapCamera.isActive = false;
                  } else {
                     MessageBox.show(cellFlag);
                  }
                  break;
               case 14:
                  LevelData.reset();
                  resetAll();

                  for (int i = 0; i < LevelData.values.length; ++i) {
                     LevelData.values[i] = 0;
                  }

                  if (advanced) {
                     LevelData.values[23] = (byte)bestLap;
                  } else {
                     LevelData.values[23] = (byte)currentLevel;
                  }

                  MapCamera.needsRedraw = true;
                  setState(21);
                  setMode(2);
                  break;
               default:
                  break;
            }

            ++keyCode;
            break;
         case 10:
            if (activeScreen == null) {
               activeScreen = helpScript;
            }
            break;
         case 11:
            if (currentDialog == null) {
               layoutPanels();
               currentDialog = new MenuPanel(22 + dialogOffset, dataHolder, TextManager.getText(28 + dialogOffset, null), lock, cursorX, bottomRow);
            }
            break;
         case 17: {
            int elapsed = (int)(currentTime - deadline);
            if (currentDialog == null) {
               layoutPanels();
               CompactString aboutText = TextManager.getText(51, font);
               CompactString versionText = aboutText.replaceGroups(SDKMIDlet.getProperty("MIDlet-Version"));
               currentDialog = new MenuPanel(38, dataHolder, versionText, lock, cursorX, bottomRow);
            } else {
               currentDialog.update(elapsed);
            }
            break;
         }
         case 18:
            if (defaultListener.isActive()) {
               defaultListener.update();
               break;
            }

            setState(6);
            break;
         case 19:
            if (activeScreen == null) {
               activeScreen = menuD;
            }
            break;
         case 20:
            if (activeScreen == null) {
               activeScreen = menuSprite12;
            }
            break;
         case 21:
            update2(currentTime);
            break;
         case 22:
            if (activeScreen == null) {
               activeScreen = bonusScript;
            }
            break;
         case 23:
            if (activeScreen == null) {
               activeScreen = deathScript;
            }
            break;
         case 24:
            if (activeScreen == null) {
               activeScreen = loseScript;
            }
            break;
         case 26:
            if (activeScreen == null) {
               activeScreen = menuSprite10;
            }
            break;
         case 28:
            if (activeScreen == null) {
               activeScreen = endScript;
            }
            break;
         case 29:
            if (activeScreen == null) {
               activeScreen = menuE;
            }
            break;
         case 31: {
            int elapsed = (int)(currentTime - deadline);
            if (currentDialog != null) {
               currentDialog.update(elapsed);
            }
            break;
         }
         case 32:
            if (activeScreen == null) {
               activeScreen = menuF;
            }
            break;
         case 33:
            if (activeScreen == null) {
               activeScreen = menuF;
            }
            break;
         case 35:
            if (endShown) {
               ResourceLoader.close();
               keyCode = 0;
               resetGame();
               currentPanel = new Dialog();
               Dialog panel = currentPanel;
               byte[] panelData = ResourceLoader.loadBytes(50);
               boolean panelFlag = false;
               byte[] panelBytes = panelData;
               Dialog panelTarget = panel;
               panel.load(panelBytes, 1, panelFlag);
               currentPanel.images[0] = ResourceLoader.loadImage(46);
               if (cursorImage == null) {
                  cursorImage = ResourceLoader.loadImage(47 + getCursorImageIndex());
               }

               int textId = 120 + (currentLevel << 1);
               currentDialog = new MenuPanel(-1, null, TextManager.getText(textId, null).append("||" + TextManager.getText(145, null)), lock, 150, 125);
               if (isLevelBoundary() && !advanced) {
                  setState(27);
                  resetAll();
               } else {
                  setState(25);
               }
            }
            break;
         case 36:
            if (endShown) {
               ResourceLoader.close();
               if (currentPanel == null) {
                  resetGame();
                  currentPanel = new Dialog();
                  Dialog panel = currentPanel;
                  byte[] panelData = ResourceLoader.loadBytes(50);
                  boolean panelFlag = false;
                  byte[] panelBytes = panelData;
                  Dialog panelTarget = panel;
                  panel.load(panelBytes, 1, panelFlag);
                  currentPanel.images[0] = ResourceLoader.loadImage(46);
                  backgroundImage = ResourceLoader.loadImage(44);
               }

               if (isSecondRound != 0 || capturedCount != 0 || elapsedMillis / 1000L >= 360L) {
                  if (isSecondRound != 0 && capturedCount == 0 && elapsedMillis / 1000L < 360L) {
                     flashTime = 258;
                  } else {
                     flashTime = 259;
                  }
               } else {
                  flashTime = 257;
               }

               setState(30);
            }
            break;
         case 37:
            if (endShown) {
               MessageBox.show(mode2);
               setState(menuState);
            }
            break;
         case 38:
            if (endShown) {
               layoutPanels();
               setState(6);
            }
            break;
         case 39:
            if (endShown) {
               int result = mode2 & 1;
               mode2 >>= 1;
               if (mode2 != TextManager.getLanguage()) {
                  ResourceLoader.setLanguage(mode2);
                  TextManager.setLanguage(mode2);
               }

               if (result != 0) {
                  setState(19);
               } else {
                  setState(4);
               }

               if (result == 0) {
                  TextManager.activate(1);
               }

               loadIcons();
               titleImage = null;
               System.gc();
               titleImage = ResourceLoader.loadImage(45);
               ResourceLoader.close();
            }
            break;
         default:
            break;
      }
      deadline = currentTime;
   }
}
