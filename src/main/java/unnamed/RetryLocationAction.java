/*
 * Action that clears the screen's last location and calls f.a_3().d(). It then shows the offline
 * error when offline mode is on, or otherwise refreshes the map; it always returns true.
 */
package unnamed;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

final class RetryLocationAction implements Action {
	private final MapLocationScreen owner;

	RetryLocationAction(MapLocationScreen mapLocationScreen) {
		this.owner = mapLocationScreen;
	}

	public final boolean execute() {
		MapLocationScreen.setLastLocation(owner, null);
		f.a_3().d();
		if(MainMidlet.OFFLINE_MODE) {
			f.a(f.a_14("E_OFFLINE_MODE"),72,"back",null);
		}else{
			owner.refreshMap();
		}
		return true;
	}
}
