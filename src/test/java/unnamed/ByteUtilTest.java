/*
 * Checks ByteUtil's little-endian packing of numbers and its length-prefixed UTF-8 strings by
 * writing fields back to back and reading them at their offsets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The relay and Bluetooth frames are packed with ByteUtil (little-endian, length-prefixed strings). */
public class ByteUtilTest {

    @Test
    public void numbersRoundTripLittleEndian() {
        byte[] b = new byte[32];
        // Each write returns the next offset, so the fields land at 0, 2, 6 and 14 (a short, an
        // int, then a long).
        int n = ByteUtil.writeShort(b, 0, (short) -2);
        n = ByteUtil.writeInt(b, n, 0x01020304);
        n = ByteUtil.writeLong(b, n, -5L);
        ByteUtil.writeDouble(b, n, 1234.5);
        assertEquals(-2, ByteUtil.readShort(b, 0));
        // The low byte 0x04 comes first, which is what little-endian means.
        assertEquals(4, b[2]);
        assertEquals(0x01020304, ByteUtil.readIntLE(b, 2));
        assertEquals(-5L, ByteUtil.readLong(b, 6));
        assertEquals(1234.5, ByteUtil.readDouble(b, 14), 0);
        // The same four bytes read big-endian come out reversed.
        assertEquals(0x04030201, ByteUtil.readIntBE(b, 2));
    }

    @Test
    public void stringsKeepTheirUtf8LengthPrefix() {
        byte[] b = new byte[64];
        // The ë takes two UTF-8 bytes, so the prefix counts 4 bytes for three letters.
        int end = ByteUtil.writeString(b, 0, "Zo\u00eb", 1);
        end = ByteUtil.writeString(b, end, null, 2);
        assertEquals(4, b[0]);
        // Both writes together end at offset 7, and the null string reads back as empty.
        assertEquals(7, end);
        StringBuffer first = new StringBuffer();
        StringBuffer second = new StringBuffer();
        int at = ByteUtil.readString(b, 0, 1, first);
        assertEquals(end, ByteUtil.readString(b, at, 2, second));
        assertEquals("Zo\u00eb", first.toString());
        assertEquals("", second.toString());
    }
}
