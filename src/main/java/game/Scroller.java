package game;

/**
 * Pair of bounded counters: a position capped by {@link #maxPosition}
 * and an extent capped by {@link #maxExtent}, with save/restore support.
 */
public final class Scroller {

    public boolean looping;

    public short total;

    /** Current value. */
    private short position;

    /** Remainder kept outside the position. */
    private short extent;

    /** Saved position. */
    private short savedPosition;

    /** Saved extent. */
    private short savedExtent;

    public short origin;

    public short cursor;

    /** Upper bound of the position. */
    public short maxPosition;

    /** Upper bound of the extent. */
    public short maxExtent;

    public short stepSize;

    public short limit;

    public short pageStart;

    public short pageEnd;

    public short anchor;

    /** When set, {@link #advance()} refills the position without using the extent. */
    public boolean wrapped;

    public short visibleEnd;

    /** Weapon: aim time and width of the aim cone (1/128 of pi); -1 for none. */
    public short range;

    /** Weapon: damage of a hit, less {@link #stepSize} per distance step. */
    public short power;

    /** Weapon: -1 for a straight shot, else the shots spread. */
    public short target;

    /** Weapon: hits every target in the aim cone. */
    public boolean flag;

    /** Returns the position. */
    final int getPosition() { return position; }

    /** Returns the extent. */
    final int getExtent() { return extent; }

    /** Returns the extent divided by the maximum position. */
    final int getPageCount() { return extent / maxPosition; }

    /** Returns position + extent. */
    final int getEnd() { return position + extent; }

    /** Saves position and extent. */
    public final void saveState() {
        savedPosition = position;
        savedExtent = extent;
    }

    /** Restores the saved state, raising the maximum position if needed. */
    public final void restoreState() {
        position = savedPosition;
        extent = savedExtent;
        if (maxPosition < position) {
            maxPosition = position;
        }
    }

    /** Sets both the position and its maximum. */
    final void setBase(int base) {
        position = maxPosition = (short) base;
    }

    /** Returns whether position or extent is non-zero. */
    final boolean hasRange() {
        return position != 0 || extent != 0;
    }

    /** Sets position and extent to their maximums. */
    public final void resetToLimit() {
        position = maxPosition;
        extent = maxExtent;
    }

    Scroller() {
    }

    /** Splits a value into a capped position and a capped extent; -1 sets both to -1. */
    final void seek(int value) {
        if (value == -1) {
            position = -1;
            extent = -1;
            return;
        }
        position = (short) (value > maxPosition ? maxPosition : value);
        extent = (short) (value - position);
        if (extent > maxExtent) {
            extent = maxExtent;
        }
    }

    /** Decrements the position; returns -1 if it is already zero or less. */
    final int stepBack() {
        if (position <= 0) {
            return -1;
        }
        return --position;
    }

    /** Moves as much of the extent into the position as fits. */
    final void advance() {
        if (wrapped) {
            position = maxPosition;
            return;
        }
        int remaining = maxPosition - position;
        if (extent > remaining) {
            position = maxPosition;
            extent -= remaining;
        } else {
            position += extent;
            extent = 0;
        }
    }
}
