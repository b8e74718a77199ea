/*
 * Runs on its own thread: stores the new password on the account, refreshes the session's user
 * hash and record, then shows a confirmation. Failures are logged, and the activity overlay is
 * hidden either way.
 */
package unnamed;

final class PasswordUpdater extends Thread {
		private final String password;
		private final MainMenuScreen owner;
		
		PasswordUpdater(MainMenuScreen owner, String password) {
			this.owner = owner;
			this.password = password;
		}
		
		public final void run() {
			try {
				User user = MainMenuScreen.getSession(owner).loadAccount();
				user.setPassword(password);
				user.save();
				
				MainMenuScreen.getSession(owner).updateUserHash();
				MainMenuScreen.getSession(owner).saveRecord();
				
				org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("PW_UPTD"), 66);
			} catch (Exception e) {
				DebugLog.logException(e);
			}
			
			ProgressOverlay.hideActivity();
		}
	}
