/*
 * Holds up to two TileMap layers, each built from a map id and a tileset, and paints them in slot
 * order. Slots fill from 0 and are only emptied all at once by clear, so the filled slots are
 * always 0 to count - 1, which paintAll and getMap rely on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteTable {
    private TileMap[] slots;
    private int count;

    public SpriteTable() {
        this.slots = new TileMap[2];
        for (int i = 0; i < 2; ++i) {
            this.slots[i] = null;
        }
        this.count = 0;
    }

    /**
     * Returns the slot used, or -1 when both slots are taken.
     */
    public final int addMap(final int mapId, final Image tileset) {
        int slot = -1;
        for (int i = 0; i < 2; ++i) {
            if (this.slots[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0 && slot < 2) {
            this.slots[slot] = new TileMap(mapId, tileset);
            ++this.count;
            return slot;
        }
        return -1;
    }

    public final void paintAll(final Graphics graphics) {
        for (int i = 0; i < this.count; ++i) {
            if (i >= 0 && i < this.count) {
                this.slots[i].render(graphics);
            }
        }
    }

    public final TileMap getMap(final int index) {
        if (index < 0 || index >= this.count) {
            return null;
        }
        return this.slots[index];
    }

    public final void clear() {
        if (this.slots.length > 0) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i] != null) {
                    this.slots[i] = null;
                }
            }
        }
        // Asks the VM to collect the dropped maps before the count is reset.
        System.gc();
        this.count = 0;
    }
}
