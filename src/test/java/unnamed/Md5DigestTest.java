package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.Test;

/** Game results and friend lists are signed with Md5Digest; the server checks with real MD5. */
public class Md5DigestTest {

    private static byte[] digest(Md5Digest md5, byte[] data) {
        md5.update(data, 0, data.length);
        byte[] out = new byte[16];
        md5.digest(out, 0);
        return out;
    }

    @Test
    public void matchesMd5AcrossBlockBoundaries() throws Exception {
        Md5Digest md5 = new Md5Digest();
        // 55, 56 and 64 bytes are the lengths where the padding spills into another block.
        for (int n : new int[]{0, 3, 55, 56, 63, 64, 65, 200}) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) {
                data[i] = (byte) (i * 7 + 1);
            }
            // The same object is used again: digest must leave it reset.
            assertArrayEquals("length " + n, MessageDigest.getInstance("MD5").digest(data), digest(md5, data));
        }
    }
}
