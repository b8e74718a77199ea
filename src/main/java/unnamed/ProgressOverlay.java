/*
 * Manages two overlay popups: an activity popup with a status label and a cancel button, and a
 * loading popup. Each popup is loaded from XML on first use and cached in static fields. Public
 * calls made off the worker thread are wrapped in tasks on WorkerQueue; on the worker thread they
 * run at once. updateStatus remembers the last text and the cancel state so it only touches
 * widgets when they change. updateStatusNow and showLoadingNow are package entry points that run
 * the same code directly.
 */
package unnamed;

public final class ProgressOverlay {
	private static PopupBox loadingPopup;
	private static PopupBox activityPopup;
	private static boolean cancelVisible = true;
	private static TextAreaWidget statusLabel;
	private static MenuItem cancelButton;
	private static String lastStatus;

	/**
	 * Drops the cached activity popup and its widgets so they are looked up again; the loading
	 * popup is kept.
	 */
	public static void reset() {
		statusLabel = null;
		activityPopup = null;
		cancelButton = null;
		// A popup loaded anew shows its default text and cancel button, so both are written again.
		lastStatus = null;
		cancelVisible = true;
	}

	private static PopupBox getActivityPopup() {
		if (activityPopup == null) {
			activityPopup = (PopupBox) org.kalmeo.kuix.core.f
					.a_9("/activity_pp.xml", null);
		}
		return activityPopup;
	}

	private static void updateStatus(String status, boolean enableCancel) {
		// A null status leaves the label unchanged, and text equal to the last one set is skipped.
		if (status != null && !status.equals(lastStatus)) {
			if (statusLabel == null) {
				statusLabel = (TextAreaWidget) getActivityPopup()
						.findComponent("status");
			}
			statusLabel.setText(status);
			lastStatus = status;
		}
		// The button is only changed on a switch; for example, a call with true after a reset does
		// nothing, because cancelVisible is already true.
		if (cancelVisible != enableCancel) {
			if (cancelButton == null) {
				cancelButton = (MenuItem) getActivityPopup().findComponent("cancel");
			}
			cancelButton.setEnabled(enableCancel);
			cancelButton.setVisible(enableCancel);
			cancelVisible = enableCancel;
		}
		// Attaches the popup as an overlay only once, and later calls just update the widgets.
		if (!getActivityPopup().isAttached()) {
			org.kalmeo.kuix.core.f.a_3().a_2()
					.addOverlay(getActivityPopup());
		}
		org.kalmeo.kuix.core.f.a_3().d();
	}

	public static void showActivity(String statusText, boolean allowCancel) {
		// Off the worker thread the update is deferred into a queued task, not run on the calling
		// thread.
		if (!WorkerQueue.INSTANCE.isWorkerThread()) {
			DelayedLoadAction task = new DelayedLoadAction(statusText,
					allowCancel);
			WorkerQueue.INSTANCE.addTask(task);
		} else {
			updateStatus(statusText, allowCancel);
		}
	}

	public static void showActivity(String statusText) {
		showActivity(statusText, true);
	}

	public static void hideActivity() {
		UiUtil.closePopup(getActivityPopup());
	}

	private static PopupBox getLoadingPopup() {
		// Loaded once and kept, as the activity popup is, so a shown one is never shown twice.
		if (loadingPopup == null) {
			loadingPopup = (PopupBox) org.kalmeo.kuix.core.f.a_9(
					"/loading_pp.xml", null);
		}
		return loadingPopup;
	}

	private static void displayLoading() {
		if (!getLoadingPopup().isAttached()) {
			org.kalmeo.kuix.core.f.a_3().a_2().addOverlay(getLoadingPopup());
			org.kalmeo.kuix.core.f.a_3().d();
		}
	}

	public static void showLoading() {
		if (!WorkerQueue.INSTANCE.isWorkerThread()) {
			ShutdownTask action = new ShutdownTask();
			WorkerQueue.INSTANCE.addTask(action);
		} else {
			displayLoading();
		}
	}

	public static void hideLoading() {
		// Off the worker, queued behind a pending showLoading, so the popup that one shows is hidden.
		if (!WorkerQueue.INSTANCE.isWorkerThread()) {
			WorkerQueue.INSTANCE.addTask(new Action() {
				public boolean execute() {
					hideLoading();
					return true;
				}
			});
			return;
		}
		UiUtil.closePopup(loadingPopup);
	}

	/**
	 * Moves the "hw", "nn" and "rp" elements from their current User listener list to
	 * controller's. The three elements must be in container.
	 */
	public static void bindButtons(Element container, User controller) {
		Element hw = container.findComponent("hw");
		Element nn = container.findComponent("nn");
		Element rp = container.findComponent("rp");

		User oldController;
		// The old controller is read from hw only, and all three elements are removed from it.
		if ((oldController = (User) hw.getComponent()) != null) {
			oldController.removeListener(hw);
			oldController.removeListener(nn);
			oldController.removeListener(rp);
		}

		controller.addListener(hw);
		controller.addListener(nn);
		controller.addListener(rp);
	}

	static void updateStatusNow(String statusText, boolean allowCancel) {
		updateStatus(statusText, allowCancel);
	}

	static void showLoadingNow() {
		displayLoading();
	}
}
