/*
 * Integer-only maths on 16.16 fixed-point values, where 65536 stands for 1.0. Multiply and divide
 * go through a long, and the square root uses a table lookup or bisection. Cosine and sine fold
 * the angle into one quadrant and sum a series, arccos picks one of three series, and atan2 is
 * built on arccos. Angles are in radians, and the trigonometric functions rest on mul, div and
 * sqrt; two further functions give 0-to-1.0 ramps.
 */
package unnamed;

// 16.16 fixed-point arithmetic; 205887 is pi and 102943 is pi / 2
public final class FixedMath
{
    private static final int[] sqrtTable = {0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024,
            1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448};

    public static final int mul(final int a, final int b)
    {
        // Widening to long keeps the full product, and the shift brings it back to 16.16: 1.5
        // (98304) times 2.0 (131072) gives 196608, which is 3.0.
        return (int)((long)a * b >> 16);
    }

    public static final int vectorLength(final int[] vector)
    {
        // Same formula as hypot, applied to the first two elements of the array.
        return sqrt((int)((long)vector[0] * vector[0] + (long)vector[1] * vector[1] >> 16));
    }

    public static final int sumOfSquares(final int x, final int y)
    {
        // The squared length without the root; a sum above about 32767.0 no longer fits the int
        // cast.
        return (int)((long)x * x + (long)y * y >> 16);
    }

    public static final int hypot(final int x, final int y)
    {
        return sqrt((int)((long)x * x + (long)y * y >> 16));
    }

    public static final int div(final int a, final int b)
    {
        // Pre-shifting the dividend by 16 keeps the quotient in 16.16; a zero divisor makes the
        // long division throw ArithmeticException.
        return (int)(((long)a << 16) / b);
    }

    public static final int cos(final int angle)
    {
        // Cosine is even, so only the magnitude of the angle is used.
        final int sign = (angle >= 0) ? 1 : -1;
        // The integer part of the product selects the quadrant and the fraction the position
        // inside it; masking to 0x3FFFF keeps just two quadrant bits.
        final int turns = mul(sign * angle << 1, 20861) & 0x3FFFF;
        final int quadrant = turns >> 16;
        int part = turns & 0xFFFF;
        int resultSign = 1;
        final int quarter = quadrant & 0x3;
        // Odd quadrants mirror the position (part becomes 1.0 - part) and negate, and bit 2 flips
        // the sign again, giving signs +, -, -, + for quadrants 0 to 3.
        if ((quarter & 0x1) != 0x0)
        {
            resultSign = -1;
            part = 65536 - part;
        }
        if ((quarter & 0x2) != 0x0)
        {
            resultSign = -resultSign;
        }
        // Taylor series of the cosine within one quadrant
        final int x = mul(part >> 1, 205887);
        final int square = mul(x, x);
        final int term1 = square >> 1;
        int sum = 65536 - term1;
        final int term2 = mul(mul(square, term1), 5461);
        sum += term2;
        final int term3 = mul(mul(square, term2), 2185);
        sum -= term3;
        final int term4 = mul(mul(square, term3), 1170);
        return (sum + term4 - mul(mul(square, term4), 728)) * resultSign;
    }

    private static int acos(final int value)
    {
        // Outside -1.0..1.0 the result clamps to pi or 0.
        if (value <= -65536)
        {
            return 205887;
        }
        if (value >= 65536)
        {
            return 0;
        }
        // Below about -0.8 (52429) the result is pi minus sqrt(1 - v²).
        if (value < -52429)
        {
            final int root = sqrt(65536 - mul(value, value));
            return 205887 - root;
        }
        // Above about 0.8 the angle comes from root = sqrt(1 - v²) through an odd power series in
        // root, which is below 0.6 here.
        if (value > 52429)
        {
            final int root;
            if ((root = sqrt(65536 - mul(value, value))) <= -65536)
            {
                return -102943;
            }
            if (root >= 65536)
            {
                return 102943;
            }
            if (root > 52429)
            {
                return acos(sqrt(65536 - mul(root, root)));
            }
            if (root < -52429)
            {
                return -acos(sqrt(65536 - mul(root, root)));
            }
            final int square = mul(root, root);
            final int sum = 0 + root;
            final int cube = mul(root, square);
            final int sum2 = sum + mul(10923, cube);
            final int fifth = mul(cube, square);
            return sum2 + mul(4915, fifth) + mul(2926, mul(fifth, square));
        }
        else
        {
            final int square = mul(value, value);
            // Between -0.8 and 0.8: pi/2 - v - v³/6 - 3v⁵/40 - 5v⁷/112, with the coefficients
            // formed by div on whole numbers.
            final int sum = 102943 - value;
            final int cube = mul(value, square);
            final int sum2 = sum - mul(div(65536, 393216), cube);
            final int fifth = mul(cube, square);
            final int sum3 = sum2 - mul(div(196608, 2621440), fifth);
            final int seventh = mul(fifth, square);
            return sum3 - mul(div(327680, 7340032), seventh);
        }
    }

