package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A class holding the configuration of the game.
 */
public class GameConfig implements Record {

    /**
     * Set only by load(), so it stays null until load() has run.
     */
    public static GameConfig instance;

    private int formatVersion = 34;

    private int revision = 0;

    private String criticalMessage = "";

    private boolean challengeEnabled = true;

    private String serverType = "";

    private String serverAddress = "";

    private int serverPort = 0;

    private String relayAddress = "";

    private int relayPort = 0;

    private String shopUrl = "";

    // game specific parameters
    private Hashtable gameParams = new Hashtable();

    private String protocol = "http"; //NOI18N

    private String host = "static.game-host.example"; //NOI18N

    private int port = 80;

    // fields not used by this class:
    private String unusedA = "";
    private String unusedB = "";
    private int unusedC = 0;

    /**
     * @param id id of the game variable
     * @return the value of the game variable with the specified id or -1 if not exists.
     */
    public final int getGameVariable(int id) {
        try {
            // Keys are the decimal text of the id. A missing key gives null, and parseInt throws
            // on that just as on non-numeric text, so both return -1. A stored "-1" looks the same
            // as an absent variable.
            return Integer.parseInt((String) gameParams.get(String.valueOf(id)));
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Loads the stored configuration, or creates and saves a new one if none is stored.
     */
    public static void load() {
        // Looked up under the same fixed name that getName() returns.
        instance = (GameConfig) RecordStoreHelper.loadRecord("Config", GameConfig.class); //NOI18N

        if (instance == null) {
            instance = new GameConfig();
            // A new default is saved at once, so the next load finds a stored record.
            RecordStoreHelper.saveRecord(instance);
        }
    }

    /**
     * @return Returns the format version.
     */
    final public int getFormatVersion() {
        return formatVersion;
    }

    /**
     * @return Returns the game configuration revision.
     */
    final public int getRevision() {
        return revision;
    }

    /**
     * resets the revision
     * @see #getRevision()
     */
    final public void resetRevision(int revision) {
        this.revision = 0;
    }

    /**
     * @return true if there is a non-empty critical message
     */
    final public boolean hasCriticalMessage() {
        // Null and empty both count as no message.
        if ((criticalMessage == null) || criticalMessage.equals("")) { //NOI18N
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return critical message
     * @see #hasCriticalMessage
     */
    final public String getCriticalMessage() {
        return criticalMessage;
    }

    /**
     * Set new critical message
     * @param criticalMessage message
     */
    final public void setCriticalMessage(String criticalMessage) {
        this.criticalMessage = criticalMessage;
    }

    /**
     * Always enables the challenge; the parameter is ignored.
     * @param enable
     */
    final public void enableChallenge(boolean enable) {
        this.challengeEnabled = true;
    }

    /**
     * @return Returns the serverType.
     */
    final public String getServerType() {
        return serverType;
    }

    /**
     * @param serverType The serverType to set.
     */
    final public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    /**
     * @return Returns the serverAddress.
     */
    final public String getServerAddress() {
        return serverAddress;
    }

    /**
     * @param serverAddress The serverAddress to set.
     */
    final public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * @return Returns the serverPort.
     */
    final public int getServerPort() {
        return serverPort;
    }

    /**
     * Sets the server port to 80; the parameter is ignored.
     * @param port
     */
    final public void setServerPort(int port) {
        this.serverPort = 80;
    }

    /**
     * @return Returns the relayAddress.
     */
    final public String getRelayAddress() {
        return relayAddress;
    }

    /**
     * @param relayAddress The relayAddress to set.
     */
    final public void setRelayAddress(String relayAddress) {
        this.relayAddress = relayAddress;
    }

    /**
     * @return Returns the relayPort.
     */
    final public int getRelayPort() {
        return relayPort;
    }

    /**
     * Sets the relay port to 444; the parameter is ignored.
     * @param port
     */
    final public void setRelayPort(int port) {
        this.relayPort = 444;
    }

    /**
     * @param shopUrl The shopUrl to set.
     */
    final public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    /**
     * The record always has the name "Config" and id 1. The setters below ignore their argument,
     * so these keys cannot change.
     */
    final public String getName() {
        return "Config"; //NOI18N
    }

    final public void setName(String name) {
    }

    final public int getId() {
        return 1;
    }

    final public void setId(int id) {
    }

    /**
     * The write order here must match the read order in setData field for field. writeUTF throws
     * NullPointerException on a null string and UTFDataFormatException above 65535 encoded bytes.
     */
    final public byte[] getData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);

            try {
                dos.writeInt(formatVersion);
                dos.writeInt(revision);
                dos.writeUTF(criticalMessage);
                dos.writeBoolean(challengeEnabled);
                dos.writeUTF(serverType);
                dos.writeUTF(serverAddress);
                dos.writeInt(serverPort);
                dos.writeUTF(relayAddress);
                dos.writeInt(relayPort);
                dos.writeUTF(shopUrl);
                dos.writeUTF(encodeGameParams());

            } finally {
                // Closing a ByteArrayOutputStream does not discard its contents, so toByteArray
                // still works after close.
                dos.close();
                baos.close();
            }

            return baos.toByteArray();
        } catch (IOException ex) {
            // sneakyThrow never returns. Its return type only lets this line be written as a
            // throw, so the method needs no return after it.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reads in exactly the order getData writes. Data that ends early fails with EOFException.
     * formatVersion is taken from the data, not compared.
     */
    final public void setData(byte[] byteArray) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray, 0, byteArray.length);
        final DataInputStream dis = new DataInputStream(bais);

        try {
            formatVersion = dis.readInt();
            revision = dis.readInt();
            criticalMessage = dis.readUTF();
            challengeEnabled = dis.readBoolean();
            serverType = dis.readUTF();
            serverAddress = dis.readUTF();
            serverPort = dis.readInt();
            relayAddress = dis.readUTF();
            relayPort = dis.readInt();
            shopUrl = dis.readUTF();
            gameParams = decodeGameParams(dis.readUTF());
        } finally {
            dis.close();
            bais.close();
        }
    }

    /**
     * Each entry becomes "key=value;", for example {"5"->"12", "7"->"0"} gives "5=12;7=0;". Entry
     * order follows Hashtable enumeration and is unspecified. An empty table gives "". Keys or
     * values containing '=' or ';' do not parse back the same way.
     */
    private String encodeGameParams() {
        String res = ""; //NOI18N
        for (Enumeration e = gameParams.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            res += (key + "=" + gameParams.get(key) + ";"); //NOI18N
        }
        return res;
    }

    /**
     * Empty input gives an empty table. If an '=' or ';' is missing, indexOf returns -1 and
     * substring throws StringIndexOutOfBoundsException. All values come back as Strings.
     */
    private static Hashtable decodeGameParams(String line) {
        Hashtable res = new Hashtable();
        for (int i = 0; i < line.length();) {
            String key = line.substring(i, line.indexOf("=", i)); //NOI18N
            i = line.indexOf("=", i) + 1;
            String value = line.substring(i, (line.indexOf(";", i)));
            i = line.indexOf(";", i) + 1;
            res.put(key, value);
        }
        return res;
    }

    /**
     * Reads child elements until the enclosing end tag. "var" ids 1 to 9 set fields, and other ids
     * are read but ignored. "game" entries are added to gameParams or overwrite existing ones, and
     * earlier entries stay. Non-numeric ids or int values throw NumberFormatException.
     */
    public final void readFromXml(XmlReader source) throws IOException, PositionedException {
        source.nextTag();

        // 3 is the end tag event
        while (source.getEventType() != 3) {
            String tag = source.getName();
            boolean processed = false;

            if ("var".equals(tag)) { //NOI18N
                int id = Integer.parseInt(source.getAttributeValue(null, "id")); //NOI18N
                String value = source.nextText();

                switch (id) {
                    case 1:
                        revision = Integer.parseInt(value);
                        break;
                    case 2:
                        criticalMessage = TreeNode2.asTrimmedString((Object) value);
                        break;
                    case 3:
                        challengeEnabled = Edge.parseBoolean(value);
                        break;
                    case 4:
                        serverType = TreeNode2.asTrimmedString((Object) value);
                        break;
                    case 5:
                        serverAddress = TreeNode2.asTrimmedString((Object) value);
                        break;
                    case 6:
                        serverPort = Integer.parseInt(value);
                        break;
                    case 7:
                        relayAddress = TreeNode2.asTrimmedString((Object) value);
                        break;
                    case 8:
                        relayPort = Integer.parseInt(value);
                        break;
                    case 9:
                        shopUrl = TreeNode2.asTrimmedString((Object) value);
                        break;
                }
                processed = true;

            } else if ("game".equals(tag)) { //NOI18N
                String key = source.getAttributeValue(null, "id"); //NOI18N
                String value = source.nextText();
                gameParams.put(key, value);
                processed = true;
            }

            // Only tags other than "var" and "game" are passed to skipSubTree().
            if (!processed) {
                source.skipSubTree();
            }

            source.nextTag();
        }
    }
    
    public final String getProtocol() {
        return protocol;
    }
    
    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("revision: ").append(revision); //NOI18N
        buf.append(", critical message: ").append(this.criticalMessage); //NOI18N
        buf.append(", is challenge enabled: ").append(this.challengeEnabled); //NOI18N
        buf.append(", server type: ").append(this.serverType); //NOI18N
        buf.append(", server address: ").append(this.serverAddress); //NOI18N
        buf.append(", server port: ").append(this.serverPort); //NOI18N
        buf.append(", relay address: ").append(this.relayAddress); //NOI18N
        buf.append(", relay port: ").append(this.relayPort); //NOI18N
        buf.append(", GH shop URL: ").append(this.shopUrl); //NOI18N

        return buf.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
