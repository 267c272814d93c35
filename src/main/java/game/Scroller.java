package game;

/**
 * A weapon slot: its ammunition, a clip capped by {@link #clipSize} and a
 * reserve capped by {@link #maxReserve}, with save/restore support, and the
 * weapon's figures (GameContext.WEAPONS).
 */
public final class Scroller {

    public boolean looping;

    /** 2 if the weapon is picked up and dropped when empty, else 0. */
    public short dropMode;

    /** Rounds in the clip. */
    private short clipAmmo;

    /** Rounds in reserve, outside the clip. */
    private short reserveAmmo;

    /** Saved clip rounds. */
    private short savedClipAmmo;

    /** Saved reserve rounds. */
    private short savedReserveAmmo;

    /** Weapon type, the slot's index (0 rifle ... 5 airdrop). */
    public short type;

    /** Time a reload takes, in ms. */
    public short reloadTime;

    /** Rounds a full clip holds. */
    public short clipSize;

    /** Upper bound of the reserve. */
    public short maxReserve;

    public short damageFalloff;

    public short limit;

    public short pageStart;

    /** Time between two shots, in ms. */
    public short shotDelay;

    /** -1 for one shot a press, 0 for fire while the key is held. */
    public short fireMode;

    /** When set, {@link #reload()} refills the clip without using the reserve. */
    public boolean unlimitedAmmo;

    public short visibleEnd;

    /** Weapon: aim time and width of the aim cone (1/128 of pi); -1 for none. */
    public short range;

    /** Weapon: damage of a hit, less {@link #damageFalloff} per distance step. */
    public short power;

    /** Weapon: -1 for a straight shot, else the shots spread. */
    public short spread;

    /** Weapon: hits every target in the aim cone. */
    public boolean hitsWholeCone;

    /** Returns the rounds in the clip. */
    final int getClipAmmo() { return clipAmmo; }

    /** Returns the rounds in reserve. */
    final int getReserveAmmo() { return reserveAmmo; }

    /** Returns the full clips in reserve. */
    final int getReserveClips() { return reserveAmmo / clipSize; }

    /** Returns clip + reserve. */
    final int getTotalAmmo() { return clipAmmo + reserveAmmo; }

    /** Saves clip and reserve. */
    public final void saveState() {
        savedClipAmmo = clipAmmo;
        savedReserveAmmo = reserveAmmo;
    }

    /** Restores the saved state, raising the clip size if needed. */
    public final void restoreState() {
        clipAmmo = savedClipAmmo;
        reserveAmmo = savedReserveAmmo;
        // This keeps clipAmmo no greater than clipSize, so reload's remaining count is never
        // negative.
        if (clipSize < clipAmmo) {
            clipSize = clipAmmo;
        }
    }

    /** Sets both the clip and the clip size. */
    final void setFullClip(int size) {
        // The size is narrowed to short.
        clipAmmo = clipSize = (short) size;
    }

    /** Returns whether clip or reserve is non-zero. */
    final boolean hasAmmo() {
        // A count of -1 from setAmmo(-1) is non-zero, so it also counts as having ammo.
        return clipAmmo != 0 || reserveAmmo != 0;
    }

    /** Fills clip and reserve. */
    public final void refill() {
        clipAmmo = clipSize;
        reserveAmmo = maxReserve;
    }

    Scroller() {
    }

    /** Splits a round count into a capped clip and a capped reserve; -1 sets both to -1. */
    final void setAmmo(int ammo) {
        if (ammo == -1) {
            clipAmmo = -1;
            reserveAmmo = -1;
            return;
        }
        // Rounds beyond both caps are dropped. With clipSize 8 and maxReserve 40, an ammo of 50
        // gives clip 8 and reserve 40. An ammo of 5 gives clip 5 and reserve 0.
        clipAmmo = (short) (ammo > clipSize ? clipSize : ammo);
        reserveAmmo = (short) (ammo - clipAmmo);
        if (reserveAmmo > maxReserve) {
            reserveAmmo = maxReserve;
        }
    }

    /** Takes a round from the clip; returns -1 if the clip is at zero or less. */
    final int useRound() {
        // This also returns -1 for a clip of -1. On success it returns the rounds left, so 0 means
        // the last round was fired.
        if (clipAmmo <= 0) {
            return -1;
        }
        return --clipAmmo;
    }

    /** Moves as much of the reserve into the clip as fits. */
    final void reload() {
        if (unlimitedAmmo) {
            clipAmmo = clipSize;
            return;
        }
        // With clipSize 8, clip 3 and reserve 10: clip 8, reserve 5. With a reserve of 4 instead:
        // clip 7, reserve 0.
        int remaining = clipSize - clipAmmo;
        if (reserveAmmo > remaining) {
            clipAmmo = clipSize;
            reserveAmmo -= remaining;
        } else {
            clipAmmo += reserveAmmo;
            reserveAmmo = 0;
        }
    }
}
