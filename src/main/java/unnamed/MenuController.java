/*
 * Drives the settings screen. The constructor refreshes the language labels for the account's
 * locale, onFinish attaches them and loads /settings_s.xml as content, and handleEvent dispatches
 * the screen's string events. Saving runs on a separate thread through SettingsApplier, while the
 * show and hide methods route messages and the activity overlay.
 */
package unnamed;

public final class MenuController extends AbstractScreen implements UiCallback {

	public MenuController(PlayerState app) {
		this.app = app;

		// Although the fields are declared at the bottom, their initialisers run before this body,
		// so settings already exists here.
		settings.refreshLabels(settings.findLanguage(app.loadAccount().getLocale()));
	}

	public final void onFinish() {
		try {
			app.addChild(settings);
			content = org.kalmeo.kuix.core.f.a_8("/settings_s.xml", app);
			setState(Alignment.CENTER);
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	public final void showMessage(String message) {
		org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14(message), 2);
	}

	public final void showWarning(String message) {
		showPrompt(message, false);
	}

	public final void showPrompt(String message, boolean withLastAction) {
		if (withLastAction) {
			org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14(message), 776, lastAction, null);
		} else {
			org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14(message), 8);
		}
		ProgressOverlay.hideActivity();
	}

	public final void hideDialog() {
		ProgressOverlay.hideActivity();
	}

	public final void showActivity(String message) {
		ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14(message));
	}

	public final boolean handleEvent(Object event, Object[] data) {
		// Each event is remembered so showPrompt with withLastAction can offer it again as the
		// dialog's action. Handled events return false; askcd, selLang, testSendAchi and unknown
		// events fall through to true.
		lastAction = (String) event;

		if ("save".equals(event)) {
			saveData(data, false);
			return false;
		}

		if ("saveAndBack".equals(event)) {
			// back runs right after the save thread starts, without waiting for it to finish.
			saveData(data, true);
			handleEvent("back", null);
			return false;
		}

		if ("connectFB".equals(event)) {
			try {
				FacebookConnector.getInstance().init(app, this);
				FacebookConnector.getInstance().connectFacebook();
			} catch (Exception e) {
				org.kalmeo.kuix.core.f.a(e.getMessage());
			}
			return false;
		}

		if ("askcd".equals(event)) {
			org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_CD"), 772, "cdyes", null);
		}

		if ("cdyes".equals(event)) {
			ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_CD"), false);
			new RecordStoreCleaner(this).start();
			return false;
		}

		if ("selLang".equals(event)) {
			UiUtil.loadMessages((String) data[0]);
			app.loadAccount().setLocale((String) data[0]);

			try {
				app.loadAccount().save();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Rebuilds the screen stack so every label uses the new language: clear it, push a
			// fresh main menu, then push a fresh settings screen on top.
			org.kalmeo.kuix.core.f.a().clear();
			MainMenuScreen.instance = new MainMenuScreen(app, false);
			org.kalmeo.kuix.core.f.a().push(MainMenuScreen.instance);

			org.kalmeo.kuix.core.f.a().push(new MenuController(app));

		}

		if ("vp".equals(event)) {
			// Converts the parsed slider value to a MIDI volume, applies it to the player and
			// stores it in the app state.
			int value = MathUtil.parse((String) data[0]);
			byte midiValue = MidiPlayer.toMidiValue(value);
			MidiPlayer.getInstance().setVolume(midiValue);
			app.setSoundVolume(midiValue);
			return false;
		}

		if ("back".equals(event)) {
			org.kalmeo.kuix.core.f.a().remove(this);
			return false;
		}

		if ("testSendAchi".equals(event)) {
			FacebookConnector.getInstance().init(app, this);
			FacebookConnector.getInstance().uploadAchievementIds(new int[] { 10, 20, 30 });
		}

		return true;
	}

	private void saveData(Object[] data, boolean doBack) {
		synchronized (lock) {
			// Only a plain save shows the saving indicator; saveAndBack leaves the screen instead.
			if (!doBack) {
				ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_SAVING"), false);
			}

			SettingsApplier applier = new SettingsApplier(this, data, doBack);
			new Thread(applier).start();
		}
	}

	static PlayerState getApp(MenuController controller) {
		return controller.app;
	}

	private LanguageSettings settings = new LanguageSettings();
	private final Object lock = new Object();
	private String lastAction = null;

	private PlayerState app;
}
