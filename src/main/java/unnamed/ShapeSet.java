/*
 * Loads a sprite atlas from three resources and interprets per-frame instruction streams to draw
 * frames and measure their bounds and marker points. loadData fills the offset, record, opcode and
 * operand arrays, loadRegions fills the rectangle table, and loadPalette fills the colours; images
 * enter a reference-counted cache through acquireImage. Each frame query finds its frame record
 * through frameOffsets. It then walks the opcodes and operands in step, advancing by indexStep and
 * operandStep. The loads must have succeeded before drawing or measuring, since those arrays are
 * indexed directly. A fixed pool of 16 AnimationPlayer slots, each bound to this set, is started,
 * updated, drawn and stopped by animation id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Container for the complete sprite atlas: palette, image mappings,
 * region table, and frame/instruction data.
 */
public final class ShapeSet {
    /**
     * Size of the image cache and reference count arrays, and the number of
     * Permutations.permutation entries searched when mapping a resource id to a cache slot.
     */
    private static final int RESOURCE_SLOTS = 144;

    /* ---- palette ---- */
    private byte[] palette;

    /* ---- instruction data ---- */
    private short[] frameOffsets;   // 2 shorts per animId; the first is its first frame record
    /**
     * The ipStart and opStart entries are masked with 0xFFFF when read, so they are treated as
     * unsigned positions into opcodes and operands.
     */
    private short[] frameRecords;   // 4 shorts per frame: [#instr, duration ms, ipStart, opStart]
    private byte[]  opcodes;        // instruction stream (packed opcodes)
    private short[] operands;       // operand stream (packed parameters)
    /**
     * The imgIdx column is a cache slot index into images, meaning the position of a resource id
     * in Permutations.permutation, not the resource id itself.
     */
    private short[][] regions;      // 5 shorts per region: [imgIdx, x, y, w, h]

    /* ---- sprite slots ---- */
    private AnimationPlayer[] sprites;

    /* ---- image cache ---- */
    private Image[] images;
    /**
     * Parallel to images: how many acquireImage calls on each slot are not yet matched by
     * releaseImage; the slot's image is held only while this is above zero.
     */
    private short[] refCounts;

    /**
     * Creates the 16 animation player slots, each bound to this set, and an empty image cache; the
     * arrays are filled before being stored in the fields.
     */
    public ShapeSet() {
        int i;
        AnimationPlayer[] newSprites = new AnimationPlayer[16];
        Image[] newImages = new Image[RESOURCE_SLOTS];
        short[] newRefCounts = new short[RESOURCE_SLOTS];
        for (i = 0; i < 16; i++) {
            newSprites[i] = new AnimationPlayer(this);
        }
        for (i = 0; i < RESOURCE_SLOTS; i++) {
            newImages[i] = null;
            newRefCounts[i] = 0;
        }

        sprites = newSprites;
        images = newImages;
        refCounts = newRefCounts;
    }

