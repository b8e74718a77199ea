package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Images by path: the jar's image when there is one, else, when remote loading is allowed, the
 * image served under the same path by the static host of GameConfig.
 */
public final class ImageLoader
{
    /**
     * Images fetched from the static host, by path. Only successful fetches are kept, so a failed
     * path is asked for again on the next call.
     */
    private static final Hashtable remoteImages = new Hashtable();

    private ImageLoader() {
        super();
    }

    /**
     * For example "/mobile/p3/userranks/rank_3.png" is looked up in the jar first; when it is not
     * there and remote is true, it is fetched from "http://<host>:<port>/mobile/p3/userranks/rank_3.png".
     * Returns null when neither gives an image, or when the server answers other than 200.
     */
    public static Image load(final String path, final boolean remote) throws IOException {
        Image image = ImageCache.instance.loadImage(path);
        if (image != null || !remote || path == null) {
            return image;
        }
        image = (Image) remoteImages.get(path);
        if (image != null) {
            return image;
        }

        final GameConfig config = GameConfig.instance;
        final String url = new StringBuffer(config.getProtocol()).append("://").append(config.getHost())
                .append(':').append(config.getPort()).append(path).toString();
        TrafficCounter.getInstance().addSentBytes(url.length());

        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = connection.openInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            final byte[] data = bytes.toByteArray();
            TrafficCounter.getInstance().addReceivedBytes(data.length);

            image = Image.createImage(data, 0, data.length);
            remoteImages.put(path, image);
            return image;
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
}
