/*
 * Frames a stream connection into packets of one type byte, a two-byte payload length, then the
 * payload. The constructor opens both streams and starts a thread that runs run, which reads
 * packets until stopped and hands each to listener.handleChunk. Every send method is synchronized,
 * fills a buffer after the header and passes the end offset to sendRaw, which writes the header
 * and flushes. Two failures in a row, on either thread, stop the loop and call
 * listener.onComplete; the reader then calls close.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.nordetec.MainMidlet;

public final class ServerConnection implements ByteSink, Runnable {

    /**
     * The type byte plus the length field; this is also the offset at which every payload starts.
     */
    private static final short PACKET_HEADER_SIZE = (short) (ByteUtil.typeSize + ByteUtil.shortSize);

    /**
     * Reported by size(), so GameScreen can place its own message kind right after this header.
     */
    private static int headerLength = PACKET_HEADER_SIZE;

    private Handler listener;

    private Connection connection;

    private volatile boolean running;

    /**
     * Counts failures since the last complete packet; run resets it after each packet handed on.
     */
    private volatile int errorCount = 0;

    /**
     * Shared by every send method except write, so a payload must end within 5096 bytes, header
     * included.
     */
    private byte[] buffer = new byte[5096];

    private InputStream input = null;
    private OutputStream output = null;

    /**
     * Only stored and read back here.
     */
    private boolean paused = false;
    private boolean ready = false;

    public ServerConnection(Connection connection, Handler listener) throws IOException {
        this.connection = connection;
        this.listener = listener;
        // Both streams exist and running is true before the thread starts, so run enters its loop
        // with its streams in place.
        input = ((StreamConnection) connection).openDataInputStream();
        output = ((StreamConnection) connection).openDataOutputStream();
        running = true;
        new Thread(this).start();
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Can run more than once: every field is nulled and close errors are ignored. Afterwards
     * writeByte, sendPlayerInfo and the senders of an empty payload (sendFriendRequest,
     * sendEndChallenge, sendLogout, notifyGameStarted) send nothing because buffer is null.
     */
    public final void close() {
        running = false;

        if (input != null) {
            try {
                input.close();
            } catch (Exception ex) {
            }
            input = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (Exception ex) {
            }
            output = null;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ex) {
            }
            connection = null;
        }

        buffer = null;
    }

    public final boolean isOpen() {
        return running && (connection != null);
    }

    /**
     * end is the total size including the header, while the length field holds only the payload.
     * sendChallengeAnswer's one byte at PACKET_HEADER_SIZE gives length 1. Bytes are counted as sent
     * even when the connection is already closed.
     */
    private void sendRaw(byte[] data, byte header, int end) {
        TrafficCounter.getInstance().addSentBytes(end);
        // After close the shared buffer is null and nothing is sent.
        if (data == null) return;

        data[0] = header;
        ByteUtil.writeShort(data, 1, (short) (end - PACKET_HEADER_SIZE));

        if (running && connection != null) {
            try {
                if (data != null) output.write(data, 0, end);
                output.flush();
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    public final void run() {
        byte type;
        int temp;
        byte[] shortBuff = new byte[ByteUtil.shortSize];

        while (running) {
            try {
                // read returns -1 at end of stream, and this is treated as a failure.
                if ((type = (byte) input.read()) == -1) {
                    throw new Exception("Read returned -1");
                }

                shortBuff[0] = (byte) input.read();
                shortBuff[1] = (byte) input.read();
                short len = ByteUtil.readShort(shortBuff, 0);
                byte[] data;
                // A zero or negative length yields a one-byte placeholder, so handleChunk never
                // gets null; it still receives len to tell the cases apart.
                if (len > 0) {
                    data = new byte[len];
                    // read may return fewer bytes than requested, so it loops until all len bytes
                    // are in.
                    for (int read = 0; read < len;) {
                        if ((temp = input.read(data, read, (len - read))) == -1) {
                            throw new Exception("Read returned -1");
                        }
                        read += temp;
                    }
                } else {
                    data = new byte[1];
                }

                listener.handleChunk(data, type, len);
                errorCount = 0;
            } catch (Exception e) {
                handleError(e);
            } catch (Throwable e) {
                handleError(e);
            }
        }

        close();
    }

    private void handleError(Throwable t) {
        // For example, a first failure raises the count to 1 and is ignored; a second in a row
        // makes it 2, which stops running and calls onComplete.
        if (++errorCount > 1) {
            running = false;
            if (listener != null) {
                new IOException(new StringBuffer().append("Connection lost: ").append(t).toString());
                listener.onComplete();
            }
        }
    }

    public final synchronized void sendLogin(User player, byte filter) {
        int pos = PACKET_HEADER_SIZE;
        // Fields are written in a fixed order that the receiving side must read in the same order.
        pos = ByteUtil.writeString(buffer, pos, player.getNickname(), 1);
        pos = ByteUtil.writeString(buffer, pos, player.getPassword(), 1);
        pos = ByteUtil.writeDouble(buffer, pos, player.getRespectPoints());
        pos = ByteUtil.writeString(buffer, pos, player.getStatus(), 1);
        pos = player.getActiveHead().writeBytes(buffer, pos);
        buffer[pos++] = player.getMarkerA();
        buffer[pos++] = player.getMarkerB();
        buffer[pos++] = player.getMarkerC();

        byte[] relays = player.getRelayGameIds();
        // The relay count fits in one byte, and the ids follow it.
        buffer[pos++] = (byte) relays.length;

        for (byte i = 0; i < relays.length; ++i) {
            buffer[pos++] = relays[i];
        }

        buffer[pos++] = filter;

        pos = ByteUtil.writeLong(buffer, pos, System.currentTimeMillis());

        // The locale must have at least two characters.
        buffer[pos++] = (byte) player.getLocale().charAt(0);
        buffer[pos++] = (byte) player.getLocale().charAt(1);

        sendRaw(buffer, (byte) 21, pos);
    }

    public final synchronized void sendBackToLobby(User player, byte filter) {
        int pos = PACKET_HEADER_SIZE;
        pos = player.getActiveHead().writeBytes(buffer, pos);
        buffer[pos++] = filter;

        sendRaw(buffer, (byte) 22, pos);
    }

    public final synchronized void sendChallengeAnswer(byte answer) {
        int pos = PACKET_HEADER_SIZE;
        buffer[pos++] = answer;
        sendRaw(buffer, (byte) 23, pos);
    }

    public final synchronized void sendFilter(byte filter) {
        int pos = PACKET_HEADER_SIZE;
        buffer[pos++] = filter;
        sendRaw(buffer, (byte) 25, pos);
    }

    public final synchronized void sendChallenge(int userId) {
        int pos = PACKET_HEADER_SIZE;
        pos = ByteUtil.writeInt(buffer, pos, userId);
        sendRaw(buffer, (byte) 24, pos);
    }

    public final synchronized void sendChatMessage(String msg) {
        int pos = PACKET_HEADER_SIZE;
        pos = ByteUtil.writeString(buffer, pos, msg, 0);
        sendRaw(buffer, (byte) 26, pos);
    }

    public final synchronized void sendFriendRequest() {
        // An empty payload, so the length field is 0.
        short pos = PACKET_HEADER_SIZE;
        sendRaw(buffer, (byte) 39, pos);
    }

    public final synchronized void sendFriendAnswer(byte answer) {
        int pos = PACKET_HEADER_SIZE;
        buffer[pos++] = answer;
        sendRaw(buffer, (byte) 40, pos);
    }

    /**
     * Sent when a sync ends, which may be after close; then it is dropped, as in writeByte.
     */
    public final synchronized void sendPlayerInfo(User player) {
        if (buffer != null) {
            int pos = PACKET_HEADER_SIZE;
            pos = player.writeTo(buffer, pos, true, false);
            sendRaw(buffer, (byte) 41, pos);
        }
    }

    public final synchronized void sendGameProposal(User player, byte gameId, long clockTime) {
        int pos = PACKET_HEADER_SIZE;
        buffer[pos++] = gameId;
        pos = ByteUtil.writeLong(buffer, pos, clockTime);
        pos = player.getActiveHead().writeBytes(buffer, pos);
        sendRaw(buffer, (byte) 27, pos);
    }

    public final synchronized void sendGameAnswer(User player, byte answer, long clockTime) {
        int pos = PACKET_HEADER_SIZE;
        buffer[pos++] = answer;
        pos = ByteUtil.writeLong(buffer, pos, clockTime);
        pos = player.getActiveHead().writeBytes(buffer, pos);
        sendRaw(buffer, (byte) 28, pos);
    }

    public final synchronized void sendEndChallenge() {
        short pos = PACKET_HEADER_SIZE;
        sendRaw(buffer, (byte) 31, pos);
    }

    public final synchronized void sendLogout() {
        short pos = PACKET_HEADER_SIZE;
        sendRaw(buffer, (byte) 32, pos);
    }

    public final synchronized void sendTimestamp() {
        int pos = PACKET_HEADER_SIZE;
        pos = ByteUtil.writeLong(buffer, pos, MainMidlet.currentTimeMillis());
        sendRaw(buffer, (byte) 35, pos);
    }

    public final synchronized void notifyGameStarted() {
        short pos = PACKET_HEADER_SIZE;
        sendRaw(buffer, (byte) 36, pos);
    }

    public final synchronized void sendTyping(byte state) {
        int pos = PACKET_HEADER_SIZE;
        buffer[pos++] = state;
        sendRaw(buffer, (byte) 37, pos);
    }

    public final int size() {
        return headerLength;
    }

    /**
     * Uses the caller's array and is synchronized with the send methods, so that packets do not
     * interleave on the stream; len is the total end offset, header included.
     */
    public final synchronized void write(byte[] data, int len) {
        sendRaw(data, (byte) 29, len);
    }

    /**
     * Packet type 30 with a one-byte payload; GameScreen sends its end bytes 1 and 3 this way.
     */
    public final synchronized void writeByte(byte value) {
        if (buffer != null) {
            int pos = PACKET_HEADER_SIZE;
            buffer[pos++] = value;
            sendRaw(buffer, (byte) 30, pos);
        }
    }
}