    public static final int sin(final int angle)
    {
        // Shifting by pi/2 turns the cosine into the sine.
        return cos(angle - 102943);
    }

    public static final int atan2(final int y, final int x)
    {
        // Axis cases return exact angles without a root: positive x, or the origin, gives 0, and
        // negative x gives pi.
        if (y == 0)
        {
            if (x < 0)
            {
                return 205887;
            }
            return 0;
        }
        else
        {
            if (x == 0)
            {
                if (y < 0)
                {
                    return -102943;
                }
                return 102943;
            }
            else
            {
                int ratio;
                // 8323072 is 127.0; up to there the summed squares still fit the int that hypot
                // shifts back.
                if (Math.abs(y) <= 8323072 && Math.abs(x) <= 8323072)
                {
                    final int hypot = hypot(y, x);
                    // The ratio is |x| / length, so acos gives 0..pi/2; a zero length falls back
                    // to |x| itself.
                    ratio = ((hypot > 0) ? div((x < 0) ? (-x) : x, hypot) : ((x < 0) ? (-x) : x));
                }
                else
                {
                    // scale down large values so the squares do not overflow
                    final int scaledHypot = hypot(y >> 8, x >> 8);
                    // Dividing by length/256 yields 256 times the ratio, which the >> 8 undoes.
                    ratio = (((scaledHypot > 0) ? div((x < 0) ? (-x) : x, scaledHypot) : ((x < 0) ? (-x) : x)) >> 8);
                }
                final int angle = acos(ratio);
                // Maps the first-quadrant angle back by the signs: both negative gives angle - pi,
                // only y negative gives -angle, and only x negative gives pi - angle, so results
                // lie in -pi..pi. For example, y = x = 1.0 gives about pi/4, and y = x = -1.0
                // gives about -3pi/4.
                if (y < 0 && x < 0)
                {
                    return angle - 205887;
                }
                if (y < 0 && x > 0)
                {
                    return -angle;
                }
                if (y <= 0 || x >= 0)
                {
                    return angle;
                }
                return 205887 - angle;
            }
        }
    }

    public static final int sqrt(final int value)
    {
        if (value < 0)
        {
            // Negative input yields 0.
            return 0;
        }
        if (value < 33)
        {
            // Small raw values read their root straight from the table.
            return FixedMath.sqrtTable[value];
        }
        int scaled = value;
        // Values below 0.25 are scaled up by 16, and ones above 8192.0 are scaled down by 16. The
        // root is later shifted by 2 the other way, since sqrt(16) is 4.
        if (value < 16384)
        {
            scaled <<= 4;
        }
        else if (value > 536870912)
        {
            scaled >>= 4;
        }
        int root;
        if (scaled > 65000 && scaled < 66000)
        {
            // Close to 1.0, (s + 1.0) / 2 is used directly.
            root = scaled + 65536 >> 1;
        }
        else
        {
            // bisection between low and high
            int high = (scaled >> 3) + (2 << 16);
            // The upper bound starts at s/8 + 2.0, capped at 128.0, the lower at 0.25, and eleven
            // halvings narrow the root.
            if (high > 128 << 16)
            {
                high = 128 << 16;
            }
            int low = 16384;
            root = high + 16384 >> 1;
            for (int i = 0; i < 11; ++i)
            {
                if (mul(root, root) > scaled)
                {
                    high = root;
                }
                else
                {
                    low = root;
                }
                root = high + low >> 1;
            }
        }
        if (value < 16384)
        {
            root >>= 2;
        }
        else if (value > 536870912)
        {
            root <<= 2;
        }
        return root;
    }

    /**
     * Smoothstep 3t² - 2t³ on t = (value - start)/(end - start): 0 before start and 1.0 from end
     * on, so t = 0.5 gives 0.5.
     */
    public static final int smoothstep(final int start, final int end, final int value)
    {
        if (value < start)
        {
            return 0;
        }
        if (value >= end)
        {
            return 65536;
        }
        final int t = div(value - start, end - start);
        final int t2 = mul(t, t);
        return -2 * mul(t2, t) + t2 * 3;
    }

    /**
     * Linear 0..1.0 position of value between start and end; because value >= end returns first,
     * start equal to end never reaches the division.
     */
    public static int fraction(final int start, final int end, final int value)
    {
        if (value < start)
        {
            return 0;
        }
        if (value >= end)
        {
            return 65536;
        }
        return div(value - start, end - start);
    }
}
