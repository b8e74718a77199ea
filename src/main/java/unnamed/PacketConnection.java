/*
 * Exchanges framed packets over a StreamConnection. Each packet is a one-byte id followed by the
 * payload length as a little-endian short, then the payload. The constructor opens both streams
 * and starts a thread running run(). That thread reads frames into readBuffer and hands each one
 * to the Handler. The synchronized send methods fill writeBuffer after the header and pass it to
 * sendPacket, which stamps the id and length. Read and write errors share one counter. After more
 * than five in a row, the reader loop stops, the handler's onComplete is called, and close
 * releases the streams.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

public final class PacketConnection implements ByteSink, Runnable
{
    private Handler packetHandler;
    private Connection connection;
    private volatile boolean running;
    /**
     * Reset to 0 after each delivered packet, so only consecutive failures move it toward the
     * limit of five.
     */
    private volatile int errorCount = 0;
    /**
     * Reused for every packet. The handler must finish with the data before handleChunk returns,
     * because the next frame overwrites it.
     */
    private byte[] readBuffer;
    /**
     * Fixed at 1024 bytes. Each typed sender's header plus payload has to fit.
     */
    private byte[] writeBuffer;
    /**
     * Only stored and reported here. Nothing in this class reads it to pause sending or reading.
     */
    private boolean suspended;
    private InputStream input;
    private OutputStream output;
    private static final short headerSize;
    private static int headerLength;

    public PacketConnection(final Connection connection, final Handler packetHandler) throws IOException {
        super();
        this.readBuffer = new byte[1024];
        this.writeBuffer = new byte[1024];
        this.suspended = false;
        this.input = null;
        this.output = null;
        this.connection = connection;
        this.packetHandler = packetHandler;
        // The Connection must be a StreamConnection, or the cast throws.
        this.input = ((StreamConnection)connection).openDataInputStream();
        this.output = ((StreamConnection)connection).openDataOutputStream();
        this.running = true;
        // The reader thread starts last, after every field it uses has been assigned.
        new Thread(this).start();
    }

    public final void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }

    public final boolean isSuspended() {
        return this.suspended;
    }

    public final void close() {
        // Cleared first so the reader loop exits. Each close swallows its own exception and the
        // field is nulled, so a second call does nothing for the streams or the connection.
        this.running = false;
        if (this.input != null) {
            try {
                this.input.close();
            }
            catch (Exception ex) {}
            this.input = null;
        }
        if (this.output != null) {
            try {
                this.output.close();
            }
            catch (Exception ex2) {}
            this.output = null;
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (Exception ex3) {}
            this.connection = null;
        }
        this.readBuffer = null;
    }

    public final boolean isConnected() {
        return this.running && this.connection != null;
    }

    // The header is the packet id followed by the payload length as a little-endian short.
    private void sendPacket(final byte[] buffer, final byte packetId, final int length) {
        // The caller must leave buffer[0..2] free. The length field counts only the payload:
        // sendTyping gives length 4, which is written as 1.
        buffer[0] = packetId;
        // Worked example: sendChatMessage("hi") writes from offset 3 and gets 5, so the length
        // field is 2.
        ByteUtil.writeShort(buffer, 1, (short)(length - PacketConnection.headerSize));
        // Once not connected, the packet is dropped without error.
        if (this.running && this.connection != null) {
            try {
                if (buffer != null) {
                    this.output.write(buffer, 0, length);
                }
                this.output.flush();
            }
            catch (Exception e) {
                // Write failures count toward the same consecutive-error limit as read failures.
                this.handleError(e);
            }
        }
    }

    public final void run() {
        final byte[] lengthBytes = new byte[ByteUtil.shortSize];
        while (this.running) {
            try {
                final byte packetId = (byte)this.input.read();
                // End of stream surfaces as an exception, so it is counted by handleError like any
                // other failure.
                if (packetId == -1) {
                    throw new Exception("Read returned -1");
                }
                final int low = this.input.read();
                final int high = this.input.read();
                if (low == -1 || high == -1) {
                    throw new Exception("Read returned -1");
                }
                lengthBytes[0] = (byte)low;
                lengthBytes[1] = (byte)high;
                // Reassembles the length little-endian, the same layout sendPacket writes.
                final short length = ByteUtil.readShort(lengthBytes, 0);
                // A negative length clears running, so the loop ends after this iteration.
                // onComplete is called only if this error also pushes the count past five.
                if (length < 0) {
                    this.running = false;
                    throw new Exception("Invalid packet length: " + length);
                }
                if (length > 0) {
                    // The buffer grows to the largest payload seen and never shrinks.
                    if (length > this.readBuffer.length) {
                        this.readBuffer = new byte[length];
                    }
                    int offset = 0;
                    while (offset < length) {
                        // read may return fewer bytes than asked, so the loop continues until the
                        // whole payload has arrived.
                        final int read = this.input.read(this.readBuffer, offset, length - offset);
                        if (read == -1) {
                            throw new Exception("Read returned -1");
                        }
                        offset += read;
                    }
                }
                // For a zero-length packet, the buffer still holds old bytes, and only the length
                // argument says it is empty.
                this.packetHandler.handleChunk(this.readBuffer, packetId, length);
                this.errorCount = 0;
            }
            catch (Exception e) {
                this.handleError(e);
            }
            catch (Throwable t) {
                this.handleError(t);
            }
        }
        // Reached once running is false, whether that came from close, an invalid length or the
        // error limit.
        this.close();
    }

    private void handleError(final Throwable t) {
        // The sixth consecutive error stops the loop and notifies the handler once through
        // onComplete.
        if (++this.errorCount > 5) {
            this.running = false;
            if (this.packetHandler != null) {
                final Handler handler = this.packetHandler;
                new IOException("Connection lost: " + t);
                handler.onComplete();
            }
        }
    }

    public final synchronized void sendUser(final User user) {
        // writeTo starts right after the header and returns its end offset, which is the full
        // packet length.
        final int length = user.writeTo(this.writeBuffer, PacketConnection.headerSize, true, false);
        this.sendPacket(this.writeBuffer, (byte)1, length);
    }

    public final synchronized void sendChatMessage(final String s) {
        // Mode 0 writes no length prefix, so the chat text's length is implied by the packet
        // length.
        final int length = ByteUtil.writeString(this.writeBuffer, PacketConnection.headerSize, s, 0);
        this.sendPacket(this.writeBuffer, (byte)2, length);
    }

    /**
     * Payload: game id byte, 8-byte little-endian time, then the active head's bytes.
     */
    public final synchronized void sendGameProposal(final User user, final byte gameId, final long time) {
        int offset = PacketConnection.headerSize;
        this.writeBuffer[offset++] = gameId;
        final int timeEnd = ByteUtil.writeLong(this.writeBuffer, offset, time);
        final int length = user.getActiveHead().writeBytes(this.writeBuffer, timeEnd);
        this.sendPacket(this.writeBuffer, (byte)3, length);
    }

    public final synchronized void sendGameAnswer(final User user, final byte answer, final long time) {
        // Same layout as a game proposal, except that the first payload byte is the answer, and
        // the id is 4.
        int offset = PacketConnection.headerSize;
        this.writeBuffer[offset++] = answer;
        final int timeEnd = ByteUtil.writeLong(this.writeBuffer, offset, time);
        final int length = user.getActiveHead().writeBytes(this.writeBuffer, timeEnd);
        this.sendPacket(this.writeBuffer, (byte)4, length);
    }

    public final synchronized void sendFriendRequest(final String s) {
        // Mode 1 gives a one-byte length prefix, so the name must fit in 255 UTF-8 bytes to be
        // read back whole.
        final int length = ByteUtil.writeString(this.writeBuffer, PacketConnection.headerSize, s, 1);
        this.sendPacket(this.writeBuffer, (byte)5, length);
    }

    public final synchronized void sendFriendAnswer(final byte answer, final String s) {
        int offset = PacketConnection.headerSize;
        this.writeBuffer[offset++] = answer;
        final int length = ByteUtil.writeString(this.writeBuffer, offset, s, 1);
        this.sendPacket(this.writeBuffer, (byte)6, length);
    }

    public final synchronized void sendSignal(final byte signal) {
        int offset = PacketConnection.headerSize;
        this.writeBuffer[offset++] = signal;
        // A one-byte payload gives a total length of 4 and a length field of 1.
        this.sendPacket(this.writeBuffer, (byte)9, offset);
    }

    public final synchronized void sendReady() {
        // A header-only packet with a payload length of 0.
        this.sendPacket(this.writeBuffer, (byte)10, PacketConnection.headerSize);
    }

    public final synchronized void sendTyping(final byte state) {
        int offset = PacketConnection.headerSize;
        this.writeBuffer[offset++] = state;
        this.sendPacket(this.writeBuffer, (byte)11, offset);
    }

    /**
     * A caller using write must leave this many bytes free at the start of its array, because
     * sendPacket overwrites them with the header.
     */
    public final int size() {
        return PacketConnection.headerLength;
    }

    /**
     * Writes the caller's array, not writeBuffer, and is synchronized with the typed senders so
     * that packets do not interleave on the stream. The packet id is 7.
     */
    public final synchronized void write(final byte[] array, final int n) {
        this.sendPacket(array, (byte)7, n);
    }

    public final synchronized void writeByte(final byte value) {
        int offset = PacketConnection.headerSize;
        this.writeBuffer[offset++] = value;
        // The same one-byte-payload frame as sendSignal, with id 8.
        this.sendPacket(this.writeBuffer, (byte)8, offset);
    }

    static {
        // One id byte plus a two-byte length gives 3.
        headerSize = (short)(ByteUtil.typeSize + ByteUtil.shortSize);
        PacketConnection.headerLength = PacketConnection.headerSize;
    }
}
