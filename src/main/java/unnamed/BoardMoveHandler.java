/*
 * Key handler on a page that tries focus navigation first and hands keys it does not consume to
 * handleCommand.
 */
package unnamed;

final class BoardMoveHandler extends FocusNavigator {

	BoardMoveHandler(XmlScreen screen, Element page, boolean vertical) {
		super(page, false);
	}

	public final boolean handleKey(byte keyAction, int keyCode) {
		if(!super.handleKey(keyAction, keyCode)) {
			return handleCommand(keyAction, keyCode);
		}
		return true;
	}
}
