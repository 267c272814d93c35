package unnamed;

/** Vector helpers for moving and aiming on the map. */
public final class StreamCodec {

  /** |(dx, dy)| within a few percent, without a square root: max + 3/8 min. */
  public static int approxMagnitude(int dx, int dy) {
    if (dx < 0)
      dx = -dx;
    if (dy < 0)
      dy = -dy;
    return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
  }

  /**
   * The direction (dx, dy) points to, as an index of PathFinder.DIRECTIONS (0 up, 1 right, 2 down,
   * 3 left, 4 up-right, 5 down-right, 6 down-left, 7 up-left); current when the vector is zero.
   */
  public static byte selectByBits(int dx, int dy, byte current) {
    if (dx == 0 && dy == 0)
      return current;
    int ax = dx < 0 ? -dx : dx;
    int ay = dy < 0 ? -dy : dy;
    // bit 1: mostly horizontal, bit 2: mostly vertical, both: diagonal
    int bits = (ax * 5 > ay * 2 ? 1 : 0) | (ay * 5 > ax * 2 ? 2 : 0);
    switch (bits) {
      case 1:
        return (byte) (dx > 0 ? 1 : 3);
      case 2:
        return (byte) (dy > 0 ? 2 : 0);
      default:
        if (dx > 0)
          return (byte) (dy > 0 ? 5 : 4);
        return (byte) (dy > 0 ? 6 : 7);
    }
  }
}
