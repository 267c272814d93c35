package unnamed;

import com.ea.sdk.CompactString;
import com.ea.sdk.GameState;
import com.ea.sdk.SoundManager;
import java.util.Random;

public final class BattleScreen {

    private static int selectionMode = 0;
    private static int lastCommand = 0;

    static int mode = 1;
    static int phase = 1;

    static Random random = new Random(System.currentTimeMillis());

    public static Formation[][] cellGrid = new Formation[3][];
    public static int selectedUnit = 0;

    public static int lives = 0;
    public static int difficulty2 = 1;
    public static int builtMask = 1;
    public static int disabledMask = 0;

    // commands whose bits are set here skip all availability checks
    public static int unlockedMask = 0;

    public static CompactString font = CompactString.fromString("", 1);
    private AnimatedSprite currentScreen;
    private static AnimatedSprite cursorSprite;
    public static AnimatedSprite activeScreen2;

    static boolean _paused = false;
    private static boolean cursorMode = false;
    static boolean advanced = false;
    public static boolean musicOn = true;

    private static int pressedKeys;
    public static SequenceAnimator currentDialog;

    static Object updateLock;
    static Object paintLock;

    private static int homeX;
    private static int homeY;
    private static int destX;
    private static int destY;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int effectFrame = 0;

    static int cy_CurrentLevel = 0;
    static int levelPhase = 0;

    private static byte[] attackNodes;
    static byte shopIndex;

    static long elapsedTime = 0L;
    private static long lastFrameTime;

    public static int difficulty;

    static int countdownSeconds = 0;
    private static int secondTimer = 0;

    private int screenSequence = 1;
    private int pauseTimer = 0;

    public static int bonus = 0;

    private static byte selectedUnitType;

    public static int budget = 10000;

    // commands available to the player in the current tile context
    public static byte[] commandIds = {1, 2, 3, 4};

    private static int actionCount = 0;
    private static int visibleCommands = 0;
    public static int actionIndex = 0;
    private static int visibleSlots = 0;

    public static Unit2[] tiles;
    public static int cursorCol = 0;
    public static int cursorRow = 0;

    private static boolean busy = false;
    private static byte attackStep = -1;
    private static short comboTimer = 0;
    private static short actionCode = 0;
    private static short baseX = 0;
    private static short baseY = 0;
    private static int animStep = 0;
    static int[] cellCounts = new int[3];      // unit count per team

    static boolean effectsActive = false;
    private static int effectCount = 0;

    static int isSecondRound;
    static Formation focusGroup;

    static short angle;
    static short heroY;

    private static long elapsedMillis;

    // bonus phase state
    public static boolean bonusActive = false;
    public static long bonusElapsed;
    public static long bonusLimit;

    private static Actor[] actors;
    private static int actorCount = 0;

    private static boolean eventsDirty = false;

    private byte[] defaultCommands = {1, 2, 3, 4, 5, 6, 8, 7, 9};

    private static short[] pointsTable = {0, 1, 2, 4, 1, 18, 18, 64, 64, 128, 4, 68, 260, 32, 48, 96, 288, 128, 384, 0, 0, 256,
            0, 0, 0, 0, 0, 512, 0, 0};

    private static short[] costs = {
        1000, 300, 400, 500, 500, 600, 600, 700, 1000, 1000,
        100, 200, 300, 250, 500, 1000, 1250, 750,
        1200, 0, 0, 0, 0, 2500, 2500, 2500, 0, 0, 0, 0
    };

    private static byte[] bufferBytes = new byte[10];
    private static short[] bufferShortsA = new short[10];
    private static short[] bufferShortsB = new short[10];
    private static short[] bufferShortsC = new short[10];

