/*
 * Describes one timed segment of a sequence as flat int arrays. A path of points gives an
 * interpolated x and y, and frames each start an animation at a given time and glide between two
 * positions. Ranges give a level envelope over time, and events give sounds at set times. The init
 * methods size each array and fill it with -1, the add methods append records up to that size, and
 * the queries take a time counted from the segment start. Trigger and fired flags are set during
 * play and cleared by resetTriggers, so a Track can be replayed.
 */
package unnamed;

public final class Track {
    // Per frame: animation, loop flag, start x, start y, end x, end y, start time, duration, hold, triggered flag
    private int[] frameData;
    // Per point: x, y, duration, hold
    private int[] pointData;
    private int pointCount = 0;
    private int frameCount = 0;
    // Per range: peak level, start, ramp up, hold, ramp down, disabled flag
    private int[] rangeData;
    private int rangeCount = 0;
    // Per event: sound, time, fired flag
    private int[] eventData;
    private int eventCount = 0;
    /**
     * Set by the caller before the track is queried: a point x or y of -2 resolves to the default
     * value, and -1 to the fallback.
     */
    int defaultX = -1;
    int defaultY = -1;
    int fallbackX = -1;
    int fallbackY = -1;
    private boolean playerShown;
    private boolean worldShown;
    private int textId;
    private int totalTicks;

    public final boolean isTriggered(final int index) {
        // Flags start at -1 and become 1 when triggerFrame fires, so > 0 means triggered.
        return this.frameData[index * 10 + 9] > 0;
    }

    public final void resetTriggers() {
        for (int i = 0; i < this.frameCount; ++i) {
            this.frameData[i * 10 + 9] = -1;
        }
        for (int i = 0; i < this.eventCount; ++i) {
            this.eventData[i * 3 + 2] = -1;
        }
    }

    /**
     * Each init discards earlier records and fixes the capacity, with every slot starting at -1.
     */
    public final void initPoints(final int count) {
        this.pointCount = 0;
        this.pointData = new int[count << 2];
        for (int i = 0; i < this.pointData.length; ++i) {
            this.pointData[i] = -1;
        }
    }

    public final void initFrames(final int count) {
        this.frameCount = 0;
        this.frameData = new int[count * 10];
        for (int i = 0; i < this.frameData.length; ++i) {
            this.frameData[i] = -1;
        }
    }

    public final void initRanges(final int count) {
        this.rangeCount = 0;
        this.rangeData = new int[count * 6];
        for (int i = 0; i < this.rangeData.length; ++i) {
            this.rangeData[i] = -1;
        }
    }

    public final void initEvents(final int count) {
        this.eventCount = 0;
        this.eventData = new int[count * 3];
        for (int i = 0; i < this.eventData.length; ++i) {
            this.eventData[i] = -1;
        }
    }

    public final void addPoint(final int x, final int y, final int duration, final int hold) {
        // Records past the capacity given to initPoints are silently dropped.
        if (this.pointCount < this.pointData.length / 4) {
            this.pointData[this.pointCount << 2] = x;
            this.pointData[(this.pointCount << 2) + 1] = y;
            this.pointData[(this.pointCount << 2) + 2] = duration;
            this.pointData[(this.pointCount << 2) + 3] = hold;
            ++this.pointCount;
        }
    }

    /**
     * The argument order differs from the record layout: loop is stored in slot 1 and the
     * triggered flag in slot 9.
     */
    public final void addFrame(final int animation, final int startX, final int startY, final int endX, final int endY, final int startTime, final int duration, final int hold, final int loop) {
        if (this.frameCount < this.frameData.length / 10) {
            this.frameData[this.frameCount * 10] = animation;
            this.frameData[this.frameCount * 10 + 1] = loop;
            this.frameData[this.frameCount * 10 + 2] = startX;
            this.frameData[this.frameCount * 10 + 3] = startY;
            this.frameData[this.frameCount * 10 + 4] = endX;
            this.frameData[this.frameCount * 10 + 5] = endY;
            this.frameData[this.frameCount * 10 + 6] = startTime;
            this.frameData[this.frameCount * 10 + 7] = duration;
            this.frameData[this.frameCount * 10 + 8] = hold;
            this.frameData[this.frameCount * 10 + 9] = -1;
            ++this.frameCount;
        }
    }

