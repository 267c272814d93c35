/*
 * Keeps up to nine rows in parallel arrays, each with an id, a type bit set and, for value rows, a
 * packed reset/maximum/current byte triple. Rows are appended in order with add or addPacked.
 * After that, next and previous move a wrap-around cursor past any row marked hidden, and
 * nextValue steps the value of the row under the cursor, wrapping back to its reset value.
 */
package unnamed;

public final class CircularList
{
    // text id of the list's title, -100 for none
    int titleId;
    /**
     * Index of the selected row, moved only by next and previous.
     */
    byte cursor;
    int[] ids;
    /**
     * Bit set per row: 1 plain, 2 carries a packed value, 8 hidden; markHidden ORs the 8 in, so
     * the other bits are kept.
     */
    byte[] types;
    // Packed bytes: reset value << 16 | maximum << 8 | current value
    int[] packed;
    // 1 for a row drawn from the left edge (a value row has its value on the line below), 0 for a centred one
    byte[] leftAligned;
    byte count = 0;

    public CircularList(final int titleId)
    {
        this.titleId = titleId;
        this.cursor = 0;
        this.ids = new int[9];
        this.types = new byte[9];
        this.packed = new int[9];
        this.leftAligned = new byte[9];
        this.count = 0;
    }

    /**
     * Flags the row added last, so at least one row must exist, as count - 1 is the index.
     */
    public final void alignLastLeft(final byte value)
    {
        this.leftAligned[this.count - 1] = 1;
    }

    /**
     * The arrays are sized nine, so a tenth add runs past their end.
     */
    public final void add(final int id)
    {
        this.ids[this.count] = id;
        this.types[this.count] = 1;
        ++this.count;
    }

    public final void addPacked(final int id, final byte reset, final byte max, final byte value)
    {
        this.ids[this.count] = id;
        this.types[this.count] = 2;
        this.packed[this.count] = ((reset & 0xFF) << 16 | (max & 0xFF) << 8 | (value & 0xFF));
        ++this.count;
    }

    /**
     * Replaces only the low current-value byte, keeping reset and maximum, and does so for every
     * row with that id, not just the first.
     */
    public final void setByteForId(final int id, final int value)
    {
        for (int i = 0; i < this.count; ++i)
        {
            if (this.ids[i] == id)
            {
                this.packed[i] = ((this.packed[i] & 0xFFFFFF00) | (value & 0xFF));
            }
        }
    }

    public final void markHidden(final int index)
    {
        this.types[index] = (byte)(this.types[index] | 8);
    }

    /**
     * Counts up to the maximum, then wraps to the reset value: with reset 1 and max 3 the value
     * goes 1, 2, 3, 1. Rows without bit 2 are left as they are.
     */
    public final void nextValue()
    {
        if ((this.types[this.cursor] & 2) != 0x0)
        {
            int value = this.packed[this.cursor] & 0xFF;
            final int reset = this.packed[this.cursor] >> 16 & 0xFF;
            final int max = this.packed[this.cursor] >> 8 & 0xFF;
            if (value < max)
            {
                ++value;
            }
            else
            {
                value = reset;
            }
            this.packed[this.cursor] = ((reset & 0xFF) << 16 | (max & 0xFF) << 8 | (value & 0xFF));
        }
    }

    /**
     * Steps back, wrapping from 0 to the last row, and keeps stepping over hidden rows; at least
     * one row must be visible or the loop never ends.
     */
    public final void previous()
    {
        --this.cursor;
        if (this.cursor < 0)
        {
            this.cursor = (byte)(this.count - 1);
        }
        // skip hidden entries
        while ((this.types[this.cursor] & 8) != 0x0)
        {
            --this.cursor;
            if (this.cursor < 0)
            {
                this.cursor = (byte)(this.count - 1);
            }
        }
    }

    /**
     * Mirror of previous: moving past the last row wraps to 0.
     */
    public final void next()
    {
        ++this.cursor;
        if (this.cursor > this.count - 1)
        {
            this.cursor = 0;
        }
        // skip hidden entries
        while ((this.types[this.cursor] & 8) != 0x0)
        {
            ++this.cursor;
            if (this.cursor > this.count - 1)
            {
                this.cursor = 0;
            }
        }
    }
}
