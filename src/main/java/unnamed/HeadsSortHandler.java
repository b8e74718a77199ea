/*
 * Handles the heads screen's actions: sort actions re-sort the account's heads, select opens a
 * HeadController for the chosen head, btn1Action opens the redeem screen, and back removes this
 * screen. onFinish builds the content from a template bound to the account and labels the left
 * button; onPause cancels every head widget's refresh task before pausing.
 */
package unnamed;

/**
 * {@link AbstractScreen} representing the heads screen
 */
public final class HeadsSortHandler extends AbstractScreen {

	private PlayerState context;

	public HeadsSortHandler(PlayerState context) {
		this.context = context;
	}

	/**
	 * Sort actions map to sortHeads codes 0, 1, 2 and 4 to 8; 3 is not used here. Handled
	 * actions return false and unknown ones return true. The sort names are distinct, so at most
	 * one matches.
	 */
	public final boolean handleEvent(Object action, Object[] parameters) {
		boolean handled = false;
		if ("nameSort".equals(action)) {
			context.loadAccount().sortHeads(0);
			handled = true;
		}
		if ("groupSort".equals(action)) {
			context.loadAccount().sortHeads(1);
			handled = true;
		}
		if ("levelSort".equals(action)) {
			context.loadAccount().sortHeads(2);
			handled = true;
		}
		if ("toughSort".equals(action)) {
			context.loadAccount().sortHeads(4);
			handled = true;
		}
		if ("swiftSort".equals(action)) {
			context.loadAccount().sortHeads(5);
			handled = true;
		}
		if ("cleverSort".equals(action)) {
			context.loadAccount().sortHeads(6);
			handled = true;
		}
		if ("statTotalSort".equals(action)) {
			context.loadAccount().sortHeads(7);
			handled = true;
		}
		if ("conditionSort".equals(action)) {
			context.loadAccount().sortHeads(8);
			handled = true;
		}
		if (handled) {
			return false;
		}
		if ("select".equals(action)) {
			// The select action must carry a CharacterHead as its first parameter.
			CharacterHead info = (CharacterHead)parameters[0];
			HeadController headController = new HeadController(info, context);
			org.kalmeo.kuix.core.f.a().push(headController);
			return false;
		} else if ("btn1Action".equals(action)) {
			org.kalmeo.kuix.core.f.a().push(new RedeemScreen(context));
			return false;
		} else if ("back".equals(action)) {
			org.kalmeo.kuix.core.f.a().remove(this);
			return false;
		}
		return true;
	}

	public void onFinish() {
		// The heads map's filter is set to null before the template is bound to the account.
		context.loadAccount().getHeadsMap().setFilter("headsMap", null);
		content = org.kalmeo.kuix.core.f.a_8("/headz_s.xml", context.loadAccount());
		// update menu commands
		TextSlider leftLabel = (TextSlider) content.findComponent("btn1Text");
		// The left button's text comes from the localized SHOP key.
		String shopLabel = org.kalmeo.kuix.core.f.a_14("SHOP");
		leftLabel.setText(shopLabel);
		setState(Alignment.CENTER);
		HelpManager.getInstance().show((byte) 1);
	}

	public void onPause() {
		// Every child of myHeadList is cast to HeadWidget, so the list must hold only those
		// widgets.
		Element headContainer = content.findComponent("myHeadList");
		Element el = headContainer.getFirstChild();
		while (el != null) {
			((HeadWidget) el).cancelRefreshTask();
			el = el.nextSibling;
		}
		// The refresh tasks are cancelled before the base pause runs.
		super.onPause();
	}

}
