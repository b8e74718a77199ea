/*
 * Computes an MD5 digest. Input is packed four bytes at a time into a 16-word block, finishBlock
 * mixes each full block into four chaining registers in 64 steps, and digest writes those
 * registers out as 16 bytes. block and blockPos are the state shared by processBlock,
 * processLength and finishBlock. digest resets the object at the end, so it can start the next
 * message at once.
 */
package unnamed;

public final class Md5Digest extends BlockDigest {
	/**
	 * Chaining registers; reset loads fixed starting values and each finishBlock adds its result.
	 */
	private int regA;
	private int regB;
	private int regC;
	private int regD;
	/**
	 * Current block as 16 words; blockPos is the next word to fill and is 0..15 between calls.
	 */
	private int[] block;
	private int blockPos;

	public Md5Digest() {
		super();
		this.block = new int[16];
		this.reset();
	}

	/**
	 * Packs the bytes at offset..offset+3 into one word with the lowest byte first; bytes 01 02 03
	 * 04 become 0x04030201. The sixteenth word triggers finishBlock.
	 */
	protected final void processBlock(byte[] data, int offset) {
		this.block[this.blockPos++] = data[offset] & 0xFF
			| (data[offset + 1] & 0xFF) << 8
			| (data[offset + 2] & 0xFF) << 16
			| (data[offset + 3] & 0xFF) << 24;
		if(this.blockPos == 16) {
			this.finishBlock();
		}
	}

	protected final void processLength(long length) {
		// The length needs words 14 and 15. At blockPos 15, word 14 is already taken, so that
		// block is compressed first and the length goes into the fresh, zeroed block.
		if(this.blockPos > 14) {
			this.finishBlock();
		}
		this.block[14] = (int)length;
		this.block[15] = (int)(length >>> 32);
	}

	/**
	 * Lowest byte first, the same order processBlock reads.
	 */
	private static void writeLe32(int value, byte[] buffer, int offset) {
		buffer[offset] = (byte)value;
		buffer[offset + 1] = (byte)(value >>> 8);
		buffer[offset + 2] = (byte)(value >>> 16);
		buffer[offset + 3] = (byte)(value >> 24);
	}

	/**
	 * Needs 16 bytes from offset; regA..regD are written in that order and the count 16 is
	 * returned.
	 */
	public final int digest(byte[] buffer, int offset) {
		this.finish();
		writeLe32(this.regA, buffer, offset);
		writeLe32(this.regB, buffer, offset + 4);
		writeLe32(this.regC, buffer, offset + 8);
		writeLe32(this.regD, buffer, offset + 12);
		this.reset();
		return 16;
	}

	public final void reset() {
		super.reset();
		this.regA = 1732584193;
		this.regB = -271733879;
		this.regC = -1732584194;
		this.regD = 271733878;
		this.blockPos = 0;
		for(int i = 0; i != this.block.length; ++i) {
			this.block[i] = 0;
		}
	}

	/**
	 * Used only with shifts from 4 to 23, so both shift amounts stay inside 1..31.
	 */
	private static int rotateLeft(int value, int shift) {
		return value << shift | value >>> 32 - shift;
	}

	/**
	 * Bitwise select: a 1 bit in x takes the bit of y, a 0 bit takes the bit of z.
	 */
	private static int choose(int x, int y, int z) {
		return x & y | ~x & z;
	}

	/**
	 * Same select driven by z: its 1 bits take x, its 0 bits take y.
	 */
	private static int chooseByZ(int x, int y, int z) {
		return x & z | y & ~z;
	}

