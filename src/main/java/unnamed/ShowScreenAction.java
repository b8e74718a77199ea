/*
 * Passes the box's change target and the box itself to f.a, then the result to f.a again,
 * returning true.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class ShowScreenAction implements Action {
	private final MessageBox screen;

	ShowScreenAction(MessageBox screen) {
		this.screen = screen;
	}

	public final boolean execute() {
		f.a(f.a(MessageBox.getChangeTarget(screen), this.screen));
		return true;
	}
}