    public final void addRange(final int peak, final int start, final int rampUp, final int hold, final int rampDown, final int disabled) {
        if (this.rangeCount < this.rangeData.length / 6) {
            this.rangeData[this.rangeCount * 6] = peak;
            this.rangeData[this.rangeCount * 6 + 1] = start;
            this.rangeData[this.rangeCount * 6 + 2] = rampUp;
            this.rangeData[this.rangeCount * 6 + 3] = hold;
            this.rangeData[this.rangeCount * 6 + 4] = rampDown;
            this.rangeData[this.rangeCount * 6 + 5] = disabled;
            ++this.rangeCount;
        }
    }

    public final void addEvent(final int sound, final int time) {
        if (this.eventCount < this.eventData.length / 3) {
            this.eventData[this.eventCount * 3] = sound;
            this.eventData[this.eventCount * 3 + 1] = time;
            this.eventData[this.eventCount * 3 + 2] = -1;
            ++this.eventCount;
        }
    }

    public final void setTextId(final int textId) {
        this.textId = textId;
    }

    public final void setTotalTicks(final int totalTicks) {
        this.totalTicks = totalTicks;
    }

    public final void setPlayerShown(final boolean playerShown) {
        this.playerShown = playerShown;
    }

    public final void setWorldShown(final boolean worldShown) {
        this.worldShown = worldShown;
    }

    public final int getTextId() {
        return this.textId;
    }

    public final int getTotalTicks() {
        return this.totalTicks;
    }

    public final boolean isPlayerShown() {
        return this.playerShown;
    }

    public final boolean isWorldShown() {
        return this.worldShown;
    }

