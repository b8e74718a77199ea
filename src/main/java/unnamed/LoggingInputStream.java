/*
 * InputStream wrapper that delegates every call to the wrapped stream. Each read also adds the
 * bytes received to the shared TrafficCounter.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LoggingInputStream extends InputStream {

	/**
	 * Wrapped stream; if it is null, every method throws NullPointerException.
	 */
	private InputStream inputStream = null;

	public LoggingInputStream(InputStream inStream) {
		super();
		this.inputStream = inStream;
	}

	public int available() throws IOException {
		return inputStream.available();
	}

	public void close() throws IOException {
		inputStream.close();
	}

	/**
	 * equals and hashCode both delegate, so a wrapper compares equal to whatever its inner stream
	 * does.
	 */
	public boolean equals(Object obj) {
		return inputStream.equals(obj);
	}

	public int hashCode() {
		return inputStream.hashCode();
	}

	public synchronized void mark(int readlimit) {
		inputStream.mark(readlimit);
	}

	public boolean markSupported() {
		return inputStream.markSupported();
	}

	public int read() throws IOException {
		int ret = inputStream.read();
		new StringBuffer().append("Read(): ").append(ret).toString();
		TrafficCounter.getInstance().addReceivedBytes(1);
		return ret;
	}

	public int read(byte[] b) throws IOException {
		int ret = inputStream.read(b);
		new StringBuffer().append("Read(b) length: ").append(b.length).append(" value: ").append(ret).toString();
		// Only positive results are counted, so end of stream (-1) and zero-byte reads add
		// nothing; reading 512 bytes into a 1024-byte buffer adds 512.
		if (ret > 0) {
			TrafficCounter.getInstance().addReceivedBytes(ret);
		}
		return ret;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int ret = inputStream.read(b, off, len);
		new StringBuffer().append("Read(b, off, len) length: ").append(b.length).append(" off: ").append(off).append(" len: ").append(len).append(" value: ").append(ret).toString();
		if (ret > 0) {
			TrafficCounter.getInstance().addReceivedBytes(ret);
		}
		return ret;
	}

	public synchronized void reset() throws IOException {
		inputStream.reset();
	}

	/**
	 * Skipped bytes pass through uncounted and never reach the traffic total.
	 */
	public long skip(long n) throws IOException {
		return inputStream.skip(n);
	}

	public String toString() {
		return inputStream.toString();
	}

}
