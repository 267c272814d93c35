/*
 * Holds a tile map read from a binary resource and answers drawing, collision and pathfinding
 * queries about it. loadMap fills row-major tile id and flag grids, plus record arrays for
 * objects, portals, stages, triggers, point segments and Sequencer areas, and then allocates the
 * search buffers. render turns the 16.16 fixed-point scroll position into pixels and draws the
 * visible part of the grid from the tile sheet. It draws either straight into the caller's
 * Graphics or through an off-screen ring buffer that repaints only the strips uncovered by
 * scrolling. traceLine, touchesFlags, castBox and the A* search in findPath all read the same flag
 * grid, where cells outside the map read as flag 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import game.GameContext;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Tile ids, one byte per cell in row-major order (index = width * y + x); drawTileRegion reads
     * them unsigned, as tile & 255.
     */
    private byte[] tileIds;
    /**
     * Per-cell flag bits in the same layout as tileIds; bit 1 marks a cell isWalkable rejects, and
     * other bits are matched against masks the callers pass.
     */
    private byte[] tileFlags = null;
    /**
     * Object records of six shorts each, the first already mapped through
     * LookupTables.objectTypes; null when the map has no objects.
     */
    private short[] objects;
    /**
     * Portal records of four shorts each, the first mapped through LookupTables.animationIds.
     */
    private short[] portals;
    /**
     * Trigger records of seven shorts each; entry 4 starts at zero and entry 5 holds a
     * LookupTables.textIds value.
     */
    private short[] triggers = null;
    /**
     * One array per segment, holding interleaved x,y pairs.
     */
    private short[][] segments = null;
    /**
     * Stage records of eleven shorts each; entries 0 to 3 are already in pixels (see loadMap).
     */
    private short[] stages;
    /**
     * Screen rectangle the map is drawn into.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Scroll position in 16.16 fixed point; render uses only the pixel part, scrollX >> 16.
     */
    private int scrollX;
    private int scrollY;
    private Image tileSheet;
    /**
     * Set by loadMap even when reading stopped early; any later loadMap call then returns false
     * without reading.
     */
    private boolean loaded;
    /**
     * One Sequencer per area, tagged with its own index.
     */
    private Sequencer[] areas;
    /**
     * Map size in cells; tileSize is set to 16 by loadMap and stays 0 for the empty constructor.
     */
    private int width;
    private int height;
    private int tileSize;
    /**
     * Off-screen copy of the view, the size of the viewport, used only once buffered is set.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private boolean buffered;
    /**
     * Forces render to repaint the whole buffer on its next call.
     */
    private boolean bufferDirty;
    /**
     * Pixel scroll position that the buffer contents match.
     */
    private int lastScrollX;
    private int lastScrollY;
    /**
     * Buffer position holding the view's top-left pixel; the buffer wraps at viewWidth and
     * viewHeight, so the view is stored as a rotated image.
     */
    private int bufferOffsetX;
    private int bufferOffsetY;
    /**
     * Start and goal of the current findPath call, in cells.
     */
    private int pathStartX;
    private int pathStartY;
    private int pathEndX;
    private int pathEndY;
    /**
     * Up to ten x,y cell pairs that findPath penalises; avoidCount counts pairs, not ints.
     */
    private int[] avoidCells;
    private int avoidCount;
    /**
     * Map cell that local cell (0,0) of the 16x16 search window stands for; it may be negative.
     */
    private int pathOriginX;
    private int pathOriginY;
    /**
     * Open and closed sets as map cell indices; their 256 slots match the 256 cells of the window.
     */
    private int[] openList;
    private int openCount;
    private int[] closedList;
    private int closedCount;
    /**
     * Search grids indexed [localX][localY] within the window: parent links, total, path cost from
     * the start and estimated cost to the goal.
     */
    private int[][] parents;
    private int[][] totals;
    private int[][] costs;
    private int[][] heuristics;
    /**
     * Map cell indices of the last path, goal first, filled by the backtrack in findPath.
     */
    private int[] pathNodes;
    private int pathLength;

    public final int getViewX() {
        return this.viewX;
    }

    public final int getViewY() {
        return this.viewY;
    }

    public final int getViewWidth() {
        return this.viewWidth;
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }

    public final void setScrollX(final int val) {
        this.scrollX = val;
    }

    public final void setScrollY(final int val) {
        this.scrollY = val;
    }

    public final int getScrollX() {
        return this.scrollX;
    }

    public final int getScrollY() {
        return this.scrollY;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getTileSize() {
        return this.tileSize;
    }

    /**
     * Row-major index, or -1 for any cell outside the map; with width 20, (3,2) gives 20 * 2 + 3 =
     * 43.
     */
    public final int toIndex(final int x, final int y) {
        if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
            return this.width * y + x;
        } else {
            return -1;
        }
    }

    public final int getStageCount() {
        if (this.stages != null) {
            return this.stages.length / 11;
        } else {
            return 0;
        }
    }

    public final short[] getStages() {
        return this.stages;
    }

    public final int getTileFlagsAt(final int x, final int y) {
        return this.getTileFlags(this.toIndex(x, y));
    }

    /**
     * Indices outside the grid read as 1, which isWalkable treats as blocked, so off-map cells act
     * as solid for pathfinding and for any mask that includes bit 1.
     */
    public final int getTileFlags(final int tileIndex) {
        if (tileIndex >= 0 && tileIndex < this.width * this.height) {
            return this.tileFlags[tileIndex];
        } else {
            return 1;
        }
    }

    public final int getObjectCount() {
        if (this.objects != null) {
            return this.objects.length / 6;
        } else {
            return 0;
        }
    }

    public final short[] getObjects() {
        return this.objects;
    }

    public final int getPortalCount() {
        if (this.portals != null) {
            // Shifting by 2 divides by the four-short record size.
            return this.portals.length >> 2;
        } else {
            return 0;
        }
    }

    public final short[] getPortals() {
        return this.portals;
    }

    public final int getTriggerCount() {
        if (this.triggers != null) {
            return this.triggers.length / 7;
        } else {
            return 0;
        }
    }

    public final short[] getTriggers() {
        return this.triggers;
    }

    /**
     * Returns the number of points in the segment, each stored as two shorts; segments stays null
     * for a map without segments, so the index must name an existing one.
     */
    public final int getSegmentCount(final int segmentIdx) {
        return this.segments[segmentIdx].length >> 1;
    }

    /**
     * Point pointIdx starts at entry 2 * pointIdx, with its y right after it; point 3 reads
     * entries 6 and 7.
     */
    public final int getSegmentX(final int segmentIdx, final int pointIdx) {
        return this.segments[segmentIdx][pointIdx << 1];
    }

    public final int getSegmentY(final int segmentIdx, final int pointIdx) {
        return this.segments[segmentIdx][(pointIdx << 1) + 1];
    }

    public final void clearAvoid() {
        this.avoidCount = 0;
    }

    /**
     * Stores at most ten cells, and further calls are ignored until clearAvoid; avoidCells exists
     * only after loadMap has allocated the path buffers. The first cell added gets the small
     * penalty in findPath and every later one the large penalty.
     */
    public final void addAvoidCell(final int x, final int y) {
        if (this.avoidCount < 10) {
            final int slot = this.avoidCount << 1;
            this.avoidCells[slot] = x;
            this.avoidCells[slot + 1] = y;
            ++this.avoidCount;
        }
    }

    /**
     * Leaves the map empty: nothing is loaded and no path buffers exist, so width and height stay
     * zero.
     */
    public TileMap() {
        this.objects = null;
        this.tileSheet = null;
        this.loaded = false;
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    /**
     * Loads the map before storing the sheet; a null image leaves tileSheet null.
     */
    public TileMap(final int mapResourceId, final Image tilesetImage) {
        this.objects = null;
        this.tileSheet = null;
        this.loaded = false;
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.loadMap(mapResourceId);
        if (tilesetImage != null) {
            this.tileSheet = tilesetImage;
        }

    }

    /**
     * In buffered mode a change of size replaces the buffer with one of the new size and marks it
     * dirty, so the next render repaints it whole, while a move alone keeps the contents. This is
     * also where the buffer first appears when setBuffered ran while the viewport still had zero
     * size.
     */
    public final void setViewport(final int x, final int y, final int width, final int height) {
        if (this.buffered && (this.viewWidth != width || this.viewHeight != height)) {
            this.buffer = null;
            this.buffer = Image.createImage(width, height);
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferDirty = true;
        }

        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Either updates and blits the ring buffer, or, when unbuffered, draws tiles straight into g,
     * limited to the part of the clip that lies inside the viewport.
     */
    public final void render(final Graphics g) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int pixelX = this.scrollX >> 16;
        final int pixelY = this.scrollY >> 16;
        if (this.buffered) {
            final int deltaX = pixelX - this.lastScrollX;
            final int deltaY = pixelY - this.lastScrollY;
            // A repaint of the whole buffer is needed when it is dirty or the view moved more than
            // its own size on either axis, since then none of the buffered pixels can be reused.
            if (!this.bufferDirty && Math.abs(deltaX) <= this.viewWidth && Math.abs(deltaY) <= this.viewHeight) {
                // the buffer is a ring: only the strips uncovered by the scroll are redrawn
                int offsetX = this.bufferOffsetX + deltaX;
                // The horizontal pass uses the old lastScrollY and bufferOffsetY, and the vertical
                // pass after it uses the new pixelX and bufferOffsetX, so the corner where both
                // strips meet is painted by the second pass. Each strip is drawn in two pieces
                // split at bufferOffsetY, because buffer rows wrap there.
                if (deltaX > 0) {
                    final int stripX = pixelX + this.viewWidth - deltaX;
                    // With viewWidth 176, bufferOffsetX 170 and deltaX 10, offsetX becomes 180: 6
                    // new columns go to buffer x 170..175, 4 wrap to x 0..3, and the offset
                    // becomes 4.
                    if (offsetX > this.viewWidth) {
                        this.drawTileRegion(this.bufferGraphics, stripX, this.lastScrollY, this.bufferOffsetX, this.bufferOffsetY, this.viewWidth - this.bufferOffsetX, this.viewHeight - this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, stripX, this.lastScrollY + this.viewHeight - this.bufferOffsetY, this.bufferOffsetX, 0, this.viewWidth - this.bufferOffsetX, this.bufferOffsetY);
                        final int wrapX = stripX + (this.viewWidth - this.bufferOffsetX);
                        this.drawTileRegion(this.bufferGraphics, wrapX, this.lastScrollY, 0, this.bufferOffsetY, offsetX - this.viewWidth, this.viewHeight - this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, wrapX, this.lastScrollY + this.viewHeight - this.bufferOffsetY, 0, 0, offsetX - this.viewWidth, this.bufferOffsetY);
                        offsetX -= this.viewWidth;
                    } else {
                        this.drawTileRegion(this.bufferGraphics, stripX, this.lastScrollY, this.bufferOffsetX, this.bufferOffsetY, deltaX, this.viewHeight - this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, stripX, this.lastScrollY + this.viewHeight - this.bufferOffsetY, this.bufferOffsetX, 0, deltaX, this.bufferOffsetY);
                    }
                } else if (deltaX < 0) {
                    // Scrolling left, the new columns belong just before the old offset; with
                    // bufferOffsetX 3 and deltaX -5, offsetX is -2, so 3 columns go to buffer x
                    // 0..2, 2 go to the last two buffer columns, and the offset becomes viewWidth
                    // - 2.
                    if (offsetX < 0) {
                        final int stripX = this.lastScrollX - this.bufferOffsetX;
                        this.drawTileRegion(this.bufferGraphics, stripX, this.lastScrollY, 0, this.bufferOffsetY, this.bufferOffsetX, this.viewHeight - this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, stripX, this.lastScrollY + this.viewHeight - this.bufferOffsetY, 0, 0, this.bufferOffsetX, this.bufferOffsetY);
                        final int wrapX = stripX + offsetX;
                        this.drawTileRegion(this.bufferGraphics, wrapX, this.lastScrollY, this.viewWidth + offsetX, this.bufferOffsetY, -offsetX, this.viewHeight - this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, wrapX, this.lastScrollY + this.viewHeight - this.bufferOffsetY, this.viewWidth + offsetX, 0, -offsetX, this.bufferOffsetY);
                        offsetX = this.viewWidth + offsetX;
                    } else {
                        // Without a wrap the -deltaX new columns, starting at map pixel pixelX,
                        // land at buffer column offsetX.
                        this.drawTileRegion(this.bufferGraphics, pixelX, this.lastScrollY, offsetX, this.bufferOffsetY, -deltaX, this.viewHeight - this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, pixelX, this.lastScrollY + this.viewHeight - this.bufferOffsetY, offsetX, 0, -deltaX, this.bufferOffsetY);
                    }
                }

                this.bufferOffsetX = offsetX;
                int offsetY = this.bufferOffsetY + deltaY;
                // The vertical pass repeats the horizontal logic on rows, now splitting each strip
                // at the updated bufferOffsetX.
                if (deltaY > 0) {
                    final int stripY = pixelY + this.viewHeight - deltaY;
                    if (offsetY > this.viewHeight) {
                        this.drawTileRegion(this.bufferGraphics, pixelX, stripY, this.bufferOffsetX, this.bufferOffsetY, this.viewWidth - this.bufferOffsetX, this.viewHeight - this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, pixelX + this.viewWidth - this.bufferOffsetX, stripY, 0, this.bufferOffsetY, this.bufferOffsetX, this.viewHeight - this.bufferOffsetY);
                        final int wrapY = stripY + (this.viewHeight - this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, pixelX, wrapY, this.bufferOffsetX, 0, this.viewWidth - this.bufferOffsetX, offsetY - this.viewHeight);
                        this.drawTileRegion(this.bufferGraphics, pixelX + this.viewWidth - this.bufferOffsetX, wrapY, 0, 0, this.bufferOffsetX, offsetY - this.viewHeight);
                        offsetY -= this.viewHeight;
                    } else {
                        this.drawTileRegion(this.bufferGraphics, pixelX, stripY, this.bufferOffsetX, this.bufferOffsetY, this.viewWidth - this.bufferOffsetX, deltaY);
                        this.drawTileRegion(this.bufferGraphics, pixelX + this.viewWidth - this.bufferOffsetX, stripY, 0, this.bufferOffsetY, this.bufferOffsetX, deltaY);
                    }
                } else if (deltaY < 0) {
                    if (offsetY < 0) {
                        final int stripY = this.lastScrollY - this.bufferOffsetY;
                        this.drawTileRegion(this.bufferGraphics, pixelX, stripY, this.bufferOffsetX, 0, this.viewWidth - this.bufferOffsetX, this.bufferOffsetY);
                        this.drawTileRegion(this.bufferGraphics, pixelX + this.viewWidth - this.bufferOffsetX, stripY, 0, 0, this.bufferOffsetX, this.bufferOffsetY);
                        final int wrapY = stripY + offsetY;
                        this.drawTileRegion(this.bufferGraphics, pixelX, wrapY, this.bufferOffsetX, this.viewHeight + offsetY, this.viewWidth - this.bufferOffsetX, -offsetY);
                        this.drawTileRegion(this.bufferGraphics, pixelX + this.viewWidth - this.bufferOffsetX, wrapY, 0, this.viewHeight + offsetY, this.bufferOffsetX, -offsetY);
                        offsetY = this.viewHeight + offsetY;
                    } else {
                        this.drawTileRegion(this.bufferGraphics, pixelX, pixelY, this.bufferOffsetX, offsetY, this.viewWidth - this.bufferOffsetX, -deltaY);
                        this.drawTileRegion(this.bufferGraphics, pixelX + this.viewWidth - this.bufferOffsetX, pixelY, 0, offsetY, this.bufferOffsetX, -deltaY);
                    }
                }

                this.bufferOffsetY = offsetY;
                // The four quadrant blits rotate the buffer back, so the pixel at the offset
                // appears at the viewport's top-left. With offsets (4, 0), buffer columns 4 onward
                // go to viewX and columns 0..3 follow at viewX + viewWidth - 4; the bottom blits
                // have zero height. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                final int rightWidth = this.viewWidth - this.bufferOffsetX;
                final int bottomHeight = this.viewHeight - this.bufferOffsetY;
                this.bufferGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                g.drawRegion(this.buffer, this.bufferOffsetX, this.bufferOffsetY, rightWidth, bottomHeight, 0, this.viewX, this.viewY, 20);
                g.drawRegion(this.buffer, 0, this.bufferOffsetY, this.bufferOffsetX, bottomHeight, 0, this.viewX + rightWidth, this.viewY, 20);
                g.drawRegion(this.buffer, this.bufferOffsetX, 0, rightWidth, this.bufferOffsetY, 0, this.viewX, bottomHeight + this.viewY, 20);
                g.drawRegion(this.buffer, 0, 0, this.bufferOffsetX, this.bufferOffsetY, 0, this.viewX + rightWidth, bottomHeight + this.viewY, 20);
            } else {
                // A full repaint lines the buffer up with the view again, so both offsets return
                // to zero and a plain drawImage is enough.
                this.bufferDirty = false;
                this.drawTileRegion(this.bufferGraphics, pixelX, pixelY, 0, 0, this.viewWidth, this.viewHeight);
                this.bufferOffsetX = 0;
                this.bufferOffsetY = 0;
                g.drawImage(this.buffer, this.viewX, this.viewY, 20);
            }

            // Kept so the next call can measure how far the view moved.
            this.lastScrollX = pixelX;
            this.lastScrollY = pixelY;
        } else {
            // Clamps the clip rectangle to the viewport on the left, top, right and bottom edges
            // in turn.
            int drawX = clipX;
            int drawY = clipY;
            int drawWidth = clipWidth;
            int drawHeight = clipHeight;
            if (drawX < this.viewX) {
                drawX = this.viewX;
            }

            if (drawY < this.viewY) {
                drawY = this.viewY;
            }

            if (drawX + drawWidth > this.viewX + this.viewWidth) {
                drawWidth -= drawX + drawWidth - (this.viewX + this.viewWidth);
            }

            if (drawY + drawHeight > this.viewY + this.viewHeight) {
                drawHeight -= drawY + drawHeight - (this.viewY + this.viewHeight);
            }

            this.drawTileRegion(g, pixelX, pixelY, drawX, drawY, drawWidth, drawHeight);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reads the whole map in one pass, in fixed section order: a header, tile ids, flags, objects,
     * portals, stages, triggers, segments and areas. It returns false without reading when a map
     * is already loaded. Of the five header bytes only the second and third, the width and height
     * in cells, are kept.
     */
    private boolean loadMap(final int mapId) {
        System.gc();
        if (this.loaded) {
            return false;
        }

        final InputStream stream = GameContext.getInstance().getResources().openResource(mapId);
        System.gc();
        final DataInputStream in = new DataInputStream(stream);
        try {
            in.readUnsignedByte();
            final int mapWidth = in.readUnsignedByte();
            final int mapHeight = in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            this.tileSize = 16;
            this.width = mapWidth;
            this.height = mapHeight;
            System.gc();
            // Exactly width * height id bytes follow, then two bytes that are skipped, then the
            // same number of flag bytes.
            final byte[] ids = new byte[mapWidth * mapHeight];
            for (int i = 0; i < mapWidth * mapHeight; ++i) {
                ids[i] = in.readByte();
            }

            this.tileIds = ids;
            in.readUnsignedByte();
            in.readUnsignedByte();
            System.gc();
            final byte[] flags = new byte[mapWidth * mapHeight];
            for (int i = 0; i < mapWidth * mapHeight; ++i) {
                flags[i] = in.readByte();
            }

            this.tileFlags = flags;

            // A count byte, then six shorts per object, the first translated through the lookup
            // table.
            final int objectCount = in.readUnsignedByte();
            if (objectCount > 0) {
                final short[] values = new short[objectCount * 6];
                for (int i = 0; i < values.length; ++i) {
                    if (i % 6 == 0) {
                        final short code = in.readShort();
                        values[i] = LookupTables.objectTypes[code];
                    } else {
                        values[i] = in.readShort();
                    }
                }

                this.objects = values;
            }

            // The portal count is a signed byte, so a stored value above 127 reads as negative and
            // leaves portals unset.
            final byte portalCount = in.readByte();
            if (portalCount > 0) {
                final short[] values = new short[portalCount << 2];
                for (int i = 0; i < values.length; ++i) {
                    if (i % 4 == 0) {
                        values[i] = LookupTables.animationIds[in.readShort()];
                    } else {
                        values[i] = in.readShort();
                    }
                }

                this.portals = values;
            }

            // Each stage record fills entries 0 to 9 from the stream; entry 10 is never read and
            // stays zero.
            final int stageCount = in.readUnsignedByte();
            if (stageCount > 0) {
                System.gc();
                final short[] values = new short[stageCount * 11];
                for (int i = 0; i < values.length; ++i) {
                    // the first four entries are tile coordinates, converted to pixels
                    if (i % 11 < 2) {
                        // Shifting by 4 multiplies by the 16-pixel tile size: tile 3 gives pixel
                        // 48.
                        values[i] = (short) (in.readByte() << 4);
                    } else if (i % 11 < 4) {
                        // Adding 1 before the shift gives the pixel just past the tile: tile 3
                        // gives (3 + 1) * 16 = 64.
                        values[i] = (short) (in.readByte() + 1 << 4);
                    } else if (i % 11 < 10) {
                        values[i] = in.readShort();
                    }
                }

                this.stages = values;
            }

            // Six shorts are read per trigger: entry 4 is set to zero without reading, and entry 5
            // is translated through LookupTables.textIds.
            final int triggerCount = in.readUnsignedByte();
            if (triggerCount > 0) {
                final short[] values = new short[triggerCount * 7];
                for (int i = 0; i < values.length; ++i) {
                    if (i % 7 == 4) {
                        values[i] = 0;
                    } else if (i % 7 == 5) {
                        values[i] = LookupTables.textIds[in.readShort()];
                    } else {
                        values[i] = in.readShort();
                    }
                }

                this.triggers = values;
            }

            // Each segment is a point-count byte followed by that many x,y short pairs.
            final int segmentCount = in.readUnsignedByte();
            if (segmentCount > 0) {
                System.gc();
                this.segments = new short[segmentCount][];
                for (int i = 0; i < segmentCount; ++i) {
                    final int pointCount = in.readUnsignedByte();
                    System.gc();
                    final short[] points = new short[pointCount << 1];
                    for (int j = 0; j < pointCount << 1; ++j) {
                        points[j] = in.readShort();
                    }

                    this.segments[i] = points;
                }
            }

            // Each area is a track count followed by tracks. Each track holds a text code, total
            // ticks and two flag bytes, then counted lists of points (four shorts), frames (eight
            // shorts and a boolean), ranges (a byte, four shorts and an int) and events (a code
            // and a time). Codes go through the lookup tables before being stored.
            final int areaCount = in.readUnsignedByte();
            if (areaCount > 0) {
                this.areas = new Sequencer[areaCount];
                for (int i = 0; i < areaCount; ++i) {
                    this.areas[i] = new Sequencer();
                    this.areas[i].setTag(i);
                    final int trackCount = in.readUnsignedByte();
                    this.areas[i].resetSegments(trackCount);
                    for (int j = 0; j < trackCount; ++j) {
                        final Track track = new Track();
                        final short textCode = in.readShort();
                        track.setTextId(LookupTables.textIds[textCode]);
                        track.setTotalTicks(in.readShort());
                        track.setPlayerShown(in.readByte() > 0);
                        track.setWorldShown(in.readByte() > 0);

                        final int pointCount = in.readUnsignedByte();
                        track.initPoints(pointCount);
                        for (int k = 0; k < pointCount; ++k) {
                            track.addPoint(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                        }

                        final int frameCount = in.readUnsignedByte();
                        track.initFrames(frameCount);
                        for (int k = 0; k < frameCount; ++k) {
                            final short animCode = in.readShort();
                            final short startX = in.readShort();
                            final short startY = in.readShort();
                            final short endX = in.readShort();
                            final short endY = in.readShort();
                            final short startTime = in.readShort();
                            final short duration = in.readShort();
                            final short hold = in.readShort();
                            final int loop = in.readBoolean() ? 1 : 0;
                            track.addFrame(LookupTables.animationIds[animCode], startX, startY, endX, endY,
                                    startTime, duration, hold, loop);
                        }

                        final int rangeCount = in.readUnsignedByte();
                        track.initRanges(rangeCount);
                        for (int k = 0; k < rangeCount; ++k) {
                            track.addRange(in.readUnsignedByte(), in.readShort(), in.readShort(), in.readShort(),
                                    in.readShort(), in.readInt());
                        }

                        // The event count is a signed byte.
                        final byte eventCount = in.readByte();
                        track.initEvents(eventCount);
                        for (int k = 0; k < eventCount; ++k) {
                            final short eventCode = in.readShort();
                            final short eventTime = in.readShort();
                            track.addEvent(LookupTables.eventSounds[eventCode], eventTime);
                        }

                        this.areas[i].addSegment(track);
                    }
                }
            }

            // Closing the stream and allocating the path buffers happen only when every section
            // was read without an IOException.
            stream.close();
            this.allocatePathBuffers();
        } catch (final IOException e) {
            // a truncated map keeps whatever was read before the error
        }

        System.gc();
        // Set even after an IOException, so a partly read map still counts as loaded.
        this.loaded = true;
        return true;
    }

    public final Sequencer getArea(final int areaIndex) {
        return this.areas[areaIndex];
    }

    /**
     * Hands the coordinates to traceLine and reports true when it returns -1.
     */
    public final boolean isLineClear(final int startX, final int startY, final int endX, final int endY, final int blockedFlags) {
        return this.traceLine(startX, startY, endX, endY, 4) == -1;
    }

    /**
     * Coordinates are 16.16 fixed point; >> 19 turns them into half-tile units of 8 pixels, and
     * each step's position is halved again to pick its 16-pixel tile, e.g. pixel 40 gives unit 5
     * and tile 2. Returns the index of the first cell whose flags share a bit with flags. The end
     * cell itself is skipped and the start cell is tested last. A step off the map also ends the
     * walk, returning -1 as for a clear line.
     */
    public final int traceLine(final int startX, final int startY, final int endX, final int endY, final int flags) {
        final int fromX = startX >> 19;
        final int fromY = startY >> 19;
        int x = endX >> 19;
        int y = endY >> 19;
        int distY = fromY - y;
        int distX = fromX - x;
        final int stepY;
        if (distY < 0) {
            distY = -distY;
            stepY = -1;
        } else {
            stepY = 1;
        }

        final int stepX;
        if (distX < 0) {
            distX = -distX;
            stepX = -1;
        } else {
            stepX = 1;
        }

        // Bresenham walk from the end point back to the start point
        final int doubleDistY = distY << 1;
        final int doubleDistX = distX << 1;
        // The longer axis steps every iteration and the error term decides when the shorter one
        // steps too; it starts at 2 * minor - major and drops by 2 * major each time the minor
        // axis moves.
        if (doubleDistX > doubleDistY) {
            int error = doubleDistY - (doubleDistX >> 1);
            while (x != fromX) {
                if (error >= 0) {
                    y += stepY;
                    error -= doubleDistX;
                }

                x += stepX;
                error += doubleDistY;
                final int index = this.toIndex(x >> 1, y >> 1);
                if (index == -1 || (this.tileFlags[index] & flags) != 0) {
                    return index;
                }
            }
        } else {
            int error = doubleDistX - (doubleDistY >> 1);
            while (y != fromY) {
                if (error >= 0) {
                    x += stepX;
                    error -= doubleDistY;
                }

                y += stepY;
                error += doubleDistX;
                final int index = this.toIndex(x >> 1, y >> 1);
                if (index == -1 || (this.tileFlags[index] & flags) != 0) {
                    return index;
                }
            }
        }

        return -1;
    }

    /**
     * The per-axis checks reject far points before any square is computed; with radius 5, (3,4)
     * gives 25 <= 25 and passes, while (4,4) gives 32 and fails.
     */
    public static boolean isWithinRadius(final int originX, final int originY, final int targetX, final int targetY, final int radius) {
        final int dx = targetX - originX;
        final int dy = targetY - originY;
        if (Math.abs(dx) > radius) {
            return false;
        } else if (Math.abs(dy) > radius) {
            return false;
        } else {
            return dx * dx + dy * dy <= radius * radius;
        }
    }

    /**
     * Tests pixel positions around the box outline, clockwise from the top-left, every half tile
     * (8 pixels), including the right and bottom edges at origin + size. For a 20x10 box at (0,0)
     * the top samples x = 0, 8 and 16, the right edge samples y = 0 and 8 at x = 20, and so on.
     * Off-map samples read flag 1.
     */
    public final boolean touchesFlags(final int originX, final int originY, final int checkWidth, final int checkHeight, final int flags) {
        final int right = originX + checkWidth;
        final int bottom = originY + checkHeight;
        final int size = this.tileSize;
        final int step = size >> 1;

        for (int x = originX; x < right; x += step) {
            if ((this.getTileFlagsAt(x / size, originY / size) & flags) != 0) {
                return true;
            }
        }

        for (int y = originY; y < bottom; y += step) {
            if ((this.getTileFlagsAt(right / size, y / size) & flags) != 0) {
                return true;
            }
        }

        for (int x = right; x > originX; x -= step) {
            if ((this.getTileFlagsAt(x / size, bottom / size) & flags) != 0) {
                return true;
            }
        }

        for (int y = bottom; y > originY; y -= step) {
            if ((this.getTileFlagsAt(originX / size, y / size) & flags) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Coordinates are 16.16 fixed point and are walked in whole pixels; the box is tested at each
     * position plus the offsets. Returns true on the first blocked position, and false once the
     * walk reaches the start, whose own position is never tested. hitPoint is converted back with
     * << 16, dropping any fraction.
     */
    public final boolean castBox(final int[] hitPoint, final int startX, final int startY, final int endX, final int endY, final int offsetX, final int offsetY, final int boxWidth, final int boxHeight, final int flags) {
        final int fromX = startX >> 16;
        final int fromY = startY >> 16;
        int x = endX >> 16;
        int y = endY >> 16;
        int distY = fromY - y;
        int distX = fromX - x;
        final int stepY;
        if (distY < 0) {
            distY = -distY;
            stepY = -1;
        } else {
            stepY = 1;
        }

        final int stepX;
        if (distX < 0) {
            distX = -distX;
            stepX = -1;
        } else {
            stepX = 1;
        }

        // walks from the end point back to the start, keeping the last free position in hitPoint
        hitPoint[0] = x << 16;
        hitPoint[1] = y << 16;
        // A box already blocked at the end point returns true, with hitPoint on the end point
        // itself.
        if (this.touchesFlags(x + offsetX, y + offsetY, boxWidth, boxHeight, flags)) {
            return true;
        }

        final int doubleDistY = distY << 1;
        final int doubleDistX = distX << 1;
        if (doubleDistX > doubleDistY) {
            int error = doubleDistY - (doubleDistX >> 1);
            // When start and end share the major coordinate there is nothing to walk, and the
            // result is false.
            if (x == fromX) {
                return false;
            }

            if (error >= 0) {
                y += stepY;
                error -= doubleDistX;
            }

            // The first step is taken before the loop, so hitPoint always trails one tested
            // position behind and holds the last one found free.
            x += stepX;
            error += doubleDistY;
            while (x != fromX) {
                if (this.touchesFlags(x + offsetX, y + offsetY, boxWidth, boxHeight, flags)) {
                    return true;
                }

                hitPoint[0] = x << 16;
                hitPoint[1] = y << 16;
                if (error >= 0) {
                    y += stepY;
                    error -= doubleDistX;
                }

                x += stepX;
                error += doubleDistY;
            }
        } else {
            int error = doubleDistX - (doubleDistY >> 1);
            if (y == fromY) {
                return false;
            }

            if (error >= 0) {
                x += stepX;
                error -= doubleDistY;
            }

            y += stepY;
            error += doubleDistX;
            while (y != fromY) {
                if (this.touchesFlags(x + offsetX, y + offsetY, boxWidth, boxHeight, flags)) {
                    return true;
                }

                hitPoint[0] = x << 16;
                hitPoint[1] = y << 16;
                if (error >= 0) {
                    x += stepX;
                    error -= doubleDistY;
                }

                y += stepY;
                error += doubleDistX;
            }
        }

        return false;
    }

    /**
     * Returns 0 for +x, 2 for +y, 4 for -x and 6 for -y, with the odd values 1, 3, 5 and 7 for the
     * diagonals between them, or -1 when both points are equal. A diagonal is chosen only when
     * neither axis is more than twice the other.
     */
    public static int directionBetween(final int originX, final int originY, final int targetX, final int targetY) {
        final int dx = targetX - originX;
        final int dy = targetY - originY;
        if (dx == 0 && dy == 0) {
            return -1;
        }

        if (dy == 0) {
            return dx < 0 ? 4 : 0;
        } else if (dx == 0) {
            return dy < 0 ? 6 : 2;
        } else if (dx < 0 && dy < 0) {
            // For dx = -10, dy = -3, -6 > -10 gives 4; for dx = -3, dy = -10 the second test gives
            // 6; for dx = dy = -10 neither holds and the result is 5.
            if (dy * 2 > dx) {
                return 4;
            } else if (dx * 2 > dy) {
                return 6;
            } else {
                return 5;
            }
        } else if (dx > 0 && dy < 0) {
            if (-(dy * 2) < dx) {
                return 0;
            } else if (dx * 2 < -dy) {
                return 6;
            } else {
                return 7;
            }
        } else if (dx > 0 && dy > 0) {
            if (dy * 2 < dx) {
                return 0;
            } else if (dx * 2 < dy) {
                return 2;
            } else {
                return 1;
            }
        } else if (dx < 0 && dy > 0) {
            if (dy * 2 < -dx) {
                return 4;
            } else if (-(dx * 2) < dy) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return -1;
        }
    }

    /**
     * The break leaves only the inner loop, so neighbours are checked left, up, down, right and a
     * later match replaces an earlier one. With no match the target stays on the cell and
     * directionBetween returns -1.
     */
    public final int flaggedNeighbourDirection(final int cellX, final int cellY, final int flags) {
        int targetX = cellX;
        int targetY = cellY;

        for (int dx = -1; dx < 2; ++dx) {
            for (int dy = -1; dy < 2; ++dy) {
                // only the four orthogonal neighbours are checked
                if ((dx != 0 || dy != 0) && (dx == 0 || dy == 0)
                        && (this.getTileFlagsAt(cellX + dx, cellY + dy) & flags) != 0) {
                    targetX = cellX + dx;
                    targetY = cellY + dy;
                    break;
                }
            }
        }

        return directionBetween(cellX, cellY, targetX, targetY);
    }

    /**
     * Converts pixels to cells with >> 4, since tiles are 16 pixels.
     */
    public final int flaggedNeighbourDirectionOfPixel(final int pixelX, final int pixelY, final int flags) {
        return this.flaggedNeighbourDirection(pixelX >> 4, pixelY >> 4, 26);
    }

    /**
     * Splits both row-major indices into x and y; true for the same cell or any of its eight
     * neighbours, e.g. with width 20, cells 43 (3,2) and 64 (4,3).
     */
    public final boolean isNearby(final int cellA, final int cellB) {
        final int ax = cellA % this.width;
        final int ay = cellA / this.width;
        final int bx = cellB % this.width;
        final int by = cellB / this.width;
        final int dx = bx - ax;
        final int dy = by - ay;
        return dx > -2 && dx < 2 && dy > -2 && dy < 2;
    }

    /**
     * Draws the map area starting at pixel (scrollPixelX, scrollPixelY) into graphics at (drawX,
     * drawY). Each axis is split into a partial first tile, whole tiles and a partial last tile,
     * so each tile takes one drawRegion call cut to the exact size.
     */
    private void drawTileRegion(final Graphics graphics, final int scrollPixelX, final int scrollPixelY, final int drawX, final int drawY, final int drawWidth, final int drawHeight) {
        int fullColumns = 0;
        int lastColumnWidth = 0;
        int fullRows = 0;
        int lastRowHeight = 0;
        // Pixel offset inside the first tile; a first column exists only when the scroll is not
        // tile-aligned.
        final int tileOffsetX = scrollPixelX & 15;
        final int tileOffsetY = scrollPixelY & 15;
        int firstColumnWidth = 0;
        if (tileOffsetX > 0) {
            firstColumnWidth = 16 - tileOffsetX;
        }

        int firstRowHeight = 0;
        if (tileOffsetY > 0) {
            firstRowHeight = 16 - tileOffsetY;
        }

        // With scrollPixelX 37 and drawWidth 100, the offset is 5 and the first column 11 wide,
        // leaving 89 = 5 whole columns and a last column 9 wide (11 + 80 + 9 = 100).
        if (firstColumnWidth > drawWidth) {
            firstColumnWidth = drawWidth;
        } else {
            final int rest = drawWidth - firstColumnWidth;
            fullColumns = rest >> 4;
            lastColumnWidth = rest & 15;
        }

        if (firstRowHeight > drawHeight) {
            firstRowHeight = drawHeight;
        } else {
            final int rest = drawHeight - firstRowHeight;
            fullRows = rest >> 4;
            lastRowHeight = rest & 15;
        }

        // A negative index draws nothing for that cell while x still advances, and an index past
        // the last cell stops drawing.
        int rowStart = (scrollPixelY >> 4) * this.width + (scrollPixelX >> 4);
        int index = rowStart;
        int y = drawY;
        final int lastIndex = this.tileIds.length - 1;
        final byte[] tiles = this.tileIds;
        final Image sheet = this.tileSheet;
        int tile;
        // the tile sheet holds 8 tiles of 16x16 pixels per row
        if (firstRowHeight > 0) {
            int x = drawX;
            if (firstColumnWidth > 0) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }

                    // The sheet source is ((tile & 7) * 16, (tile >> 3) * 16), so tile 19 comes
                    // from (48, 32); the first column also starts tileOffsetX pixels into the
                    // tile.
                    tile = tiles[index++] & 255;
                    graphics.drawRegion(sheet, ((tile & 7) << 4) + tileOffsetX, (tile >> 3 << 4) + tileOffsetY, firstColumnWidth, firstRowHeight, 0, x, y, 20);
                }

                x += firstColumnWidth;
            }

            for (int column = 0; column < fullColumns; ++column) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }

                    tile = tiles[index++] & 255;
                    graphics.drawRegion(sheet, (tile & 7) << 4, (tile >> 3 << 4) + tileOffsetY, 16, firstRowHeight, 0, x, y, 20);
                }

                x += 16;
            }

            // The last column does not advance index, because the next row restarts from rowStart.
            if (lastColumnWidth > 0 && index >= 0) {
                if (index > lastIndex) {
                    return;
                }

                tile = tiles[index] & 255;
                graphics.drawRegion(sheet, (tile & 7) << 4, (tile >> 3 << 4) + tileOffsetY, lastColumnWidth, firstRowHeight, 0, x, y, 20);
            }

            y += firstRowHeight;
            // rowStart moves down one map row and index restarts from it.
            index = rowStart += this.width;
        }

        // Whole rows use the full 16-pixel tile height, with no vertical offset.
        for (int row = 0; row < fullRows; ++row) {
            int x = drawX;
            if (firstColumnWidth > 0) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }

                    tile = tiles[index++] & 255;
                    graphics.drawRegion(sheet, ((tile & 7) << 4) + tileOffsetX, tile >> 3 << 4, firstColumnWidth, 16, 0, x, y, 20);
                }

                x += firstColumnWidth;
            }

            for (int column = 0; column < fullColumns; ++column) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }

                    tile = tiles[index++] & 255;
                    graphics.drawRegion(sheet, (tile & 7) << 4, tile >> 3 << 4, 16, 16, 0, x, y, 20);
                }

                x += 16;
            }

            if (lastColumnWidth > 0 && index >= 0) {
                if (index > lastIndex) {
                    return;
                }

                tile = tiles[index] & 255;
                graphics.drawRegion(sheet, (tile & 7) << 4, tile >> 3 << 4, lastColumnWidth, 16, 0, x, y, 20);
            }

            y += 16;
            index = rowStart += this.width;
        }

        // The last partial row is drawn from the top of each tile, lastRowHeight pixels high.
        if (lastRowHeight > 0) {
            int x = drawX;
            if (firstColumnWidth > 0) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }

                    tile = tiles[index++] & 255;
                    graphics.drawRegion(sheet, ((tile & 7) << 4) + tileOffsetX, tile >> 3 << 4, firstColumnWidth, lastRowHeight, 0, x, y, 20);
                }

                x += firstColumnWidth;
            }

            for (int column = 0; column < fullColumns; ++column) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }

                    tile = tiles[index++] & 255;
                    graphics.drawRegion(sheet, (tile & 7) << 4, tile >> 3 << 4, 16, lastRowHeight, 0, x, y, 20);
                }

                x += 16;
            }

            if (lastColumnWidth > 0 && index >= 0) {
                if (index > lastIndex) {
                    return;
                }

                tile = tiles[index] & 255;
                graphics.drawRegion(sheet, (tile & 7) << 4, tile >> 3 << 4, lastColumnWidth, lastRowHeight, 0, x, y, 20);
            }
        }
    }

    /**
     * Only the first call has an effect: it creates the buffer, marks it dirty and records the
     * current pixel scroll.
     */
    public final void setBuffered(final boolean enabled) {
        if (!this.buffered) {
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                // The buffer is created here only if the viewport already has a size; otherwise
                // setViewport creates it once a size is set.
                this.buffer = Image.createImage(this.viewWidth, this.viewHeight);
                this.bufferGraphics = this.buffer.getGraphics();
            }

            this.bufferDirty = true;
            this.lastScrollX = this.scrollX >> 16;
            this.lastScrollY = this.scrollY >> 16;
            this.bufferOffsetX = 0;
            this.bufferOffsetY = 0;
            this.buffered = true;
        }

    }

    /**
     * A* search over cells, confined to a 16x16 window, from (startX, startY) to (endX, endY).
     * Orthogonal steps cost 10 and diagonal steps 15. Returns x,y pairs from the first step after
     * the start up to the goal, or an empty array when the goal was never given a parent. Requires
     * the buffers that loadMap allocates.
     */
    public final int[] findPath(final int startX, final int startY, final int endX, final int endY) {
        final int mapWidth = this.width;

        // Clears the state left by the previous call; the grids are reset whole because only the
        // window is indexed.
        for (int i = 0; i < this.closedCount; ++i) {
            this.closedList[i] = -1;
        }

        this.closedCount = 0;

        for (int i = 0; i < this.openCount; ++i) {
            this.openList[i] = -1;
        }

        this.openCount = 0;
        this.pathLength = 0;

        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 16; ++j) {
                this.parents[i][j] = -1;
                this.costs[i][j] = 0;
                this.totals[i][j] = 0;
                this.heuristics[i][j] = 0;
            }
        }

        this.pathStartX = startX;
        this.pathStartY = startY;
        this.pathEndX = endX;
        this.pathEndY = endY;
        // the search is limited to a 16x16 window centred between start and end
        this.pathOriginX = startX + endX - 16 >> 1;
        // Subtraction binds before the shift: start (10,4) and end (14,8) give (24 - 16) >> 1 = 4
        // and (12 - 16) >> 1 = -2, so the window covers x 4..19 and y -2..13.
        this.pathOriginY = startY + endY - 16 >> 1;
        this.pushOpen(this.pathStartX, this.pathStartY);

        boolean pathFound = false;
        // Each round scans the open list linearly for the lowest total; on a tie the earlier entry
        // is kept.
        while (!pathFound) {
            int currentIndex = -1;
            int bestTotal = 100000;
            for (int i = 0; i < this.openCount; ++i) {
                final int localX = this.openList[i] % mapWidth - this.pathOriginX;
                final int localY = this.openList[i] / mapWidth - this.pathOriginY;
                if (localX >= 0 && localY >= 0 && localX < 16 && localY < 16 && bestTotal > this.totals[localX][localY]) {
                    bestTotal = this.totals[localX][localY];
                    currentIndex = i;
                }
            }

            // Stops when the open list is empty or none of its cells lies in the window.
            if (currentIndex == -1) {
                break;
            }

            final int curX = this.openList[currentIndex] % mapWidth;
            final int curY = this.openList[currentIndex] / mapWidth;
            // The 3x3 loop also visits the current cell; it is still open, so it takes the
            // re-route branch, where moving to itself never costs less.
            for (int nextX = curX - 1; nextX <= curX + 1; ++nextX) {
                for (int nextY = curY - 1; nextY <= curY + 1; ++nextY) {
                    // a diagonal step may not cut past a blocked corner
                    boolean cornerBlocked;
                    // Neighbours outside the map leave cornerBlocked false and are rejected by the
                    // bounds test that follows.
                    if (nextX >= 0 && nextY >= 0 && nextX < mapWidth && nextY < this.height) {
                        final int dx = nextX - curX;
                        final int dy = nextY - curY;
                        cornerBlocked = dx != 0 && dy != 0
                                ? !(this.isWalkable(curX + dx, curY) && this.isWalkable(curX, curY + dy))
                                : false;
                    } else {
                        cornerBlocked = false;
                    }

                    if (cornerBlocked) {
                        continue;
                    }

                    boolean skip;
                    // A neighbour is usable only inside both the map and the window, walkable, and
                    // not yet closed; the closed check is a linear scan.
                    if (nextX >= 0 && nextY >= 0 && nextX < mapWidth && nextY < this.height && nextX >= this.pathOriginX
                            && nextY >= this.pathOriginY && nextX < 16 + this.pathOriginX && nextY < 16 + this.pathOriginY) {
                        if (this.isWalkable(nextX, nextY)) {
                            skip = false;
                            final int cell = nextX + nextY * mapWidth;
                            for (int i = 0; i < this.closedCount; ++i) {
                                if (cell == this.closedList[i]) {
                                    skip = true;
                                    break;
                                }
                            }
                        } else {
                            skip = true;
                        }
                    } else {
                        skip = true;
                    }

                    if (skip) {
                        continue;
                    }

                    if (this.pushOpen(nextX, nextY)) {
                        this.setParent(nextX, nextY, curX, curY);
                        this.updateCost(nextX, nextY);
                        // The estimate is the Manhattan distance times 10: from (11,5) to (14,8)
                        // it is 30 + 30 = 60.
                        int distX = this.pathEndX - nextX;
                        int distY = this.pathEndY - nextY;
                        int penalty = 0;
                        if (distX < 0) {
                            distX = -distX;
                        }

                        if (distY < 0) {
                            distY = -distY;
                        }

                        final int localX = nextX - this.pathOriginX;
                        final int localY = nextY - this.pathOriginY;
                        // Matching the first avoid cell adds 150, so a route may still pass
                        // through it; any later avoid cell adds 99999.
                        if (localX >= 0 && localY >= 0 && localX < 16 && localY < 16) {
                            if (this.isWalkable(nextX, nextY)) {
                                for (int i = 0; i < this.avoidCount; ++i) {
                                    final int slot = i << 1;
                                    if (nextX == this.avoidCells[slot] && nextY == this.avoidCells[slot + 1]) {
                                        penalty = i == 0 ? 150 : 99999;
                                        break;
                                    }
                                }
                            } else {
                                penalty = 99999;
                            }

                            this.heuristics[localX][localY] = distX * 10 + distY * 10 + penalty;
                        }

                        this.updateTotal(nextX, nextY);
                    } else {
                        // already open: take the new route if it is cheaper
                        final int localX = nextX - this.pathOriginX;
                        final int localY = nextY - this.pathOriginY;
                        final int curLocalX = curX - this.pathOriginX;
                        final int curLocalY = curY - this.pathOriginY;
                        boolean cheaper;
                        if (localX >= 0 && localY >= 0 && localX < 16 && localY < 16 && curLocalX >= 0 && curLocalY >= 0
                                && curLocalX < 16 && curLocalY < 16) {
                            // Re-parents when going through the current cell is cheaper: a current
                            // cost of 20 plus a diagonal 15 gives 35, which beats an old cost of
                            // 40.
                            final int oldCost = this.costs[localX][localY];
                            int newCost = this.costs[curLocalX][curLocalY];
                            if (curLocalX - localX != 0 && curLocalY - localY != 0) {
                                newCost += 15;
                            } else {
                                newCost += 10;
                            }

                            cheaper = newCost < oldCost;
                        } else {
                            cheaper = false;
                        }

                        if (cheaper) {
                            this.setParent(nextX, nextY, curX, curY);
                            this.updateCost(nextX, nextY);
                            this.updateTotal(nextX, nextY);
                        }
                    }
                }
            }

            // The current cell moves to the closed list and is removed from the open list by
            // shifting the rest down, which keeps the order that tie-breaking relies on.
            this.closedList[this.closedCount] = this.openList[currentIndex];
            ++this.closedCount;

            for (int i = currentIndex; i < this.openCount - 1; ++i) {
                this.openList[i] = this.openList[i + 1];
            }

            --this.openCount;
            // The goal counts as reached only once it is chosen as the cheapest open cell, not
            // when it is first opened.
            if (curX == this.pathEndX && curY == this.pathEndY) {
                pathFound = true;
            }
        }

        // follow the parent links back from the goal
        int prevX = -1;
        int prevY = -1;
        // The backtrack works in window coordinates. It ends at the start cell, on leaving the
        // window, on a cell that is its own parent, or at a cell with no parent.
        int curX = this.pathEndX - this.pathOriginX;
        int curY = this.pathEndY - this.pathOriginY;
        int parent;
        while (curX >= 0 && curY >= 0 && curX < 16 && curY < 16
                && (curX != this.pathStartX - this.pathOriginX || curY != this.pathStartY - this.pathOriginY)
                && (prevX != curX || prevY != curY) && (parent = this.parents[curX][curY]) != -1) {
            // Stored as a map cell index, so the goal comes first.
            this.pathNodes[this.pathLength] = curX + this.pathOriginX + (curY + this.pathOriginY) * mapWidth;
            ++this.pathLength;
            prevX = curX;
            prevY = curY;
            // Parents are stored as localX + localY * width, so % and / recover the local
            // coordinates as long as the map is at least 16 cells wide.
            curX = parent % mapWidth;
            curY = parent / mapWidth;
        }

        // Reverses pathNodes into x,y pairs; nodes [goal, mid] become [mid.x, mid.y, goal.x,
        // goal.y].
        final int[] result = new int[this.pathLength << 1];
        for (int i = 0; i < this.pathLength; ++i) {
            final int node = this.pathNodes[this.pathLength - i - 1];
            result[i << 1] = node % mapWidth;
            result[(i << 1) + 1] = node / mapWidth;
        }

        return result;
    }

    /**
     * Allocates only on the first call. avoidCells has 20 ints, ten pairs, matching the limit in
     * addAvoidCell.
     */
    private void allocatePathBuffers() {
        if (this.openList != null) {
            return;
        }

        this.openList = new int[256];
        this.openCount = 0;
        this.closedList = new int[256];
        this.closedCount = 0;
        this.parents = new int[16][];
        for (int i = 0; i < this.parents.length; ++i) {
            this.parents[i] = new int[16];
        }

        this.costs = new int[16][];
        for (int i = 0; i < this.costs.length; ++i) {
            this.costs[i] = new int[16];
        }

        this.totals = new int[16][];
        for (int i = 0; i < this.totals.length; ++i) {
            this.totals[i] = new int[16];
        }

        this.heuristics = new int[16][];
        for (int i = 0; i < this.heuristics.length; ++i) {
            this.heuristics[i] = new int[16];
        }

        this.pathNodes = new int[64];
        this.pathLength = 0;
        this.avoidCount = 0;
        this.avoidCells = new int[20];
    }

    /**
     * Adds the cell unless it is already open; false tells findPath to try the re-route branch
     * instead.
     */
    private boolean pushOpen(final int cellX, final int cellY) {
        final int cell = cellX + cellY * this.width;

        for (int i = 0; i < this.openCount; ++i) {
            if (this.openList[i] == cell) {
                return false;
            }
        }

        this.openList[this.openCount] = cell;
        ++this.openCount;
        return true;
    }

    /**
     * Stores the parent in window coordinates packed with the map width; a child outside the
     * window gets no link.
     */
    private void setParent(final int childX, final int childY, final int parentX, final int parentY) {
        final int localX = childX - this.pathOriginX;
        final int localY = childY - this.pathOriginY;
        if (localX >= 0 && localY >= 0 && localX < 16 && localY < 16) {
            this.parents[localX][localY] = parentX - this.pathOriginX + (parentY - this.pathOriginY) * this.width;
        }

    }

    /**
     * Path cost is the parent's cost plus 10 for an orthogonal step or 15 for a diagonal. An unset
     * parent of -1 gives -1 % width = -1, fails the range check and leaves the cost unchanged; the
     * start keeps the zero from the reset.
     */
    private void updateCost(final int x, final int y) {
        final int mapWidth = this.width;
        final int localX = x - this.pathOriginX;
        final int localY = y - this.pathOriginY;
        if (localX >= 0 && localY >= 0 && localX < 16 && localY < 16) {
            final int parentX = this.parents[localX][localY] % mapWidth;
            final int parentY = this.parents[localX][localY] / mapWidth;
            if (parentX >= 0 && parentY >= 0 && parentX < 16 && parentY < 16) {
                final int parentCost = this.costs[parentX][parentY];
                if (parentX - localX != 0 && parentY - localY != 0) {
                    this.costs[localX][localY] = parentCost + 15;
                } else {
                    this.costs[localX][localY] = parentCost + 10;
                }
            }
        }
    }

    /**
     * Total is the path cost so far plus the estimate, the value findPath picks the lowest of.
     */
    private void updateTotal(final int x, final int y) {
        final int localX = x - this.pathOriginX;
        final int localY = y - this.pathOriginY;
        if (localX >= 0 && localY >= 0 && localX < 16 && localY < 16) {
            this.totals[localX][localY] = this.heuristics[localX][localY] + this.costs[localX][localY];
        }

    }

    /**
     * A cell is walkable when bit 1 of its flags is clear; off-map cells read as 1 and are never
     * walkable.
     */
    private boolean isWalkable(final int cellX, final int cellY) {
        return (this.getTileFlagsAt(cellX, cellY) & 1) == 0;
    }
}
