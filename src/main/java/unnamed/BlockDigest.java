/*
 * Base for a digest that works on 4-byte blocks. update buffers partial input and hands each whole
 * block to processBlock. finish pads the input, appends the bit length and calls finishBlock.
 * finish does not clear byteCount, so reset must run before an instance is reused.
 */
package unnamed;

public abstract class BlockDigest
{
  private byte[] buffer = new byte[4];
  private int bufferPos = 0;
  private long byteCount;

  protected BlockDigest() {}

  private void updateByte(final byte b)
  {
    this.buffer[(this.bufferPos++)] = b;
    if (this.bufferPos == this.buffer.length)
    {
      processBlock(this.buffer, 0);
      this.bufferPos = 0;
    }
    this.byteCount += 1L;
  }

  public final void update(final byte[] data, int offset, int length)
  {
	  // Drains bytes into a partly filled buffer first, so the following loop can read whole
	  // blocks straight from data.
	  while ((this.bufferPos != 0) && (length > 0))
	  {
	    updateByte(data[offset]);
	    offset++;
	    length--;
	  }
	  
	  // The strict greater-than always leaves at least one byte. For example, 8 bytes arriving at
	  // an empty buffer give one direct block, and the last four bytes pass through updateByte,
	  // which fills the buffer and processes the second block.
	  while (length > this.buffer.length)
	  {
	    processBlock(data, offset);
	    offset += this.buffer.length;
	    length -= this.buffer.length;
	    this.byteCount += this.buffer.length;
	  }
	  
	  while (length > 0)
	  {
	    updateByte(data[offset]);
	    offset++;
	    length--;
	  }
  }
  
  public final void finish()
  {
    // The bit length is taken before padding, so the padding bytes are not counted in it.
    long bitLength = this.byteCount << 3;
  
    // pad with a single 1 bit followed by zeros up to the block boundary
    updateByte((byte)-128);
    while (this.bufferPos != 0) {
      updateByte((byte)0);
    }
    processLength(bitLength);
    finishBlock();
  }
  
  public void reset()
  {
    this.byteCount = 0L;
    this.bufferPos = 0;
    for (int i = 0; i < this.buffer.length; i++) {
      this.buffer[i] = 0;
    }
  }
  
  protected abstract void processBlock(byte[] data, int offset);
  
  protected abstract void processLength(long len);
  
  protected abstract void finishBlock();
}
