/*
 * Scrolls a tiled battle map through a fixed-size view, keeping a wrapping back buffer so that
 * only newly exposed strips and changed areas are repainted. Input moves a cursor (applyKeys) or
 * requests a centred move (centerOn), scroll consumes that move, and update compares the scroll
 * position with what the buffer holds. update turns the difference into dirty rectangles and
 * redraws tiles and overlapping objects into them; paint then copies the buffer to the screen in
 * up to four wrapped pieces. loadLevel, and loadModules for the tile source table, must run before
 * update draws, and loadLevel also fills PathFinder.terrainCost through traceLine.
 */
package unnamed;

import com.ea.sdk.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCamera {

    /**
     * Collision grid width in 16-pixel cells, rounded up to a power of two by loadLevel; isBlocked
     * and traceLine treat anything beyond it as off the grid.
     */
    private static byte matrixWidth;

    private static byte matrixHeight;

    /**
     * Largest scroll x that clampPending lets a pending move reach, worldW - viewWidth - 1 as set
     * by setViewport.
     */
    private static int maxScrollX;

    private static int maxScrollY;

    /**
     * Keeps the cursor target 12 pixels inside the world in applyKeys.
     */
    private static int worldWidth;

    private static int worldHeight;

    /**
     * Screen position at which paint places the view.
     */
    public static int viewX = 0;

    public static int viewY;

    public static int viewWidth;

    public static int viewHeight;

    public static boolean isActive = false;

    /**
     * World x of the view's left edge; update compares it with lastX to find how far the view
     * moved.
     */
    public static int scrollX;

    public static int scrollY;

    static byte levelIndex;

    /**
     * Cursor speed in pixels per applyKeys call: 6 while a key is held, then halved toward zero on
     * release, 6, 3, 1, 0.
     */
    private static int velX = 0;

    private static int velY = 0;

    /**
     * Cursor position in world pixels, which applyKeys keeps inside the view with a 12-pixel
     * margin.
     */
    public static int targetX = 0;

    public static int targetY = 0;

    /**
     * Pending scroll distance that scroll() pays out a step at a time; while either axis is
     * non-zero, applyKeys leaves the scroll alone.
     */
    public static int moveX = 0;

    public static int moveY = 0;

    private static short moduleCount = 0;

    /**
     * Source x in tileImage for each tile id, indexed by the bytes in tileMap; moduleSrcY is its
     * partner.
     */
    private static short[] moduleSrcX;

    private static short[] moduleSrcY;

    /**
     * Tile ids as [row][col], each tile 24 pixels square.
     */
    public static byte[][] tileMap;

    public static short mapPixelWidth;

    public static short mapPixelHeight;

    public static int hotspotCount;

    /**
     * One {x, y} pair per hotspot, read from the layout resource.
     */
    public static short[][] hotspots;

    /**
     * Holds up to seven values for pickFromPool; poolSize counts the filled slots.
     */
    public static byte[] randomPool;

    private static int poolSize = 0;

    private static int groupCount;

    public static byte[] groupSizes;

    /**
     * Per group, its x coordinates; groupYs holds the matching y values and groupSizes the count.
     */
    public static short[][] groupXs;

    public static short[][] groupYs;

    /**
     * The first staticCount slots hold objects from the layout; addObject appends up to 25 more
     * after them.
     */
    public static Obstacle[] objects;

    private static short staticCount;

    private static short dynamicCount;

    public static Image tileImage;

    /**
     * Resource id of the wall segments for the current level, set by loadLevel and read by
     * loadCollision.
     */
    private static int collisionId;

    /**
     * When set, the next update rebuilds the whole buffer instead of scrolling it.
     */
    public static boolean needsRedraw = true;

    /**
     * Buffer column that holds the view's left edge, in 0..viewWidth-1; columns wrap around it,
     * and bufferOffsetY does the same for rows.
     */
    private static int bufferOffsetX;

    private static int bufferOffsetY;

    /**
     * Scroll position at the last update; the next update measures movement from here.
     */
    private static int lastX;

    private static int lastY;

    /**
     * World position the buffer currently shows at the view's left and top edges.
     */
    private static int bufferX;

    private static int bufferY;

    /**
     * Number of used entries in dirtyRects; update sets it back to 0 at the end.
     */
    private static int dirtyCount;

    /**
     * Each entry is {worldX, worldY, width, height, bufferX, bufferY}; the 16 arrays are created
     * once and reused on every frame.
     */
    private static short[][] dirtyRects = new short[16][];

    /**
     * Slots 0 to 3 hold the union of the dirty rectangles as x, y, width, height; slots 4 and 5
     * are set to 0 when that union is filled.
     */
    private static short[] dirtyBounds = new short[6];

    private static Image bufferImage;

    /**
     * The buffer is 240 by 272, the same size that reset gives the view.
     */
    private static Graphics bufferGraphics = (bufferImage = Image.createImage(240, 272)).getGraphics();

    /**
     * Stores the world size and the largest scroll values, then pulls the scroll back so the view
     * ends inside the world, e.g. worldW 480 with scrollX 300 becomes scrollX 240; needsRedraw
     * makes the next update rebuild the buffer.
     */
    static void setViewport(int unusedX, int y, int unusedW, int h, int worldW, int worldH) {
        viewX = 0;
        viewY = y;
        viewWidth = 240;
        viewHeight = h;
        maxScrollX = worldW - viewWidth - 1;
        maxScrollY = worldH - viewHeight - 1;
        worldWidth = worldW;
        worldHeight = worldH;
        if (scrollX + viewWidth > worldW) {
            scrollX = worldW - viewWidth;
        }
        if (scrollY + viewHeight > worldH) {
            scrollY = worldH - viewHeight;
        }
        needsRedraw = true;
    }

    /**
     * Puts back the fixed view geometry and rebuilds the buffer at the current scroll position.
     */
    public static void reset(int unusedX, int unusedY, int unusedW, int unusedH) {
        viewX = 0;
        viewY = 28;
        viewWidth = 240;
        viewHeight = 272;
        resetBuffer(scrollX, scrollY);
    }

    /**
     * Turns held key bits into a velocity, moves the cursor by it, and then, unless a centring
     * move is running, drags the scroll just enough to keep the cursor 12 pixels inside the view.
     */
    static void applyKeys(int keys) {
        if ((keys & 2052) != 0) {
            velX = -6;
        } else if ((keys & 8200) != 0) {
            velX = 6;
        } else {
            velX /= 2;
        }
        if ((keys & 513) != 0) {
            velY = -6;
        } else if ((keys & 32770) != 0) {
            velY = 6;
        } else {
            velY /= 2;
        }
        // The target moves only in the direction of the velocity and is clamped to a 12-pixel
        // margin from that edge of the world.
        if (velX > 0) {
            if ((targetX += velX) > worldWidth - 12) {
                targetX = worldWidth - 12;
            }
        } else if (velX < 0) {
            if ((targetX += velX) < 12) {
                targetX = 12;
            }
        }
        if (velY > 0) {
            if ((targetY += velY) > worldHeight - 12) {
                targetY = worldHeight - 12;
            }
        } else if (velY < 0) {
            if ((targetY += velY) < 12) {
                targetY = 12;
            }
        }
        // Example: targetX 300, viewWidth 240 and scrollX 0 gives 0 < 300 + 12 - 240 = 72, so
        // scrollX becomes 72.
        if (moveX == 0 && moveY == 0) {
            if (scrollX > targetX - 12) {
                scrollX = targetX - 12;
            }
            if (scrollX < targetX + 12 - viewWidth) {
                scrollX = targetX + 12 - viewWidth;
            }
            if (scrollY > targetY - 12) {
                scrollY = targetY - 12;
            }
            if (scrollY < targetY + 12 - viewHeight) {
                scrollY = targetY + 12 - viewHeight;
            }
        }
    }

    /**
     * Converts pixels to 16-pixel cells, e.g. x 35 is cell 2; positions off the grid count as
     * blocked, and so does any cell whose cost is above 1, which covers both the walls (100) and
     * the outlines (90) written by loadCollision.
     */
    public static boolean isBlocked(int x, int y) {
        int tileX = x / 16;
        int tileY = y / 16;
        if (tileX < 0 || tileY < 0 || tileX >= matrixWidth || tileY >= matrixHeight) {
            return true;
        }
        return PathFinder.terrainCost[tileY][tileX] > 1;
    }

    /**
     * Moves the scroll toward the pending target by at most step per axis per call, e.g. moveX 20
     * with step 8 gives moves of 8, 8 and 4, leaving moveX at 0.
     */
    public static void scroll(int step) {
        if (moveX == 0 && moveY == 0) {
            return;
        }
        if (moveX > step) {
            scrollX += step;
            moveX -= step;
        } else if (moveX > 0) {
            scrollX += moveX;
            moveX -= moveX;
        }
        if (moveX < -step) {
            scrollX -= step;
            moveX += step;
        } else if (moveX < 0) {
            scrollX += moveX;
            moveX -= moveX;
        }
        if (moveY > step) {
            scrollY += step;
            moveY -= step;
        } else if (moveY > 0) {
            scrollY += moveY;
            moveY -= moveY;
        }
        if (moveY < -step) {
            scrollY -= step;
            moveY += step;
        } else if (moveY < 0) {
            scrollY += moveY;
            moveY -= moveY;
        }
    }

    /**
     * Trims the pending move so the scroll stays within 0..maxScroll on each axis, e.g. scrollX 10
     * with moveX -30 leaves moveX -10.
     */
    public static void clampPending() {
        if (scrollX == 0 && moveX < 0) {
            moveX = 0;
        }
        if (moveX < 0 && moveX < -scrollX) {
            moveX = -scrollX;
        }
        if (scrollY == 0 && moveY < 0) {
            moveY = 0;
        }
        if (moveY < 0 && moveY < -scrollY) {
            moveY = -scrollY;
        }
        if (scrollX == maxScrollX && moveX > 0) {
            moveX = 0;
        }
        if (moveX > 0 && moveX > maxScrollX - scrollX) {
            moveX = maxScrollX - scrollX;
        }
        if (scrollY == maxScrollY && moveY > 0) {
            moveY = 0;
        }
        if (moveY > 0 && moveY > maxScrollY - scrollY) {
            moveY = maxScrollY - scrollY;
        }
    }

    /**
     * Each row adds 10 to x and 32 to y, and each column adds 32 to x and takes 10 from y; the 16
     * reaches the middle of a cell, e.g. row 1, col 2 gives originX + 90, originY + 28.
     */
    public static void centerOn(int row, int col) {
        targetX = BattleScreen.boardOriginX + 16 + row * 10 + (col << 5);
        targetY = BattleScreen.boardOriginY + 16 + (row << 5) - col * 10;
        // The pending move puts the target at the centre of the view; clampPending then trims it
        // so the view stays inside the world.
        moveX = targetX - (scrollX + viewWidth / 2);
        moveY = targetY - (scrollY + viewHeight / 2);
        clampPending();
        needsRedraw = true;
    }

    /**
     * Brings the buffer in line with the scroll: a full rebuild when flagged, or dirty strips for
     * the newly exposed columns and rows; it then repaints every dirty rectangle with tiles and
     * overlapping objects.
     */
    public static void update() {
        int curScrollX = scrollX;
        int curScrollY = scrollY;
        if (needsRedraw) {
            BattleScreen.dirtyFlags |= 3;
            resetBuffer(curScrollX, curScrollY);
            needsRedraw = false;
        } else {
            int dx;
            // A move shorter than the view keeps the buffer and only marks the exposed columns; a
            // move of a full width or more rebuilds everything.
            if ((dx = curScrollX - lastX) > -viewWidth && dx < viewWidth) {
                if (dx != 0) {
                    int shift = dx;
                    int oldOffX = bufferOffsetX;
                    // Wrapping to the right, e.g. width 240, offset 230, dx 20: the offset becomes
                    // 10, and the 20 new columns from bufferX + 240 go to buffer columns 230..239
                    // and then 0..9.
                    if ((bufferOffsetX += shift) >= viewWidth) {
                        bufferOffsetX -= viewWidth;
                        addColumnDirty(bufferX + viewWidth, oldOffX, viewWidth - oldOffX);
                        addColumnDirty(bufferX + viewWidth + (viewWidth - oldOffX), 0, bufferOffsetX);
                    } else if (bufferOffsetX < 0) {
                        bufferOffsetX += viewWidth;
                        addColumnDirty(bufferX + shift, bufferOffsetX, viewWidth - bufferOffsetX);
                        addColumnDirty(bufferX + shift + viewWidth - bufferOffsetX, 0, oldOffX);
                    } else if (shift > 0) {
                        addColumnDirty(bufferX + viewWidth, oldOffX, shift);
                    } else {
                        addColumnDirty(bufferX + shift, oldOffX + shift, -shift);
                    }
                }
                // bufferX changes before the row pass because addRowDirty places its strips using
                // bufferX.
                bufferX = curScrollX;
                lastX = curScrollX;
                int dy;
                // Rows follow the same scheme as columns, using viewHeight and bufferOffsetY.
                if ((dy = curScrollY - lastY) > -viewHeight && dy < viewHeight) {
                    if (dy != 0) {
                        int shiftY = dy;
                        int oldOffY = bufferOffsetY;
                        if ((bufferOffsetY += shiftY) >= viewHeight) {
                            bufferOffsetY -= viewHeight;
                            addRowDirty(bufferY + viewHeight, oldOffY, viewHeight - oldOffY);
                            addRowDirty(bufferY + viewHeight + (viewHeight - oldOffY), 0, bufferOffsetY);
                        } else if (bufferOffsetY < 0) {
                            bufferOffsetY += viewHeight;
                            addRowDirty(bufferY + shiftY, bufferOffsetY, viewHeight - bufferOffsetY);
                            addRowDirty(bufferY + shiftY + viewHeight - bufferOffsetY, 0, oldOffY);
                        } else if (shiftY > 0) {
                            addRowDirty(bufferY + viewHeight, oldOffY, shiftY);
                        } else {
                            addRowDirty(bufferY + shiftY, oldOffY + shiftY, -shiftY);
                        }
                    }
                    bufferY = curScrollY;
                    lastY = curScrollY;
                } else {
                    resetBuffer(curScrollX, curScrollY);
                }
            } else {
                resetBuffer(curScrollX, curScrollY);
            }
        }
        if (dirtyCount > 0) {
            // The extremes start far outside any map so that the first rectangle replaces them.
            short minX = 29999;
            short minY = 29999;
            short maxX = -29999;
            short maxY = -29999;
            int spare = 0;
            int idx;
            for (idx = 0; idx < dirtyCount; idx++) {
                short[] rect;
                if ((rect = dirtyRects[idx])[0] < minX) {
                    minX = rect[0];
                }
                if (rect[1] < minY) {
                    minY = rect[1];
                }
                if (rect[0] + rect[2] > maxX) {
                    maxX = (short) (rect[0] + rect[2]);
                }
                if (rect[1] + rect[3] > maxY) {
                    maxY = (short) (rect[1] + rect[3]);
                }
            }
            if (idx == 0) {
                dirtyBounds[4] = -1;
                dirtyBounds[5] = -1;
            } else {
                dirtyBounds[4] = 0;
                dirtyBounds[5] = 0;
                dirtyBounds[0] = minX;
                dirtyBounds[1] = minY;
                dirtyBounds[2] = (short) (maxX - minX);
                dirtyBounds[3] = (short) (maxY - minY);
            }
            // Flags each object whose bounds touch or overlap the union of all dirty rectangles;
            // edges count as touching because every comparison includes equality.
            int total = staticCount + dynamicCount;
            for (int objIdx = 0; objIdx < total; objIdx++) {
                short objX = objects[objIdx].bounds[0];
                short objY = objects[objIdx].bounds[1];
                short objW = objects[objIdx].bounds[2];
                short objH = objects[objIdx].bounds[3];
                objects[objIdx].needsRedraw = false;
                if (dirtyBounds[0] <= objX + objW && dirtyBounds[1] <= objY + objH && dirtyBounds[0] + dirtyBounds[2] >= objX && dirtyBounds[1] + dirtyBounds[3] >= objY) {
                    objects[objIdx].needsRedraw = true;
                }
            }
            for (int rectIdx = 0; rectIdx < dirtyCount; rectIdx++) {
                short[] rect = dirtyRects[rectIdx];
                com.ea.sdk.a.resetClip(bufferGraphics);
                com.ea.sdk.a.a(bufferGraphics, rect[4], rect[5], rect[2], rect[3]);
                // Buffer y of the top of the first tile row: the rectangle's buffer y minus how
                // far its world top lies inside a tile, e.g. y 50 and buffer y 10 give 10 - 50 +
                // 48 = 8.
                int yStart = rect[5] - rect[1] + rect[1] / 24 * 24;
                int xStart = rect[4] - rect[0] + rect[0] / 24 * 24;
                int rowEnd;
                // One past the last tile row that the rectangle reaches, e.g. y 50 with height 30
                // gives 79 / 24 + 1 = 4, capped at the map size; colEnd works the same way.
                if ((rowEnd = (rect[1] + rect[3] - 1) / 24 + 1) > tileMap.length) {
                    rowEnd = tileMap.length;
                }
                int colEnd;
                if ((colEnd = (rect[0] + rect[2] - 1) / 24 + 1) > tileMap[0].length) {
                    colEnd = tileMap[0].length;
                }
                int py = yStart;
                for (int row = rect[1] / 24; row < rowEnd; row++) {
                    int px = xStart;
                    for (int col = rect[0] / 24; col < colEnd; col++) {
                        // Each tile id selects its 24-by-24 source position from the module
                        // tables, and tiles are laid out 24 pixels apart from xStart and yStart.
                        com.ea.sdk.a.a(tileImage, moduleSrcX[tileMap[row][col]], moduleSrcY[tileMap[row][col]], 24, 24, 0, px, py, 20);
                        px += 24;
                    }
                    py += 24;
                }
                short[] rect2;
                com.ea.sdk.a.a(bufferGraphics, (rect2 = dirtyRects[rectIdx])[4], rect2[5], rect2[2], rect2[3]);
                for (int objIdx = 0; objIdx < staticCount + dynamicCount; objIdx++) {
                    if (objects[objIdx].needsRedraw) {
                        int objW = objects[objIdx].bounds[2];
                        int objH = objects[objIdx].bounds[3];
                        // The object's bounds are cut to the rectangle; it is drawn only when the
                        // cut width and height stay at 0 or more, so an edge that only touches
                        // still draws.
                        int dxp = objects[objIdx].bounds[0] - rect2[0];
                        int dyp = objects[objIdx].bounds[1] - rect2[1];
                        if (dxp < 0) {
                            objW += dxp;
                            dxp = 0;
                        }
                        if (dxp + objW > rect2[2]) {
                            objW = rect2[2] - dxp;
                        }
                        if (objW >= 0) {
                            if (dyp < 0) {
                                objH += dyp;
                                dyp = 0;
                            }
                            if (dyp + objH > rect2[3]) {
                                objH = rect2[3] - dyp;
                            }
                            if (objH >= 0) {
                                // Draws at the rectangle's buffer origin plus the object's
                                // position relative to the rectangle's world origin.
                                objects[objIdx].drawKind(bufferGraphics, rect2[4] + (objects[objIdx].posX - rect2[0]), rect2[5] + (objects[objIdx].posY - rect2[1]));
                            }
                        }
                    }
                }
            }
            // After all rectangles are painted, every object is left unflagged.
            for (int objIdx = 0; objIdx < staticCount + dynamicCount; objIdx++) {
                objects[objIdx].needsRedraw = false;
            }
        }
        // Queued rectangles are dropped even when no drawing took place.
        dirtyCount = 0;
    }

    /**
     * Column bufferOffsetX of the buffer holds the view's left edge, so the buffer's right part
     * goes to the left of the screen and its left part follows it, e.g. with offset 10, columns
     * 10..239 land at viewX and columns 0..9 at viewX + 230; rows are split the same way.
     */
    public static void paint(Graphics graphics) {
        com.ea.sdk.a.a(graphics, viewX, viewY, viewWidth, viewHeight);
        // Pieces with zero width or height are skipped.
        if (viewWidth - bufferOffsetX != 0) {
            if (viewHeight - bufferOffsetY != 0) {
                com.ea.sdk.a.a(bufferImage, bufferOffsetX, bufferOffsetY, viewWidth - bufferOffsetX, viewHeight - bufferOffsetY, 0, viewX, viewY, 20);
            }
            if (bufferOffsetY != 0) {
                com.ea.sdk.a.a(bufferImage, bufferOffsetX, 0, viewWidth - bufferOffsetX, bufferOffsetY, 0, viewX, viewHeight - bufferOffsetY + viewY, 20);
            }
        }
        if (bufferOffsetX != 0) {
            if (viewHeight - bufferOffsetY != 0) {
                com.ea.sdk.a.a(bufferImage, 0, bufferOffsetY, bufferOffsetX, viewHeight - bufferOffsetY, 0, viewWidth - bufferOffsetX + viewX, viewY, 20);
            }
            if (bufferOffsetY != 0) {
                com.ea.sdk.a.a(bufferImage, 0, 0, bufferOffsetX, bufferOffsetY, 0, viewWidth - bufferOffsetX + viewX, viewHeight - bufferOffsetY + viewY, 20);
            }
        }
    }

    /**
     * Drops the tile source tables and image; both have to be loaded again before update draws
     * tiles.
     */
    public static void release() {
        moduleSrcX = null;
        moduleSrcY = null;
        tileImage = null;
    }

    /**
     * The resource holds a short count followed by that many {x, y} short pairs, one pair per tile
     * id.
     */
    public static void loadModules(int index) {
        try {
            ResourceLoader reader = new ResourceLoader(66);
            moduleCount = reader.readShort();
            new StringBuffer().append("number of modules :").append(moduleCount).toString();
            moduleSrcX = new short[moduleCount];
            moduleSrcY = new short[moduleCount];
            for (int idx = 0; idx < moduleCount; idx++) {
                moduleSrcX[idx] = reader.readShort();
                moduleSrcY[idx] = reader.readShort();
            }
            reader.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Resets every grid cell to 1, traces each wall segment into it with 100, and then marks each
     * object's outline with 90.
     */
    private static void loadCollision() {
        try {
            byte[][] grid = PathFinder.terrainCost;
            for (int row = 0; row < matrixHeight; row++) {
                for (int col = 0; col < matrixWidth; col++) {
                    grid[row][col] = 1;
                }
            }
            ResourceLoader reader;
            // Each segment record is four shorts, two end points, followed by one byte that is
            // read and ignored.
            short count = (reader = new ResourceLoader(collisionId)).readShort();
            for (int idx = 0; idx < count; idx++) {
                short x1 = reader.readShort();
                short y1 = reader.readShort();
                short x2 = reader.readShort();
                short y2 = reader.readShort();
                reader.readByte();
                traceLine(x1, y1, x2, y2, (byte) 100, grid, true);
            }
            reader.close();
            // Outlines are written after the walls, so where they overlap, 90 replaces 100.
            for (int idx = 0; idx < staticCount + dynamicCount; idx++) {
                objects[idx].markOutline((byte) 90);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each level uses three consecutive resources: map 12 + 3i, collision 13 + 3i, layout 14 + 3i,
     * e.g. level 2 uses 18, 19 and 20.
     */
    public static void loadLevel() {
        int mapId = levelIndex * 3 + 12;
        int layoutId = levelIndex * 3 + 14;
        collisionId = levelIndex * 3 + 13;
        BattleScreen.builtMask = 1;
        BattleScreen.disabledMask = 0;
        BattleScreen.unrestrictedCommands = 0;
        try {
            ResourceLoader reader;
            // The map resource holds a width byte and a height byte, then height rows of width
            // tile bytes, then a block of the same size that is skipped.
            byte width = (reader = new ResourceLoader(mapId)).readByte();
            byte height = reader.readByte();
            mapPixelWidth = (short) (width * 24);
            mapPixelHeight = (short) (height * 24);
            tileMap = new byte[height][width];
            for (int row = 0; row < height; row++) {
                reader.read(tileMap[row]);
            }
            reader.skip(height * width);
            reader.close();
            // The collision grid uses 16-pixel cells, rounded up to a power of two, e.g. 20 tiles
            // give 480 pixels, then 30 cells, then 32.
            matrixWidth = (byte) nextPowerOfTwo(mapPixelWidth / 16);
            matrixHeight = (byte) nextPowerOfTwo(mapPixelHeight / 16);
            new StringBuffer().append("matrixWidth: ").append(matrixWidth).toString();
            new StringBuffer().append("matrixHeight: ").append(matrixHeight).toString();
            PathFinder.mapWidth = matrixWidth;
            PathFinder.mapHeight = matrixHeight;
            ResourceLoader reader2;
            // The layout resource starts with the hotspot count and an {x, y} short pair for each
            // hotspot.
            hotspots = new short[hotspotCount = (reader2 = new ResourceLoader(layoutId)).readShort()][2];
            new StringBuffer().append("noOfHotspots ").append(hotspotCount).toString();
            for (int idx = 0; idx < hotspotCount; idx++) {
                hotspots[idx][0] = reader2.readShort();
                hotspots[idx][1] = reader2.readShort();
                new StringBuffer().append("x  ").append(hotspots[idx][0]).append(" y: ").append(hotspots[idx][1]).toString();
            }
            // Skips a block of 13 bytes per entry, with the count read just before it.
            reader2.skip(reader2.readShort() * 13);
            // After the static object count comes a short that is skipped; the array keeps 25
            // extra slots for addObject.
            staticCount = reader2.readShort();
            reader2.readShort();
            dynamicCount = 0;
            objects = new Obstacle[staticCount + 25];
            for (int idx = 0; idx < staticCount; idx++) {
                // Each object record is an animation id byte, x and y shorts, and a flags byte.
                byte objAnimId = reader2.readByte();
                short objPosX = reader2.readShort();
                short objPosY = reader2.readShort();
                byte objFlags = reader2.readByte();
                new StringBuffer().append("ObjectAnimId: ").append(objAnimId).append("\n").append("ObjectPosX: ").append(objPosX).append("\n").append("ObjectPosY: ").append(objPosY).append("\n").append("ObjectFlags: ").append(objFlags).append("\n").toString();
                objects[idx] = new Obstacle(objAnimId, objPosX, objPosY, objFlags);
            }
            // The group count is a single byte; each group has a size byte, then that many x
            // shorts, then that many y shorts.
            groupSizes = new byte[groupCount = reader2.read()];
            groupXs = new short[groupCount][];
            groupYs = new short[groupCount][];
            for (int idx = 0; idx < groupCount; idx++) {
                groupSizes[idx] = reader2.readByte();
                groupXs[idx] = new short[groupSizes[idx]];
                for (int k = 0; k < groupSizes[idx]; k++) {
                    groupXs[idx][k] = reader2.readShort();
                }
                groupYs[idx] = new short[groupSizes[idx]];
                for (int k = 0; k < groupSizes[idx]; k++) {
                    groupYs[idx][k] = reader2.readShort();
                }
            }
            reader2.close();
            // the walls, then the outlines of the objects just built
            loadCollision();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // the view at the map's top left corner, the cursor in its middle
        scrollX = scrollY = 0;
        targetX = 120;
        targetY = 136;
        // Empties the random pool for the new level.
        poolSize = 0;
        randomPool = new byte[7];
    }

    /**
     * Values beyond the seventh are dropped.
     */
    public static void addToPool(int value) {
        if (poolSize == 7) {
            return;
        }
        randomPool[poolSize] = (byte) value;
        poolSize++;
    }

    /**
     * Returns -1 when empty; otherwise a random slot, e.g. poolSize 3 and nextInt -7 give 7 % 3 =
     * slot 1.
     */
    public static int pickFromPool() {
        if (poolSize == 0) {
            return -1;
        }
        int index = Math.abs(BattleScreen.random.nextInt()) % poolSize;
        return randomPool[index];
    }

    /**
     * Smallest power of two not below value, e.g. 30 gives 32 and 32 gives 32; 0 or less gives 1.
     */
    private static int nextPowerOfTwo(int value) {
        int result;
        for (result = 1; value > result; result <<= 1) {
        }
        return result;
    }

    // Walks the line cell by cell; either marks the grid or reports the first blocked (100) cell.
    public static boolean traceLine(int x1, int y1, int x2, int y2, byte value, byte[][] grid, boolean mark) {
        // Vertical and horizontal lines take a direct loop over every pixel, and pixels off the
        // grid are skipped rather than ending the walk.
        if (x1 == x2 && x1 > 0 && x1 < matrixWidth << 4) {
            if (y1 > y2) {
                int tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            for (int cy = y1; cy <= y2; cy++) {
                if (cy < 0 || cy >= matrixHeight << 4) {
                    continue;
                }
                if (mark) {
                    grid[cy / 16][x1 / 16] = value;
                } else if (grid[cy / 16][x1 / 16] == 100) {
                    return true;
                }
            }
            return false;
        }
        if (y1 == y2 && y1 > 0 && y1 < matrixHeight << 4) {
            if (x1 > x2) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
            }
            for (int cx = x1; cx <= x2; cx++) {
                if (cx < 0 || cx >= matrixWidth << 4) {
                    continue;
                }
                if (mark) {
                    grid[y1 / 16][cx / 16] = value;
                } else if (grid[y1 / 16][cx / 16] == 100) {
                    return true;
                }
            }
            return false;
        }
        // Bit 1 means the line runs right to left, bit 2 means bottom to top, and bit 4 means
        // steep, with dy greater than dx.
        int flags = 0;
        if (x1 > x2) {
            flags = 1;
        }
        if (y1 > y2) {
            flags |= 2;
        }
        int dx = x1 > x2 ? x1 - x2 : x2 - x1;
        int dy;
        if ((dy = y1 > y2 ? y1 - y2 : y2 - y1) > dx) {
            flags |= 4;
        }
        // Swaps the end points so that the main axis always increases: x for shallow lines (flags
        // 1, 3) and y for steep ones (6, 7).
        switch (flags) {
            case 1:
            case 3:
            case 6:
            case 7:
                int swapX = x1;
                x1 = x2;
                x2 = swapX;
                int swapY = y1;
                y1 = y2;
                y2 = swapY;
                break;
        }
        int step;
        // The minor axis steps down where, after the swap, the two axes run opposite ways: shallow
        // 1 and 2, steep 5 and 6.
        switch (flags) {
            case 1:
            case 2:
            case 5:
            case 6:
                step = -1;
                break;
            default:
                step = 1;
                break;
        }
        int twoDx = dx << 1;
        int twoDy = dy << 1;
        // err starts at -dx and gains 2dy for each x; when it goes positive, y steps and that cell
        // is marked as well, so diagonal steps leave no corner gaps, e.g. (0,0) to (4,2) visits
        // (0,0), (1,0), (1,1), (2,1), (3,1), (3,2), (4,2) as pixels, then divided by 16.
        if (flags < 4) {
            int err = x1 - x2;
            int cy = y1;
            for (int cx = x1; cx <= x2; cx++) {
                if (cx >= 0 && cx < matrixWidth << 4 && cy >= 0 && cy < matrixHeight << 4) {
                    if (mark) {
                        grid[cy / 16][cx / 16] = value;
                    } else if (grid[cy / 16][cx / 16] == 100) {
                        return true;
                    }
                }
                if ((err += twoDy) > 0) {
                    cy += step;
                    if (cx >= 0 && cx < matrixWidth << 4 && cy >= 0 && cy < matrixHeight << 4) {
                        if (mark) {
                            grid[cy / 16][cx / 16] = value;
                        } else if (grid[cy / 16][cx / 16] == 100) {
                            return true;
                        }
                    }
                    err -= twoDx;
                }
            }
        } else {
            // The steep case mirrors the shallow one with the roles of x and y swapped.
            int err = y1 - y2;
            int cx = x1;
            for (int cy = y1; cy <= y2; cy++) {
                if (cx >= 0 && cx < matrixWidth << 4 && cy >= 0 && cy < matrixHeight << 4) {
                    if (mark) {
                        grid[cy / 16][cx / 16] = value;
                    } else if (grid[cy / 16][cx / 16] == 100) {
                        return true;
                    }
                }
                if ((err += twoDx) > 0) {
                    if ((cx += step) >= 0 && cx < matrixWidth << 4 && cy >= 0 && cy < matrixHeight << 4) {
                        if (mark) {
                            grid[cy / 16][cx / 16] = value;
                        } else if (grid[cy / 16][cx / 16] == 100) {
                            return true;
                        }
                    }
                    err -= twoDy;
                }
            }
        }
        // Reached after marking, or in check mode when no cell holding 100 was found.
        return false;
    }

    // the objects drawn with the units are drawn again while a unit is near them
    public static void redrawObjectsNearUnits() {
        // Only objects flagged sortedWithUnits are checked; a unit inside the bounds grown by 20
        // pixels, inclusive on the left and top and exclusive on the right and bottom, flags the
        // object, and once flagged the remaining sides are skipped.
        for (int idx = 0; idx < staticCount + dynamicCount; idx++) {
            if (objects[idx] != null && objects[idx].sortedWithUnits) {
                short bx = objects[idx].bounds[0];
                short by = objects[idx].bounds[1];
                short bw = objects[idx].bounds[2];
                short bh = objects[idx].bounds[3];
                for (int side = 0; side < 3 && !objects[idx].needsRedraw; side++) {
                    for (int cell = 0; cell < BattleScreen.squadCounts[side]; cell++) {
                        for (int unit = 0; unit < BattleScreen.squads[side][cell].count; unit++) {
                            int unitX = BattleScreen.squads[side][cell].units[unit].posX;
                            int unitY = BattleScreen.squads[side][cell].units[unit].posY;
                            if (unitX >= bx - 20 && unitX < bx + bw + 20 && unitY >= by - 20 && unitY < by + bh + 20) {
                                objects[idx].needsRedraw = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the object after the static ones, up to 25 of them; unless a full rebuild is
     * pending, which would draw it anyway, the part inside the buffered view is split at the
     * buffer's wrap lines into one to four dirty rectangles.
     */
    public static void addObject(Obstacle obstacle) {
        if (dynamicCount >= 25) {
            return;
        }
        objects[staticCount + dynamicCount] = obstacle;
        dynamicCount++;
        short bx = obstacle.bounds[0];
        short by = obstacle.bounds[1];
        short bw = obstacle.bounds[2];
        int bh = obstacle.bounds[3];
        int w = bw;
        int top = by;
        int left = bx;
        if (!needsRedraw) {
            // Cuts the bounds to the world area the buffer currently holds; nothing is queued when
            // no part is left.
            if (bufferX > left) {
                w -= bufferX - left;
                left = bufferX;
            }
            if (bufferY > top) {
                bh -= bufferY - top;
                top = bufferY;
            }
            if (left + w > bufferX + viewWidth) {
                w -= left + w - (bufferX + viewWidth);
            }
            if (top + bh > bufferY + viewHeight) {
                bh -= top + bh - (bufferY + viewHeight);
            }
            if (w <= 0 || bh <= 0) {
                return;
            }
            // The object's buffer column is bufferOffsetX + left - bufferX, and this test checks
            // whether it ends before the buffer wraps, e.g. offset 200 and left 30 past bufferX
            // give column 230 and room for 10; a width of 25 then splits into 10 at column 230 and
            // 15 at column 0.
            if (w <= viewWidth - bufferOffsetX - (left - bufferX)) {
                if (bh <= viewHeight - bufferOffsetY - (top - bufferY)) {
                    addDirtyRect(left, top, bufferOffsetX + left - bufferX, bufferOffsetY + top - bufferY, w, bh);
                } else {
                    int limitH = viewHeight - bufferOffsetY;
                    int over = top + bh - (bufferY + limitH);
                    addDirtyRect(left, top, bufferOffsetX + left - bufferX, bufferOffsetY + top - bufferY, w, bh - over);
                    addDirtyRect(left, top + (bh - over), bufferOffsetX + left - bufferX, 0, w, over);
                }
            } else {
                int limitW = viewWidth - bufferOffsetX + (bufferX - left);
                if (bh <= viewHeight - bufferOffsetY - (top - bufferY)) {
                    addDirtyRect(left, top, bufferOffsetX + left - bufferX, bufferOffsetY + top - bufferY, limitW, bh);
                    addDirtyRect(left + limitW, top, 0, bufferOffsetY + top - bufferY, w - limitW, bh);
                } else {
                    // overH is the number of rows left before the vertical wrap, counted the same
                    // way as limitW.
                    int overH = viewHeight - bufferOffsetY + (bufferY - top);
                    addDirtyRect(left, top, bufferOffsetX + left - bufferX, bufferOffsetY + top - bufferY, limitW, overH);
                    addDirtyRect(left, top + overH, bufferOffsetX + left - bufferX, 0, limitW, bh - overH);
                    addDirtyRect(left + limitW, top, 0, bufferOffsetY + top - bufferY, w - limitW, overH);
                    addDirtyRect(left + limitW, top + overH, 0, 0, w - limitW, bh - overH);
                }
            }
        }
    }

    /**
     * Zeroes the wrap offsets, replaces every queued rectangle with one covering the whole view,
     * and fills the buffer with colour 0 until update paints it.
     */
    private static void resetBuffer(int x, int y) {
        bufferX = x;
        bufferY = y;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        lastX = x;
        lastY = y;
        dirtyCount = 0;
        addDirtyRect(x, y, bufferOffsetX, bufferOffsetY, viewWidth, viewHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
    }

    /**
     * Queues a strip count columns wide and the full view height; because rows wrap at
     * bufferOffsetY, it splits in two, e.g. offset 100 of 272 gives 172 rows at buffer y 100, then
     * 100 rows at buffer y 0 for world y bufferY + 172.
     */
    private static void addColumnDirty(int column, int offsetX, int count) {
        if (count == 0) {
            return;
        }
        addDirtyRect(column, bufferY, offsetX, bufferOffsetY, count, viewHeight - bufferOffsetY);
        if (bufferOffsetY != 0) {
            addDirtyRect(column, bufferY + (viewHeight - bufferOffsetY), offsetX, 0, count, bufferOffsetY);
        }
    }

    /**
     * Works like addColumnDirty with the axes swapped, so the split falls at the column wrap
     * bufferOffsetX.
     */
    private static void addRowDirty(int row, int offsetY, int count) {
        if (count == 0) {
            return;
        }
        addDirtyRect(bufferX, row, bufferOffsetX, offsetY, viewWidth - bufferOffsetX, count);
        if (bufferOffsetX != 0) {
            addDirtyRect(bufferX + (viewWidth - bufferOffsetX), row, 0, offsetY, bufferOffsetX, count);
        }
    }

    /**
     * Fills the next reused slot; every value is cast to short.
     */
    private static void addDirtyRect(int x, int y, int sx, int sy, int w, int h) {
        if (dirtyRects[dirtyCount] == null) {
            dirtyRects[dirtyCount] = new short[6];
        }
        short[] rect;
        (rect = dirtyRects[dirtyCount])[0] = (short) x;
        rect[1] = (short) y;
        rect[4] = (short) sx;
        rect[5] = (short) sy;
        rect[2] = (short) w;
        rect[3] = (short) h;
        dirtyCount++;
    }
}
