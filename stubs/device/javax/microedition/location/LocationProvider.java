/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider: only the
 * members that the app calls. This machine has no positioning device, so the fix comes from
 * the run's system property "location", "latitude longitude" in degrees (for example
 * -Dlocation="54.0 -2.5"). Without it no fix can be had, and getLocation fails as a device
 * does when its timeout passes.
 */
package javax.microedition.location;

public class LocationProvider {

    private LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        String fix = System.getProperty("location");
        if (fix == null || fix.trim().length() == 0) {
            throw new LocationException("no fix");
        }
        String[] parts = fix.trim().split("[ ,]+");
        try {
            return new Location(new QualifiedCoordinates(
                    Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
        } catch (RuntimeException e) {
            throw new LocationException("bad location setting: " + fix);
        }
    }

    public void reset() {
    }
}
