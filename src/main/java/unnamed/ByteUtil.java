/*
 * Static helpers that write primitives and UTF-8 strings into byte arrays at an offset and read
 * them back. Each writer returns the offset just past what it wrote, so calls can be chained to
 * lay out a record. Most readers and writers are little-endian, but readIntBE and intToBytes put
 * the most significant byte first. The size fields are set in the static block and are used to
 * advance offsets, so their values must match the byte counts the methods actually use.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class ByteUtil
{
    /**
     * Byte widths of the encoded types. They are public and not final, and are set once in the
     * static initializer. writeBoolean, intToBytes and readString rely on them to size arrays and
     * advance offsets.
     */
    public static byte typeSize;
    public static byte boolSize;
    public static byte shortSize;
    public static byte intSize;
    public static byte longSize;
    public static byte doubleSize;

    private ByteUtil() {
        super();
    }

    public static int toUnsigned(final byte b) {
        // The mask turns the signed byte into 0..255, so byte -1 (0xFF) gives 255.
        return b & 0xFF;
    }

    public static boolean readBoolean(final byte[] array, int n) {
        return array[n] != 0;
    }

    /**
     * Big-endian: the byte at n is the most significant. For example, bytes 00 00 01 02 give 258.
     */
    public static int readIntBE(final byte[] array, int n) {
        return ((array[n++] & 0xFF) << 24 | (array[n++] & 0xFF) << 16 | (array[n++] & 0xFF) << 8 | (array[n] & 0xFF));
    }

    /**
     * Emits two uppercase hex digits per byte, high nibble first, so byte -1 gives "FF". Null or
     * empty input returns null, not "".
     */
    public static String toHex(final byte[] array) {
        if (array != null && array.length > 0) {
            final String[] array2 = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
            final StringBuffer sb = new StringBuffer(array.length << 1);
            for (int i = 0; i < array.length; ++i) {
                // Masking before the unsigned shift keeps the sign bits of negative bytes out of
                // the index, so it always stays within 0..15.
                sb.append(array2[(byte)((array[i] & 0xF0) >>> 4) & 0xF]);
                sb.append(array2[(byte)(array[i] & 0xF)]);
            }
            return sb.toString();
        }
        return null;
    }

    public static int writeBoolean(final byte[] array, final int n, final boolean b) {
        array[n] = (byte)(b ? 1 : 0);
        // Advances by boolSize, which the static block sets to the one byte written here.
        return n + ByteUtil.boolSize;
    }

    /**
     * Big-endian, unlike writeInt. For example, 0x01020304 gives {1, 2, 3, 4}. The array is sized
     * by intSize, so that field must be at least 4.
     */
    public static byte[] intToBytes(final int n) {
        final byte[] array = new byte[ByteUtil.intSize];
        array[0] = (byte)(n >> 24);
        array[1] = (byte)(n >>> 16);
        array[2] = (byte)(n >>> 8);
        array[3] = (byte)n;
        return array;
    }

    public static short readShort(final byte[] array, int n) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234. The cast to short makes values above 0x7FFF
        // negative, so bytes FF FF give -1.
        return (short)((array[n++] & 0xFF) | (array[n] & 0xFF) << 8);
    }

    /**
     * Little-endian counterpart of readIntBE, and the inverse of writeInt.
     */
    public static int readIntLE(final byte[] array, int n) {
        return ((array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24);
    }

    public static long readLong(final byte[] array, final int n) {
        // Little-endian. The top byte is not masked because shifting it left by 56 pushes its
        // sign-extension bits out of the long.
        return (long)array[n + 7] << 56 | ((long)(array[n + 6] & 0xFF) << 48 | (long)(array[n + 5] & 0xFF) << 40 | (long)(array[n + 4] & 0xFF) << 32 | (long)(array[n + 3] & 0xFF) << 24 | (long)(array[n + 2] & 0xFF) << 16 | (long)(array[n + 1] & 0xFF) << 8 | (long)(array[n] & 0xFF));
    }

    public static double readDouble(final byte[] array, final int n) {
        // Reinterprets the eight little-endian bytes as IEEE 754 bits, so it reads exactly what
        // writeDouble wrote.
        return Double.longBitsToDouble(readLong(array, n));
    }

    public static int writeShort(final byte[] array, int n, final short n2) {
        // Low byte first. Returns n + 2, matching readShort.
        array[n++] = (byte)n2;
        array[n++] = (byte)(n2 >> 8);
        return n;
    }

    public static int writeInt(final byte[] array, int n, final int n2) {
        array[n++] = (byte)n2;
        array[n++] = (byte)(n2 >> 8);
        array[n++] = (byte)(n2 >> 16);
        array[n++] = (byte)(n2 >> 24);
        return n;
    }

    public static int writeLong(final byte[] array, final int n, final long n2) {
        array[n] = (byte)n2;
        array[n + 1] = (byte)(n2 >> 8);
        array[n + 2] = (byte)(n2 >> 16);
        array[n + 3] = (byte)(n2 >> 24);
        array[n + 4] = (byte)(n2 >> 32);
        array[n + 5] = (byte)(n2 >> 40);
        array[n + 6] = (byte)(n2 >> 48);
        array[n + 7] = (byte)(n2 >> 56);
        // Returns a literal n + 8 rather than using longSize.
        return n + 8;
    }

    public static int writeDouble(final byte[] array, final int n, final double n2) {
        return writeLong(array, n, Double.doubleToLongBits(n2));
    }

    /**
     * lengthMode picks the length prefix: 1 is one byte, 2 is a short, 3 is an int, and anything else
     * writes none. Returns the offset after the last byte written. A null string is written as
     * empty.
     */
    public static int writeString(final byte[] array, int n, String s, final int lengthMode) {
        if (s == null) {
            s = "";
        }
        // If the UTF-8 encoding is unavailable, bytes stays null and the string is treated as 0
        // bytes long, so only a zero prefix is written.
        byte[] bytes = null;
        try {
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            DebugLog.logError(ex);
        }
        final int n3 = (bytes != null) ? bytes.length : 0;
        switch (lengthMode) {
            case 1: {
                // Keeps only the low 8 bits of the length, so mode 1 round-trips through
                // readString only for strings of up to 255 UTF-8 bytes.
                array[n++] = (byte)n3;
                break;
            }
            case 2: {
                n = writeShort(array, n, (short)n3);
                break;
            }
            case 3: {
                n = writeInt(array, n, n3);
                break;
            }
        }
        // The target array must have room for the prefix plus all the bytes. Otherwise
        // ArrayIndexOutOfBoundsException is thrown partway through, leaving a partial write.
        for (int i = 0; i < n3; ++i) {
            array[n++] = bytes[i];
        }
        return n;
    }

    /**
     * Inverse of writeString: reads the prefix chosen by lengthMode, decodes that many UTF-8
     * bytes, appends them to sb and returns the offset past the string. For any mode other than 1
     * to 3, the length stays 0, so "" is appended and the offset is unchanged.
     */
    public static int readString(final byte[] array, int n, final int lengthMode, final StringBuffer sb) {
        int n3 = 0;
        switch (lengthMode) {
            case 1: {
                n3 = (array[n++] & 0xFF);
                break;
            }
            case 2: {
                // The length comes from the signed readShort, so a prefix whose high bit is set
                // yields a negative length.
                n3 = readShort(array, n);
                n += ByteUtil.shortSize;
                break;
            }
            case 3: {
                n3 = readIntLE(array, n);
                n += ByteUtil.intSize;
                break;
            }
        }
        String s = null;
        try {
            s = new String(array, n, n3, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            DebugLog.logError(ex);
        }
        // A failed decode still appends "" and still skips n3 bytes, so the returned offset stays
        // aligned with the data.
        if (s == null) {
            s = "";
        }
        n += n3;
        sb.append(s);
        return n;
    }

    /**
     * For each row index of array, copies that row's elements into the same-index row of array2.
     * Only references are copied. array2 needs at least as many rows, each at least as long as the
     * source row.
     */
    public static void copyRows(final Object[][] array, final Object[][] array2) {
        for (int i = 0; i < array.length; ++i) {
            System.arraycopy(array[i], 0, array2[i], 0, array[i].length);
        }
    }

    static {
        ByteUtil.typeSize = 1;
        ByteUtil.boolSize = 1;
        ByteUtil.shortSize = 2;
        ByteUtil.intSize = 4;
        ByteUtil.longSize = 8;
        ByteUtil.doubleSize = 8;
    }
}
