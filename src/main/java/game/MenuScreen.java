package game;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.FixedMath;
import unnamed.ShapeSet;

/**
 * Menu screen with a main menu, two text views, a paged info view,
 * a level-select map and confirmation prompts.
 *
 * <p>States: 1 main menu, 2 and 4 text views, 3 info pages,
 * 5 level select, 6 and 7 confirmation prompts, 8 leaving the menu.
 */
public final class MenuScreen extends Scene {

    private byte state = 0;

    private int ticks = 0;

    /** State to switch to once the fade-out has finished; 9 means none. */
    private byte pendingState = 9;

    private int itemIndex = 0;

    /** Main menu entries. */
    private short[] items = null;

    /** State to return to from the confirmation prompt; 9 means none. */
    private int nextState = 9;

    private int selectedIndex;

    /** Time elapsed since the level selection changed. */
    private int scrollBase;

    /** Duration of the map pan. */
    private int scrollMax;

    /** Duration of the marker move. */
    private int scrollRange;

    private int offsetX;

    private int offsetY;

    private int baseX;

    private int baseY;

    private int targetX;

    private int targetY;

    private int anchorX;

    private int anchorY;

    private byte[][] lineTextsA;

    private byte[][] lineTextsB;

    private byte[][] lineTextsC;

    private byte[][] lineTextsD;

    private byte pageIndex;

    private byte pageCount;

    /** Lines per info page. */
    private byte pageHeight;

    /** Sound kept playing while the current state is shown; -1 for none. */
    private int pendingSelect = -1;

    /** Sound that was kept playing during the previous update. */
    private int lastSelect = -1;

    /** Width of the level list column. */
    private int listHeight;

    /** Set when sound was switched off before opening the store link, so it can be re-enabled on resume. */
    public static boolean exitRequested = false;

    MenuScreen(GameContext context) {
        super(context);
    }

    protected final void onEnter() {
        engine.setFlags(33554432);
        engine.getSound().loadPlayer(8, 0);
        engine.getSound().loadPlayer(10, 0);
        pendingSelect = 8;
        int state;
        if ((state = engine.menuState) == -1) {
            state = 1;
        }
        setState(state);
        engine.setViewport(0, 0, engine.getWidth(), engine.getHeight());
        engine.refresh();
    }

    final void onSuspend() {
    }

    final void onLeave() {
        engine.clearFlags(33554432);
        clearPending();
        engine.getSound().releasePlayer(8);
        engine.getSound().releasePlayer(10);
    }

