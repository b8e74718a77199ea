package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another player on the stand-in relay, written plainly from the frame layout (type, i16 length
 * little-endian, payload), for the tests where the app is the first side.
 */
final class RelayClient {

    final int id;
    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

    /** Creates the account on the stand-in and logs in to the relay with the given game ids. */
    RelayClient(String nickname, String password, int... games) throws Exception {
        AppDriver.serverGet("/addUser.xml?nickname=" + nickname + "&password=" + password + "&uid=" + nickname, null, null);
        String user = AppDriver.serverGet("/getUser.xml", nickname, password);
        id = Integer.parseInt(user.substring(user.indexOf("<id>") + 4, user.indexOf("</id>")));
        socket = new Socket("127.0.0.1", AppDriver.server.getRelayPort());
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        int type = in.readUnsignedByte();
                        int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                        byte[] frame = new byte[1 + len];
                        frame[0] = (byte) type;
                        in.readFully(frame, 1, len);
                        frames.add(frame);
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        str(p, nickname);
        str(p, password);
        p.write(new byte[8], 0, 8); // rp
        str(p, "");
        p.write(head(), 0, 10);
        p.write(new byte[] { 2, 1, 0 }, 0, 3);
        p.write(games.length);
        for (int g : games) {
            p.write(g);
        }
        p.write(1); // filter: everyone
        p.write(new byte[8], 0, 8);
        p.write(new byte[] { 'e', 'n' }, 0, 2);
        send(21, p.toByteArray());
        expect(21);
    }

    /** HEAD10: head id, character, condition (full), level, swift, clever, tough. */
    static byte[] head() {
        return new byte[] { 9, 0, 0, 0, 3, 11, 1, 4, 4, 4 };
    }

    private static void str(ByteArrayOutputStream p, String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        p.write(b.length);
        p.write(b, 0, b.length);
    }

    void send(int type, byte[] payload) throws Exception {
        byte[] f = new byte[3 + payload.length];
        f[0] = (byte) type;
        f[1] = (byte) payload.length;
        f[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 3, payload.length);
        out.write(f);
        out.flush();
    }

    /** Waits up to 10 s for the next frame of this type (others are passed over); its payload. */
    byte[] expect(int type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (byte[] f; (f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if ((f[0] & 0xff) == type) {
                byte[] p = new byte[f.length - 1];
                System.arraycopy(f, 1, p, 0, p.length);
                return p;
            }
        }
        throw new AssertionError("no frame of type " + type);
    }

    void challenge(int userId) throws Exception {
        send(24, new byte[] { (byte) userId, (byte) (userId >> 8), (byte) (userId >> 16), (byte) (userId >> 24) });
    }

    /** A game proposal (27) or an answer to one (28): a byte, the time, the head. */
    void timed(int type, int value) throws Exception {
        byte[] p = new byte[19];
        p[0] = (byte) value;
        long t = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            p[1 + i] = (byte) (t >> (8 * i));
        }
        System.arraycopy(head(), 0, p, 9, 10);
        send(type, p);
    }

    void close() throws Exception {
        socket.close();
    }
}
