/*
 * Background thread that deletes every record store except "LogRS", then shows the DC_OK message
 * with the "!exit" action; a failure is reported as fatal. The overlay is hidden either way.
 */
package unnamed;

import org.kalmeo.kuix.core.KuixMIDlet;

final class RecordStoreCleaner extends Thread {

	RecordStoreCleaner(final MenuController menuController) {
	}

	public final void run() {

		try {

			RecordStoreHelper.deleteRecordStoresExcept("LogRS");
			org.kalmeo.kuix.core.f.a(
					org.kalmeo.kuix.core.f.a_14("DC_OK"), 66, "!exit",
					null);

		} catch (final Exception e) {

			KuixMIDlet.getDefault().fatal("Could not clear record stores.", e);

		}
		ProgressOverlay.hideActivity();

	}
}