    final void paint(Graphics graphics) {
        graphics.setClip(0, 0, engine.getWidth(), engine.getHeight());
        byte state = this.state;
        switch (state) {
            case 1: {
                ShapeSet r = engine.getShapes();
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                r.drawFrame(graphics, 364, 0, engine.getCenterX(), engine
                        .getCenterY());
                int topH = r.getHeight(374, 0);
                engine
                        .drawHeader(graphics, topH, 0);
                r.drawFrame(graphics, 374, 0, engine.getCenterX(),
                        0);
                engine.drawMenu(graphics, 55,
                        items, itemIndex, 0, items.length);
                engine.drawOverlay(graphics);
                return;
            }
            case 2:
            case 4: {
                ShapeSet r = engine.getShapes();
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                r.drawFrame(graphics, 364, 0, engine.getCenterX(), engine
                        .getCenterY());
                int b = r.getHeight(374, 0);
                engine.drawHeader(graphics, b, 0);
                r.drawFrame(graphics, 374, 0, engine.getCenterX(),
                        0);
                engine.drawText(graphics);
                engine.drawOverlay(graphics);
                return;
            }
            case 3: {
                ShapeSet r;
                int topY = (r = engine.getShapes()).getHeight(374, 0) + 8;
                int contentW = engine.getWidth() - 28;
                int contentH = engine.getHeight() - topY - 18 - 8;
                int arrowY = topY + contentH - 11;
                int dotY = topY + contentH - 12;
                graphics.setClip(0, 0, engine.getWidth(), engine.getHeight());
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                r.drawFrame(graphics, 364, 0, engine.getCenterX(), engine
                        .getCenterY());
                r.drawFrame(graphics, 374, 0, engine.getCenterX(),
                        0);
                engine.drawTextBox(graphics, 31, topY,
                        contentW, contentH);
                engine.drawLineRange(graphics, engine.getFont(3),
                        10, engine.getCenterX(),
                        topY + (contentH >> 1), 3,
                        pageIndex * pageHeight, pageHeight);
                if (pageCount > 1) {
                    GameContext.drawParts(graphics, lineTextsD,
                            engine.getFont(3),
                            engine.getCenterX(), dotY, 3);
                    r.drawFrame(graphics, 362,
                            pageIndex > 0 ? 0 : 1,
                            engine.getCenterX() - 28, arrowY);
                    r
                            .drawFrame(
                                    graphics,
                                    363,
                                    pageIndex < pageCount - 1 ? 0 : 1,
                                    engine.getCenterX() + 28,
                                    arrowY);
                }
                engine.drawOverlay(graphics);
                return;
            }
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                engine.drawMeter(graphics, engine.getFont(2), 10,
                        engine.getCenterX(), engine.getCenterY(), 3);
                engine.drawFrame(graphics);
                engine.drawOverlay(graphics);
                return;
            case 5: {
                int cx = graphics.getClipX();
                int cy = graphics.getClipY();
                int cw = graphics.getClipWidth();
                int ch = graphics.getClipHeight();
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                ShapeSet s = engine.getShapes();
                BitmapFont h = engine.getFont(2);
                BitmapFont f = engine.getFont(2);
                int listLineH;
                int listTopY;
                int listBottomPad;
                int listH;
                int leftX;
                int panelX;
                int panelY;
                int panelW;
                int panelH;
                int mapAX;
                int mapAY;
                int mapBX;
                int mapBY;
                int mapCX;
                int mapCY;
                int mapDX;
                int mapDY;
                int mapDW;
                listLineH = f.getCharHeight() + 4 - 1;
                listTopY = listLineH + 2;
                listBottomPad = listTopY * 8 - 2 + 4;
                leftX = listHeight + 4;
                panelX = leftX + 4 + 4;
                panelY = 20;
                panelW = engine.getWidth() - panelX - 2;
                panelH = listBottomPad;
                if (panelH < engine.getCenterY()) {
                    panelH = engine.getCenterY();
                }
                mapAX = 2;
                mapAY = panelY + panelH + 2;
                mapBX = engine.getWidth() - mapAX * 2;
                mapBY = engine.getHeight() - 18 - mapAY - 2;
                mapCX = engine.getMaxLevel();
                int textY = mapAY + 5;
                mapDX = textY + 9;
                mapDY = mapDX + 9;
                mapDW = mapDY + 9;
                int valueY = mapDW + 9;
                s.applyColor(graphics, 4);
                graphics.drawRect(mapAX, mapAY, mapBX, mapBY);
                int titleId = BattleScreen.levelTable[selectedIndex][3];
                int puzzleNum = BattleScreen.levelTable[selectedIndex][0];
                byte[][] index = {
                        engine.getString(67).getBytes(),
                        engine.getString(puzzleNum).getBytes() };
                engine.drawLabel(graphics, titleId, h,
                        7, textY, 20);
                GameContext.drawParts(graphics, index, h,
                        7, mapDY, 20);
                if (selectedIndex <= engine.getMaxLevel()) {
                    if (engine.getLevelValues()[selectedIndex] > 0) {
                        GameContext.drawParts(graphics, lineTextsA,
                                h, 7, valueY, 20);
                    }
                    if (engine.getLevelTotals()[selectedIndex] != -1) {
                        GameContext.drawParts(graphics, lineTextsB,
                                h, 7, mapDW, 20);
                    }
                }
                graphics.drawRect(2, 20, leftX + 4 - 1, panelH - 1);
                int puzzleAreaRight = panelY + 2;
                int total = mapCX;
                for (int c = 0; c <= total; c++) {
                    if (c == selectedIndex) {
                        s.applyColor(graphics, 7);
                        graphics.fillRect(4, puzzleAreaRight, leftX, listLineH);
                        s.applyColor(graphics, 9);
                        graphics.drawRect(4, puzzleAreaRight, leftX - 1, listLineH - 1);
                    } else {
                        s.applyColor(graphics, 8);
                        graphics.fillRect(4, puzzleAreaRight, leftX, listLineH);
                        s.applyColor(graphics, 10);
                        graphics.drawRect(4, puzzleAreaRight, leftX - 1, listLineH - 1);
                    }
                    lineTextsC[2][0] = (byte) (c + 1);
                    GameContext.drawParts(graphics, lineTextsC, f, 6,
                            puzzleAreaRight + 2, 20);
                    puzzleAreaRight += listTopY;
                }
                engine.drawFrame(graphics);
                engine.drawLabel(graphics, 69, engine
                        .getFont(2), engine.getWidth() >> 1, 9, 3);
                int worldW = s.getWidth(371, 0);
                int worldH = s.getHeight(371, 0);
                graphics.setClip(panelX, panelY, panelW, panelH);
                int mx = s.getMarkerX(371, 0, selectedIndex);
                int my = s.getMarkerY(371, 0, selectedIndex);
                // keep the view inside the map
                int viewX = mx;
                if (mx < panelW >> 1) {
                    viewX = panelW >> 1;
                } else if (viewX > worldW - (panelW >> 1)) {
                    viewX = worldW - (panelW >> 1);
                }
                int viewY = my;
                if (my < panelH >> 1) {
                    viewY = panelH >> 1;
                } else if (viewY > worldH - (panelH >> 1)) {
                    viewY = worldH - (panelH >> 1);
                }
                int tvX = -viewX - baseX;
                int tvY = -viewY - baseY;
                int se0 = FixedMath.smoothstep(0, scrollMax, scrollBase);
                offsetX = baseX + FixedMath.mul(tvX, se0);
                offsetY = baseY + FixedMath.mul(tvY, se0);
                int drawX = offsetX + (panelW >> 1) + panelX;
                int drawY = offsetY + (panelH >> 1) + panelY;
                s.drawFrame(graphics, 371, selectedIndex, drawX, drawY);
                int tvX1 = mx - anchorX;
                int tvY1 = my - anchorY;
                int se1 = FixedMath.smoothstep(0, scrollRange, scrollBase);
                targetX = anchorX + FixedMath.mul(tvX1, se1);
                targetY = anchorY + FixedMath.mul(tvY1, se1);
                int half = 100;
                half -= FixedMath.mul(half, se0);
                int ovalH = 70;
                ovalH -= FixedMath.mul(ovalH, se0);
                graphics.setColor(0xFFFF0000);
                graphics.drawArc(mx + drawX - (half >> 1), my + drawY
                        - (ovalH >> 1), half, ovalH, 0, 360);
                int flash = ticks % 256;
                graphics.setColor(0xFFAA0000);
                graphics.fillArc(targetX + drawX - 4, targetY
                        + drawY - 2 + 1, 4 * 2, 4, 0, 360);
                if (ticks % 512 < 256) {
                    graphics.setColor(0xFFFF0000 | (flash << 8) | flash);
                } else {
                    graphics.setColor(0xFFFF0000 | ((255 - flash) << 8) | (255 - flash));
                }
                graphics.fillArc(targetX + drawX - 4, targetY
                        + drawY - 2, 4 * 2, 4, 0, 360);
                s.applyColor(graphics, 4);
                graphics.drawRect(panelX, panelY, panelW - 1, panelH - 1);
                graphics.setClip(cx, cy, cw, ch);
                engine.drawOverlay(graphics);
                return;
            }
        }
    }

