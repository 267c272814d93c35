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
    private static final int RESOURCE_SLOTS = 144;

    /* ---- palette ---- */
    private byte[] palette;

    /* ---- instruction data ---- */
    private short[] frameOffsets;   // 2 shorts per animId; the first is its first frame record
    private short[] frameRecords;   // 4 shorts per frame: [#instr, extra value, ipStart, opStart]
    private byte[]  opcodes;        // instruction stream (packed opcodes)
    private short[] operands;       // operand stream (packed parameters)
    private short[][] regions;      // 5 shorts per region: [imgIdx, x, y, w, h]

    /* ---- sprite slots ---- */
    private AnimationPlayer[] sprites;

    /* ---- image cache ---- */
    private Image[] images;
    private short[] refCounts;

    public ShapeSet() {
        int i;
        AnimationPlayer[] ss = new AnimationPlayer[16];
        Image[] is = new Image[RESOURCE_SLOTS];
        short[] rs = new short[RESOURCE_SLOTS];
        for (i = 0; i < 16; i++) {
            ss[i] = new AnimationPlayer(this);
        }
        for (i = 0; i < RESOURCE_SLOTS; i++) {
            is[i] = null;
            rs[i] = 0;
        }

        sprites = ss;
        images = is;
        refCounts = rs;
    }

    /**
     * Load palette resource into the internal palette buffer.
     */
    public final boolean loadPalette(ResourceManager resourceManager) {
        DataInputStream dataInputStream = new DataInputStream(resourceManager.openResource(1));
        byte[] dst = new byte[ResourceIndex.resourceSizes[1]];
        palette = dst;
        try {
            dataInputStream.read(dst);
            dataInputStream.close();
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    public final void applyColor(Graphics graphics, int index) {
        int offset = index * 3;
        byte[] colorData = this.palette;
        graphics.setColor(colorData[offset] & 0xFF, colorData[offset + 1] & 0xFF, colorData[offset + 2] & 0xFF);
    }

    /** Load region table from resource 4 (sheet blit rectangles). */
    public final boolean loadRegions(ResourceManager resourceManager) {
        try {
            short[][] rgn = new short[998][5];
            DataInputStream is = new DataInputStream(resourceManager.openResource(4));

            for (int i = 0; i < 998; i++) {
                short[] row = rgn[i];

                row[0] = (short) is.readUnsignedByte();
                row[1] = is.readShort();
                row[2] = is.readShort();
                row[3] = is.readShort();
                row[4] = is.readShort();
            }
            is.close();

            this.regions = rgn;
            return true;
        } catch (IOException e) {
            this.regions = null;
            return false;
        }
    }

    public final boolean loadData(ResourceManager resourceManager) {
        try {
            short[] shorts1 = new short[1374];
            short[] shorts2 = new short[11876];

            byte[] parameterSizes = new byte[10897];
            short[] shorts3 = new short[32048];
            DataInputStream dataInputStream = new DataInputStream(resourceManager.openResource(0));

            int n = 0;
            while (n < shorts1.length) {
                shorts1[n++] = dataInputStream.readShort();
            }

            n = 0;
            while (n < shorts2.length) {
                shorts2[n++] = dataInputStream.readShort();
            }

            n = 0;
            while (n < parameterSizes.length) {
                parameterSizes[n++] = dataInputStream.readByte();
            }

            n = 0;
            while (n < shorts3.length) {
                shorts3[n++] = dataInputStream.readShort();
            }
            dataInputStream.close();

            this.frameOffsets = shorts1;
            this.frameRecords = shorts2;
            this.opcodes = parameterSizes;
            this.operands = shorts3;
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    private static final int indexStep(byte b) {
        return (b == 10) ? 2 : ((b == 9) ? 3 : 1);
    }

    private static final int operandStep(byte b) {
        if (b == 0 || b == 11 || b == 9) return 3;

        return (b == 7) ? 2 : ((b == 10) ? 0 : 4);
    }

    /* ---------------------------------------------------------------- */
    /* Image cache                                                      */
    /* ---------------------------------------------------------------- */

    public final boolean acquireImage(ResourceManager resourceManager, int rsrcId) {
        int i = 0;

        for (i = 0; i < RESOURCE_SLOTS && rsrcId != Permutations.permutation[i]; i++) {}

        if (RESOURCE_SLOTS == i)
            return false;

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

        for (i = 0; i < RESOURCE_SLOTS && rsrcId != Permutations.permutation[i]; i++) {}

        if (RESOURCE_SLOTS == i)
            return false;

        if (refCounts[i] > 0) {
            int r = refCounts[i] - 1;

            if (0 == r)
                images[i] = null;

            refCounts[i] = (short) r;
        }

        return true;
    }

    /* ---------------------------------------------------------------- */
    /* Sprite slots                                                     */
    /* ---------------------------------------------------------------- */

    public final AnimationPlayer newSprite() {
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

        if (animId < 0)
            return;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        short[] records = this.frameRecords;
        int count = records[4 * (frame + this.frameOffsets[2 * animId])];
        int index = records[2 + 4 * frame + 4 * this.frameOffsets[2 * animId]] & 0xFFFF;
        int paramPos = records[3 + 4 * frame + 4 * this.frameOffsets[2 * animId]] & 0xFFFF;

        short[] operands = this.operands;
        short[][] regions = this.regions;
        Image[] images2 = this.images;
        byte[] instructions = this.opcodes;

        for (int n = 0; n != count; n++) {
            byte instruction = instructions[index];

            if (instruction == 0 || instruction == 11) {
                int region = operands[paramPos] & 0xFFFF;
                paramPos += 3;
                int x = anchorX + operands[paramPos - 2];
                int y = anchorY + operands[paramPos - 1];

                Image image = images2[regions[region][0] & 0xFFFF];

                if (null != image) {
                    int transform = (instruction == 0) ? 0 : 2;

                    int srcX = regions[region][1];
                    int srcY = regions[region][2];

                    int srcWidth = regions[region][3];
                    int srcHeight = regions[region][4];

                    graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, 20);
                }
                index++;
            } else {
                // markers (7) and opcode 2 draw nothing but still advance
                if (instruction != 2 && instruction != 7) {
                    int operandPos = paramPos;
                    int opIndex = index;
                    int originY = anchorY;
                    int originX = anchorX;

                    Graphics g = graphics;
                    Graphics g2 = graphics;
                    ShapeSet set = this;

                    byte[] instructions2 = this.opcodes;
                    short[] operands2 = set.operands;

                    switch (instructions2[opIndex]) {
                        case 1:
                            g2.clipRect(originX + operands2[operandPos], originY + operands2[operandPos + 1], operands2[operandPos + 2], operands2[operandPos + 3]);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            int x = originX + operands2[operandPos];
                            int y = originY + operands2[operandPos + 1];
                            int x2 = operands2[operandPos + 2];
                            int y2 = operands2[operandPos + 3];

                            switch (instructions2[opIndex]) {
                                case 3:
                                    g.drawRect(x, y, x2 - 1, y2 - 1);
                                    break;
                                case 4:
                                    g.fillRect(x, y, x2, y2);
                                    break;
                                case 5:
                                    g.drawArc(x, y, x2 - 1, y2 - 1, 0, 360);
                                    break;
                                case 6:
                                    g.fillArc(x, y, x2, y2, 0, 360);
                                    break;
                            }
                            break;
                        case 8:
                            g.drawLine(originX + operands2[operandPos], originY + operands2[operandPos + 1], originX + operands2[operandPos + 2], originY + operands2[operandPos + 3]);
                            break;
                        case 9:
                            if ((param = operands2[operandPos + 2]) != -1) {
                                offsetX = 0;
                                offsetY = 0;
                            }
                            break;
                        case 10:
                            set.applyColor(g, instructions2[opIndex + 1]);
                            break;
                    }

                    if (instruction == 1) {
                        clipped = true;
                    }
                }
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

    /** Returns the second index-table entry of an animation. */
    public final int getFrameHeight(int animId) {
        return this.frameOffsets[1 + 2 * animId];
    }

    /** Returns the second value of a frame record. */
    public final short getFrameOffset(int animId, int frame) {
        return this.frameRecords[1 + 4 * (frame + this.frameOffsets[2 * animId])];
    }

    /** Returns the X position (or left edge) of an instruction for bounds calculations. */
    private int minX(int index, int paramPos) {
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
                int a = this.operands[paramPos];
                int b = this.operands[paramPos + 2];

                if (a < b) {
                    return a;
                }
                return b;
            case 10:
            default:
                return 0;
        }
    }

    /** Returns the Y position (or top edge) of an instruction for bounds calculations. */
    private int minY(int index, int paramPos) {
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
                int a = this.operands[paramPos + 1];
                int b = this.operands[paramPos + 3];

                if (a < b) {
                    return a;
                }
                return b;
            case 10:
            default:
                return 0;
        }
    }

    public final int getBoundsMinX(int animId, int frame) {
        int s = 99999999;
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
                    int m = minX(index, paramPos);

                    if (m < s)
                        s = m;
                    break;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        return s;
    }

    public final int getBoundsMinY(int animId, int frame) {
        int s = 99999999;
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
                    int m = minY(index, paramPos);

                    if (m < s)
                        s = m;
                    break;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        return s;
    }

    public final int getWidth(int animId, int frame) {
        int s = 99999999;
        int smax = -99999999;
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
                    int m = minX(index, paramPos);
                    int m2 = m + boundsW(index, paramPos);

                    if (m < s)
                        s = m;
                    if (m2 > smax)
                        smax = m2;
                    break;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        return (short) (smax - s);
    }

    /** Returns the width contribution of an instruction for bounds calculations. */
    private int boundsW(int index, int paramPos) {
        switch (this.opcodes[index]) {
            case 9:
                return 0;
            case 0:
            case 11:
                int r = this.operands[paramPos] & 0xFFFF;
                return this.regions[r][3];
            case 8:
                int m = this.operands[paramPos + 2] - this.operands[paramPos];
                return (m >= 0) ? m : -m;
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
        int s = 99999999;
        int smax = -99999999;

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
                    int m = minY(index, paramPos);
                    int m2 = m + boundsH(index, paramPos);

                    if (m < s)
                        s = m;
                    if (m2 > smax)
                        smax = m2;
                    break;
            }

            index += indexStep(instruction);
            paramPos += operandStep(instruction);
        }

        return (short) (smax - s);
    }

    /** Returns the height contribution of an instruction for bounds calculations. */
    private int boundsH(int index, int paramPos) {
        switch (this.opcodes[index]) {
            case 9:
                return 0;
            case 0:
            case 11:
                int r = this.operands[paramPos] & 0xFFFF;
                return this.regions[r][4];
            case 8:
                int m = this.operands[paramPos + 3] - this.operands[paramPos + 1];
                return (m >= 0) ? m : -m;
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
        AnimationPlayer[] p = this.sprites;
        int i = 0;
        AnimationPlayer p2;

        while ((p2 = p[i++]).isPlaying()) {
            if (p2.getAnimId() == animId) {
                return true;
            }

            if (i >= p.length)
                break;
        }

        if (p2.isPlaying()) {
            return false;
        }

        p2.setAnimation(animId, true, true);
        p2.setReversed(false);

        return true;
    }

    public final void resetAll(int newAnimId) {
        AnimationPlayer[] p = this.sprites;
        int i = p.length;

        do {
            p[--i].update(newAnimId);
        } while (0 != i);
    }

    public final boolean draw(Graphics g, int animId, int x, int y) {
        AnimationPlayer[] p = this.sprites;
        int i = p.length;
        AnimationPlayer p2;

        do {
            if ((p2 = p[--i]).getAnimId() == animId) {
                drawFrame(g, animId, p2.getFrame(), x, y);
                return true;
            }
        } while (0 != i);

        return false;
    }

    public final void drawSpriteAt(Graphics g, AnimationPlayer p, int x, int y) {
        drawFrame(g, p.getAnimId(), p.getFrame(), x, y);
    }

    public final void deactivate(int animId) {
        AnimationPlayer[] p = this.sprites;
        int i = p.length;
        AnimationPlayer p2;

        do {
            if ((p2 = p[--i]).getAnimId() == animId) {
                p2.stop(false);
            }
        } while (0 != i);
    }

    public final void deactivateAll() {
        AnimationPlayer[] p = this.sprites;
        int i = p.length;

        do {
            p[--i].stop(false);
        } while (0 != i);
    }
}
