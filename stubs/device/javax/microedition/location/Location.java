/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Location: only the members
 * that the app calls. The app also tests for the class by name to learn that the device has
 * a location API.
 */
package javax.microedition.location;

public class Location {

    private final QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
