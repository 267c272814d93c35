/*
 * Writes bytes, shorts and ints high byte first and reads them back the same way. Write and read
 * errors are swallowed, and a failed read gives 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes and reads the numbers of a saved game, big-endian. */
public final class StreamUtil {

  public static void write(OutputStream out, byte value) {
    try {
      out.write(value);
    }
    catch (IOException e) {}
  }

  public static void write(OutputStream out, short value) {
    write(out, (byte) (value >> 8));
    write(out, (byte) value);
  }

  public static void write(OutputStream out, int value) {
    write(out, (short) (value >> 16));
    write(out, (short) value);
  }

  public static byte readByte(InputStream in) {
    try {
      return (byte) in.read();
    }
    catch (IOException e) {
      return 0;
    }
  }

  public static short readShort(InputStream in) {
    // Java evaluates the left operand first, so the high byte is read first. Masking the low byte
    // stops its sign from spreading.
    return (short) ((readByte(in) << 8) | (readByte(in) & 0xff));
  }

  public static int readInt(InputStream in) {
    return (readShort(in) << 16) | (readShort(in) & 0xffff);
  }
}
