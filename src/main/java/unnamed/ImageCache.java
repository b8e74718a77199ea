/*
 * Shared image loader that keeps successfully loaded images in a Hashtable keyed by file name. It
 * tries Image.createImage on the name first, then decodes the raw resource bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

	public static final ImageCache instance = new ImageCache();

	/**
	 * Loaded images by file name
	 */
	private final Hashtable cache = new Hashtable();

	public Image loadImage(String fileName) {
		// Null or empty names return null without touching the cache.
		if (fileName == null || fileName.length() == 0) {
			return null;
		}

		// Failed loads are never cached, so a missing file is retried and logged on every call.
		if (cache.containsKey(fileName)) {
			return (Image) cache.get(fileName);

		}

		Image result = null;
		try {
			result = Image.createImage(fileName);
		} catch (IOException ioe) {
		}

		try {
			if (result == null) {

				InputStream stream = getClass().getResourceAsStream(fileName);

				if (stream != null) {

					byte[] buffer = new byte[stream.available()];
					stream.read(buffer, 0, buffer.length);

					result = Image.createImage(buffer, 0, buffer.length);
					stream.close();
				}
			}
		} catch (Throwable e) {
		}

		if (result != null) {
			cache.put(fileName, result);

		} else {
			System.err.println(new StringBuffer().append("Error loading : ").append(fileName).toString());
		}

		return result;
	}

}
