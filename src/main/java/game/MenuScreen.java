/*
 * Runs the menu scene as a state machine held in state. setState does each state's setup (soft
 * keys, text loading, level-select layout) and resets ticks and keys, while scheduleState defers a
 * change until the engine's fade-out is done, and update then applies it. onKey reads the key bits
 * and soft keys of the current state to move selections, open views or prompts and pick a level,
 * and paint draws the matching screen. update also keeps the state's sound playing while sound is
 * enabled and stops the previous one when it changes. In level select, selectLevel records start
 * positions and resets selectionTime, and paint eases the map and marker from them toward the
 * chosen level as update advances that time.
 */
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

    /**
     * Current state, one of the values listed above; 0 until onEnter calls setState.
     */
    private byte state = 0;

    /**
     * Sum of update deltas since the last setState; paint uses it for the level marker's flashing
     * colour.
     */
    private int ticks = 0;

    /** State to switch to once the fade-out has finished; 9 means none. */
    private byte pendingState = 9;

    /**
     * Index into items of the highlighted main menu entry; onKey wraps it at both ends.
     */
    private int itemIndex = 0;

    /** Main menu entries. */
    private short[] items = null;

    /** State to return to from the confirmation prompt; 9 means none. */
    private int returnState = 9;

    /**
     * Level highlighted in the list and centred on the map; only selectLevel sets it.
     */
    private int selectedLevel;

    /** Time elapsed since the level selection changed. */
    private int selectionTime;

    /** Duration of the map pan. */
    private int panDuration;

    /** Duration of the marker move. */
    private int markerDuration;

    /**
     * Current horizontal map offset, eased in paint from startOffsetX toward the negated view
     * centre.
     */
    private int offsetX;

    /**
     * Current vertical map offset, eased like offsetX.
     */
    private int offsetY;

    /**
     * Horizontal offset when the selection last changed, the start point of the pan.
     */
    private int startOffsetX;

    /**
     * Vertical offset when the selection last changed.
     */
    private int startOffsetY;

    /**
     * Marker position in map coordinates, eased in paint toward the selected level's marker.
     */
    private int markerX;

    /**
     * Vertical marker position, eased like markerX.
     */
    private int markerY;

    /**
     * Marker position when the selection last changed, the start point of the marker move.
     */
    private int markerStartX;

    /**
     * Vertical marker start position.
     */
    private int markerStartY;

    /**
     * Label and value parts; selectLevel fills the value slot before paint draws it.
     */
    private byte[][] ratingText;

    /**
     * Four parts: label, count, "/" and total; selectLevel fills both number slots.
     */
    private byte[][] suppliesText;

    /**
     * Label, space and a one-byte hole that paint overwrites for each list row.
     */
    private byte[][] missionText;

    /**
     * Label, space and page number; onKey replaces the third part after each page key.
     */
    private byte[][] pageText;

    /**
     * Zero-based page shown in the info view.
     */
    private byte pageIndex;

    /**
     * Number of info pages, computed in setState(3) from the line count and pageHeight.
     */
    private byte pageCount;

    /** Lines per info page. */
    private byte pageHeight;

    /** Sound kept playing while the current state is shown; -1 for none. */
    private int stateSound = -1;

    /** Sound that was kept playing during the previous update. */
    private int lastSound = -1;

    /** Width of the level list column. */
    private int listWidth;

    /** Set when sound was switched off before opening the store link, so it can be re-enabled on resume. */
    public static boolean soundOffForStore = false;

    MenuScreen(GameContext context) {
        super(context);
    }

    /**
     * Loads the two menu sound players that onLeave releases, then opens the state stored in
     * engine.menuState, so a later onEnter can reopen level select after onKey set it to 5.
     */
    protected final void onEnter() {
        engine.setFlags(33554432);
        engine.getSound().loadPlayer(8, 0);
        engine.getSound().loadPlayer(10, 0);
        stateSound = 8;
        int state;
        // -1 means no stored state, so the menu starts at the main menu.
        if ((state = engine.menuState) == -1) {
            state = 1;
        }
        setState(state);
        engine.setViewport(0, 0, engine.getWidth(), engine.getHeight());
        engine.refresh();
    }

    final void onSuspend() {
    }

    /**
     * Undoes onEnter: clears the same flag, stops whatever sound was last kept playing and
     * releases both players.
     */
    final void onLeave() {
        engine.clearFlags(33554432);
        stopLastSound();
        engine.getSound().releasePlayer(8);
        engine.getSound().releasePlayer(10);
    }

    /**
     * Draws the screen for the current state; states 7 and 8 have no case and draw nothing here.
     */
    final void paint(Graphics graphics) {
        graphics.setClip(0, 0, engine.getWidth(), engine.getHeight());
        byte state = this.state;
        switch (state) {
            case 1: {
                ShapeSet shapes = engine.getShapes();
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                // Main menu: black fill, centred background frame, header strip at the top, then
                // all items with itemIndex highlighted.
                shapes.drawFrame(graphics, 364, 0, engine.getCenterX(), engine
                        .getCenterY());
                // The height of the top frame is passed on so the header is laid out under it.
                int topH = shapes.getHeight(374, 0);
                engine
                        .drawHeader(graphics, topH, 0);
                shapes.drawFrame(graphics, 374, 0, engine.getCenterX(),
                        0);
                engine.drawMenu(graphics, 55,
                        items, itemIndex, 0, items.length);
                engine.drawOverlay(graphics);
                return;
            }
            // Both text views share the main menu's backdrop and show the text that setState
            // loaded.
            case 2:
            case 4: {
                ShapeSet shapes = engine.getShapes();
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                shapes.drawFrame(graphics, 364, 0, engine.getCenterX(), engine
                        .getCenterY());
                int topH = shapes.getHeight(374, 0);
                engine.drawHeader(graphics, topH, 0);
                shapes.drawFrame(graphics, 374, 0, engine.getCenterX(),
                        0);
                engine.drawText(graphics);
                engine.drawOverlay(graphics);
                return;
            }
            case 3: {
                ShapeSet shapes;
                // Layout sums: for a 176x208 screen with a 30-pixel top frame, topY is 38,
                // contentW 148, contentH 208-38-18-8 = 144, arrowY 171 and dotY 170.
                int topY = (shapes = engine.getShapes()).getHeight(374, 0) + 8;
                int contentW = engine.getWidth() - 28;
                int contentH = engine.getHeight() - topY - 18 - 8;
                int arrowY = topY + contentH - 11;
                int dotY = topY + contentH - 12;
                graphics.setClip(0, 0, engine.getWidth(), engine.getHeight());
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                shapes.drawFrame(graphics, 364, 0, engine.getCenterX(), engine
                        .getCenterY());
                shapes.drawFrame(graphics, 374, 0, engine.getCenterX(),
                        0);
                engine.drawTextBox(graphics, 31, topY,
                        contentW, contentH);
                engine.drawLineRange(graphics, engine.getFont(3),
                        10, engine.getCenterX(),
                        topY + (contentH >> 1), 3,
                        pageIndex * pageHeight, pageHeight);
                // Page number and arrows appear only with more than one page; each arrow uses
                // frame 1 when no page lies in its direction.
                if (pageCount > 1) {
                    GameContext.drawParts(graphics, pageText,
                            engine.getFont(3),
                            engine.getCenterX(), dotY, 3);
                    shapes.drawFrame(graphics, 362,
                            pageIndex > 0 ? 0 : 1,
                            engine.getCenterX() - 28, arrowY);
                    shapes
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
            // Confirmation prompt: black fill with the message that setState(6) passed to the
            // engine, drawn at the screen centre.
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                engine.drawMeter(graphics, engine.getFont(2), 10,
                        engine.getCenterX(), engine.getCenterY(), 3);
                engine.drawFrame(graphics);
                engine.drawOverlay(graphics);
                return;
            // The current clip is saved because the map is drawn clipped to its panel and the clip
            // must be restored afterwards.
            case 5: {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();
                graphics.setColor(0);
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                ShapeSet shapes = engine.getShapes();
                BitmapFont textFont = engine.getFont(2);
                BitmapFont listFont = engine.getFont(2);
                int rowH;
                int rowStep;
                int listBoxH;
                int listH;
                int rowW;
                int panelX;
                int panelY;
                int panelW;
                int panelH;
                int infoX;
                int infoY;
                int infoW;
                int infoH;
                int lastLevel;
                int mapCY;
                int gapY;
                int locationY;
                int suppliesY;
                // Row sizes: with 10-pixel characters rowH is 13, rowStep 15 and listBoxH 15 * 8 -
                // 2 + 4 = 122, room for eight rows.
                rowH = listFont.getCharHeight() + 4 - 1;
                rowStep = rowH + 2;
                listBoxH = rowStep * 8 - 2 + 4;
                rowW = listWidth + 4;
                panelX = rowW + 4 + 4;
                panelY = 20;
                panelW = engine.getWidth() - panelX - 2;
                panelH = listBoxH;
                // The map panel is at least half the screen height even when the list box is
                // shorter.
                if (panelH < engine.getCenterY()) {
                    panelH = engine.getCenterY();
                }
                infoX = 2;
                // The info box sits under the panel and ends 2 pixels above the bottom 18-pixel
                // band.
                infoY = panelY + panelH + 2;
                infoW = engine.getWidth() - infoX * 2;
                infoH = engine.getHeight() - 18 - infoY - 2;
                lastLevel = engine.getMaxLevel();
                // Text lines are 9 pixels apart: title at textY, a blank line, then location,
                // supplies and rating.
                int textY = infoY + 5;
                gapY = textY + 9;
                locationY = gapY + 9;
                suppliesY = locationY + 9;
                int ratingY = suppliesY + 9;
                shapes.applyColor(graphics, 4);
                graphics.drawRect(infoX, infoY, infoW, infoH);
                // Columns 3 and 0 of the level's table row give the string ids of the title and
                // the location.
                int titleId = BattleScreen.levelTable[selectedLevel][3];
                int locationId = BattleScreen.levelTable[selectedLevel][0];
                byte[][] locationText = {
                        engine.getString(67).getBytes(),
                        engine.getString(locationId).getBytes() };
                engine.drawLabel(graphics, titleId, textFont,
                        7, textY, 20);
                GameContext.drawParts(graphics, locationText, textFont,
                        7, locationY, 20);
                // Rating and supplies appear only for reachable levels: the rating when its value
                // is above 0, supplies when the total is not -1.
                if (selectedLevel <= engine.getMaxLevel()) {
                    if (engine.getLevelValues()[selectedLevel] > 0) {
                        GameContext.drawParts(graphics, ratingText,
                                textFont, 7, ratingY, 20);
                    }
                    if (engine.getLevelTotals()[selectedLevel] != -1) {
                        GameContext.drawParts(graphics, suppliesText,
                                textFont, 7, suppliesY, 20);
                    }
                }
                graphics.drawRect(2, 20, rowW + 4 - 1, panelH - 1);
                int rowY = panelY + 2;
                int total = lastLevel;
                // One row per level from 0 to the maximum level; the selected row uses colours 7
                // and 9, the rest 8 and 10.
                for (int level = 0; level <= total; level++) {
                    if (level == selectedLevel) {
                        shapes.applyColor(graphics, 7);
                        graphics.fillRect(4, rowY, rowW, rowH);
                        shapes.applyColor(graphics, 9);
                        graphics.drawRect(4, rowY, rowW - 1, rowH - 1);
                    } else {
                        shapes.applyColor(graphics, 8);
                        graphics.fillRect(4, rowY, rowW, rowH);
                        shapes.applyColor(graphics, 10);
                        graphics.drawRect(4, rowY, rowW - 1, rowH - 1);
                    }
                    // Stores level + 1 as a raw byte in the shared hole, so row 0 draws with byte
                    // 1; the array is reused for every row.
                    missionText[2][0] = (byte) (level + 1);
                    GameContext.drawParts(graphics, missionText, listFont, 6,
                            rowY + 2, 20);
                    rowY += rowStep;
                }
                engine.drawFrame(graphics);
                engine.drawLabel(graphics, 69, engine
                        .getFont(2), engine.getWidth() >> 1, 9, 3);
                // Map size is needed to keep the view inside the map; drawing from here on is
                // clipped to the panel.
                int worldW = shapes.getWidth(371, 0);
                int worldH = shapes.getHeight(371, 0);
                graphics.setClip(panelX, panelY, panelW, panelH);
                int levelX = shapes.getMarkerX(371, 0, selectedLevel);
                int levelY = shapes.getMarkerY(371, 0, selectedLevel);
                // keep the view inside the map
                int viewX = levelX;
                if (levelX < panelW >> 1) {
                    viewX = panelW >> 1;
                } else if (viewX > worldW - (panelW >> 1)) {
                    viewX = worldW - (panelW >> 1);
                }
                int viewY = levelY;
                if (levelY < panelH >> 1) {
                    viewY = panelH >> 1;
                } else if (viewY > worldH - (panelH >> 1)) {
                    viewY = worldH - (panelH >> 1);
                }
                // Pan distance from the start offset to the offset that centres viewX, viewY;
                // offset moves by panDx scaled by panEase, which FixedMath.smoothstep derives from
                // selectionTime over panDuration.
                int panDx = -viewX - startOffsetX;
                int panDy = -viewY - startOffsetY;
                int panEase = FixedMath.smoothstep(0, panDuration, selectionTime);
                offsetX = startOffsetX + FixedMath.mul(panDx, panEase);
                offsetY = startOffsetY + FixedMath.mul(panDy, panEase);
                // Screen position of the map: when offset equals minus the view point, that point
                // lands on the panel's centre.
                int drawX = offsetX + (panelW >> 1) + panelX;
                int drawY = offsetY + (panelH >> 1) + panelY;
                shapes.drawFrame(graphics, 371, selectedLevel, drawX, drawY);
                // The marker eases from its start to the level's marker over markerDuration, half
                // as long as the pan.
                int markerDx = levelX - markerStartX;
                int markerDy = levelY - markerStartY;
                int markerEase = FixedMath.smoothstep(0, markerDuration, selectionTime);
                markerX = markerStartX + FixedMath.mul(markerDx, markerEase);
                markerY = markerStartY + FixedMath.mul(markerDy, markerEase);
                // The ring around the level starts at 100x70 and shrinks by the pan's eased
                // fraction.
                int ovalW = 100;
                ovalW -= FixedMath.mul(ovalW, panEase);
                int ovalH = 70;
                ovalH -= FixedMath.mul(ovalH, panEase);
                graphics.setColor(0xFFFF0000);
                graphics.drawArc(levelX + drawX - (ovalW >> 1), levelY + drawY
                        - (ovalH >> 1), ovalW, ovalH, 0, 360);
                // flash ramps 0 to 255 every 256 ticks; the first half of each 512 cycle raises
                // green and blue, the second lowers them, so the marker moves between red (0) and
                // white (255).
                int flash = ticks % 256;
                // Darker copy one pixel lower, drawn first as a shadow under the flashing marker.
                graphics.setColor(0xFFAA0000);
                graphics.fillArc(markerX + drawX - 4, markerY
                        + drawY - 2 + 1, 4 * 2, 4, 0, 360);
                if (ticks % 512 < 256) {
                    graphics.setColor(0xFFFF0000 | (flash << 8) | flash);
                } else {
                    graphics.setColor(0xFFFF0000 | ((255 - flash) << 8) | (255 - flash));
                }
                graphics.fillArc(markerX + drawX - 4, markerY
                        + drawY - 2, 4 * 2, 4, 0, 360);
                // Panel border, then the saved clip is restored for the overlay.
                shapes.applyColor(graphics, 4);
                graphics.drawRect(panelX, panelY, panelW - 1, panelH - 1);
                graphics.setClip(clipX, clipY, clipW, clipH);
                engine.drawOverlay(graphics);
                return;
            }
        }
    }

    /**
     * Advances time, closes the scene once a prompt set finished, applies a pending state after
     * the fade, leaves for scene 1 in state 8 and manages sound; any exception is swallowed.
     */
    final void update(int delta) {
        try {
            ticks += delta;
            if (finished) {
                engine.closeScene();
                return;
            }
            // A scheduled state takes effect only once the fade is done, and that update does
            // nothing else.
            if (engine.isFadeDone()) {
                if (pendingState != 9) {
                    setState(pendingState);
                    engine.refresh();
                    pendingState = 9;
                    return;
                }
            }
            // State 8 waits until the engine is no longer busy before stopping sound and changing
            // scene.
            if (state == 8 && !engine.isBusy()) {
                engine.getSound().stopCurrent();
                engine.changeScene(1);
                return;
            }
            if (state != 8) {
                MenuScreen m;
                if (!(m = this).engine.getSound().isEnabled()) {
                    m.stopLastSound();
                } else {
                    // When the state's sound differs from the one kept last time, for example 8 to
                    // 10 on entering level select, the old one is stopped first.
                    if (m.lastSound != m.stateSound) {
                        m.stopLastSound();
                    }
                    // Starts the state's sound whenever it is not playing, so a sound that has
                    // stopped is started again on a later update.
                    if (m.stateSound != -1
                            && (!m.engine.getSound().isStarted(
                                    m.stateSound))
                            && m.state != 8) {
                        m.engine.getSound().play(
                                m.stateSound);
                    }
                    m.lastSound = m.stateSound;
                }
            }
            // Only level select advances selectionTime, which drives the pan and marker easing.
            if (state == 5) {
                selectionTime += delta;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Keys are ignored while the engine is busy or a scheduled state is waiting for the fade.
     */
    final void onKey(int keys, int softKey) {
        if (engine.isBusy()) {
            return;
        }
        if (pendingState != 9) {
            return;
        }
        byte state = this.state;
        switch (state) {
            case 1: {
                // The back bit or soft key 7 opens the exit prompt; setState(6) records 1 as the
                // state to return to.
                if ((keys & 524288) != 0 || softKey == 7) {
                    engine.clearKeys(524288);
                    engine.playClick();
                    setState(6);
                }
                // Moves up with wrap: with 6 items, index 0 becomes (0 + 5) % 6 = 5.
                if ((keys & 8196) != 0) {
                    engine.clearKeys(8196);
                    int count = items.length;
                    itemIndex = (itemIndex
                            + count - 1) % count;
                }
                // Moves down with wrap: index 5 of 6 becomes 0.
                if ((keys & 16640) != 0) {
                    engine.clearKeys(16640);
                    int count = items.length;
                    itemIndex = (itemIndex + 1) % count;
                }
                // Selecting acts on the string id of the highlighted entry.
                if ((keys & 4128) != 0 || softKey == 6) {
                    engine.clearKeys(4128);
                    switch (items[itemIndex]) {
                        case 29:
                            setState(2);
                            return;
                        case 30:
                            setState(4);
                            return;
                        case 31:
                            setState(3);
                            return;
                        case 17:
                            setState(6);
                            return;
                        // Level select opens through the fade; lastKeyCode is cleared so a stale
                        // -5 or -6 does not count as a confirm in state 5.
                        case 24:
                            GameContext.lastKeyCode = 0;
                            scheduleState(5);
                            GameContext.lastKeyCode = 0;
                            return;
                        // When the store menu opens, soundOffForStore records that sound was on,
                        // so MOHApp.resume can enable it again.
                        case 32:
                            try {
                                if (MOHApp.moreGames.isLoaded()) {
                                    if (engine.getSound().isEnabled()) {
                                        soundOffForStore = true;
                                        engine.getSound()
                                                .setEnabled(false);
                                    }
                                    MOHApp.moreGames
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
            // Info view: back returns to the main menu; the page keys move one page, clamped to
            // the first and last page.
            case 3: {
                if ((keys & 524288) != 0 || softKey == 3) {
                    engine.clearKeys(524288);
                    engine.playClick();
                    setState(1);
                    return;
                }
                if ((keys & 32784) != 0) {
                    engine.clearKeys(32784);
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                }
                if ((keys & 65600) != 0) {
                    engine.clearKeys(65600);
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                    }
                }
                // The page number text is rebuilt after each key, even when the page did not
                // change.
                pageText[2] = GameContext.numberText(pageIndex + 1);
                return;
            }
            // Soft keys 9 and 4 confirm; any other input only answers the back bit or soft key 10,
            // which returns to returnState and resets it to 9.
            case 6: {
                if (softKey != 9 && softKey != 4) {
                    if ((keys & 524288) != 0 || softKey == 10) {
                        engine.playClick();
                        engine.clearKeys(524288);
                        setState(returnState);
                        returnState = 9;
                    }
                    return;
                }
                engine.playClick();
                // The action depends on the state: confirming in 6 turns sound off and sets
                // finished so that update closes the scene.
                switch (this.state) {
                    case 6:
                        engine.getSound().setEnabled(false);
                        finished = true;
                        return;
                    case 7:
                        try {
                            if (MOHApp.moreGames.isLoaded()) {
                                if (engine.getSound().isEnabled()) {
                                    engine.getSound()
                                            .setEnabled(false);
                                    soundOffForStore = true;
                                }
                                MOHApp.moreGames
                                        .openMenu();
                            }
                        } catch (Exception e) {
                            return;
                        }
                        return;
                }
                return;
            }
            // Text views pass keys to the engine and return to the main menu once it reports
            // selection -1.
            case 2:
            case 4: {
                engine.handleTextKeys(keys, softKey);
                if (engine.selectedItem() == -1) {
                    setState(1);
                    return;
                }
                return;
            }
            // Level select: back returns to the main menu without fading.
            case 5: {
                if ((keys & 524288) != 0 || softKey == 3) {
                    engine.clearKeys(524288);
                    engine.playClick();
                    setState(1);
                    return;
                }
                int levelCount = engine.getMaxLevel() + 1;
                // Up and down wrap only with more than one level: with 4 levels, level 0 goes to
                // 3.
                if ((keys & 8196) != 0 && levelCount > 1) {
                    engine.clearKeys(8196);
                    selectLevel(
                                    (selectedLevel + levelCount - 1) % levelCount);
                }
                if ((keys & 16640) != 0 && levelCount > 1) {
                    engine.clearKeys(16640);
                    selectLevel((selectedLevel + 1) % levelCount);
                }
                // Confirm by key bit, soft key 6 or a last key code of -5 or -6; anything else
                // ends here.
                if ((keys & 4128) == 0 && softKey != 6 && GameContext.lastKeyCode != -6 && GameContext.lastKeyCode != -5) {
                    return;
                }
                // Confirming stores the level and sets menuState to 5 so the next onEnter reopens
                // level select, then fades to state 8.
                engine.clearKeys(4128);
                engine.setLevel(selectedLevel);
                engine.menuState = 5;
                scheduleState(8);
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Private -- state management
    // -----------------------------------------------------------------------

    private void scheduleState(int next) {
        // Only records the target and starts the fade; update applies it once the fade is done.
        pendingState = (byte) next;
        engine.setViewport(0, 0, engine.getWidth(), engine.getHeight());
        engine.startFadeOut();
    }

    /**
     * Runs the setup of the new state, then resets keys and ticks and makes it current.
     */
    private void setState(int newState) {
        switch (newState) {
            case 1:
                // The entries are built once: 5, or 6 when the store entry 32 is loaded, always
                // ending with 17, the exit prompt.
                if (items == null) {
                    items = new short[5 + (MOHApp.moreGames
                            .isLoaded() ? 1 : 0)];
                    int c = 0;
                    items[c++] = 24;
                    items[c++] = 29;
                    items[c++] = 30;
                    items[c++] = 31;
                    if (MOHApp.moreGames.isLoaded()) {
                        items[c++] = 32;
                    }
                    items[c] = 17;
                }
                stateSound = 8;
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
                // Rounds up: 25 lines at 9 per page give 24 / 9 + 1 = 3 pages; 0 lines give 1
                // page, since -1 / 9 is 0 in Java.
                pageCount = (byte) ((engine.getLineCount() - 1) / pageHeight + 1);
                pageIndex = 0;
                pageText = new byte[][] {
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
                int level = engine.getCurrentLevel();
                ShapeSet shapes;
                int levelMarkerX;
                int levelMarkerY;
                // The map starts centred on its middle and the marker on the current level's
                // marker; selectLevel below takes these as start points, so the first selection
                // animates from there.
                startOffsetX
                        = offsetX
                        = -(shapes
                                = engine.getShapes()).getWidth(371, 0)
                                >> 1;
                startOffsetY = offsetY = -shapes.getHeight(371, 0) >> 1;
                markerX = (levelMarkerX = shapes.getMarkerX(
                        371, 0, level));
                markerStartX = levelMarkerX;
                markerY = (levelMarkerY = shapes.getMarkerY(
                        371, 0, level));
                markerStartY = levelMarkerY;
                // The null slots are filled by selectLevel before paint can draw them.
                ratingText = new byte[][] {
                        engine.getString(78).getBytes(),
                        null
                };
                suppliesText = new byte[][] {
                        engine.getString(77).getBytes(),
                        null,
                        GameContext.toBytes("/"),
                        null
                };
                missionText = new byte[][] {
                        engine.getString(65).getBytes(),
                        GameContext.toBytes(" "),
                        new byte[1] // hole for the level number
                };
                // Entering level select plays sound 10 and, after selectLevel, sets the first pan
                // and marker move to 2000 and 1000 instead of 1000 and 500.
                stateSound = 10;
                selectLevel(engine.getLevel());
                panDuration = 2000;
                markerDuration = 1000;
                break;
            }
            case 6: {
                // Read before state is overwritten below, so back from the prompt returns to the
                // state it was opened from.
                returnState = state;
                engine.setMessage(35, engine
                        .getFont(2), 120);
                engine.setSoftKeys(10, 9);
                break;
            }
            case 7:
                // Prompt 7 always returns to the main menu.
                returnState = 1;
                break;
            case 8:
                engine.changeScene(1);
                engine.setSoftKeys(0, 0);
                break;
        }
        // Every state change clears pending keys and restarts the tick count used by the flash.
        engine.resetKeys();
        state = (byte) newState;
        ticks = 0;
    }

    /**
     * Restarts the easing from the current eased positions, so changing levels mid-pan continues
     * from where the map is, and refreshes the rating and supplies numbers.
     */
    private void selectLevel(int level) {
        listWidth = engine.getFont(2).stringWidth(engine
                .getString(65)) + 8;
        selectedLevel = level;
        selectionTime = 0;
        panDuration = 1000;
        markerDuration = 500;
        startOffsetX = offsetX;
        startOffsetY = offsetY;
        markerStartX = markerX;
        markerStartY = markerY;
        ratingText[1]
                = GameContext.numberText(engine.getLevelValues()[selectedLevel]);
        suppliesText[1]
                = GameContext.numberText(engine.getLevelCounts()[selectedLevel]);
        suppliesText[3]
                = GameContext.numberText(engine.getLevelTotals()[selectedLevel]);
    }

    /**
     * Stops the last kept sound only if it is started; -1 means none was kept.
     */
    private void stopLastSound() {
        if (lastSound != -1
                && engine.getSound().isStarted(lastSound)) {
            engine.getSound().stopPlayer(lastSound);
        }
    }

}
