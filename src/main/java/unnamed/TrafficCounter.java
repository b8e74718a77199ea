/*
 * Lazily created single instance that totals received and sent bytes and formats them as B, kB or
 * MB with at most two decimals.
 */
package unnamed;

public class TrafficCounter {
	private static TrafficCounter instance;
	private long receivedBytes;
	private long sentBytes;

	private TrafficCounter() {
		this.receivedBytes = 0;
		this.sentBytes = 0;
	}
	
	public static TrafficCounter getInstance() {
		if (instance == null) {
			instance = new TrafficCounter();
		}
		return instance;
	}

	public final void addReceivedBytes(int len) {
		receivedBytes += len;
	}

	public final void addReceivedBytes(long len) {
		receivedBytes += len;
	}

	public final void addSentBytes(int len) {
		sentBytes += len;
	}

	private static double roundToHundredths(double value) {
		// Adds 0.005 and truncates to hundredths, which rounds half up for non-negative values;
		// e.g. 1.5 gives 150.5, truncated to 150, so 1.5.
		return (long)((value + .005) * 100.0) / 100.0;
	}

	private String formatBytes(long value) {
		StringBuffer sb = new StringBuffer();
		// Thresholds are 1024 and 1024 squared; e.g. 1536 bytes gives 1536 / 1024 = 1.5, printed
		// "1.5kB".
		if (value < 1024.0) {
			sb.append(roundToHundredths(value));
			sb.append("B");
		} else if (value < 1048576.0) {
			sb.append(roundToHundredths(value / 1024.0));
			sb.append("kB");
		} else {
			sb.append(roundToHundredths(value / 1048576.0));
			sb.append("MB");
		}
		return sb.toString();
	}

	public final String formatTotal() {
		return formatBytes(receivedBytes + sentBytes);
	}

	public final String formatReceived() {
		return formatBytes(receivedBytes);
	}

	public final String formatSent() {
		return formatBytes(sentBytes);
	}
}
