package unnamed;

/**
 * Fixed-point arithmetic with 12 fraction bits: ONE (4096) stands for 1.0. Products and quotients
 * go through long, so values up to about 500000.0 fit and mul(toFixed(400), toFixed(400)) does
 * not overflow.
 */
public final class MathUtil {

    public static final int ONE = 4096;

    private static final int SHIFT = 12;

    /**
     * Decimal places written by format; four are enough for parse to read the same value back.
     */
    private static final int DECIMALS = 10000;

    private MathUtil() {
        // Cannot instantiate
    }

    public static int toFixed(int value) {
        return value << SHIFT;
    }

    /**
     * The nearest whole number; halves round up, so toInt(ONE / 2) is 1 and toInt(-ONE / 2) is 0.
     */
    public static int toInt(int fixed) {
        return (fixed + ONE / 2) >> SHIFT;
    }

    /**
     * Drops the fraction, rounding towards minus infinity, so sizes taken from a ratio never add
     * up to more than the whole: fromFixed(ONE * 3 / 2) is 1.
     */
    public static int fromFixed(int fixed) {
        return fixed >> SHIFT;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> SHIFT);
    }

    /**
     * 0 when b is 0 (a scroll bar over content that exactly fits its view divides by 0).
     */
    public static int div(int a, int b) {
        return b == 0 ? 0 : (int) (((long) a << SHIFT) / b);
    }

    /**
     * Square root of a fixed-point value; 0 for values that are not positive.
     */
    public static int sqrt(int fixed) {
        if (fixed <= 0) {
            return 0;
        }
        long n = (long) fixed << SHIFT;
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * The largest whole value not above fixed, still in fixed point.
     */
    public static int floor(int fixed) {
        return fixed & ~(ONE - 1);
    }

    /**
     * The nearest whole value, still in fixed point; halves round up.
     */
    public static int round(int fixed) {
        return floor(fixed + ONE / 2);
    }

    /**
     * Reads a decimal such as "0.5", "-1" or "1.1" into fixed point. Leading and trailing spaces
     * are ignored; any other character throws NumberFormatException.
     */
    public static int parse(String text) {
        String s = text.trim();
        boolean negative = s.startsWith("-");
        if (negative || s.startsWith("+")) {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        String whole = dot < 0 ? s : s.substring(0, dot);
        String fraction = dot < 0 ? "" : s.substring(dot + 1);
        if (whole.length() == 0 && fraction.length() == 0) {
            throw new NumberFormatException(text);
        }
        long result = whole.length() == 0 ? 0 : (long) Integer.parseInt(whole) << SHIFT;
        long scale = 1;
        long digits = 0;
        for (int i = 0; i < fraction.length() && i < 9; i++) {
            char c = fraction.charAt(i);
            if (c < '0' || c > '9') {
                throw new NumberFormatException(text);
            }
            digits = digits * 10 + (c - '0');
            scale *= 10;
        }
        result += ((digits << SHIFT) + scale / 2) / scale;
        return (int) (negative ? -result : result);
    }

    /**
     * Writes fixed as a decimal with at most four places and no trailing zeros: ONE / 2 gives
     * "0.5", toFixed(3) gives "3".
     */
    public static String format(int fixed) {
        long value = fixed;
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        long scaled = (value * DECIMALS + ONE / 2) >> SHIFT;
        long whole = scaled / DECIMALS;
        int fraction = (int) (scaled % DECIMALS);
        StringBuffer buffer = new StringBuffer();
        if (negative && scaled != 0) {
            buffer.append('-');
        }
        buffer.append(whole);
        if (fraction != 0) {
            String digits = String.valueOf(DECIMALS + fraction).substring(1);
            int end = digits.length();
            while (digits.charAt(end - 1) == '0') {
                end--;
            }
            buffer.append('.').append(digits.substring(0, end));
        }
        return buffer.toString();
    }
}
