/*
 * Plays a step sequence taken from a Dialog's per-sequence tables; each step is five bytes in
 * frameData, starting with the sheet frame, the x offset, the y offset and the duration in units
 * of 40. play loads a sequence and a start step, and update advances by direction, wrapping or
 * finishing according to sequencePlaysOnce. draw paints the current step, and play must run first
 * because frameData starts out null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
  public Dialog sheet;
  private byte playsOnce;
  private byte frameCount;
  private byte[] frameData;
  public byte animId;
  public byte frameIndex;
  private byte direction;
  private int frameTicks;
  private int ticksElapsed;
  // the sheet's frame that the current step draws
  private byte sheetFrame;
  public boolean finished;

  public SpriteAnimator(Dialog sheet) {
    this.sheet = sheet;
  }

  public final void play(byte animId, byte startFrame, byte dir) {
    this.animId = animId;
    this.direction = dir;
    this.playsOnce = this.sheet.sequencePlaysOnce[animId];
    this.frameCount = this.sheet.sequenceLength[animId];
    this.frameData = this.sheet.sequenceFrames[animId];
    // Adding frameCount lets a negative start wrap; for example, count 6 with start -1 gives step
    // 5.
    this.frameIndex = (byte)((startFrame + this.frameCount) % this.frameCount);
    this.finished = false;
    this.sheetFrame = this.frameData[this.frameIndex * 5];
    // The duration byte is multiplied by 40, so a byte of 3 gives 120 ticks.
    this.frameTicks = this.frameData[this.frameIndex * 5 + 3] * 40;
    this.ticksElapsed = 0;
  }

  private void setFrameIndex(byte index) {
    this.frameIndex = index;
    this.frameTicks = 0;
    this.frameTicks = this.frameData[this.frameIndex * 5 + 3] * 40;
    this.sheetFrame = this.frameData[this.frameIndex * 5];
    this.finished = false;
  }

  public final void update(int delta) {
    // A sequence with a single step never advances and never finishes.
    if (this.finished || this.frameCount == 1) {
      return;
    }
    this.ticksElapsed += delta;
    if (this.ticksElapsed > this.frameTicks) {
      // Leftover time carries into the next step, and at most one step is taken per call.
      this.ticksElapsed -= this.frameTicks;
      // At the last step going forward, or at the first step going backward, playsOnce 0 wraps to
      // the other end; otherwise finished is set and the step stays where it is.
      if (this.frameIndex == this.frameCount - 1 && this.direction > 0) {
        if (this.playsOnce == 0) {
          this.setFrameIndex((byte) 0);
        } else {
          this.finished = true;
        }
      } else if (this.frameIndex == 0 && this.direction < 0) {
        if (this.playsOnce == 0) {
          this.setFrameIndex((byte)(this.frameCount - 1));
        } else {
          this.finished = true;
        }
      } else {
        // For example, count 4, step 2 and direction -1 give (2 - 1 + 4) % 4 = 1.
        this.frameIndex = (byte)((this.frameIndex + this.direction + this.frameCount) % this.frameCount);
        this.frameTicks = this.frameData[this.frameIndex * 5 + 3] * 40;
        this.sheetFrame = this.frameData[this.frameIndex * 5];
      }
    }
  }

  public final void draw(Graphics graphics, int screenX, int screenY) {
    this.sheet.drawParts(
      graphics,
      screenX + this.frameData[this.frameIndex * 5 + 1],
      screenY + this.frameData[this.frameIndex * 5 + 2],
      this.sheet.frameParts[this.sheetFrame]);
  }
}