    final void update(int delta) {
        try {
            ticks += delta;
            if (finished) {
                engine.closeScene();
                return;
            }
            if (engine.isFadeDone()) {
                if (pendingState != 9) {
                    setState(pendingState);
                    engine.refresh();
                    pendingState = 9;
                    return;
                }
            }
            if (state == 8 && !engine.isBusy()) {
                engine.getSound().stopCurrent();
                engine.changeScene(1);
                return;
            }
            if (state != 8) {
                MenuScreen m;
                if (!(m = this).engine.getSound().isEnabled()) {
                    m.clearPending();
                } else {
                    if (m.lastSelect != m.pendingSelect) {
                        m.clearPending();
                    }
                    if (m.pendingSelect != -1
                            && (!m.engine.getSound().isStarted(
                                    m.pendingSelect))
                            && m.state != 8) {
                        m.engine.getSound().play(
                                m.pendingSelect);
                    }
                    m.lastSelect = m.pendingSelect;
                }
            }
            if (state == 5) {
                scrollBase += delta;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    final void onKey(int keyMask, int keyCode) {
        if (engine.isBusy()) {
            return;
        }
        if (pendingState != 9) {
            return;
        }
        byte state = this.state;
        switch (state) {
            case 1: {
                int keyCode0 = keyCode;
                int keyMask0 = keyMask;
                MenuScreen menuscreen = this;
                if ((keyMask0 & 524288) != 0 || keyCode0 == 7) {
                    menuscreen.engine.clearKeys(524288);
                    menuscreen.engine.playClick();
                    menuscreen.setState(6);
                }
                if ((keyMask0 & 8196) != 0) {
                    menuscreen.engine.clearKeys(8196);
                    int fc = menuscreen.items.length;
                    menuscreen.itemIndex = (menuscreen.itemIndex
                            + fc - 1) % fc;
                }
                if ((keyMask0 & 16640) != 0) {
                    menuscreen.engine.clearKeys(16640);
                    int fc = menuscreen.items.length;
                    menuscreen.itemIndex = (menuscreen.itemIndex + 1) % fc;
                }
                if ((keyMask0 & 4128) != 0 || keyCode0 == 6) {
                    menuscreen.engine.clearKeys(4128);
                    switch (menuscreen.items[menuscreen.itemIndex]) {
                        case 29:
                            menuscreen.setState(2);
                            return;
                        case 30:
                            menuscreen.setState(4);
                            return;
                        case 31:
                            menuscreen.setState(3);
                            return;
                        case 17:
                            menuscreen.setState(6);
                            return;
                        case 24:
                            GameContext.lastKeyCode = 0;
                            menuscreen
                                    .scheduleState(5);
                            GameContext.lastKeyCode = 0;
                            return;
                        case 32:
                            try {
                                if (MOHApp.helper.isLoaded()) {
                                    if (menuscreen.engine.getSound().isEnabled()) {
                                        exitRequested = true;
                                        menuscreen
                                                .engine.getSound()
                                                .setEnabled(false);
                                    }
                                    MOHApp.helper
                                            .openMenu();
                                }
                                return;
                            } catch (Exception e) {
                                return;
                            }
                    }
                }
                return;
            }
            case 3: {
                int keyCode0 = keyCode;
                int keyMask0 = keyMask;
                MenuScreen m = this;
                if ((keyMask0 & 524288) != 0 || keyCode0 == 3) {
                    m.engine.clearKeys(524288);
                    m.engine.playClick();
                    m.setState(1);
                    return;
                }
                if ((keyMask0 & 32784) != 0) {
                    m.engine.clearKeys(32784);
                    if (m.pageIndex > 0) {
                        m.pageIndex--;
                    }
                }
                if ((keyMask0 & 65600) != 0) {
                    m.engine.clearKeys(65600);
                    if (m.pageIndex < m.pageCount - 1) {
                        m.pageIndex++;
                    }
                }
                m.lineTextsD[2] = GameContext.numberText(m.pageIndex + 1);
                return;
            }
            case 6: {
                int keyCode0 = keyCode;
                int keyMask0 = keyMask;
                MenuScreen menuscreen = this;
                if (keyCode0 != 9 && keyCode0 != 4) {
                    if ((keyMask0 & 524288) != 0 || keyCode0 == 10) {
                        menuscreen.engine.playClick();
                        menuscreen.engine.clearKeys(524288);
                        menuscreen.setState(menuscreen.nextState);
                        menuscreen.nextState = 9;
                    }
                    return;
                }
                menuscreen.engine.playClick();
                switch (menuscreen.state) {
                    case 6:
                        menuscreen.engine.getSound().setEnabled(false);
                        menuscreen.finished = true;
                        return;
                    case 7:
                        try {
                            if (MOHApp.helper.isLoaded()) {
                                if (menuscreen.engine.getSound().isEnabled()) {
                                    menuscreen
                                            .engine.getSound()
                                            .setEnabled(false);
                                    exitRequested = true;
                                }
                                MOHApp.helper
                                        .openMenu();
                            }
                        } catch (Exception e) {
                            return;
                        }
                        return;
                }
                return;
            }
            case 2:
            case 4: {
                engine.handleTextKeys(keyMask, keyCode);
                if (engine.selectedItem() == -1) {
                    setState(1);
                    return;
                }
                return;
            }
            case 5: {
                int keyCode0 = keyCode;
                int keyMask0 = keyMask;
                MenuScreen menuscreen = this;
                if ((keyMask0 & 524288) != 0 || keyCode0 == 3) {
                    menuscreen.engine.clearKeys(524288);
                    menuscreen.engine.playClick();
                    menuscreen.setState(1);
                    return;
                }
                int fc = menuscreen.engine.getMaxLevel() + 1;
                if ((keyMask0 & 8196) != 0 && fc > 1) {
                    menuscreen.engine.clearKeys(8196);
                    menuscreen
                            .loadSelection(
                                    (menuscreen.selectedIndex + fc - 1) % fc);
                }
                if ((keyMask0 & 16640) != 0 && fc > 1) {
                    menuscreen.engine.clearKeys(16640);
                    menuscreen
                            .loadSelection((menuscreen.selectedIndex + 1) % fc);
                }
                if ((keyMask0 & 4128) == 0 && keyCode0 != 6 && GameContext.lastKeyCode != -6 && GameContext.lastKeyCode != -5) {
                    return;
                }
                menuscreen.engine.clearKeys(4128);
                menuscreen.engine.setLevel(menuscreen.selectedIndex);
                menuscreen.engine.menuState = 5;
                menuscreen.scheduleState(8);
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Private -- state management
    // -----------------------------------------------------------------------

    private void scheduleState(int next) {
        pendingState = (byte) next;
        engine.setViewport(0, 0, engine.getWidth(), engine.getHeight());
        engine.startFadeOut();
    }

    private void setState(int newState) {
        switch (newState) {
            case 1:
                if (items == null) {
                    items = new short[5 + (MOHApp.helper
                            .isLoaded() ? 1 : 0)];
                    int c = 0;
                    items[c++] = 24;
                    items[c++] = 29;
                    items[c++] = 30;
                    items[c++] = 31;
                    if (MOHApp.helper.isLoaded()) {
                        items[c++] = 32;
                    }
                    items[c] = 17;
                }
                pendingSelect = 8;
                engine.setSoftKeys(7, 6);
                break;
            case 2:
                engine.loadText(0);
                break;
            case 3: {
                engine.loadInfoText();
                // lines that fit on one page
                pageHeight = (byte) ((engine.getHeight() - engine.getShapes()
                        .getHeight(374, 0)
                        - 18 - 16 - engine.getShapes()
                        .getHeight(372, 0)

                        - 32) / 10);
                pageCount = (byte) ((engine.getLineCount() - 1) / pageHeight + 1);
                pageIndex = 0;
                lineTextsD = new byte[][] {
                        engine.getString(68).getBytes(),
                        GameContext.toBytes(" "),
                        GameContext.numberText(pageIndex + 1) };
                engine.setSoftKeys(3, 0);
                break;
            }
            case 4:
                engine.loadText(3);
                break;
            case 5: {
                engine.setSoftKeys(3, 6);
                int yy = engine.getCurrentLevel();
                ShapeSet r;
                int anchorMarkerX;
                int anchorMarkerY;
                baseX
                        = offsetX
                        = -(r
                                = engine.getShapes()).getWidth(371, 0)
                                >> 1;
                baseY = offsetY = -r.getHeight(371, 0) >> 1;
                targetX = (anchorMarkerX = r.getMarkerX(
                        371, 0, yy));
                anchorX = anchorMarkerX;
                targetY = (anchorMarkerY = r.getMarkerY(
                        371, 0, yy));
                anchorY = anchorMarkerY;
                lineTextsA = new byte[][] {
                        engine.getString(78).getBytes(),
                        null
                };
                lineTextsB = new byte[][] {
                        engine.getString(77).getBytes(),
                        null,
                        GameContext.toBytes("/"),
                        null
                };
                lineTextsC = new byte[][] {
                        engine.getString(65).getBytes(),
                        GameContext.toBytes(" "),
                        new byte[1] // hole for the level number
                };
                pendingSelect = 10;
                loadSelection(engine.getLevel());
                scrollMax = 2000;
                scrollRange = 1000;
                break;
            }
            case 6: {
                nextState = state;
                engine.setMessage(35, engine
                        .getFont(2), 120);
                engine.setSoftKeys(10, 9);
                break;
            }
            case 7:
                nextState = 1;
                break;
            case 8:
                engine.changeScene(1);
                engine.setSoftKeys(0, 0);
                break;
        }
        engine.resetKeys();
        state = (byte) newState;
        ticks = 0;
    }

    private void loadSelection(int selection) {
        listHeight = engine.getFont(2).stringWidth(engine
                .getString(65)) + 8;
        selectedIndex = selection;
        scrollBase = 0;
        scrollMax = 1000;
        scrollRange = 500;
        baseX = offsetX;
        baseY = offsetY;
        anchorX = targetX;
        anchorY = targetY;
        lineTextsA[1]
                = GameContext.numberText(engine.getLevelValues()[selectedIndex]);
        lineTextsB[1]
                = GameContext.numberText(engine.getLevelCounts()[selectedIndex]);
        lineTextsB[3]
                = GameContext.numberText(engine.getLevelTotals()[selectedIndex]);
    }

    private void clearPending() {
        if (lastSelect != -1
                && engine.getSound().isStarted(lastSelect)) {
            engine.getSound().stopPlayer(lastSelect);
        }
    }

}
