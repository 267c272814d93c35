package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    private static final int STATE_INTRO = 19;
    private static final int STATE_OVERLAY = 21;
    private static final int STATE_MAP = 22;
    private static final int STATE_CITY = 25;
    private static final int STATE_DOJO_INTRO_ANIM = 27;

    private static int keyCode = 0;
    private static int screenState = 1;
    private static int menuState = 1;
    static int mode = 1;
    static int phase = 1;

    static Random random = new Random(System.currentTimeMillis());
    private static Image backgroundImage;
    private static Image titleImage;
    private static AnimatedSprite currentPanel;
    private static Image cursorImage;
    private static AnimatedSprite arrowSprites;
    public static Formation[][] cellGrid = new Formation[3][];
    public static int coins = 0;
    public static com.ea.sdk.c font = com.ea.sdk.c.a("", 1);

    private static int musicEnabled;
    public static boolean musicOn = true;
    private static boolean active = true;
    private static final com.ea.sdk.i defaultListener = new DefaultListener();
    public static SequenceAnimator currentDialog;
    static Object lock;
    static Object dataHolder;
    private static CircularList currentList;
    private static CircularList loopScript;
    private static CircularList menuD;
    private static CircularList bonusScript;
    static int currentLevel = 0;
    static int maxUnlockedLevel = 0;
    private static boolean hintShown = false;
    private static int hitCount = 0;
    private static int missCount = 0;
    private static int comboCount = 0;
    private static int sparkleDelay = 0;
    static int cameraX;
    static int cameraY;
    public static int dirtyFlags;
    private static int lastMoney;
    private static int lastStatus;
    static int costAccumulator = 0;

    public static int budget = 10000;
    private static AnimatedSprite itemSprite;
    private static Image splashImage = null;
    private static Image bgImageB = null;
    private static int clickX;
    private static int bottomMessageId;
    static byte cursorStateB = 0;
    private static byte cellFlag = 0;
    static int counterA;
    static int counterB;
    static int isSecondRound;
    private static int capturedCount;
    static int bonusCount;
    static int counterE;
    private static int flashTime;
    private static boolean isFinish = false;
    private static long elapsedMillis;
    public static boolean bonusActive = false;
    static int activeSlot;
    static SequenceAnimator[] effects = new SequenceAnimator[7];
    static int[] effectTimers = new int[7];

    public final void paintScreen(Graphics graphics) {
        com.ea.sdk.a.a(graphics);
        switch (screenState) {
            case 1:
                fillScreen(graphics, 0);
                return;
            case 2:
                fillScreen(graphics, 0);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 120, 160, 3);
                    return;
                }
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 19:
            case 20:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                if (!active) {
                    return;
                }
                drawMenu(graphics, true);
                paintOverlay(graphics);
                return;
            case 9: {
                Graphics g2 = graphics;
                graphics.setColor(0);
                g2.fillRect(0, 0, 240, 320);
                g2.setColor(564651);
                int barWidth = 240 * keyCode / 15;
                g2.fillRect((240 - barWidth) >> 1, 280, barWidth, 20);
                com.ea.sdk.a.a(dataHolder);
                com.ea.sdk.a.a(com.ea.sdk.a.a(143, font), 120, 260 - (com.ea.sdk.a.b() >> 1), 17);
                return;
            }
            case 11:
                if (!active) {
                    return;
                }
                paintPopup(graphics, 5, 4, false);
                paintOverlay(graphics);
                return;
            case 17:
                paintPopup(graphics, 120, 1, true);
                paintOverlay(graphics);
                return;
            case 18:
                defaultListener.b(graphics);
                return;
            case STATE_OVERLAY:
                if ((mode == 7 || mode == 3 || mode == 4) && currentDialog != null && !active) {
                    return;
                }
                if (MapCamera.isActive) {
                    drawBoard(graphics);
                    paintOverlay(graphics);
                    return;
                } else {
                    fillScreen(graphics, 0);
                    return;
                }
            case STATE_MAP:
                if (!active) {
                    return;
                }
                if (!MapCamera.isActive) {
                    fillScreen(graphics, 0);
                    return;
                }
                drawBoard(graphics);
                graphics.setClip(MapCamera.viewX, MapCamera.viewY, MapCamera.viewWidth, MapCamera.viewHeight);
                drawMenu(graphics, false);
                paintOverlay(graphics);
                return;
            case STATE_CITY: {
                if (!active) {
                    return;
                }
                Graphics g2 = graphics;
                fillScreen(graphics, 0);
                if (currentPanel != null && currentDialog != null && cursorImage != null) {
                    currentPanel.drawFrame(0, g2, 0, 0);
                    int hotX = currentPanel.getHotSpot(-1, 0, 0, 0);
                    int hotY = currentPanel.getHotSpot(-1, 0, 0, 1);
                    g2.drawImage(cursorImage, hotX, hotY, 36);
                    currentDialog.drawSegment(75, 80, 0);
                    if (currentDialog.canScrollDown()) {
                        arrowSprites.drawModule(3, g2, 228, 199, 0);
                    }
                    if (currentDialog.canScrollUp()) {
                        arrowSprites.drawModule(2, g2, 228, 80, 0);
                    }
                }
                paintOverlay(graphics);
                return;
            }
            case STATE_DOJO_INTRO_ANIM: {
                Graphics g2 = graphics;
                graphics.setClip(0, 0, 240, 320);
                g2.drawImage(backgroundImage, 120, 160, 3);
                int group = groupForLevel();
                com.ea.sdk.c str2 = com.ea.sdk.a.a(group + 151, font);
                com.ea.sdk.a.a(dataHolder);
                com.ea.sdk.a.a(str2, 120, 256, 17);
                str2 = com.ea.sdk.c.a("-", 1).a(com.ea.sdk.a.a(154, font)).a(" ").a("" + (group + 1)).a("-");
                com.ea.sdk.a.a(str2, 120, 256 - com.ea.sdk.a.b() - 5, 17);
                paintOverlay(graphics);
                return;
            }
            case 30: {
                Graphics g2 = graphics;
                fillScreen(graphics, 0);
                if (currentPanel != null) {
                    currentPanel.drawFrame(1, g2, 0, 0);
                    // a red ring grows at a random spot, then pauses before the next one
                    if (sparkleDelay == 0) {
                        comboCount = (comboCount + 1) % 15;
                        if (comboCount == 0) {
                            hitCount = 25 + Math.abs(random.nextInt()) % 190;
                            missCount = 45 + Math.abs(random.nextInt()) % 185;
                            sparkleDelay = 10;
                        } else if (hitCount > 25 && missCount > 45) {
                            int r = comboCount;
                            g2.setColor(0xff0000);
                            g2.fillRect(hitCount, missCount, 1, 1);
                            g2.drawArc(hitCount - r / 2, missCount - r / 2, r, r, 0, 360);
                        }
                    } else {
                        sparkleDelay--;
                    }
                    com.ea.sdk.a.a(dataHolder);
                    int spacing = com.ea.sdk.a.b() - 3;
                    com.ea.sdk.a.a(com.ea.sdk.a.a(248, font), 10, 30, 4);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(250, font), 10, 30 + spacing * 3, 4);
                    com.ea.sdk.a.a(com.ea.sdk.c.a(counterA + "", 1), 230, 30 + spacing * 3, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(251, font), 10, 30 + spacing * 5, 4);
                    com.ea.sdk.a.a(com.ea.sdk.c.a(counterB + "", 1), 230, 30 + spacing * 5, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(249, font), 10, 30 + spacing * 7, 4);
                    com.ea.sdk.a.a(com.ea.sdk.c.a(isSecondRound + "", 1), 230, 30 + spacing * 7, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(252, font), 10, 30 + spacing * 9, 4);
                    com.ea.sdk.a.a(com.ea.sdk.c.a(capturedCount + "", 1), 230, 30 + spacing * 9, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(253, font), 10, 30 + spacing * 11, 4);
                    com.ea.sdk.a.a(com.ea.sdk.c.a(bonusCount + "", 1), 230, 30 + spacing * 11, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(254, font), 10, 30 + spacing * 13, 4);
                    com.ea.sdk.a.a(com.ea.sdk.c.a(counterE + "", 1), 230, 30 + spacing * 13, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(255, font), 10, 30 + spacing * 15, 4);
                    // minutes and seconds
                    com.ea.sdk.a.a(com.ea.sdk.c.a(elapsedMillis / 60000L + "'" + (elapsedMillis / 1000L) % 60L + "''", 1), 230, 30 + spacing * 15, 8);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(256, font), 10, 30 + spacing * 18, 4);
                    com.ea.sdk.a.a(com.ea.sdk.a.a(flashTime, font), 230, 30 + spacing * 18, 8);
                }
                paintOverlay(graphics);
                return;
            }
            case 31:
                paintPopup(graphics, 120, 1, true);
                paintOverlay(graphics);
                return;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                graphics.drawImage(bgImageB, 113, 150, 0);
                isFinish = true;
                return;
            default:
                break;
        }
    }

    private static void drawGradientBand(Graphics graphics, int x, int y, int width, int height, int m) {
        graphics.setClip(0, y, 240, height);
        int r = 0;
        int g = 0;
        int b = 0;
        for (int i = 0; i < 19; i++) {
            graphics.setColor(r, g, b);
            graphics.fillRect((i * 12) + 0, y, (i + 1) * 12, height);
            r++;
            g += 3;
            b += 4;
        }
        graphics.setColor(r, g, b);
        graphics.fillRect(228, y, 12, height);
    }

    private static void drawMenu(Graphics graphics, boolean paintAll) {
        if (currentList == null) {
            return;
        }
        if (screenState != STATE_OVERLAY) {
            updateMenuLayout();
        }
        if (paintAll) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 120, 160, 3);
            } else {
                fillScreen(graphics, 0);
            }
            if (titleImage != null) {
                graphics.drawImage(titleImage, 120, 53, 17);
            }
        }
        int itemY;
        if (paintAll) {
            itemY = 186;
        } else {
            itemY = 80;
        }
        if (currentList.capacity != -100) {
            com.ea.sdk.c str;
            if (currentList == loopScript) {
                str = com.ea.sdk.a.a(currentList.cursor, currentList.capacity, null);
            } else {
                str = com.ea.sdk.a.a(currentList.capacity, font);
            }
            com.ea.sdk.a.a(dataHolder);
            com.ea.sdk.a.a(str);
            short[] lines = com.ea.sdk.a.a(str, null, 230, (short) 124);
            com.ea.sdk.a.a(str, lines, 1, lines[0], 120, itemY, 17);
            itemY += lines[0] * com.ea.sdk.a.b();
        }
        itemY += 12;
        int rowHeight = 12;
        if (screenState == 28) {
            rowHeight += 12;
        }
        int selected = currentList.cursor;
        if (currentList.cursor + 2 >= currentList.count - 1) {
            selected -= (currentList.cursor + 2) - currentList.count + 1;
        }
        if (selected <= 0) {
            selected = 0;
        }
        // step back so that up to two visible rows precede the cursor (flag 8 hides a row)
        int skipped = 0;
        for (; skipped < 2 && selected != 0; selected--) {
            if ((currentList.types[selected] & 8) == 0) {
                skipped++;
            }
        }
        boolean up = false;
        int idx = selected - 1;
        while (idx >= 0) {
            if ((currentList.types[idx] & 8) == 0) {
                up = true;
                break;
            }
            idx--;
        }
        if (up) {
            arrowSprites.drawModule(2, graphics, 115, itemY - 6, 0);
        }
        int rowIndex = 0;
        for (int rowIdx = selected; rowIdx < currentList.count && rowIndex < 5; rowIdx++) {
            if ((currentList.types[rowIdx] & 8) == 0) {
                rowIndex++;
                Object rowFont;
                if (currentList.cursor == rowIdx) {
                    rowFont = dataHolder;
                } else {
                    rowFont = lock;
                }
                com.ea.sdk.a.a(rowFont);
                com.ea.sdk.c str;
                if (currentList == loopScript) {
                    str = com.ea.sdk.a.a(rowIdx, currentList.ids[rowIdx], null);
                } else {
                    str = com.ea.sdk.a.a(currentList.ids[rowIdx], null);
                }
                // flag 2 marks a row that shows a value next to its label
                if ((currentList.types[rowIdx] & 2) == 0) {
                    if (currentList.marks[rowIdx] == 0) {
                        com.ea.sdk.a.a(str, 120, itemY, 1);
                    } else {
                        com.ea.sdk.a.a(str, 5, itemY, 4);
                    }
                    if (screenState == 7) {
                        int requiredLevel = 0;
                        switch (currentList.ids[rowIdx]) {
                            case 151:
                                requiredLevel = 0;
                                break;
                            case 152:
                                requiredLevel = 4;
                                break;
                            case 153:
                                requiredLevel = 8;
                                break;
                            default:
                                break;
                        }
                        if (requiredLevel > maxUnlockedLevel && !hintShown) {
                            int itemW = com.ea.sdk.a.a(str);
                            if (currentList.marks[rowIdx] == 0) {
                                arrowSprites.drawModule(4, graphics, (240 - itemW) / 2 - 14, itemY, 0);
                                arrowSprites.drawModule(4, graphics, (itemW + 240) / 2 + 7, itemY, 0);
                            } else {
                                arrowSprites.drawModule(4, graphics, 12, itemY, 0);
                                arrowSprites.drawModule(4, graphics, itemW + 5 + 7, itemY, 0);
                            }
                        }
                    }
                } else {
                    int itemW = com.ea.sdk.a.a(str);
                    com.ea.sdk.c value = null;
                    switch (currentList.ids[rowIdx]) {
                        case 34:
                            value = com.ea.sdk.a.a(5 + (musicEnabled == 0 ? 1 : 0), font);
                            break;
                        case 42:
                            value = com.ea.sdk.a.a(43 + cursorStateB, font);
                            break;
                        case 47:
                            value = com.ea.sdk.a.a(5 + (musicOn ? 0 : 1), font);
                            break;
                        case 48:
                            value = com.ea.sdk.a.a(115 + cellFlag, font);
                            break;
                        default:
                            break;
                    }
                    int valueW = com.ea.sdk.a.a(value);
                    if (currentList.marks[rowIdx] == 0) {
                        int total = itemW + valueW + 5;
                        int valueX = itemW + 5 + (240 - total) / 2;
                        com.ea.sdk.a.a(str, (240 - total) / 2, itemY, 4);
                        com.ea.sdk.a.a(value, valueX, itemY, 4);
                        if (currentList.cursor == rowIdx) {
                            arrowSprites.drawModule(0, graphics, (240 - total) / 2 - 6 - 5, itemY, 0);
                            arrowSprites.drawModule(1, graphics, valueX + 5 + valueW, itemY, 0);
                        }
                    } else {
                        com.ea.sdk.a.a(str, 5, itemY, 4);
                        com.ea.sdk.a.a(value, 229, itemY + com.ea.sdk.a.b(), 8);
                        if (currentList.cursor == rowIdx) {
                            int valW = com.ea.sdk.a.a(value);
                            arrowSprites.drawModule(0, graphics, 221 - valW, itemY + com.ea.sdk.a.b(), 0);
                            arrowSprites.drawModule(1, graphics, 232, itemY + com.ea.sdk.a.b(), 0);
                        }
                    }
                }
                itemY += rowHeight;
            }
        }
        int below = 0;
        for (int i = selected + 1; i < currentList.count; i++) {
            if ((currentList.types[i] & 8) == 0) {
                below++;
            }
        }
        if (below > 4 && screenState != 3) {
            arrowSprites.drawModule(3, graphics, 115, itemY + 3, 0);
        }
        active = false;
    }

    private static void updateMenuLayout() {
        bottomMessageId = -1;
        clickX = -1;
        switch (screenState) {
            case 3:
                bottomMessageId = 2;
                clickX = -1;
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                bottomMessageId = 10;
                clickX = -1;
                break;
            case STATE_INTRO:
            case STATE_MAP:
            case 28:
                if (screenState == STATE_MAP) {
                    currentList = bonusScript;
                } else if (screenState == STATE_INTRO) {
                    currentList = menuD;
                }
                switch (currentList.ids[currentList.cursor]) {
                    case 34:
                    case 42:
                    case 47:
                    case 48:
                        bottomMessageId = 15;
                        clickX = -1;
                        break;
                    default:
                        bottomMessageId = 10;
                        clickX = -1;
                        break;
                }
                break;
            case STATE_OVERLAY:
                updateModeLayout();
                return;
            default:
                break;
        }
        switch (screenState) {
            case 3:
                if (menuState == STATE_INTRO) {
                    clickX = 3;
                }
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 17:
            case 19:
            case 22:
            case 23:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 32:
                clickX = 9;
                break;
            default:
                break;
        }
        dirtyFlags |= 2;
    }

    private static void refreshStatusFlag() {
        if (bonusActive) {
            dirtyFlags |= 1;
        }
        else {
            int status = (Unit2.powerSum << 16) | (costAccumulator << 8) | Unit2.costSum;

            if (budget != lastMoney || lastStatus != status) {
                dirtyFlags |= 1;
            } else {
                dirtyFlags &= -2;
            }
            lastMoney = budget;
            lastStatus = status;
        }
    }

    private static void drawHud(Graphics graphics) {
        int i;
        graphics.setClip(0, 0, 240, 320);
        if ((dirtyFlags & 1) != 0) {
            drawGradientBand(graphics, 0, 0, 240, 0x1a, 0x14);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(564651);
            graphics.fillRect(0, 0x1a, 240, 2);
            String str = "";
            com.ea.sdk.a.a(dataHolder);
            if (budget / 1000 > 0)
            {
                str += "$ " + budget / 1000 + " ";
                if (budget % 1000 < 10) {
                    str += "00" + budget % 1000;
                } else if (budget % 1000 < 100) {
                    str += "0" + budget % 1000;
                } else {
                    str += budget % 1000;
                }
            } else {
                str += "$ " + " " + budget % 1000;
            }
            com.ea.sdk.a.a(com.ea.sdk.c.a(str, 1), 70, 5, 20);
            int i2 = (Unit2.powerSum - costAccumulator) * 50 / 150 / 2;
            int i3 = Unit2.costSum * 50 / 150 / 2;
            graphics.setColor(65280);
            for (i = 0; i < i2; i++) {
                graphics.fillRect(110 + (i << 1), 3, 1, 6);
            }
            graphics.setColor(16711680);
            for (i = 0; i < i3; i++) {
                graphics.fillRect(110 + (i << 1), 3, 1, 6);
            }
        }
        if (mode == 6) {
            if (cameraX > 10) {
                cameraX = 10;
            }
            int height = cameraX * 5;
            int viewTop = height > 28 ? height : 28;
            if (cameraX < 10) {
                MapCamera.setViewport(0, viewTop, 240, 320 - (viewTop * 2), MapCamera.mapPixelWidth, MapCamera.mapPixelHeight);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, height);
            graphics.fillRect(0, 320 - height, 240, height);
            cameraX += cameraY;
            if (cameraX == 0) {
                MapCamera.setViewport(0, 28, 240, 272, MapCamera.mapPixelWidth, MapCamera.mapPixelHeight);
                setMode(2);
                return;
            }
        } else if (mode == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 50);
            graphics.fillRect(0, 270, 240, 50);
            effects[activeSlot].drawSegment(0, 270, 0);
            if (effectTimers[activeSlot] != -1) {
                com.ea.sdk.a.a(dataHolder);
                if (effectTimers[activeSlot] == 0) {
                    com.ea.sdk.a.a(com.ea.sdk.a.a(302, font), 170, 25, 9);
                } else {
                    com.ea.sdk.a.a(com.ea.sdk.a.a(303, font), 170, 25, 9);
                }
                itemSprite.drawFrame(effectTimers[activeSlot], graphics, 240, 1);
                return;
            }
        } else if (mode == 2) {
            drawMinimap(graphics);
        }
    }
}
