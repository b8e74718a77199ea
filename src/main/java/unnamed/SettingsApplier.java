/*
 * Reads values[0], values[1] and values[2] as the sound, vibration and ask-connection flags and
 * updates only the settings that differ. It then saves the record and, unless silent, queues a
 * SettingsSavedCallback on the WorkerQueue. Any Throwable shows the E_UNEXPECTED message instead.
 */
package unnamed;

/**
 * Applies the sound, vibration and connection settings from the given
 * values and saves them.
 */

final class SettingsApplier implements Runnable {

    private final MenuController menu;
    private final Object[] values;
    private final boolean silent;

    SettingsApplier(final MenuController menu, final Object[] values,
            final boolean silent) {

        this.menu = menu;
        this.values = values;
        this.silent = silent;
    }

    public final void run() {

        try {

            // values needs at least three String entries; a shorter array or another type throws
            // into the catch below.
            final boolean pSfxOn = Edge.parseBoolean((String) values[0]);
            final boolean pVibrationOn = Edge.parseBoolean((String) values[1]);
            final boolean pAskConnection = Edge.parseBoolean((String) values[2]);  

            if (MenuController.getApp(menu).isSfxOn() != pSfxOn) {

                MenuController.getApp(menu).setSfxOn(pSfxOn);
            }

            if (MenuController.getApp(menu).isVibrationOn() != pVibrationOn) {

                MenuController.getApp(menu).setVibrationOn(pVibrationOn);
            }     
            
            if (MenuController.getApp(menu).isAskConnection() != pAskConnection) {
                
                MenuController.getApp(menu).setAskConnection(pAskConnection);
            }

            // The record is saved even when no setting changed.
            MenuController.getApp(menu).saveRecord();

            // Unless silent, confirm the save from the worker queue
            if (!silent) {

                final SettingsSavedCallback cb = new SettingsSavedCallback(this, false);
            	WorkerQueue.INSTANCE.addTask(cb);
            }

        } catch (final Throwable t) {

            org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED"));
        }
    }
}
