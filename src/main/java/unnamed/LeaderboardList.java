/*
 * Builds a node holding one DownloadStatus for each of the mode codes 101, 102, 103, 105, 106 and
 * 108, all added under the "leaderboards" property in that order.
 */
package unnamed;

public final class LeaderboardList extends ComponentNode {
	public LeaderboardList() {
		GameMode currentMode = GameMode.fromCode((byte) 101);
		addProperty("leaderboards", new DownloadStatus(currentMode));
		currentMode = GameMode.fromCode((byte) 102);
		addProperty("leaderboards", new DownloadStatus(currentMode));
		currentMode = GameMode.fromCode((byte) 103);
		addProperty("leaderboards", new DownloadStatus(currentMode));
		currentMode = GameMode.fromCode((byte) 105);
		addProperty("leaderboards", new DownloadStatus(currentMode));
		currentMode = GameMode.fromCode((byte) 106);
		addProperty("leaderboards", new DownloadStatus(currentMode));
		currentMode = GameMode.fromCode((byte) 108);
		addProperty("leaderboards", new DownloadStatus(currentMode));
	}
}
