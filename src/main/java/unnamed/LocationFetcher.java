/*
 * Background thread that fetches one location for a MapLocationScreen. It creates a provider if
 * none is set, waits for a fix, stores it and drops the provider, turning each failure into a
 * message. The outcome, a null error or a message, is queued on WorkerQueue as a CommandAction. An
 * interruption ends the thread without queuing anything.
 */
package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import org.kalmeo.kuix.core.f;

final class LocationFetcher extends Thread {
    private final MapLocationScreen owner;

    LocationFetcher(MapLocationScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        String error = null;
        // Cleared first so a fix from an earlier run is never reported as this one.
        MapLocationScreen.setLastLocation(owner, null);

        new Criteria();

        try {
            if (MapLocationScreen.getProvider(owner) == null) {
                MapLocationScreen.setProvider(owner, LocationProvider.getInstance(MapLocationScreen.getCriteria()));
            }
        } catch (LocationException e) {
            error = f.a_14("E_LOC_1");
        }

        try {
            if (error == null && MapLocationScreen.getProvider(owner) != null) {
                // JSR-179 getLocation takes its timeout in seconds, here 180. The provider is
                // dropped after use, so the next run creates a new one.
                MapLocationScreen.setLastLocation(owner, MapLocationScreen.getProvider(owner).getLocation(180));
                MapLocationScreen.setProvider(owner, null);
            }
            if (MapLocationScreen.getLastLocation(owner) == null || !MapLocationScreen.getLastLocation(owner).isValid()) {
                error = f.a_14("E_LOC_3");
            }
        } catch (SecurityException e) {
            error = f.a("E_SEC", new String[]{ "Location" });
        } catch (LocationException e) {
            error = f.a_14("E_LOC_2");
        } catch (InterruptedException e) {
            return;
        }
        CommandAction action = new CommandAction(this, error);
        WorkerQueue.INSTANCE.addTask(action);
    }

    /**
     * Static accessor giving the queued CommandAction the owning screen.
     */
    static MapLocationScreen getOwner(LocationFetcher fetcher) {
        return fetcher.owner;
    }
}
