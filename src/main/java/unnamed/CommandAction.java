/*
 * An action that hides the activity overlay and then either passes its label to the UI core or
 * refreshes the owner's map screen with its last known location.
 */
package unnamed;

final class CommandAction implements Action {
	private final String label;

	private final LocationFetcher owner;

	CommandAction(LocationFetcher watcher, String label) {
		this.owner = watcher;
		this.label = label;
	}

	public final boolean execute() {
		ProgressOverlay.hideActivity();
		// A null label selects the map update path instead of the labelled call.
		if (label != null) {
			org.kalmeo.kuix.core.f.a(label, 72);
		} else {
			MapLocationScreen.updateLocation(LocationFetcher.getOwner(owner), MapLocationScreen.getLastLocation(LocationFetcher.getOwner(owner)));
		}
		return true;
	}
}
