/*
 * Keeps a persisted on/off flag for each of ten help topics in a record named "Hlp", and shows
 * each enabled topic's popup at most once per session. getInstance loads that record, or creates
 * and saves an all-enabled one when loading fails, and then clears the session flags. show queues
 * a popup built from the "HLP_TTL_" and "HLP_TXT_" keys for the topic. showNext pushes one popup
 * at a time and holds busy until onScreenClosed releases the next. The record holds a count byte
 * followed by one boolean per topic.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class HelpManager implements Record {
	private static HelpManager instance;
	/**
	 * enabled is persisted; shown lasts only for the session and is cleared on every load.
	 */
	private boolean[] enabled = new boolean[10];
	private boolean[] shown = new boolean[10];
	private boolean busy = false;
	private Vector queue = new Vector();
	/**
	 * Cached so that loadClass runs only on the first load.
	 */
	private static Class helpClass;

	private static HelpManager createInstance() {
		// Assigned before reset because reset saves through the static instance field, not through
		// this object.
		instance = new HelpManager();
		instance.reset();
		try {
			RecordStoreHelper.saveRecord(instance);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return instance;
	}

	public static HelpManager getInstance() {
		if (instance == null) {
			try {
				instance = (HelpManager) RecordStoreHelper.loadRecord("Hlp",
						helpClass == null ? (helpClass = loadClass("unnamed.HelpManager"))
								: helpClass);
			} catch (Exception ex) {
				// Any failure while loading, such as a missing or unreadable record, falls through
				// to a freshly created instance.
				instance = null;
			}
			if (instance == null) {
				instance = createInstance();
			}
			// Runs for loaded and new instances alike, so no topic counts as shown at the start of
			// a session.
			instance.resetShown();
		}
		return instance;
	}

	private void resetShown() {
		shown = new boolean[10];
		for (int i = 0; i < 10; i++) {
			shown[i] = false;
		}
	}

	public final void reset() {
		resetShown();
		enabled = new boolean[10];
		for (int i = 0; i < 10; i++) {
			enabled[i] = true;
		}
		try {
			RecordStoreHelper.saveRecord(instance);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * pos must be 0 to 9, or the array access throws; each change is saved at once.
	 */
	public final void hide(byte pos) {
		enabled[pos] = false;
		try {
			RecordStoreHelper.saveRecord(instance);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void show(byte pos) {
		// shown is set when a popup is pushed, not when it is queued, so two calls for the same
		// topic while another popup is open queue it twice.
		if (!enabled[pos] || shown[pos]) {
			return;
		}
		PopupMessage popupMessage = new PopupMessage(pos, org.kalmeo.kuix.core.f
				.a_14("HLP_TTL_" + pos), org.kalmeo.kuix.core.f.a_14("HLP_TXT_"
				+ pos));
		HelpPopup popup = new HelpPopup(popupMessage);
		queue.addElement(popup);
		showNext();
	}

	private void showNext() {
		// busy stays true from a push until onScreenClosed, so only one help popup is on screen at
		// a time.
		if (busy || queue == null || queue.isEmpty()) {
			return;
		}
		HelpPopup popup = (HelpPopup) queue.firstElement();
		org.kalmeo.kuix.core.f.a().push(popup);
		shown[popup.getContext()
				.getKind()] = true;
		busy = true;
		queue.removeElement(popup);
	}

	public final void onScreenClosed() {
		busy = false;
		showNext();
	}

	public final byte[] getData() {
		try {
			byte[] data = null;
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);
			try {
				// Writes 11 bytes: the count 10 and then ten booleans.
				das.writeByte(10);
				for (int i = 0; i < 10; i++) {
					das.writeBoolean(enabled[i]);
				}
				data = bas.toByteArray();
			} finally {
				das.close();
				bas.close();
			}
			return data;
		} catch (Throwable undeclared) {
			// Lets a checked IOException escape even though getData declares none.
			throw sneakyThrow(undeclared);
		}
	}

	public final void setData(byte[] data) throws IOException {
		ByteArrayInputStream bas = new ByteArrayInputStream(data);
		DataInputStream das = new DataInputStream(bas);
		for (int i = 0; i < 10; i++) {
			enabled[i] = true;
		}
		try {
			// Reads count flags in order; a count above 10 overruns the array, and topics past a
			// smaller count stay false in the new array.
			int count = das.readByte();
			enabled = new boolean[10];
			for (int i = 0; i < count; i++) {
				enabled[i] = das.readBoolean();
			}
		} finally {
			das.close();
			bas.close();
		}
	}

	/**
	 * The id is fixed at 1 and the name at "Hlp", which is the name getInstance loads by; both
	 * setters discard their argument.
	 */
	public final int getId() {
		return 1;
	}

	public final void setId(int id) {
	}

	public final String getName() {
		return "Hlp";
	}

	public final void setName(String name) {
	}

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// Turns the checked lookup failure into an Error, so callers need no try block.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}

}
