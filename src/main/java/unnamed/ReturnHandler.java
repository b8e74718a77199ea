/*
 * Ignores its owner; execute calls d on a_3's result and returns true.
 */
package unnamed;

final class ReturnHandler implements Action {
		ReturnHandler(MainMenuScreen owner) {
		}
		
		public final boolean execute() {
			org.kalmeo.kuix.core.f.a_3().d();
			
			return true;
		}
	}
