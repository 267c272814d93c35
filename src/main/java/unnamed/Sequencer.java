/*
 * Plays an ordered list of Track segments against a tick clock. start resets every track and
 * enters the first. update advances time by ticks × speed, starts each frame's animation once its
 * start time is reached, steps the started ones and fires due sounds, and paint draws the visible
 * frames. When a segment's total ticks have passed, the next begins unless start asked to hold.
 * Each entered segment gets the previous segment's end position as its default and the origin as
 * its fallback, plus one new sprite per frame from the factory.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sequencer {
    private int tag = -1;
    /**
     * When true, time freezes at the end of the current segment instead of moving on; releaseHold
     * clears it.
     */
    private boolean holdAtSegmentEnd;
    private int speed = 1;
    private int segmentIndex = 0;
    private int time = 0;
    private int segmentStart = 0;
    private int offsetX = -1;
    private int offsetY = -1;
    private int originX = -1;
    private int originY = -1;
    private int segmentCount = 0;
    private Track[] segments;
    private AnimationPlayer[] sprites;
    private ShapeSet spriteFactory;
    private SoundPlayer soundPlayer;

    Sequencer() {
        this.spriteFactory = null;
        this.soundPlayer = null;
        this.holdAtSegmentEnd = false;
    }

    final void setTag(final int tag) {
        this.tag = tag;
    }

    public final int getTag() {
        return this.tag;
    }

    public final void releaseHold(final boolean ignored) {
        this.holdAtSegmentEnd = false;
    }

    public final void setSpriteFactory(final ShapeSet spriteFactory) {
        this.spriteFactory = spriteFactory;
    }

    public final void setSoundPlayer(final SoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
    }

    /**
     * Drops earlier segments; start, isOver and the other lookups use the full array length, so
     * exactly count segments must be added.
     */
    final void resetSegments(final int count) {
        this.segmentCount = 0;
        this.segments = new Track[count];
    }

    final void addSegment(final Track track) {
        // Segments beyond the array size are ignored.
        if (this.segmentCount < this.segments.length) {
            this.segments[this.segmentCount] = track;
            ++this.segmentCount;
        }
    }

    public final void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setOrigin(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public final void start(final boolean holdAtSegmentEnd) {
        this.holdAtSegmentEnd = holdAtSegmentEnd;
        // -1 makes advanceSegment skip reading an end position and move to segment 0; the factory
        // must already be set.
        this.segmentIndex = -1;
        this.time = 0;
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i].resetTriggers();
        }
        this.advanceSegment();
    }

    public final void update(final int ticks) {
        // Does nothing once past the last segment.
        if (this.isOver()) {
            return;
        }
        final int step = ticks * this.speed;
        // On the tick a segment is found elapsed, time is not advanced: it either moves on with
        // segmentStart = time or, when holding, stays put. Otherwise time grows by step, so 2
        // ticks at speed 1 take it from 10 to 12.
        if (this.isSegmentElapsed()) {
            if (!this.holdAtSegmentEnd) {
                this.advanceSegment();
            }
        }
        else {
            this.time += step;
        }
        final int elapsed = this.time - this.segmentStart;
        final Track currentSegment = this.currentSegment();
        for (int i = 0; i < currentSegment.getFrameCount(); ++i) {
            if (!currentSegment.isTriggered(i)) {
                // The trigger check comes first, so a frame starts animating on the same tick it
                // triggers.
                currentSegment.triggerFrame(this.sprites[i], i, elapsed);
            }
            if (currentSegment.isTriggered(i)) {
                this.sprites[i].update(step);
            }
        }
        // Sounds fire only at speed 1, for events falling in the last step that ends at elapsed.
        if (this.soundPlayer != null && this.speed == 1) {
            currentSegment.fireEvents(elapsed, step, this.soundPlayer);
        }
    }

    public final void resetSpeed(final int value) {
        this.speed = 1;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final boolean isOver() {
        return this.segmentIndex >= this.segments.length;
    }

    public final boolean isSegmentElapsed() {
        // True once the time since the segment start reaches the track's total ticks.
        return this.currentSegment().getTotalTicks() <= this.time - this.segmentStart;
    }

    public final boolean isOnLastSegment() {
        return this.segmentIndex >= this.segments.length - 1;
    }

    public final void advanceSegment() {
        // Records where the finished segment ends so the next one can start from there.
        if (this.segmentIndex >= 0) {
            final Track currentSegment = this.currentSegment();
            this.setOffset(currentSegment.interpolateX(currentSegment.getTotalTicks()), currentSegment.interpolateY(currentSegment.getTotalTicks()));
        }
        ++this.segmentIndex;
        if (this.segmentIndex < this.segments.length) {
            final int index = this.segmentIndex;
            // The new segment's elapsed time counts from the current clock.
            this.segmentStart = this.time;
            final Track track = this.segments[index];
            track.defaultX = this.offsetX;
            track.defaultY = this.offsetY;
            track.fallbackX = this.originX;
            track.fallbackY = this.originY;
            final int frameCount = this.segments[index].getFrameCount();
            // Sprites are rebuilt per segment, so no animation state carries over.
            this.sprites = new AnimationPlayer[frameCount];
            for (int i = 0; i < frameCount; ++i) {
                this.sprites[i] = this.spriteFactory.newSprite();
            }
        }
    }

    public final void paint(final Graphics graphics, final int x, final int y) {
        final int elapsed = this.time - this.segmentStart;
        final Track currentSegment = this.currentSegment();
        // Track positions are relative; x and y shift the whole sequence.
        for (int i = 0; i < currentSegment.getFrameCount(); ++i) {
            if (currentSegment.isFrameVisible(i, elapsed)) {
                final int frameXAt = currentSegment.frameXAt(i, elapsed);
                final int frameYAt = currentSegment.frameYAt(i, elapsed);
                this.spriteFactory.drawSpriteAt(graphics, this.sprites[i], frameXAt + x, frameYAt + y);
            }
        }
    }

    public final int currentRangeLevel() {
        final int elapsed = this.time - this.segmentStart;
        return this.currentSegment().rangeLevelAt(elapsed);
    }

    public final int currentX() {
        final int elapsed = this.time - this.segmentStart;
        // After the last segment, positions keep coming from the last track at its final elapsed
        // time, as segmentStart is not moved past the end.
        if (this.isOver()) {
            return this.segments[this.segments.length - 1].interpolateX(elapsed);
        }
        return this.segments[this.segmentIndex].interpolateX(elapsed);
    }

    public final int currentY() {
        final int elapsed = this.time - this.segmentStart;
        if (this.isOver()) {
            return this.segments[this.segments.length - 1].interpolateY(elapsed);
        }
        return this.segments[this.segmentIndex].interpolateY(elapsed);
    }

    public final int currentTextId() {
        // -1 until a segment exists and has been entered.
        if (this.segmentCount > 0 && this.segmentIndex >= 0) {
            if (this.isOver()) {
                return this.segments[this.segments.length - 1].getTextId();
            }
            return this.segments[this.segmentIndex].getTextId();
        }
        return -1;
    }

    /**
     * Clamps to the last segment once isOver, so callers after the end still get a track.
     */
    public final Track currentSegment() {
        int index = this.segmentIndex;
        if (this.isOver()) {
            index = this.segments.length - 1;
        }
        return this.segments[index];
    }
}
