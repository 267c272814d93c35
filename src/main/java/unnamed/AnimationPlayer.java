/*
 * Tracks playback of one animation from a ShapeSet, which supplies frame counts and per-frame
 * durations, as an id, a frame and the time spent in that frame. update adds elapsed time and,
 * once that passes the frame's duration, steps one frame backward inline or forward through
 * nextFrame. It wraps when looping and otherwise stops on the end frame. Nothing advances until
 * setAnimation starts playback, and reversal only changes the starting frame and the step
 * direction.
 */
package unnamed;

public final class AnimationPlayer {
  /**
   * -1 means no animation has been chosen; getFrameCount and getTotalTime return 0 for it.
   */
  private int animId = -1;
  private int frame;
  private int elapsed;
  private boolean playing;
  private boolean looping;
  private boolean reversed;
  private ShapeSet shapes;

  public AnimationPlayer(ShapeSet shapes) {
    this.animId = -1;
    this.frame = 0;
    this.elapsed = 0;
    this.playing = false;
    this.looping = false;
    this.reversed = false;
    this.shapes = shapes;
  }

  public final void update(int delta) {
    if (!this.playing || this.shapes == null) {
      return;
    }
    this.elapsed += delta;
    // The test is strictly greater and steps at most one frame per call, so leftover time carries
    // over: duration 100 and elapsed 250 step once and leave 150, and the next call steps again.
    if (this.elapsed > this.shapes.getFrameDuration(this.animId, this.frame)) {
      if (this.reversed) {
        this.elapsed -= this.shapes.getFrameDuration(this.animId, this.frame);
        if (this.elapsed < 0) {
          this.elapsed = 0;
        }
        this.frame--;
        if (this.frame < 0) {
          if (this.looping) {
            this.frame = this.shapes.getFrameCount(this.animId) - 1;
          } else {
            this.frame = 0;
            this.playing = false;
          }
        }
      } else {
        this.nextFrame();
      }
    }
  }

  /**
   * Can also be called directly to skip ahead, and then an elapsed time below the frame's duration
   * is clamped to 0. Unlike update, it does not check shapes for null.
   */
  public final void nextFrame() {
    this.elapsed -= this.shapes.getFrameDuration(this.animId, this.frame);
    if (this.elapsed < 0) {
      this.elapsed = 0;
    }
    this.frame++;
    if (this.frame >= this.shapes.getFrameCount(this.animId)) {
      if (this.looping) {
        this.frame = 0;
      } else {
        this.frame = this.shapes.getFrameCount(this.animId) - 1;
        this.playing = false;
      }
    }
  }

  /**
   * Only a forced call or a new id restarts at the first frame (the last when reversed) with zero
   * time. Reselecting the current id keeps the position and pulls an out-of-range frame back to 0
   * or to the last frame.
   */
  public final void setAnimation(int newAnimId, boolean force, boolean loop) {
    if (force || this.animId != newAnimId) {
      this.animId = newAnimId;
      if (this.reversed) {
        this.frame = this.shapes.getFrameCount(this.animId) - 1;
      } else {
        this.frame = 0;
      }
      this.elapsed = 0;
    } else if (this.frame >= this.shapes.getFrameCount(this.animId)) {
      this.frame = 0;
    } else if (this.frame < 0) {
      this.frame = this.shapes.getFrameCount(this.animId) - 1;
    }
    this.playing = true;
    this.looping = loop;
  }

  public final void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  public final void setLooping(boolean looping) {
    this.looping = looping;
  }

  public final int getAnimId() {
    return this.animId;
  }

  public final int getFrame() {
    return this.frame;
  }

  public final int getFrameCount() {
    if (this.animId == -1) {
      return 0;
    }
    if (this.shapes == null) {
      return 0;
    }
    return this.shapes.getFrameCount(this.animId);
  }

  public final int getTotalTime() {
    if (this.animId == -1) {
      return 0;
    }
    int total = 0;
    for (int i = 0; i < this.shapes.getFrameCount(this.animId); i++) {
      total += this.shapes.getFrameDuration(this.animId, i);
    }
    return total;
  }

  public final boolean isPlaying() {
    return this.playing;
  }

  /**
   * Frame and elapsed are kept, so a later setAnimation with the same id resumes from there.
   */
  public final void stop(boolean argIgnored) {
    this.playing = false;
  }

  public final void setFrame(int frame) {
    this.frame = frame;
  }
}
