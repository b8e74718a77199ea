/*
 * Action queued after settings are saved: it hides the overlay, shows the SETTINGS_SAVED message
 * with the restart notice or an empty string as its argument, and returns true.
 */
package unnamed;

final class SettingsSavedCallback implements Action {
    private final boolean restartRequired;

    SettingsSavedCallback(final SettingsApplier settingsApplier, final boolean restartRequired) {
        this.restartRequired = false;
    }

    public final boolean execute() {
    	ProgressOverlay.hideActivity();
        final String s = restartRequired ? org.kalmeo.kuix.core.f.a_14("RESTART_REQ")
                : "";
        final String message = org.kalmeo.kuix.core.f.a("SETTINGS_SAVED", new String[] {s });
        org.kalmeo.kuix.core.f.a(message, 66);
        
        return true;    
    }    
}
