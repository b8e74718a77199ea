/*
 * Callback taking byte chunks with a type and length, plus onComplete.
 */
package unnamed;

public interface Handler {
	boolean handleChunk(byte[] chunkData, byte chunkType, int chunkLength);

	void onComplete();
}