    /**
     * Load palette resource into the internal palette buffer.
     */
    public final boolean loadPalette(ResourceManager resourceManager) {
        // Resource 1 is read as raw bytes, three per colour index, with its length taken from
        // ResourceIndex.resourceSizes[1]; any exception while reading gives false.
        DataInputStream dataInputStream = new DataInputStream(resourceManager.openResource(1));
        byte[] dst = new byte[ResourceIndex.resourceSizes[1]];
        // The buffer is stored before reading, so palette is replaced even when the read then
        // fails.
        palette = dst;
        try {
            dataInputStream.read(dst);
            dataInputStream.close();
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Each colour uses three consecutive palette bytes in red, green, blue order, masked to
     * 0..255; colour index 5 reads bytes 15, 16 and 17. loadPalette must have run first.
     */
    public final void applyColor(Graphics graphics, int colorIndex) {
        int offset = colorIndex * 3;
        byte[] colorData = this.palette;
        graphics.setColor(colorData[offset] & 0xFF, colorData[offset + 1] & 0xFF, colorData[offset + 2] & 0xFF);
    }

    /** Load region table from resource 4 (sheet blit rectangles). */
    public final boolean loadRegions(ResourceManager resourceManager) {
        try {
            // Resource 4 holds 998 fixed-size rows of nine bytes each: an unsigned byte image
            // slot, then four big-endian shorts for x, y, width and height, 8982 bytes in all.
            short[][] table = new short[998][5];
            DataInputStream in = new DataInputStream(resourceManager.openResource(4));

            for (int i = 0; i < 998; i++) {
                short[] row = table[i];

                row[0] = (short) in.readUnsignedByte();
                row[1] = in.readShort();
                row[2] = in.readShort();
                row[3] = in.readShort();
                row[4] = in.readShort();
            }
            in.close();

            this.regions = table;
            return true;
        } catch (IOException e) {
            // Only IOException is caught; on it the table is dropped rather than kept partly
            // filled, and false is returned.
            this.regions = null;
            return false;
        }
    }

    public final boolean loadData(ResourceManager resourceManager) {
        try {
            // Resource 0 is read as four back-to-back fixed-size blocks: 1374 shorts of animation
            // entries (687 animations at two shorts), 11876 shorts of frame records (2969 frames
            // at four shorts), 10897 opcode bytes and 32048 operand shorts, 101493 bytes in total.
            short[] offsetData = new short[1374];
            short[] recordData = new short[11876];

            byte[] opcodeData = new byte[10897];
            short[] operandData = new short[32048];
            DataInputStream dataInputStream = new DataInputStream(resourceManager.openResource(0));

            int n = 0;
            while (n < offsetData.length) {
                offsetData[n++] = dataInputStream.readShort();
            }

            n = 0;
            while (n < recordData.length) {
                recordData[n++] = dataInputStream.readShort();
            }

            n = 0;
            while (n < opcodeData.length) {
                opcodeData[n++] = dataInputStream.readByte();
            }

            n = 0;
            while (n < operandData.length) {
                operandData[n++] = dataInputStream.readShort();
            }
            dataInputStream.close();

            // The fields are assigned only after every block has been read, so a failure partway
            // leaves the previously loaded arrays in place.
            this.frameOffsets = offsetData;
            this.frameRecords = recordData;
            this.opcodes = opcodeData;
            this.operands = operandData;
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Number of opcode bytes an instruction occupies: opcode 10 carries a colour index byte after
     * it, opcode 9 has two extra bytes, and all others are just the opcode.
     */
    private static final int indexStep(byte opcode) {
        return (opcode == 10) ? 2 : ((opcode == 9) ? 3 : 1);
    }

    /**
     * Number of operand shorts an instruction consumes: 3 for bitmaps (0, 11) and opcode 9, 2 for
     * markers (7), none for colour changes (10), 4 for the rest. These steps must agree with the
     * readers in drawFrame and the bounds helpers, or every later instruction of the frame is
     * decoded from the wrong position.
     */
    private static final int operandStep(byte opcode) {
        if (opcode == 0 || opcode == 11 || opcode == 9) return 3;

        return (opcode == 7) ? 2 : ((opcode == 10) ? 0 : 4);
    }

    /* ---------------------------------------------------------------- */
    /* Image cache                                                      */
    /* ---------------------------------------------------------------- */

    public final boolean acquireImage(ResourceManager resourceManager, int rsrcId) {
        int i = 0;

        // Linear search for the slot whose permutation entry equals rsrcId; i ends at
        // RESOURCE_SLOTS when the id is not listed.
        for (i = 0; i < RESOURCE_SLOTS && rsrcId != Permutations.permutation[i]; i++) {}

        if (RESOURCE_SLOTS == i)
            return false;

        // The image is loaded only on the first acquisition; later calls just raise the count. If
        // loading yields null the count stays at zero, so the next call tries again.
        if (0 == this.refCounts[i]) {
            images[i] = ResourceManager.loadImage(rsrcId);

            if (null == images[i]) {
                return false;
            }
        }

        refCounts[i]++;
        return true;
    }

    public final boolean releaseImage(int rsrcId) {
        int i = 0;

        // Same slot lookup as acquireImage, so an id maps to the same cache slot in both.
        for (i = 0; i < RESOURCE_SLOTS && rsrcId != Permutations.permutation[i]; i++) {}

        if (RESOURCE_SLOTS == i)
            return false;

        // Releasing a slot whose count is already zero changes nothing but still returns true;
        // false means only that the id is not in the table.
        if (refCounts[i] > 0) {
            int count = refCounts[i] - 1;

            // When the last reference goes, the image is dropped, and drawFrame then skips regions
            // on that slot.
            if (0 == count)
                images[i] = null;

            refCounts[i] = (short) count;
        }

        return true;
    }

    /* ---------------------------------------------------------------- */
    /* Sprite slots                                                     */
    /* ---------------------------------------------------------------- */

    public final AnimationPlayer newSprite() {
        // The returned player is bound to this set but is not placed in the 16 managed slots, so
        // updateAll, draw and deactivate never see it; draw it with drawSpriteAt.
        return new AnimationPlayer(this);
    }

    /* ---------------------------------------------------------------- */
    /* Frame interpreter / renderer                                     */
    /* ---------------------------------------------------------------- */

    public final void drawFrame(Graphics graphics, int animId, int frame, int anchorX, int anchorY) {
        int param = 0;
        int offsetX = 0;
        boolean clipped = false;
        int offsetY;

        // A negative animation id draws nothing.
        if (animId < 0)
            return;

        // The current clip is saved because opcode 1 narrows it with clipRect, which only
        // intersects; it is restored at the end only if a clip instruction ran.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        short[] records = this.frameRecords;
        // The frame record sits at 4 * (first record of animId + frame). For example, with
        // frameOffsets[6] = 10, animation 3 frame 2 uses record 12, so count, duration, opcode
        // start and operand start are records[48..51].
        int count = records[4 * (frame + this.frameOffsets[2 * animId])];
        int index = records[2 + 4 * frame + 4 * this.frameOffsets[2 * animId]] & 0xFFFF;
        int paramPos = records[3 + 4 * frame + 4 * this.frameOffsets[2 * animId]] & 0xFFFF;

        short[] operands = this.operands;
        short[][] regions = this.regions;
        Image[] cachedImages = this.images;
        byte[] instructions = this.opcodes;

        // Instructions run in stream order, so a colour change or clip affects only later
        // instructions of this frame, and the last colour set stays on the Graphics after return.
        for (int n = 0; n != count; n++) {
            byte instruction = instructions[index];

            if (instruction == 0 || instruction == 11) {
                // Bitmap operands are an unsigned region index, then x and y offsets from the
                // anchor.
                int region = operands[paramPos] & 0xFFFF;
                paramPos += 3;
                int x = anchorX + operands[paramPos - 2];
                int y = anchorY + operands[paramPos - 1];

                // A region whose cache slot has no image is skipped silently, but its operands are
                // still consumed.
                Image image = cachedImages[regions[region][0] & 0xFFFF];

                if (null != image) {
                    // Opcode 11 uses transform 2, the MIDP Sprite TRANS_MIRROR constant; anchor 20
                    // is TOP | LEFT, so (x, y) is the drawn region's top-left corner.
                    int transform = (instruction == 0) ? 0 : 2;

                    int srcX = regions[region][1];
                    int srcY = regions[region][2];

                    int srcWidth = regions[region][3];
                    int srcHeight = regions[region][4];

                    graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, 20);
                }
                // This branch advances by hand: one opcode byte, plus the three operands already
                // added above.
                index++;
            } else {
                // markers (7) and opcode 2 draw nothing but still advance
                if (instruction != 2 && instruction != 7) {
                    switch (instructions[index]) {
                        case 1:
                            // Clip operands are x and y relative to the anchor, then width and
                            // height.
                            graphics.clipRect(anchorX + operands[paramPos], anchorY + operands[paramPos + 1], operands[paramPos + 2], operands[paramPos + 3]);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            int x = anchorX + operands[paramPos];
                            int y = anchorY + operands[paramPos + 1];
                            int width = operands[paramPos + 2];
                            int height = operands[paramPos + 3];

                            switch (instructions[index]) {
                                case 3:
                                    // Outlines are given width - 1 and height - 1 because drawRect
                                    // and drawArc cover one extra pixel on each axis, so an
                                    // outline and a fill with the same operands cover the same
                                    // area.
                                    graphics.drawRect(x, y, width - 1, height - 1);
                                    break;
                                case 4:
                                    graphics.fillRect(x, y, width, height);
                                    break;
                                case 5:
                                    graphics.drawArc(x, y, width - 1, height - 1, 0, 360);
                                    break;
                                case 6:
                                    graphics.fillArc(x, y, width, height, 0, 360);
                                    break;
                            }
                            break;
                        case 8:
                            graphics.drawLine(anchorX + operands[paramPos], anchorY + operands[paramPos + 1], anchorX + operands[paramPos + 2], anchorY + operands[paramPos + 3]);
                            break;
                        case 9:
                            if ((param = operands[paramPos + 2]) != -1) {
                                offsetX = 0;
                                offsetY = 0;
                            }
                            break;
                        case 10:
                            applyColor(graphics, instructions[index + 1]);
                            break;
                    }

                    // Records that the clip was narrowed so the saved clip is restored after the
                    // loop.
                    if (instruction == 1) {
                        clipped = true;
                    }
                }
                // Opcodes 2 and 7 also reach this point, so their operands are stepped over even
                // though nothing is drawn.
                index += indexStep(instruction);
                paramPos += operandStep(instruction);
            }
        }

        if (clipped) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /* ---------------------------------------------------------------- */
    /* Animation metadata queries                                       */
    /* ---------------------------------------------------------------- */

    /** Returns the number of frames of an animation. */
    public final int getFrameCount(int animId) {
        // Read from the second short of the animation's pair; frame arguments to the other queries
        // are expected in 0 to this count - 1.
        return this.frameOffsets[1 + 2 * animId];
    }

    /** Returns how long a frame is shown, in ms. */
    public final short getFrameDuration(int animId, int frame) {
        // Second short of the frame record; in the drawFrame example this is records[49].
        return this.frameRecords[1 + 4 * (frame + this.frameOffsets[2 * animId])];
    }

    /** Returns the X position (or left edge) of an instruction for bounds calculations. */
    private int minX(int index, int paramPos) {
        // Left edge by operand layout. Bitmaps keep x after the region index, and shape and marker
        // opcodes start with x. A line takes the smaller endpoint x, so endpoints 5 and -3 give
        // -3. Colour changes give 0.
        switch (this.opcodes[index]) {
            case 0:
            case 11:
                return this.operands[paramPos + 1];
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                return this.operands[paramPos];
            case 8:
                int startX = this.operands[paramPos];
                int endX = this.operands[paramPos + 2];

                if (startX < endX) {
                    return startX;
                }
                return endX;
            case 10:
            default:
                return 0;
        }
    }

    /** Returns the Y position (or top edge) of an instruction for bounds calculations. */
    private int minY(int index, int paramPos) {
        // Follows minX one operand further on: bitmaps read y at paramPos + 2, shapes and markers
        // at paramPos + 1, and lines take the smaller endpoint y.
        switch (this.opcodes[index]) {
            case 0:
            case 11:
                return this.operands[paramPos + 2];
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                return this.operands[paramPos + 1];
            case 8:
                int startY = this.operands[paramPos + 1];
                int endY = this.operands[paramPos + 3];

                if (startY < endY) {
                    return startY;
                }
                return endY;
            case 10:
            default:
                return 0;
        }
    }

    public final int getBoundsMinX(int animId, int frame) {
        // Stays at 99999999 and is returned as is when the frame has no instructions other than
        // colour changes.
        int left = 99999999;
        int paramPos = 0;
        int index = 0;

        int count = this.frameRecords[4 * (frame + this.frameOffsets[2 * animId])];
        index = 2 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        index = this.frameRecords[index] & 0xFFFF;
        paramPos = 3 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        paramPos = this.frameRecords[paramPos] & 0xFFFF;

        // Every instruction except a colour change counts, including clips, markers and opcode 2,
        // which draw nothing; results are offsets from the draw anchor.
        for (int i = 0; i < count; i++) {
            byte instruction = this.opcodes[index];

            switch (instruction) {
                case 10:
                    break;
                default:
                    int x = minX(index, paramPos);

                    if (x < left)
                        left = x;
                    break;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        return left;
    }

    public final int getBoundsMinY(int animId, int frame) {
        // Same walk as getBoundsMinX using minY; the result is an offset from anchorY, or 99999999
        // for a frame holding only colour changes.
        int top = 99999999;
        int paramPos = 0;
        int index = 0;

        int count = this.frameRecords[4 * (frame + this.frameOffsets[2 * animId])];
        index = 2 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        index = this.frameRecords[index] & 0xFFFF;
        paramPos = 3 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        paramPos = this.frameRecords[paramPos] & 0xFFFF;

        for (int i = 0; i < count; i++) {
            byte instruction = this.opcodes[index];

            switch (instruction) {
                case 10:
                    break;
                default:
                    int y = minY(index, paramPos);

                    if (y < top)
                        top = y;
                    break;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        return top;
    }

    public final int getWidth(int animId, int frame) {
        // Spans from the smallest left edge to the largest left + width. A region at x = -10 of
        // width 20 and a rectangle at x = 4 of width 30 give left -10, right 34, width 44.
        int left = 99999999;
        int right = -99999999;
        int paramPos = 0;
        int index = 0;

        int count = this.frameRecords[4 * (frame + this.frameOffsets[2 * animId])];
        index = 2 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        index = this.frameRecords[index] & 0xFFFF;
        paramPos = 3 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        paramPos = this.frameRecords[paramPos] & 0xFFFF;

        for (int i = 0; i < count; i++) {
            byte instruction = this.opcodes[index];

            switch (instruction) {
                case 10:
                    break;
                default:
                    int x = minX(index, paramPos);
                    int xEnd = x + boundsW(index, paramPos);

                    if (x < left)
                        left = x;
                    if (xEnd > right)
                        right = xEnd;
                    break;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        // The difference is cast to short, so only its low 16 bits are kept.
        return (short) (right - left);
    }

    /** Returns the width contribution of an instruction for bounds calculations. */
    private int boundsW(int index, int paramPos) {
        // Bitmaps use the region's width, and lines use the absolute x distance, so endpoints 5
        // and -3 give 8. Clip, opcode 2 and rectangle or arc shapes use the third operand.
        // Markers, opcode 9 and the rest give 0, so they widen the box only by their position.
        switch (this.opcodes[index]) {
            case 9:
                return 0;
            case 0:
            case 11:
                int region = this.operands[paramPos] & 0xFFFF;
                return this.regions[region][3];
            case 8:
                int dx = this.operands[paramPos + 2] - this.operands[paramPos];
                return (dx >= 0) ? dx : -dx;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return this.operands[paramPos + 2];
            default:
                return 0;
        }
    }

    public final int getHeight(int animId, int frame) {
        int paramPos = 0;
        int index = 0;
        // Same walk as getWidth, using top edges from minY and heights from boundsH; the
        // difference is also cut to 16 bits.
        int top = 99999999;
        int bottom = -99999999;

        int count = this.frameRecords[4 * (frame + this.frameOffsets[2 * animId])];
        index = 2 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        index = this.frameRecords[index] & 0xFFFF;
        paramPos = 3 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        paramPos = this.frameRecords[paramPos] & 0xFFFF;

        for (int i = 0; i < count; i++) {
            byte instruction = this.opcodes[index];

            switch (instruction) {
                case 10:
                    break;
                default:
                    int y = minY(index, paramPos);
                    int yEnd = y + boundsH(index, paramPos);

                    if (y < top)
                        top = y;
                    if (yEnd > bottom)
                        bottom = yEnd;
                    break;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        return (short) (bottom - top);
    }

    /** Returns the height contribution of an instruction for bounds calculations. */
    private int boundsH(int index, int paramPos) {
        // Heights per opcode mirror boundsW one operand further on: region height, absolute y
        // distance of a line, the fourth operand for clip, opcode 2 and shapes, else 0.
        switch (this.opcodes[index]) {
            case 9:
                return 0;
            case 0:
            case 11:
                int region = this.operands[paramPos] & 0xFFFF;
                return this.regions[region][4];
            case 8:
                int dy = this.operands[paramPos + 3] - this.operands[paramPos + 1];
                return (dy >= 0) ? dy : -dy;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return this.operands[paramPos + 3];
            default:
                return 0;
        }
    }

    public final int countMarkers(int animId, int frame) {
        int index = 0;

        // Counting markers needs no operands, so only the opcode stream is walked and operand
        // positions are never tracked.
        int count = this.frameRecords[4 * (frame + this.frameOffsets[2 * animId])];
        index = 2 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        index = this.frameRecords[index] & 0xFFFF;

        int n = 0;

        for (int i = 0; i < count; i++) {
            byte instruction = this.opcodes[index];

            if (instruction == 7) {
                n++;
            }

            index += indexStep(instruction);
        }

        return n;
    }

    public final int getMarkerX(int animId, int frame, int markerIdx) {
        short[] records = this.frameRecords;
        byte[] instructions = this.opcodes;

        int paramPos = 0;
        int index = 0;

        // Markers are numbered from 0 in stream order; each marker's operands are x then y
        // relative to the anchor.
        int count = records[4 * (frame + this.frameOffsets[2 * animId])];
        index = 2 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        index = records[index] & 0xFFFF;
        paramPos = 3 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        paramPos = records[paramPos] & 0xFFFF;

        int n = 0;

        for (int i = 0; i < count; i++) {
            byte instruction = instructions[index];

            if (instruction == 7) {
                if (n == markerIdx) {
                    return minX(index, paramPos);
                }

                n++;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        // Returns 0 when markerIdx is not below countMarkers, which cannot be told apart from a
        // marker at x = 0.
        return 0;
    }

    public final int getMarkerY(int animId, int frame, int markerIdx) {
        short[] records = this.frameRecords;
        byte[] instructions = this.opcodes;

        int paramPos = 0;
        int index = 0;

        int count = records[4 * (frame + this.frameOffsets[2 * animId])];
        index = 2 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        index = records[index] & 0xFFFF;
        paramPos = 3 + 4 * frame + 4 * this.frameOffsets[2 * animId];
        // Same walk as getMarkerX, reading the marker's y through minY; 0 when no marker has that
        // number.
        paramPos = records[paramPos] & 0xFFFF;

        int n = 0;

        for (int i = 0; i < count; i++) {
            byte instruction = instructions[index];

            if (instruction == 7) {
                if (n == markerIdx) {
                    return minY(index, paramPos);
                }

                n++;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        return 0;
    }

    /* ---------------------------------------------------------------- */
    /* Sprite slot lifecycle                                            */
    /* ---------------------------------------------------------------- */

    public final boolean spawnSprite(int animId, boolean noLoop, boolean ignoreDuplicate) {
        AnimationPlayer[] slots = this.sprites;
        int i = 0;
        AnimationPlayer sprite;

        // Scans slots from index 0. A playing slot already on animId makes the call succeed
        // without restarting it. The loop stops at the first idle slot, or after the last slot.
        while ((sprite = slots[i++]).isPlaying()) {
            if (sprite.getAnimId() == animId) {
                return true;
            }

            if (i >= slots.length)
                break;
        }

        // Still playing here means all 16 slots are busy with other animations, so nothing is
        // started.
        if (sprite.isPlaying()) {
            return false;
        }

        // The first idle slot starts animId, playing forwards.
        sprite.setAnimation(animId, true, true);
        sprite.setReversed(false);

        return true;
    }

    public final void updateAll(int delta) {
        AnimationPlayer[] slots = this.sprites;
        int i = slots.length;

        // Advances every slot, playing or not, from last to first; the do-while needs a non-empty
        // pool, which the constructor's 16 slots provide.
        do {
            slots[--i].update(delta);
        } while (0 != i);
    }

    public final boolean draw(Graphics g, int animId, int x, int y) {
        AnimationPlayer[] slots = this.sprites;
        int i = slots.length;
        AnimationPlayer sprite;

        do {
            // Matches by animation id alone, without checking isPlaying, and draws only the
            // highest-indexed matching slot at its current frame; false when no slot holds that
            // id.
            if ((sprite = slots[--i]).getAnimId() == animId) {
                drawFrame(g, animId, sprite.getFrame(), x, y);
                return true;
            }
        } while (0 != i);

        return false;
    }

    public final void drawSpriteAt(Graphics g, AnimationPlayer sprite, int x, int y) {
        // Works for any player, including ones from newSprite that sit outside the slot pool.
        drawFrame(g, sprite.getAnimId(), sprite.getFrame(), x, y);
    }

    public final void deactivate(int animId) {
        AnimationPlayer[] slots = this.sprites;
        int i = slots.length;
        AnimationPlayer sprite;

        // Stops every slot holding animId, not just the first match.
        do {
            if ((sprite = slots[--i]).getAnimId() == animId) {
                sprite.stop(false);
            }
        } while (0 != i);
    }

    public final void deactivateAll() {
        AnimationPlayer[] slots = this.sprites;
        int i = slots.length;

        // Stops each of the 16 slots, from last to first.
        do {
            slots[--i].stop(false);
        } while (0 != i);
    }
}
