/*
 * Packs the outcome of a match between two users into one comma-separated line ending in a hash,
 * and keeps it with the winning head's entity id. getData and setData carry winner then payload as
 * an int followed by a modified-UTF string, so both must keep that order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HandshakeRecord implements Record {

    private String storeName;
    private int recordId;
    private int winner;
    private String payload;

    public HandshakeRecord() {
    }

    /**
     * Creates a new instance of HandshakeRecord
     */
    public HandshakeRecord(int type, boolean surrendered, User a, User b, int hashId, long gameTime, byte repWon, byte repLost, String hashSecret) {
        // Fields go in fixed order: type, both user ids, both active-head ids, both levels, both
        // adjusted conditions, hash id, game time, then the two reputation bytes.
        final StringBuffer record = new StringBuffer();
        record.append(type).append(',');
        record.append(a.getEntityId()).append(',');
        record.append(b.getEntityId()).append(',');
        record.append(a.getActiveHead().getEntityId()).append(',');
        record.append(b.getActiveHead().getEntityId()).append(',');
        record.append(a.getActiveHead().getLevel()).append(',');
        record.append(b.getActiveHead().getLevel()).append(',');
        record.append(a.getActiveHead().getConditionAdjusted()).append(',');
        record.append(b.getActiveHead().getConditionAdjusted()).append(',');
        record.append(hashId).append(',');
        record.append(gameTime).append(',');
        record.append(repWon).append(',');
        // This trailing comma stays, so the hash covers text already ending in a separator; the
        // secret is appended only for hashing and never stored.
        record.append(repLost).append(',');
        // the record ends with a hash of its contents and the secret
        record.append(Hashing.hashString(record.toString() + hashSecret));
        
        // The winner is an active head's entity id, not a user id: a's head when surrendered is
        // true, otherwise b's.
        winner = surrendered ? a.getActiveHead().getEntityId() : b.getActiveHead().getEntityId();
        payload = record.toString();
    }

    /**
     * Name and id are held only in memory. getData writes winner and payload alone, so setData
     * does not restore storeName or recordId.
     */
    public void setName(String name) {
        storeName = name;
    }

    public String getName() {
        return storeName;
    }

    public int getId() {
        return recordId;
    }

    public void setId(int id) {
        recordId = id;
    }

    public int getWinner() {
        return winner;
    }

    public String getPayload() {
        return payload;
    }

    public byte[] getData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);

            try {
                dos.writeInt(winner);
                // writeUTF throws once the encoded payload exceeds 65535 bytes; payload is null
                // after the no-argument constructor until setData runs.
                dos.writeUTF(payload);
            } finally {
                dos.close();
                baos.close();
            }

            // Closing a ByteArrayOutputStream leaves its buffer intact, so the bytes can still be
            // read here.
            return baos.toByteArray();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    public void setData(byte[] byteArray) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            winner = dis.readInt();
            payload = dis.readUTF();
        } finally {
            dis.close();
            bais.close();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
