/*
 * Declares a sink that takes single bytes or byte arrays and reports its size.
 */
package unnamed;

public interface ByteSink {
 void writeByte(byte octet);
 void write(byte[] bytes, int at);
 int size();
}