    private void updateAttackMove(int elapsed) {

        if (pauseTimer > 0) {
            pauseTimer -= elapsed;
            return;
        }

        if ((attackStep >= 0) && (actionCode == 17)) {
            cursorSprite.advanceSequence(0, 1);
        }

        // move origin point toward destination at fixed speed of 6 units per tick
        int dx = dragOriginX - destX;
        int dy = dragOriginY - destY;

        int dist;
        if ((dist = StreamCodec.approxMagnitude(dx, dy)) < 5) {
            dragOriginX = destX;
            dragOriginY = destY;

        } else {

            dragOriginX -= (dx * 6) / dist;
            dragOriginY -= (dy * 6) / dist;
        }

        effectFrame = StreamCodec.selectByBits(-dx, -dy, (byte) 0);

        if ((dragOriginX == destX) && (dragOriginY == destY)) {

            if ((dragOriginX == homeX) && (dragOriginY == homeY)) {
                busy = false;
                attackStep = -1;

            } else {
                attackStep++;
                if (attackStep < 18) {

                    int ox = (60 - (Math.abs(random.nextInt()) % 120));
                    int oy = (60 - (Math.abs(random.nextInt()) % 120));

                    int tx = (destX + ox);
                    int ty = (destY + oy);

                    Unit tu;

                    for (int i = 0; i < cellCounts[1]; i++) {
                        if (cellGrid[1][i] != null) {
                            for (int j = 0; j < cellGrid[1][i].count; j++) {
                                tu = cellGrid[1][i].units[j];
                                if ((StreamCodec.approxMagnitude(tx - tu.posX, ty - tu.posY) < 40)) {

                                    tu.takeDamage(180);
                                }
                            }
                        }
                    }

                    if (musicOn) {
                        SoundManager.vibrate2(100);
                    }

                    spawnEffect(tx, ty, activeScreen2, (byte) 0);

                    if (actionCode == 17) {
                        pauseTimer = 100;
                    } else {
                        pauseTimer = 0;
                    }

                } else {

                    if (actionCode == 17) {

                        destX = homeX;
                        destY = homeY;
                        attackStep = -1;

                    } else {
                        homeX = 0;
                        homeY = 0;
                        destX = 0;
                        destY = 0;
                    }
                }
            }
        }
    }

