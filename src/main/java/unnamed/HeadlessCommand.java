/*
 * Action whose execute passes GameScreen.setPanelA the value built from the ASK_FFT text, 784, and
 * the yesFft and noFft names. It always returns true.
 */
package unnamed;

final class HeadlessCommand implements Action {
	private final GameScreen game;

	HeadlessCommand(GameScreen game) {
		this.game = game;
	}

	public final boolean execute() {
		GameScreen.setPanelA(this.game, org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_FFT"), 784, "yesFft", "noFft"));
		return true;
	}
}
