/*
 * Compares two byte arrays as signed bytes, stopping at the first position where they differ.
 */
package unnamed;

public abstract class ByteArrayUtil {
	/**
	 * Walks buf2's indices and returns true as soon as buf1 has run out or buf2's byte is smaller,
	 * for example {5} against {5,1} or {3} against {2}. It returns false on the first larger byte
	 * of buf2 or when the arrays match over buf2's length.
	 */
	public static boolean compareBytes(byte buf1[], byte buf2[]) {
		for (int i = 0; i < buf2.length; i++) {
			if (i >= buf1.length || buf2[i] < buf1[i]) {
				return true;
			}
			if (buf2[i] > buf1[i]) {
				break;
			}
		}
		return false;
	}
}