    private void updateGame(long now) {
        if (!MapCamera.loaded) {
            if (GameState.hasPendingMessage()) {
                MessageBox.showPending();
            }
            return;
        }
        int elapsed = (int) (now - lastFrameTime);
        switch (mode) {
            case 1:
                handleInput();
                for (int i = 0; i < 2; i++) {
                    if (cellGrid[0][i] != null && cellGrid[0][i].active) {
                        cellGrid[0][i].update(now, elapsed, true);
                    }
                }
                updateWorld(now, elapsed);
                MapCamera.scroll(4);
                MapCamera.update();
                if (budget < costs[7]) {
                    GameState.vars[31] = 1;
                } else {
                    GameState.vars[31] = 0;
                }
                if (GameState.hasPendingMessage()) {
                    MessageBox.showPending();
                }
                if (!advanced && cy_CurrentLevel == 9) {
                    if (GameState.vars[12] >= 1 && GameState.vars[8] >= 2) {
                        GameState.vars[17] = 1;
                        break;
                    }
                    GameState.vars[17] = 0;
                }
                break;
            case 2: {
                handleInput();
                if (!_paused) {
                    if (pressedKeys != 0) {
                        GameState.vars[35]++;
                    }
                    MapCamera.handleKeys(pressedKeys);
                    if (cursorMode && pressedKeys != 0) {
                        focusOn(MapCamera.targetX, MapCamera.targetY, true);
                    }
                }
                for (int team = 0; team < 3; team++) {
                    for (int i = 0; i < cellCounts[team]; i++) {
                        cellGrid[team][i].update(now, elapsed, true);
                    }
                }
                updateWorld(now, elapsed);
                if (busy) {
                    switch (actionCode) {
                        case 17:
                        case 18:
                            updateAttackMove(elapsed);
                            break;
                        case 27:
                            updateAreaDamage(elapsed);
                            break;
                        default:
                            break;
                    }
                }
                if (effectCount > 0) {
                    updateEffects(elapsed);
                }
                // every 66 ms each active entry advances one step and its offsets jitter
                for (int i = 0; i < 10; i++) {
                    if (bufferBytes[i] != 0) {
                        bufferShortsC[i] += elapsed;
                        if (bufferShortsC[i] >= 66) {
                            bufferShortsC[i] -= 66;
                            bufferBytes[i]++;
                            if (bufferBytes[i] > 10) {
                                bufferBytes[i] = 0;
                            }
                            bufferShortsA[i] += GameState.random.nextInt() % (bufferBytes[i] + 1);
                            bufferShortsB[i] += GameState.random.nextInt() % (bufferBytes[i] + 1);
                        }
                    }
                }
                if (effectsActive) {
                    updateTimer(elapsed);
                }
                Effects.update(now);
                if (!cursorMode) {
                    MapCamera.scroll(16);
                } else {
                    MapCamera.scroll(4);
                }
                MapCamera.update();
                MapCamera.updateTiles();
                Unit.stateChanged = false;
                if (countdownSeconds > 0 && GameState.vars[5] > 0 && (secondTimer += elapsed) >= 1000) {
                    secondTimer -= 1000;
                    countdownSeconds--;
                    Unit2.refreshStates();
                }
                if (GameState.hasPendingMessage()) {
                    MessageBox.showPending();
                }
                if (bonusActive && (bonusElapsed += (long) elapsed) > bonusLimit) {
                    bonusActive = false;
                    GameState.vars[30] = 1;
                }
                elapsedMillis += (long) elapsed;
                if (GameState.vars[3] != 0 && (GameState.vars[4] == 0 || lives == 0 && (Unit2.unitCount > Unit2.unitLimit
                        || GameState.vars[7] == 0 && Unit2.tickCounter == 0 && Unit2.frameCounter == 0 && GameState.vars[13] == 0))) {
                    GameState.vars[29] = 1;
                }
                break;
            }
            case 6:
                if (focusGroup != null && focusGroup.units != null) {
                    focusGroup.advance();
                    focusOn(focusGroup.centerX, focusGroup.centerY, true);
                }
                for (int team = 0; team < 3; team++) {
                    for (int i = 0; i < cellCounts[team]; i++) {
                        cellGrid[team][i].update(now, elapsed, true);
                    }
                }
                updateWorld(now, elapsed);
                if (busy) {
                    switch (actionCode) {
                        case 17:
                        case 18:
                            updateAttackMove(elapsed);
                            break;
                        case 27:
                            updateAreaDamage(elapsed);
                            break;
                        default:
                            break;
                    }
                }
                if (effectCount > 0) {
                    updateEffects(elapsed);
                }
                if (effectsActive) {
                    updateTimer(elapsed);
                }
                Effects.update(now);
                MapCamera.scroll(4);
                MapCamera.update();
                MapCamera.updateTiles();
                Unit.stateChanged = false;
                if (GameState.hasPendingMessage()) {
                    MessageBox.showPending();
                }
                break;
            default:
                break;
        }
        // drop empty slots from the actor list
        if (eventsDirty) {
            int kept = 0;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null) {
                    actors[kept] = actors[i];
                    kept++;
                }
            }
            actorCount = kept;
        }
        eventsDirty = false;
        // keep actors ordered by their y position, moving each changed one into place
        int index = 0;
        while (index < actorCount) {
            if (actors[index].positionChanged) {
                int start = index;
                int pos = index;
                actors[pos].positionChanged = false;
                int advance;
                if (pos > 0 && actors[pos].posY < actors[pos - 1].posY) {
                    for (; pos > 0 && actors[pos].posY < actors[pos - 1].posY; pos--) {
                        Actor swap = actors[pos];
                        actors[pos] = actors[pos - 1];
                        actors[pos - 1] = swap;
                    }
                    advance = 1;
                } else if (pos < actorCount - 1 && actors[pos].posY > actors[pos + 1].posY) {
                    for (; pos < actorCount - 1 && actors[pos].posY > actors[pos + 1].posY; pos++) {
                        Actor swap = actors[pos];
                        actors[pos] = actors[pos + 1];
                        actors[pos + 1] = swap;
                    }
                    advance = 0;
                } else {
                    advance = 1;
                }
                index = start + advance;
                continue;
            }
            index++;
        }
        animStep += 4;
    }

    private static void startAction(short targetX, short targetY) {
        if (busy) {
            return;
        }
        comboTimer = 5000;
        actionCode = (short) commandIds[actionIndex];
        busy = true;
        baseX = targetX;
        baseY = targetY;
    }

    private void updateAreaDamage(int elapsed) {
        if (busy && actionCode == 27) {
            this.currentScreen.advanceSequence(this.screenSequence, 1);
            if (this.currentScreen.sequenceDone[this.screenSequence]) {
                this.screenSequence = 0;
            }
            if ((comboTimer -= elapsed) > 0) {
                for (int i = 0; i < cellCounts[1]; i++) {
                    Formation group = cellGrid[1][i];
                    for (int j = 0; j < group.count; j++) {
                        if (StreamCodec.approxMagnitude(baseX - group.units[j].posX, baseY - group.units[j].posY) < 100) {
                            group.units[j].takeDamage(elapsed / 3);
                        }
                    }
                }
            } else {
                busy = false;
            }
            return;
        }
    }

    public static int getCost(int i) {

        if (costs[i] <= 0) {

            int idx = (cursorRow * 5) + cursorCol;
            switch (i) {
                case 19:
                    return -((costs[tiles[idx].type] * tiles[idx].damage) / tiles[idx].maxHealth);

                case 20:
                    break;

                case 21:
                    switch (tiles[idx].type) {

                        case 0:
                            return 1000;
                        case 1:
                            return 1200;
                        case 2:
                            return 800;
                        case 3:
                            return 500;
                        case 4:
                            return 1400;
                        case 5:
                            return 1200;
                        case 6:
                            return 1000;
                        case 7:
                            return 1600;
                        case 8:
                            return 1500;
                        case 9:
                            return 2500;
                        default:
                            break;
                    }
                    break;

                default:
                    return 0;

            }

            return (costs[tiles[idx].type] * (tiles[idx].maxHealth - tiles[idx].damage)) / tiles[idx].maxHealth;
        }

        return costs[i];
    }

    private static boolean canIssue(int i) {
        if (((unlockedMask & (1 << i)) == 0) && (i != angle) && (i != 1)) {

            if ((difficulty2 & pointsTable[i]) != pointsTable[i]) {
                return false;

            }

            if ((disabledMask & (1 << i)) != 0) {
                return false;
            }

            int row = cursorRow;
            int col = cursorCol;

            switch (i) {
                case 17:
                case 18:
                    if (GameState.vars[11] == 0) {
                        return false;
                    }

                    break;

                case 19:
                    if (tiles[(row * 5) + col].type == 0) {
                        return false;
                    }

                    if ((tiles[(row * 5) + col].type == 7) && (cy_CurrentLevel == 4) && (!advanced)) {
                        return false;
                    }

                    if ((tiles[(row * 5) + col].type == 9) && (cy_CurrentLevel == 8) && (!advanced)) {
                        return false;
                    }

                    break;

                case 20:
                    if (tiles[(row * 5) + col].damage == tiles[(row * 5) + col].maxHealth) {
                        return false;
                    }

                    break;

                case 27:
                    if (GameState.vars[13] == 0) {
                        return false;
                    }

                    break;

                default:
                    break;
            }

            return true;

        }

        return true;
    }

    private static void placeBuilding() {
        int row = cursorRow;
        int col = cursorCol;
        tiles[(row * 5) + col] = new Unit2(commandIds[actionIndex], 0, (byte) col, (byte) row, true);

        Unit2.refreshStates();
        setStage(lastCommand);
        budget -= getCost(commandIds[actionIndex]);

        angle = -1;
        heroY = -1;
    }

    private static void deployUnit() {

        selectedUnitType = commandIds[actionIndex];

        new StringBuffer().append("unitID: ").append(selectedUnitType).toString();

        if (selectedUnitType == 14) {
            bonus++;
            builtMask |= (1 << commandIds[actionIndex]);
            budget -= getCost(selectedUnitType);

        } else if (cellGrid[0][selectedUnit] != null) {

            setStage(2);
            MapCamera.moveX = -MapCamera.targetX + cellGrid[0][selectedUnit].centerX;
            MapCamera.moveY = -MapCamera.targetY + cellGrid[0][selectedUnit].centerY;
            MapCamera.targetX = cellGrid[0][selectedUnit].centerX;
            MapCamera.targetY = cellGrid[0][selectedUnit].centerY;
            MapCamera.clampPending();
            builtMask |= (1 << commandIds[actionIndex]);
        }

        angle = -1;
        heroY = -1;

    }

    private void executeCommand() {
        int selectedTileIndex = (cursorRow * 5) + cursorCol;

        if (canIssue(commandIds[actionIndex]) && getCost(commandIds[actionIndex]) > budget && lastCommand != 2) {

            MessageBox.show(new short[]{148});
            return;

        }

        if (tiles[selectedTileIndex].type >= 0 && tiles[selectedTileIndex].state == 2
                && canIssue(commandIds[actionIndex]) && commandIds[actionIndex] != 19 && commandIds[actionIndex] != 20
                && commandIds[actionIndex] != 21 && commandIds[actionIndex] != 22) {

            MessageBox.show(new short[]{149});
            return;

        }

        // building placement, other commands, or unit deployment, chosen by command id range
        if (commandIds[actionIndex] <= 9) {

            if (canIssue(commandIds[actionIndex]) && tiles[selectedTileIndex].type == -1) {
                if (angle > 0 && commandIds[actionIndex] != angle && commandIds[actionIndex] != 1 && heroY != -1) {

                    MessageBox.show(new short[]{heroY});
                    return;

                }

                if ((builtMask & (1 << commandIds[actionIndex])) == 0) {

                    MessageBox.show(new short[]{10003, (short) commandIds[actionIndex]});
                    return;

                }

                placeBuilding();
                return;

            }
        } else if (commandIds[actionIndex] > 16 && commandIds[actionIndex] != 28) {

            switch (commandIds[actionIndex]) {
                case 17:
                    if (canIssue(commandIds[actionIndex])) {
                        budget -= getCost(commandIds[actionIndex]);
                        Unit2.tickCounter++;
                        return;
                    }
                    break;

                case 18:
                    if (canIssue(commandIds[actionIndex])) {
                        budget -= getCost(commandIds[actionIndex]);
                        Unit2.frameCounter++;
                        return;
                    }
                    break;

                case 19:
                    if (canIssue(commandIds[actionIndex])) {
                        loadPanel(147, 3);
                        return;
                    }
                    break;

                case 20:
                    if (canIssue(commandIds[actionIndex])) {
                        if (angle > 0 && commandIds[actionIndex] != angle && heroY != -1) {

                            MessageBox.show(new short[]{heroY});
                            return;
                        }

                        setStage(lastCommand);
                        budget -= getCost(commandIds[actionIndex]);
                        tiles[selectedTileIndex].repair();
                        return;

                    }
                    break;

                case 21:
                    if (canIssue(commandIds[actionIndex])) {
                        setStage(lastCommand);
                        budget -= getCost(commandIds[actionIndex]);
                        return;

                    }
                    break;

                case 22:
                    if (canIssue(commandIds[actionIndex])) {
                        short[] selsetId = new short[1];

                        switch (tiles[(cursorRow * 5) + cursorCol].type) {
                            case 0:
                                selsetId[0] = 73;
                                break;
                            case 1:
                                selsetId[0] = 74;
                                break;
                            case 2:
                                selsetId[0] = 75;
                                break;
                            case 3:
                                selsetId[0] = 76;
                                break;
                            case 4:
                                selsetId[0] = 77;
                                break;
                            case 5:
                                selsetId[0] = 78;
                                break;
                            case 6:
                                selsetId[0] = 79;
                                break;
                            case 7:
                                selsetId[0] = 80;
                                break;
                            case 8:
                                selsetId[0] = 81;
                                break;
                            case 9:
                                selsetId[0] = 82;
                                break;
                            default:
                                selsetId[0] = 87;
                                break;
                        }

                        MessageBox.show(selsetId);
                        setStage(lastCommand);
                        return;
                    }
                    break;

                case 23:
                    Unit2.speedScale = 0;
                    buildOptions(tiles[selectedTileIndex]);

                    for (int i = 0; i < cellCounts[0]; i++) {
                        Unit[] members = cellGrid[0][i].units;
                        byte count = cellGrid[0][i].count;
                        for (int j = 0; j < count; j++) {
                            members[j].damage += (members[j].speed * 10) / 100;
                            members[j].speed += (members[j].speed * 10) / 100;

                        }

                    }

                    budget -= getCost(commandIds[actionIndex]);
                    setStage(0);

                    break;

                case 24:
                    Unit2.rateScale = 0;

                    buildOptions(tiles[selectedTileIndex]);

                    for (int i = 0; i < cellCounts[0]; i++) {
                        Unit[] members = cellGrid[0][i].units;
                        byte count = cellGrid[0][i].count;
                        for (int j = 0; j < count; j++) {
                            switch (members[j].kind) {
                                case 10:
                                case 11:
                                case 12:
                                    members[j].rateBonus++;
                                    break;
                                default:
                                    break;
                            }

                        }

                    }

                    budget -= getCost(commandIds[actionIndex]);
                    setStage(0);

                    return;

                case 25:
                    Unit2.powerScale = 0;

                    buildOptions(tiles[selectedTileIndex]);

                    for (int i = 0; i < cellCounts[0]; i++) {
                        Unit[] members = cellGrid[0][i].units;
                        byte count = cellGrid[0][i].count;
                        for (int j = 0; j < count; j++) {
                            switch (members[j].kind) {
                                case 10:
                                case 11:
                                case 12:
                                    members[j].powerBonus++;
                                    break;
                                default:
                                    break;
                            }

                        }

                    }

                    budget -= getCost(commandIds[actionIndex]);
                    setStage(0);

                    return;

                case 26:
                    setStage(0);
                    refreshCursor();
                    return;

                case 29:
                    if (canIssue(commandIds[actionIndex])) {
                        new StringBuffer().append("nodAttacks.size() ").append(attackNodes.length).toString();

                        if (attackNodes.length > 0) {

                            MapCamera.needsRedraw = true;

                            setMode(5);
                            return;

                        }
                    }
                    break;

                default:
                    break;
            }

        } else {

            new StringBuffer().append("unit id: ").append(selectedUnitType).toString();
            new StringBuffer().append("last ").append(lastCommand).toString();

            if (lastCommand == 0) {

                if (canIssue(commandIds[actionIndex])) {

                    if (angle > 0 && commandIds[actionIndex] != angle && heroY != -1) {

                        MessageBox.show(new short[]{heroY});
                        return;

                    }

                    if ((builtMask & (1 << commandIds[actionIndex])) == 0) {

                        MessageBox.show(new short[]{10004, (short) commandIds[actionIndex]});
                        return;

                    }

                    deployUnit();

                    return;

                }

            } else if (lastCommand == 2) {

                if (cellGrid[0][selectedUnit] != null) {

                    if (commandIds[actionIndex] != 28) {

                        loadPanel(158, 1);

                    } else {

                        cellGrid[0][selectedUnit].add(new Unit(cellGrid[0][selectedUnit], selectedUnitType));
                        budget -= getCost(selectedUnitType);

                    }
                }

                setStage(0);
                refreshCursor();

                return;
            }
        }
    }

    public static int getCapacity() {
        int result = 0;
        result += 1500 * GameState.vars[4];
        result += 500 * GameState.vars[8];
        result += bonus * 250;

        return result;
    }

    private void showCommands() {
        int idx = (cursorRow * 5) + cursorCol;
        if (selectionMode == 0) {
            byte[] commands;
            if (tiles[idx].type == -1) {
                commands = this.defaultCommands;
                setStage(1);
            } else {
                if (tiles[idx].state == 3) {
                    return;
                }
                commands = tiles[idx].commands;
                setStage(1);
            }
            if (commands != commandIds) {
                commandIds = commands;
                setupList(true);
            }
        }
    }

    private static void nextCommand() {
        // advance the selection, scrolling the visible window and wrapping around
        if (actionIndex == (actionCount - 1)) {
            visibleCommands = 0;
        } else if (actionIndex == (visibleCommands + visibleSlots - 1)) {
            visibleCommands++;

        }

        actionIndex = (actionIndex + 1) % actionCount;

    }

    private static void previousCommand() {
        if (actionIndex == 0) {
            visibleCommands = actionCount - visibleSlots;

        } else if (actionIndex == visibleCommands) {
            visibleCommands--;

        }

        actionIndex = (actionIndex + actionCount - 1) % actionCount;

    }

}