    // the player walks (1) through the segments that show him, else stands (0)
    public final int getAction() {
        return this.playerShown ? 1 : 0;
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    public final int interpolateX(final int time) {
        int i = 0;
        int end = 0;
        int start = 0;
        int current;
        // At least one point is needed, as point 0 is read first.
        int previous = current = this.pointData[0];
        // Walks the points, summing duration + hold into end, and stops at the first point whose
        // window end reaches time. current is that point's resolved x, and previous the x of the
        // point before it.
        while (i < this.pointCount) {
            final int duration = this.pointData[(i << 2) + 2];
            final int hold = this.pointData[(i << 2) + 3];
            start = end;
            end += duration + hold;
            previous = current;
            // -1 takes the fallback position, -2 the default one
            if ((current = this.pointData[i << 2]) == -1) {
                current = this.fallbackX;
            }
            else if (current == -2) {
                current = this.defaultX;
            }
            if (time <= end) {
                break;
            }
            ++i;
        }
        // Point 0 moves in from the default position only when it has a duration; with duration 0
        // it starts in place.
        if (i == 0 && this.pointData[2] > 0) {
            previous = this.defaultX;
        }
        // Past the last window i equals pointCount, so it is pulled back to the last point, whose
        // blend is then 1.0.
        if (i >= this.pointCount) {
            i = this.pointCount - 1;
        }
        // The blend runs over duration only, so during the hold it is 1.0 and the position rests
        // on the point. For example, points x 0 (10 ticks) and x 100 (20 ticks, hold 5) at time 20
        // give start 10, blend 0.5 and x 50. A zero duration never divides, as fraction returns
        // 1.0 first. Coordinates and times are shifted left by 16, so they must stay below 32768.
        final int blend = FixedMath.fraction(start << 16, start + this.pointData[(i << 2) + 2] << 16, time << 16);
        return ((FixedMath.mul(previous << 16, 65536 - blend) + FixedMath.mul(current << 16, blend)) >> 16);
    }

    /**
     * Same walk as interpolateX on the y column, with durations read from the same point records.
     */
    public final int interpolateY(final int time) {
        int i = 0;
        int end = 0;
        int start = 0;
        int current;
        int previous = current = this.pointData[1];
        while (i < this.pointCount) {
            final int duration = this.pointData[(i << 2) + 2];
            final int hold = this.pointData[(i << 2) + 3];
            start = end;
            end += duration + hold;
            previous = current;
            // -1 takes the fallback position, -2 the default one
            if ((current = this.pointData[(i << 2) + 1]) == -1) {
                current = this.fallbackY;
            }
            else if (current == -2) {
                current = this.defaultY;
            }
            if (time <= end) {
                break;
            }
            ++i;
        }
        if (i == 0 && this.pointData[2] > 0) {
            previous = this.defaultY;
        }
        if (i >= this.pointCount) {
            i = this.pointCount - 1;
        }
        final int blend = FixedMath.fraction(start << 16, start + this.pointData[(i << 2) + 2] << 16, time << 16);
        return ((FixedMath.mul(previous << 16, 65536 - blend) + FixedMath.mul(current << 16, blend)) >> 16);
    }

    public final boolean triggerFrame(final AnimationPlayer sprite, final int index, final int time) {
        if (index >= 0 && index < this.frameCount) {
            final int base = index * 10;
            // Fires only once startTime is reached, passing the animation and whether the loop
            // field is positive, then marks the frame triggered.
            if (this.frameData[base + 6] <= time) {
                sprite.setAnimation(this.frameData[base], true, this.frameData[base + 1] > 0);
                this.frameData[base + 9] = 1;
                return true;
            }
        }
        return false;
    }

    public final boolean isFrameVisible(final int index, final int time) {
        if (this.isTriggered(index)) {
            final int base = index * 10;
            final int startTime = this.frameData[base + 6];
            final int duration = this.frameData[base + 7];
            final int hold = this.frameData[base + 8];
            final int elapsed = time - startTime;
            // A triggered frame shows until its duration plus hold have passed since its start, or
            // to the end of the segment when it would end at or beyond totalTicks. With start 10,
            // duration 20 and hold 5 in a 100-tick track, it is visible through time 45.
            return startTime + duration + hold >= this.totalTicks || elapsed <= duration + hold;
        }
        return false;
    }

    public final int frameXAt(final int index, final int time) {
        if (index >= 0 && index < this.frameCount) {
            final int base = index * 10;
            final int startX = this.frameData[base + 2];
            final int endX = this.frameData[base + 4];
            final int startTime = this.frameData[base + 6];
            final int endTime = startTime + this.frameData[base + 7];
            // Before startTime the blend is 0 and the frame sits at its start; after startTime +
            // duration it sits at its end, through the hold.
            final int blend = FixedMath.fraction(startTime << 16, endTime << 16, time << 16);
            return (FixedMath.mul(startX << 16, 65536 - blend) + FixedMath.mul(endX << 16, blend)) >> 16;
        }
        return -1;
    }

    /**
     * Same as frameXAt on the y fields.
     */
    public final int frameYAt(final int index, final int time) {
        if (index >= 0 && index < this.frameCount) {
            final int base = index * 10;
            final int startY = this.frameData[base + 3];
            final int endY = this.frameData[base + 5];
            final int startTime = this.frameData[base + 6];
            final int endTime = startTime + this.frameData[base + 7];
            final int blend = FixedMath.fraction(startTime << 16, endTime << 16, time << 16);
            return (FixedMath.mul(startY << 16, 65536 - blend) + FixedMath.mul(endY << 16, blend)) >> 16;
        }
        return -1;
    }

    public final int rangeLevelAt(final int time) {
        if (this.rangeCount > 0) {
            for (int i = 0; i < this.rangeCount; ++i) {
                final int base = i * 6;
                final int start = this.rangeData[base + 1];
                final int rampUp = this.rangeData[base + 2];
                final int hold = this.rangeData[base + 3];
                final int rampDown = this.rangeData[base + 4];
                // Only the first range containing time counts, so overlaps resolve in insertion
                // order; times outside every range give 0.
                if (time >= start && time < start + rampUp + hold + rampDown) {
                    final int disabled = this.rangeData[base + 5];
                    final int peak = this.rangeData[base];
                    int level = 0;
                    // Trapezoid with integer division, where a disabled range gives 0: a linear
                    // rise over rampUp, the peak for hold, then a linear fall over rampDown. With
                    // peak 100, start 10, rampUp 10, hold 20 and rampDown 10, time 15 gives 50, 25
                    // gives 100 and 45 gives 50. A zero ramp is never reached by its branch, so it
                    // cannot divide.
                    if (disabled != 0) {
                        level = 0;
                    }
                    else if (time >= start + rampUp + hold) {
                        level = peak - (time - start - rampUp - hold) * peak / rampDown;
                    }
                    else if (time >= start + rampUp) {
                        level = peak;
                    }
                    else {
                        level = (time - start) * peak / rampUp;
                    }
                    return level;
                }
            }
        }
        return 0;
    }

    public final void fireEvents(final int time, final int delta, final SoundPlayer soundPlayer) {
        if (soundPlayer == null) {
            return;
        }
        for (int i = 0; i < this.eventCount; ++i) {
            final int base = i * 3;
            final int eventTime = this.eventData[base + 1];
            // An event fires when its time lies in [time - delta, time) and it has not fired since
            // resetTriggers. With time 12 and delta 2, events at 10 and 11 fire once.
            if (this.eventData[base + 2] <= 0 && eventTime >= time - delta && eventTime < time) {
                soundPlayer.play(this.eventData[base]);
                this.eventData[base + 2] = 1;
            }
        }
    }
}
