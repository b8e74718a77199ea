/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria, which no registry
 * serves. Only the members that the app calls. The stand-in provider ignores the criteria.
 */
package javax.microedition.location;

public class Criteria {

    public static final int POWER_USAGE_HIGH = 3;

    public void setHorizontalAccuracy(int accuracy) {
    }

    public void setVerticalAccuracy(int accuracy) {
    }

    public void setPreferredResponseTime(int time) {
    }

    public void setPreferredPowerConsumption(int level) {
    }

    public void setCostAllowed(boolean costAllowed) {
    }

    public void setAddressInfoRequired(boolean required) {
    }

    public void setAltitudeRequired(boolean required) {
    }

    public void setSpeedAndCourseRequired(boolean required) {
    }
}
