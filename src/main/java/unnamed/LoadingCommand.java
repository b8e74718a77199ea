/*
 * Action that shows the activity overlay with the LOADING text and returns true. The constructor
 * argument is not kept.
 */
package unnamed;

final class LoadingCommand implements Action {
	LoadingCommand(AbstractScreen challengeScreen) {}

	public final boolean execute() {
		ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("LOADING"), true);
		return true;
	}
}
