package unnamed;

import com.ea.sdk.CompactString;
import com.ea.sdk.GameVars;
import com.ea.sdk.InputListener;
import com.ea.sdk.ResourceLoader;
import com.ea.sdk.SaveStore;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SoundManager;
import com.ea.sdk.Texts;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    private static int loadStep = 0;
    private static int CURRENT_STATE = 1;
    private static int menuState = 1;
    private static int exitTarget = -1;
    private static int selectionMode = 0;
    private static int lastCommand = 0;
    static int mode = 1;
    static int phase = 1;

    private static Image backgroundImage;
    private static Image titleImage;
    private static Dialog currentPanel;

    public static Unit[][] cellGrid = new Unit[3][];
    public static int selectedUnit = 0;
    public static int lives = 0;
    public static int builtMask = 1;
    public static int difficulty2 = 1;
    public static int disabledMask = 0;
    public static int coins = 0;

    public static CompactString fontType = CompactString.valueOf("", 1);

    private Dialog currentScreen;
    private static Dialog cursorSprite;
    public static Dialog menu;

    static boolean paused = false;

    private static boolean paintFlag = false;

    static boolean advanced = false;

    private static SaveStore recordStore;
    private static int musicEnabled;
    public static boolean musicOn = true;
    static boolean directUpgrade = false;

    private static boolean active = true;
    private static boolean debugMode = false;

    private static int pressedKeys;
    private static final InputListener defaultListener = new InputHandler();

    private int tapCount;
    private long lastTapTime;

    public static MenuPanel currentDialog;

    private int leftMargin;
    private int insetsLeft;
    private int dialogOffset;

    static Object menuFrame;
    static Object menuFont;

    private static Cursor activeScreen;
    private static Cursor mainMenu;
    private static Cursor helpScript;
    private static Cursor menuD;
    private static Cursor secondaryMenu;
    private static Cursor menu5;

    private static int homeX;
    private static int homeY;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int destX;
    private static int destY;

    static int currentLevel = 0;
    static int maxUnlockedLevel = 0;

    private static boolean hintShown = false;

    static byte mode2;
    static long elapsedTime = 0L;
    public static int counter;
    static int expiredCommand = 0;

    private int effectAnim = 1;

    public static int bonus = 0;

    private static byte upgradeType;

    public static int budget = 10000;

    public static byte[] commandIds = {1, 2, 3, 4};
    private static int actionCount = 0;
    public static int listId = 0;

    public static Tile[] tiles;

    public static int cursorCol = 0;
    public static int cursorRow = 0;

    private static boolean busy = false;
    private static short actionCode = 0;
    private static short baseX = 0;
    private static short baseY = 0;

    static int[] cellCounts = new int[3];

    static byte cursorStateB = 0;
    private static byte cellFlag = 0;

    static int advancedLevel = 0;

    static short tutorialStep;

    public static int requiredMask;
    public static short requiredMaskMessage;
    public static short highlightCell;
    public static short wrongCellMessage;

    static int queueLength;
    static int activeSlot;
    static MenuPanel[] effects = new MenuPanel[7];

    private static byte[] commandsA = {18, 17, 27, 26};
    private static int[] keyMasks = {1024, 256, 1024, 65536};
    private static byte keyIndex = 0;

    public final void handleKeyEvent(int keys, long time) {
        // A fixed key sequence while playing clears the current level
        if ((keyMasks[keyIndex] & keys) != 0) {
            keyIndex++;
            if (keyIndex == keyMasks.length) {
                if ((CURRENT_STATE == 21) && (mode == 2)) {
                    MessageBox.dismiss();
                    if (isLevelCleared()) {
                        resetGrid();
                        clearLevelGroup();
                        saveLevelData(advanced ? 3 : 2);
                    }
                }
                keyIndex = 0;
            }
        } else {
            keyIndex = 0;
        }
        active = true;
        switch (CURRENT_STATE) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 10:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                // Menu-based states
                if (activeScreen != null) {
                    if ((keys & 0x201) != 0) {
                        activeScreen.moveUp();
                    } else if ((keys & 0x8002) != 0) {
                        activeScreen.moveDown();
                    } else if ((keys & 0x280c) != 0) {
                        if ((keys & 0x804) != 0) {
                            // Step the option value down, wrapping to its maximum
                            if ((activeScreen.flags[activeScreen.selected] & 2) != 0) {
                                int value = activeScreen.values[activeScreen.selected] & 0xff;
                                int min = activeScreen.values[activeScreen.selected] >> 16 & 0xff;
                                int max = activeScreen.values[activeScreen.selected] >> 8 & 0xff;
                                if (value > min) {
                                    value--;
                                } else {
                                    value = max;
                                }
                                activeScreen.values[activeScreen.selected] = (min & 0xff) << 16 | (max & 0xff) << 8 | value & 0xff;
                            }
                        } else if ((keys & 0x2008) != 0) {
                            activeScreen.nextValue();
                        }
                        int i = activeScreen.values[activeScreen.selected] & 0xFF;
                        switch (activeScreen.itemIds[activeScreen.selected]) {
                            case 34:
                                setLevel(i);
                                break;
                            case 48:
                                cellFlag = (byte) i;
                                break;
                            case 47:
                                musicOn = (i != 1);
                                if (musicOn) {
                                    SoundManager.vibrate2(300);
                                }
                                break;
                            case 42:
                                cursorStateB = (byte) i;
                                break;
                        }
                    } else if ((keys & 0x1030) != 0) {
                        switch (CURRENT_STATE) {
                            case 3:
                                mode2 |= (byte) (activeScreen.selected << 1);
                                setState(39);
                                break;
                            case 4:
                                musicEnabled = (activeScreen.selected == 0) ? 1 : 0;
                                musicEnabled = (activeScreen.selected == 0) ? 1 : 0;
                                SoundManager.stop();
                                SoundManager.setEnabled(musicEnabled > 0);
                                SoundManager.enableLooping(-1);
                                SoundManager.play(43);
                                try {
                                    backgroundImage = ResourceLoader.loadImage(44);
                                    if (titleImage == null) {
                                        titleImage = ResourceLoader.loadImage(45);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                setState(38);
                                break;
                            case 6:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 18:
                                        setState(7);
                                        break;
                                    case 41:
                                        setState(18);
                                        Texts.load(2);
                                        defaultListener.start();
                                        break;
                                    case 38:
                                        setState(17);
                                        break;
                                    case 159:
                                        advanced = true;
                                        if (recordStore.isEmpty(3)) {
                                            currentLevel = 0;
                                            budget = 0;
                                            deleteRecord(3);
                                            setState(28);
                                            break;
                                        }
                                        setState(29);
                                        break;
                                    case 40:
                                        setState(19);
                                        break;
                                    case 50:
                                        setState(20);
                                        break;
                                    case 21:
                                        mode2 = 0;
                                        setState(10);
                                        break;
                                    case 36:
                                        difficulty2 = 1;
                                        disabledMask = 0;
                                        coins = 0;
                                        advanced = false;
                                        currentLevel = maxUnlockedLevel;
                                        setState(35);
                                        break;
                                }
                                break;
                            case 7:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 151:
                                        currentLevel = 0;
                                        break;
                                    case 152:
                                        currentLevel = 4;
                                        break;
                                    case 153:
                                        currentLevel = 8;
                                        break;
                                }
                                if (currentLevel > maxUnlockedLevel && !hintShown) {
                                    break;
                                }
                                if (recordStore.isEmpty(2)) {
                                    advanced = false;
                                    deleteRecord(2);
                                    maxUnlockedLevel = 0;
                                    budget = 0;
                                    bonus = 0;
                                    Tile.powerTotal = 0;
                                    Tile.powerUsed = 0;
                                    builtMask = 1;
                                    difficulty2 = 1;
                                    disabledMask = 0;
                                    coins = 0;
                                    setState(35);
                                } else {
                                    setState(33);
                                }
                                break;
                            case 10:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 22:
                                        dialogOffset = 0;
                                        break;
                                    case 23:
                                        dialogOffset = 1;
                                        break;
                                    case 24:
                                        dialogOffset = 2;
                                        break;
                                    case 25:
                                        dialogOffset = 3;
                                        break;
                                    case 26:
                                        dialogOffset = 4;
                                        break;
                                    case 27:
                                        dialogOffset = 5;
                                        break;
                                }
                                currentDialog = null;
                                activeScreen = null;
                                setState(11);
                                break;
                            case 19:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 4:
                                        mode2 = 1;
                                        setState(3);
                                        break;
                                    case 34:
                                        activeScreen.nextValue();
                                        setLevel(activeScreen.values[activeScreen.selected] & 0xFF);
                                        break;
                                    case 47: {
                                        activeScreen.nextValue();
                                        int val = activeScreen.values[activeScreen.selected] & 0xFF;
                                        musicOn = (val != 1);
                                        if (musicOn) {
                                            SoundManager.vibrate2(300);
                                        }
                                        break;
                                    }
                                    case 39: {
                                        setState(32);
                                        activeScreen = menu5;
                                        break;
                                    }
                                }
                                break;
                            case 20:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 6:
                                        setState(6);
                                        break;
                                    case 5:
                                        saveProgress();
                                        SDKMIDlet.quit();
                                        break;
                                }
                                break;
                            case 22:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 34: {
                                        activeScreen.nextValue();
                                        int val = activeScreen.values[activeScreen.selected] & 0xFF;
                                        setLevel(val);
                                        break;
                                    }
                                    case 19:
                                        setState(21);
                                        break;
                                    case 20:
                                        setState(23);
                                        break;
                                    case 21:
                                        mode2 = 1;
                                        setState(10);
                                        if (helpScript == null) {
                                            helpScript = new Cursor(57);
                                            helpScript.addItem(22);
                                            helpScript.addItem(23);
                                            helpScript.addItem(24);
                                            helpScript.addItem(25);
                                            helpScript.addItem(26);
                                            helpScript.addItem(27);
                                        }
                                        break;
                                    case 47: {
                                        activeScreen.nextValue();
                                        int val = activeScreen.values[activeScreen.selected] & 0xFF;
                                        musicOn = (val != 1);
                                        if (musicOn) {
                                            SoundManager.vibrate2(300);
                                        }
                                        break;
                                    }
                                    case 35:
                                        if (advanced) {
                                            advancedLevel = currentLevel;
                                        } else {
                                            maxUnlockedLevel = currentLevel;
                                        }
                                        saveProgress();
                                        setState(24);
                                        break;
                                }
                                break;
                            case 23:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 5:
                                        lives = 0;
                                        loadStep = 0;
                                        setState(9);
                                        break;
                                    case 6:
                                        setState(menuState);
                                        break;
                                }
                                break;
                            case 24:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 5:
                                        SoundManager.stop();
                                        SoundManager.play(43);
                                        setState(6);
                                        break;
                                    case 6:
                                        setState(22);
                                        break;
                                }
                                break;
                            case 26:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 5:
                                        currentLevel = 0;
                                        advanced = false;
                                        setState(35);
                                        break;
                                    case 6:
                                        setState(6);
                                        break;
                                }
                                break;
                            case 28:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 46:
                                        loadStep = 0;
                                        setState(9);
                                        break;
                                    case 42: {
                                        activeScreen.nextValue();
                                        int val = activeScreen.values[activeScreen.selected] & 0xFF;
                                        cursorStateB = (byte) val;
                                        break;
                                    }
                                    case 48: {
                                        activeScreen.nextValue();
                                        int val = activeScreen.values[activeScreen.selected] & 0xFF;
                                        cellFlag = (byte) val;
                                        break;
                                    }
                                }
                                break;
                            case 29:
                                advanced = true;
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 36:
                                        difficulty2 = 1;
                                        disabledMask = 0;
                                        coins = 0;
                                        currentLevel = advancedLevel;
                                        loadStep = 0;
                                        loadProgress();
                                        setState(9);
                                        break;
                                    case 37:
                                        currentLevel = 0;
                                        budget = 0;
                                        deleteRecord(3);
                                        setState(28);
                                        break;
                                }
                                break;
                            case 32:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 6:
                                        setState(19);
                                        activeScreen = menuD;
                                        break;
                                    case 5:
                                        setState(19);
                                        activeScreen = menuD;
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        maxUnlockedLevel = 0;
                                        advancedLevel = 0;
                                        hintShown = false;
                                        if (recordStore.isEmpty(2)) {
                                            mainMenu.hideItem(1);
                                        }
                                        saveProgress();
                                        break;
                                }
                                break;
                            case 33:
                                switch (activeScreen.itemIds[activeScreen.selected]) {
                                    case 6:
                                        setState(7);
                                        activeScreen = menuD;
                                        break;
                                    case 5:
                                        advanced = false;
                                        deleteRecord(2);
                                        maxUnlockedLevel = currentLevel;
                                        budget = 0;
                                        bonus = 0;
                                        Tile.powerTotal = 0;
                                        Tile.powerUsed = 0;
                                        builtMask = 1;
                                        difficulty2 = 1;
                                        disabledMask = 0;
                                        coins = 0;
                                        setState(35);
                                        break;
                                }
                                break;
                        }
                    } else if (keys == 64) {
                        switch (CURRENT_STATE) {
                            case 3:
                                mode2 |= (byte) (Texts.getLanguage() << 1);
                                setState(39);
                                break;
                            case 7:
                            case 19:
                            case 28:
                            case 29:
                                setState(6);
                                saveProgress();
                                break;
                            case 10:
                                if (mode2 == 1) {
                                    setState(22);
                                } else {
                                    setState(6);
                                }
                                break;
                            case 11:
                                setState(10);
                                break;
                            case 22:
                                setState(21);
                                break;
                            case 23:
                                setState(22);
                                break;
                            case 32:
                                setState(19);
                                break;
                        }
                    }
                    activeScreen = null;
                }
                break;
            case 11:
                if (currentDialog != null) {
                    if ((keys & 0x201) != 0) {
                        currentDialog.scrollUp();
                    } else if ((keys & 0x8002) != 0) {
                        currentDialog.scrollDown();
                    } else if ((keys & 0x1010) != 0) {
                        currentDialog.scrollDown();
                    } else if (keys == 64) {
                        currentDialog = null;
                        activeScreen = null;
                        setState(10);
                    }
                }
                break;
            case 17:
                if (currentDialog != null) {
                    if ((keys & 0x201) != 0) {
                        currentDialog.scrollUp();
                    } else if ((keys & 0x8002) != 0) {
                        currentDialog.scrollDown();
                    } else if ((keys & 0x1010) != 0) {
                        currentDialog.scrollDown();
                    } else if (keys == 64) {
                        setState(6);
                    }
                }
                break;
            case 30: {
                int completionLevel = 12;
                if (advanced) {
                    completionLevel = 10;
                }
                if ((keys & 0x1030) != 0) {
                    if (currentLevel < completionLevel) {
                        if (advanced) {
                            loadStep = 0;
                            setState(9);
                        } else {
                            setState(35);
                        }
                        break;
                    }
                    setState(31);
                    if (!advanced) {
                        hintShown = true;
                    }
                    layoutPanels();
                    CompactString cs = Texts.getText(51, fontType);
                    cs = cs.replaceGroups(SDKMIDlet.getProperty("MIDlet-Version"));
                    currentDialog = new MenuPanel(0xFFFFFFFF, menuFont, cs, menuFrame, leftMargin, insetsLeft);
                } else if (keys == 64) {
                    currentPanel = null;
                    if (currentLevel < completionLevel) {
                        setState(6);
                        break;
                    }
                    setState(31);
                    if (!advanced) {
                        hintShown = true;
                    }
                    layoutPanels();
                    CompactString cs = Texts.getText(51, fontType);
                    cs = cs.replaceGroups(SDKMIDlet.getProperty("MIDlet-Version"));
                    currentDialog = new MenuPanel(0xFFFFFFFF, menuFont, cs, menuFrame, leftMargin, insetsLeft);
                }
                break;
            }
            case 31:
                if (keys == 32) {
                    setState(6);
                }
                if (currentDialog != null) {
                    if ((keys & 0x201) != 0) {
                        currentDialog.scrollUp();
                    } else if ((keys & 0x8002) != 0) {
                        currentDialog.scrollDown();
                    } else if ((keys & 0x1010) != 0) {
                        currentDialog.scrollDown();
                    }
                }
                break;
            case 25:
                if (currentDialog != null) {
                    if ((keys & 0x201) != 0) {
                        currentDialog.scrollUp();
                    } else if ((keys & 0x8002) != 0) {
                        currentDialog.scrollDown();
                    } else if ((keys & 0x1010) != 0) {
                        currentDialog.scrollDown();
                    } else if (keys == 64) {
                        setState(6);
                    }
                }
                if ((keys & 0x1030) != 0) {
                    setState(9);
                    loadStep = 0;
                }
                break;
            case 27:
                if ((keys & 0x1030) != 0) {
                    setState(25);
                }
                break;
            case 18:
                // Forward keys to the listener in its own key codes
                switch (keys) {
                    case 1:
                    case 512:
                        defaultListener.keyPressed(8);
                        break;
                    case 2:
                    case 32768:
                        defaultListener.keyPressed(16);
                        break;
                    case 4:
                    case 2048:
                        defaultListener.keyPressed(32);
                        break;
                    case 8:
                    case 8192:
                        defaultListener.keyPressed(64);
                        break;
                    case 16:
                    case 4096:
                        defaultListener.keyPressed(4);
                        break;
                    case 32:
                        defaultListener.keyPressed(1);
                        break;
                    case 64:
                        defaultListener.keyPressed(2);
                        break;
                }
                break;
            case 21: {
                switch (mode) {
                    case 7:
                        if (keys == 32) {
                            if (effects[activeSlot].hasMore()) {
                                effects[activeSlot].scrollDown();
                            } else {
                                activeSlot++;
                                if (activeSlot == queueLength) {
                                    Camera.needsRedraw = true;
                                    setMode(phase);
                                }
                            }
                        }
                        break;
                    case 6:
                        if (keys == 64 && MessageBox.canSkip) {
                            GameVars.values[25] = 1;
                        }
                        break;
                    case 2:
                        if ((keys & 0x1ff0f) != 0) {
                            pressedKeys |= keys;
                        }
                        if (keys == 64) {
                            pressedKeys = 0;
                            setState(22);
                            return;
                        }
                        if (keys == 32 && debugMode) {
                            // A quick double press centres the view on the selected unit
                            tapCount++;
                            if (tapCount == 1) {
                                lastTapTime = time;
                            }
                            if ((tapCount == 2) && (time - lastTapTime < 1000L) && (cellGrid[0][selectedUnit].selectable)) {
                                centerCamera(cellGrid[0][selectedUnit].tileX, cellGrid[0][selectedUnit].tileY, true);
                                tapCount = 0;
                                return;
                            }
                            for (int i = 0; i < cellCounts[0]; i++) {
                                if (i != selectedUnit && cellGrid[0][i].selectable) {
                                    selectedUnit = i;
                                    break;
                                }
                            }
                            if (tapCount == 2) {
                                tapCount = 0;
                            }
                            return;
                        }
                        if (paused && debugMode) {
                            if (((keys & 0x40) != 0) && (selectionMode == 1)) {
                                paused = false;
                                return;
                            }
                            if ((keys & 0x2008) != 0) {
                                nextCommand();
                                return;
                            }
                            if ((keys & 0x804) != 0) {
                                previousCommand();
                                return;
                            }
                            if ((keys & 0x1010) != 0) {
                                switch (commandIds[listId]) {
                                    case 17:
                                    case 18:
                                        if (Tile.powerTotal - expiredCommand < Tile.powerUsed) {
                                            MessageBox.showMessages(new short[]{149});
                                            return;
                                        }
                                    case 27:
                                        if ((commandIds[listId] == 17) && ((Tile.ionCharges == 0) || (GameVars.values[11] <= 0))) {
                                            return;
                                        }
                                        if ((commandIds[listId] == 18) && ((Tile.extraCharges == 0) || (GameVars.values[11] <= 0))) {
                                            return;
                                        }
                                        if ((commandIds[listId] == 27) && ((Tile.powerTotal - expiredCommand - 10 < Tile.powerUsed) || (GameVars.values[13] <= 0))) {
                                            return;
                                        }
                                        if ((canIssue(commandIds[listId])) && (!busy)) {
                                            if (commandIds[listId] == 17) {
                                                GameVars.values[27] = 1;
                                            } else if (commandIds[listId] == 27) {
                                                GameVars.values[32] = 1;
                                                if (tutorialStep == 27) {
                                                    tutorialStep = -1;
                                                }
                                            }
                                            paintFlag = true;
                                            paused = false;
                                            int playerCell = -1;
                                            for (int i = 0; i < tiles.length; i++) {
                                                if (tiles[i].type == 7) {
                                                    playerCell = i;
                                                    break;
                                                }
                                            }
                                            if (playerCell != -1) {
                                                homeX = tiles[playerCell].pixelX;
                                                homeY = tiles[playerCell].pixelY;
                                                destX = homeX;
                                                destY = homeY;
                                            }
                                            Camera.cursorX = Camera.viewX + (Camera.viewWidth >> 1);
                                            Camera.cursorY = Camera.viewY + (Camera.viewHeight >> 1);
                                            return;
                                        }
                                        break;
                                    case 26:
                                        paintFlag = false;
                                        paused = false;
                                        break;
                                }
                                return;
                            }
                            if ((keys & 0x80) != 0 && debugMode) {
                                paintFlag = false;
                                paused = false;
                                return;
                            }
                            return;
                        }
                        if (keys == 128 && !busy && debugMode) {
                            if (paintFlag) {
                                paintFlag = false;
                            }
                            commandIds = commandsA;
                            listId = 0;
                            actionCount = commandsA.length;
                            paused = true;
                            lastCommand = 0;
                            return;
                        }
                        if (((keys & 0x1010) != 0) && (debugMode)) {
                            if (!paintFlag) {
                                if ((cellGrid[0] != null) && (cellGrid[0][selectedUnit] != null)) {
                                    cellGrid[0][selectedUnit].targetX = Camera.cursorX;
                                    cellGrid[0][selectedUnit].targetY = Camera.cursorY;
                                    for (int i = 0; i < cellGrid[0][selectedUnit].memberCount; i++) {
                                        cellGrid[0][selectedUnit].members[i].moveTo((short) Camera.cursorX, (short) Camera.cursorY);
                                    }
                                }
                                return;
                            }
                            cursorSprite = null;
                            beginOrder((short) Camera.cursorX, (short) Camera.cursorY);
                            paintFlag = false;
                            dragOriginX = baseX;
                            dragOriginY = baseY;
                            actionCode = (short) commandIds[listId];
                            if ((actionCode == 17) && (Tile.ionCharges > 0)) {
                                Tile.ionCharges--;
                                GameVars.values[28] = 1;
                                Dialog sprite = new Dialog();
                                cursorSprite = sprite;
                                byte[] dialogData = ResourceLoader.loadData(60);
                                sprite.load(dialogData, 1, true);
                                cursorSprite.frames[0] = ResourceLoader.loadImage(59);
                                ResourceLoader.release();
                            }
                            if ((actionCode == 18) && (Tile.extraCharges > 0)) {
                                Dialog sprite = new Dialog();
                                cursorSprite = sprite;
                                byte[] dialogData = ResourceLoader.loadData(62);
                                sprite.load(dialogData, 1, false);
                                cursorSprite.frames[0] = ResourceLoader.loadImage(61);
                                ResourceLoader.release();
                                Tile.extraCharges--;
                            }
                            if (actionCode == 27) {
                                beginOrder((short) Camera.cursorX, (short) Camera.cursorY);
                                expiredCommand += 10;
                                paintFlag = false;
                                dragOriginX = baseX;
                                dragOriginY = baseY;
                                currentScreen.resetSequence(1);
                                effectAnim = 1;
                            }
                            if (musicOn) {
                                SoundManager.vibrate2(2000);
                            }
                            return;
                        }
                        break;
                    case 1:
                        if (selectionMode == 0) {
                            if ((keys & 0x804) != 0) {
                                if (selectionMode == 0) {
                                    GameVars.values[35]++;
                                }
                                moveCursor(3);
                                return;
                            }
                            if ((keys & 0x2008) != 0) {
                                if (selectionMode == 0) {
                                    GameVars.values[35]++;
                                }
                                moveCursor(2);
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                if (selectionMode == 0) {
                                    GameVars.values[35]++;
                                }
                                moveCursor(1);
                                return;
                            }
                            if ((keys & 0x201) != 0) {
                                if (selectionMode == 0) {
                                    GameVars.values[35]++;
                                }
                                moveCursor(0);
                                return;
                            }
                            if ((keys & 0x1010) != 0) {
                                if (tutorialStep > 9) {
                                    int index = cursorRow * 5 + cursorCol;
                                    new StringBuffer().append("higcell: ").append(highlightCell).toString();
                                    new StringBuffer().append("pos: ").append(index).toString();
                                    if (highlightCell != -1) {
                                        if (highlightCell == tiles[index].type) {
                                            selectTile();
                                            return;
                                        }
                                        MessageBox.showMessages(new short[]{wrongCellMessage});
                                        return;
                                    }
                                    selectTile();
                                    return;
                                }
                                selectTile();
                                return;
                            }
                            if ((keys & 0x20) != 0) {
                                if (selectionMode == 0) {
                                    if ((builtMask & requiredMask) != requiredMask) {
                                        MessageBox.showMessages(new short[]{requiredMaskMessage});
                                        return;
                                    }
                                    if (!advanced && currentLevel == 9 && (GameVars.values[12] < 1 || GameVars.values[8] < 2)) {
                                        MessageBox.showMessages(new short[]{243});
                                        return;
                                    }
                                    if (GameVars.values[17] != 0 && Tile.powerTotal >= Tile.powerUsed) {
                                        MessageBox.showMessages(new short[]{10002, 1});
                                        return;
                                    }
                                    MessageBox.showMessages(new short[]{10002, 0});
                                    return;
                                }
                                selectTile();
                                return;
                            }
                            if (keys == 64) {
                                setState(22);
                                return;
                            }
                            break;
                        }
                        if (selectionMode == 1) {
                            if ((keys & 0x40) != 0 && selectionMode == 1) {
                                setStage(0);
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                nextCommand();
                                return;
                            }
                            if ((keys & 0x201) != 0) {
                                previousCommand();
                                return;
                            }
                            if ((keys & 0x1030) != 0) {
                                applyCommand();
                                return;
                            }
                            if ((keys & 0x40) != 0) {
                                setStage(lastCommand);
                                return;
                            }
                            break;
                        }
                        if (selectionMode == 2) {
                            if ((keys & 0x1030) != 0) {
                                if (directUpgrade && cellGrid[0][selectedUnit].memberCount != 5) {
                                    cellGrid[0][selectedUnit].queueAction(new BuildAction(cellGrid[0][selectedUnit], upgradeType));
                                    budget -= getCost(upgradeType);
                                    setStage(0);
                                    refreshCursor();
                                } else {
                                    setStage(1);
                                    commandIds = cellGrid[0][selectedUnit].getCommands(0);
                                    showCommands(false);
                                }
                            } else if ((keys & 0x40) != 0) {
                                setStage(0);
                                refreshCursor();
                            }
                            if ((keys & 0x804) == 0 && (keys & 0x2008) == 0) {
                                break;
                            }
                            for (int i = 0; i < cellCounts[0]; i++) {
                                if (i != selectedUnit && cellGrid[0][i].selectable) {
                                    selectedUnit = i;
                                    centerCamera(cellGrid[0][selectedUnit].tileX, cellGrid[0][selectedUnit].tileY, true);
                                    return;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (currentDialog != null) {
                            if ((keys & 0x201) != 0) {
                                currentDialog.scrollUp();
                                return;
                            }
                            if ((keys & 0x8002) != 0) {
                                currentDialog.scrollDown();
                                return;
                            }
                            if ((keys & 0x1010) != 0) {
                                currentDialog.scrollDown();
                                return;
                            }
                            if ((keys & 0x20) != 0) {
                                if (currentDialog.hasMore()) {
                                    currentDialog.scrollDown();
                                    return;
                                }
                                if (menuState == 6) {
                                    setState(6);
                                    return;
                                }
                                Camera.needsRedraw = true;
                                setMode(phase);
                                currentDialog = null;
                                return;
                            }
                        }
                        break;
                    case 4:
                        if ((keys & 0x201) != 0) {
                            currentDialog.scrollUp();
                        } else if ((keys & 0x8002) != 0) {
                            currentDialog.scrollDown();
                        } else if ((keys & 0x40) != 0) {
                            Camera.needsRedraw = true;
                            switch (exitTarget) {
                                case 4:
                                    setState(6);
                                    break;
                                default:
                                    setMode(phase);
                                    break;
                            }
                        }
                        if ((keys & 0x20) != 0) {
                            Camera.needsRedraw = true;
                            switch (exitTarget) {
                                case 0:
                                    highlightCell = -1;
                                    tutorialStep = -1;
                                    setMode(2);
                                    GameVars.values[3] = 1;
                                    GameVars.values[35] = 0;
                                    SoundManager.stop();
                                    SoundManager.enableLooping(-1);
                                    SoundManager.play(41);
                                    GameVars.values[18] = 1;
                                    MessageBox.showMessage(164);
                                    moveCursor(-1);
                                    if (GameVars.values[11] > 0) {
                                        builtMask |= 0x180;
                                    }
                                    debugMode = true;
                                    break;
                                case 1:
                                    cellGrid[0][selectedUnit].queueAction(new BuildAction(cellGrid[0][selectedUnit], upgradeType), listId);
                                    budget -= getCost(upgradeType);
                                    setMode(phase);
                                    break;
                                case 2:
                                    cellGrid[0][selectedUnit].cancelAction(listId);
                                    lastCommand = 0;
                                    refreshCursor();
                                    setStage(0);
                                    setMode(phase);
                                    break;
                                case 3: {
                                    if (canIssue(commandIds[listId])) {
                                        budget -= getCost(commandIds[listId]);
                                        int cellIdx = ((cursorRow * 5) + cursorCol);
                                        tiles[cellIdx].destroy(cellIdx);
                                        tiles[cellIdx] = Tile.pending;
                                        Tile.clearPending();
                                        setStage(lastCommand);
                                    }
                                    setMode(phase);
                                    break;
                                }
                                case 4:
                                    loadStep = 0;
                                    setState(9);
                                    break;
                                case 6:
                                    applyUpgrade();
                                    setStage(0);
                                    setMode(phase);
                                    break;
                                case 7:
                                    deployUnit();
                                    setMode(phase);
                                    break;
                                case 8: {
                                    int cellIdx = ((cursorRow * 5) + cursorCol);
                                    if (GameVars.values[1] == 0) {
                                        MessageBox.showIntro();
                                    }
                                    tiles[cellIdx] = new Tile((byte) 0, 0, (byte) cursorCol, (byte) cursorRow, true);
                                    setMode(2);
                                    break;
                                }
                            }
                        }
                        break;
                    case 5:
                        if ((keys & 0x1030) != 0) {
                            Camera.needsRedraw = true;
                            setMode(phase);
                            GameVars.values[24] = 1;
                        }
                        if ((keys & 0x804) != 0) {
                            changePage(-1);
                        }
                        if ((keys & 0x2008) != 0) {
                            changePage(1);
                        }
                        if ((keys & 0x8002) != 0) {
                            currentDialog.scrollDown();
                        }
                        if ((keys & 0x201) != 0) {
                            currentDialog.scrollUp();
                        }
                        break;
                }
                break;
            }
        }
    }

}