	protected final void finishBlock() {
		int a = this.regA;
		int b = this.regB;
		int c = this.regC;
		int d = this.regD;
		// Round 1 uses choose over words 0..15 in order; each step rotates and then adds the next
		// register, cycling a, d, c, b.
		a = b + rotateLeft(a + choose(b, c, d) + this.block[0] - 680876936, 7);
		d = a + rotateLeft(d + choose(a, b, c) + this.block[1] - 389564586, 12);
		c = d + rotateLeft(c + choose(d, a, b) + this.block[2] + 606105819, 17);
		b = c + rotateLeft(b + choose(c, d, a) + this.block[3] - 1044525330, 22);
		a = b + rotateLeft(a + choose(b, c, d) + this.block[4] - 176418897, 7);
		d = a + rotateLeft(d + choose(a, b, c) + this.block[5] + 1200080426, 12);
		c = d + rotateLeft(c + choose(d, a, b) + this.block[6] - 1473231341, 17);
		b = c + rotateLeft(b + choose(c, d, a) + this.block[7] - 45705983, 22);
		a = b + rotateLeft(a + choose(b, c, d) + this.block[8] + 1770035416, 7);
		d = a + rotateLeft(d + choose(a, b, c) + this.block[9] - 1958414417, 12);
		c = d + rotateLeft(c + choose(d, a, b) + this.block[10] - 42063, 17);
		b = c + rotateLeft(b + choose(c, d, a) + this.block[11] - 1990404162, 22);
		a = b + rotateLeft(a + choose(b, c, d) + this.block[12] + 1804603682, 7);
		d = a + rotateLeft(d + choose(a, b, c) + this.block[13] - 40341101, 12);
		c = d + rotateLeft(c + choose(d, a, b) + this.block[14] - 1502002290, 17);
		b = c + rotateLeft(b + choose(c, d, a) + this.block[15] + 1236535329, 22);
		// Round 2 uses chooseByZ on words 1, 6, 11, ..., starting at 1 and stepping by 5 modulo
		// 16.
		a = b + rotateLeft(a + chooseByZ(b, c, d) + this.block[1] - 165796510, 5);
		d = a + rotateLeft(d + chooseByZ(a, b, c) + this.block[6] - 1069501632, 9);
		c = d + rotateLeft(c + chooseByZ(d, a, b) + this.block[11] + 643717713, 14);
		b = c + rotateLeft(b + chooseByZ(c, d, a) + this.block[0] - 373897302, 20);
		a = b + rotateLeft(a + chooseByZ(b, c, d) + this.block[5] - 701558691, 5);
		d = a + rotateLeft(d + chooseByZ(a, b, c) + this.block[10] + 38016083, 9);
		c = d + rotateLeft(c + chooseByZ(d, a, b) + this.block[15] - 660478335, 14);
		b = c + rotateLeft(b + chooseByZ(c, d, a) + this.block[4] - 405537848, 20);
		a = b + rotateLeft(a + chooseByZ(b, c, d) + this.block[9] + 568446438, 5);
		d = a + rotateLeft(d + chooseByZ(a, b, c) + this.block[14] - 1019803690, 9);
		c = d + rotateLeft(c + chooseByZ(d, a, b) + this.block[3] - 187363961, 14);
		b = c + rotateLeft(b + chooseByZ(c, d, a) + this.block[8] + 1163531501, 20);
		a = b + rotateLeft(a + chooseByZ(b, c, d) + this.block[13] - 1444681467, 5);
		d = a + rotateLeft(d + chooseByZ(a, b, c) + this.block[2] - 51403784, 9);
		c = d + rotateLeft(c + chooseByZ(d, a, b) + this.block[7] + 1735328473, 14);
		b = c + rotateLeft(b + chooseByZ(c, d, a) + this.block[12] - 1926607734, 20);
		// Round 3 XORs the other three registers; words start at 5 and step by 3.
		a = b + rotateLeft(a + (b ^ c ^ d) + this.block[5] - 378558, 4);
		d = a + rotateLeft(d + (a ^ b ^ c) + this.block[8] - 2022574463, 11);
		c = d + rotateLeft(c + (d ^ a ^ b) + this.block[11] + 1839030562, 16);
		b = c + rotateLeft(b + (c ^ d ^ a) + this.block[14] - 35309556, 23);
		a = b + rotateLeft(a + (b ^ c ^ d) + this.block[1] - 1530992060, 4);
		d = a + rotateLeft(d + (a ^ b ^ c) + this.block[4] + 1272893353, 11);
		c = d + rotateLeft(c + (d ^ a ^ b) + this.block[7] - 155497632, 16);
		b = c + rotateLeft(b + (c ^ d ^ a) + this.block[10] - 1094730640, 23);
		a = b + rotateLeft(a + (b ^ c ^ d) + this.block[13] + 681279174, 4);
		d = a + rotateLeft(d + (a ^ b ^ c) + this.block[0] - 358537222, 11);
		c = d + rotateLeft(c + (d ^ a ^ b) + this.block[3] - 722521979, 16);
		b = c + rotateLeft(b + (c ^ d ^ a) + this.block[6] + 76029189, 23);
		a = b + rotateLeft(a + (b ^ c ^ d) + this.block[9] - 640364487, 4);
		d = a + rotateLeft(d + (a ^ b ^ c) + this.block[12] - 421815835, 11);
		c = d + rotateLeft(c + (d ^ a ^ b) + this.block[15] + 530742520, 16);
		b = c + rotateLeft(b + (c ^ d ^ a) + this.block[2] - 995338651, 23);
		// Round 4 uses c ^ (b | ~d) with the roles rotated; words start at 0 and step by 7.
		a = b + rotateLeft(a + (c ^ (b | ~d)) + this.block[0] - 198630844, 6);
		d = a + rotateLeft(d + (b ^ (a | ~c)) + this.block[7] + 1126891415, 10);
		c = d + rotateLeft(c + (a ^ (d | ~b)) + this.block[14] - 1416354905, 15);
		b = c + rotateLeft(b + (d ^ (c | ~a)) + this.block[5] - 57434055, 21);
		a = b + rotateLeft(a + (c ^ (b | ~d)) + this.block[12] + 1700485571, 6);
		d = a + rotateLeft(d + (b ^ (a | ~c)) + this.block[3] - 1894986606, 10);
		c = d + rotateLeft(c + (a ^ (d | ~b)) + this.block[10] - 1051523, 15);
		b = c + rotateLeft(b + (d ^ (c | ~a)) + this.block[1] - 2054922799, 21);
		a = b + rotateLeft(a + (c ^ (b | ~d)) + this.block[8] + 1873313359, 6);
		d = a + rotateLeft(d + (b ^ (a | ~c)) + this.block[15] - 30611744, 10);
		c = d + rotateLeft(c + (a ^ (d | ~b)) + this.block[6] - 1560198380, 15);
		b = c + rotateLeft(b + (d ^ (c | ~a)) + this.block[13] + 1309151649, 21);
		a = b + rotateLeft(a + (c ^ (b | ~d)) + this.block[4] - 145523070, 6);
		d = a + rotateLeft(d + (b ^ (a | ~c)) + this.block[11] - 1120210379, 10);
		c = d + rotateLeft(c + (a ^ (d | ~b)) + this.block[2] + 718787259, 15);
		b = c + rotateLeft(b + (d ^ (c | ~a)) + this.block[9] - 343485551, 21);
		// Adding rather than storing makes each block build on all earlier ones, and int overflow
		// wraps as the algorithm requires.
		this.regA += a;
		this.regB += b;
		this.regC += c;
		this.regD += d;
		this.blockPos = 0;
		for(int i = 0; i != this.block.length; ++i) {
			this.block[i] = 0;
		}
	}
}
