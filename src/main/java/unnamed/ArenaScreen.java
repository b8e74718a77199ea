/*
 * Drives the arena screen: onFinish loads the layout and mode popup bound to a WaitingModel,
 * handleEvent turns menu ids into a BluetoothServer or BluetoothDiscovery screen, and
 * attachConnection hands the resulting PacketConnection to a ChallengeScreen. Incoming chunks pass
 * through handleChunk, which offers them first to the challenge handler, then to the server
 * screen, and finally treats type 9 as the end of the challenge. The closing flag and the
 * connection are shared state, changed together by shutdownConnection. Both onPause and
 * lost-connection handling go through shutdownConnection, and a repeated call does no harm.
 */
package unnamed;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.KuixMIDlet;

public final class ArenaScreen extends AbstractScreen implements Handler {
	/**
	 * Button labels that applyState shows for states 0 and 1.
	 */
	private static final String startCmd = org.kalmeo.kuix.core.f.a_14("START");
	private static final String stopCmd = org.kalmeo.kuix.core.f.a_14("STOP");
	private ChallengeScreen protocolHandler;
	/**
	 * Guards shutdownConnection so that closing and connection are changed together.
	 */
	private final Object lock = new Object();
	private PlayerState context;
	/**
	 * Set to 0 on the coAll path and 1 on the joAll path; handleChunk forwards to coScreen only in
	 * 0, and attachConnection passes mode == 1 to the challenge.
	 */
	private int mode;
	private PacketConnection connection;
	/**
	 * Set by shutdownConnection and never cleared in this class, so from then on every chunk is
	 * swallowed and onComplete reports nothing.
	 */
	private boolean closing;
	private MenuItem sfmPanel;
	private TextSlider sfmText;
	private PopupBox cosPopup;
	private PopupBox chsPopup;
	private WaitingModel model;
	private BluetoothServer coScreen;
	private BluetoothDiscovery joinScreen;
	
	public ArenaScreen(PlayerState context) {
		this.context = context;
		this.protocolHandler = new ChallengeScreen(context);
		this.closing = false;
	}
	
	private void returnToMainMenu() {
		UiUtil.dispatchAction(new BackAction(this));
	}
	
	/**
	 * A second call finds connection null and only sets closing again. A suspended connection is
	 * sent signal 1 and resumed before it is closed; one already resumed is closed without the
	 * signal.
	 */
	private void shutdownConnection() {
		synchronized (lock) {
			closing = true;
			if (connection != null) {
				if (connection.isSuspended()) {
					connection.sendSignal((byte) 1);
					connection.setSuspended(false);
				}
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Does nothing before onFinish or after onPause, while model is null. State 0 shows start, 1
	 * shows stop with the background animated, 2 disables the button; other values change only the
	 * message. A null message keeps the current status.
	 */
	protected final void applyState(int state, String message) {
		if (model != null) {
			switch (state) {
			case 0: 
				sfmPanel.setVisible(true);
				sfmPanel.setEnabled(true);
				sfmPanel.setAction("start");
				sfmText.setText(startCmd);
				model.setBgAnimated(false);
				
				break;
			case 1:
				sfmPanel.setVisible(true);
				sfmPanel.setEnabled(true);
				sfmPanel.setAction("stop");
				sfmText.setText(stopCmd);
				model.setBgAnimated(true);
				
				break;
			case 2:
				sfmPanel.setVisible(false);
				sfmPanel.setEnabled(false);
				model.setBgAnimated(false);
				
				break;
			default:
				
			}
			
			if (message != null) {
				model.setStatus(message);
			}
			
			refresh();
		}
	}
	
	/**
	 * The connection is suspended before the challenge starts, and while it stays suspended
	 * onComplete treats a finish as a lost connection.
	 */
	protected final void attachConnection(PacketConnection connection, User userdata) {
		this.connection = connection;
		connection.setSuspended(true);
		protocolHandler.startChallenge(connection, userdata, mode == 1);
		
		UiUtil.dispatchAction(new CloseMapAction(this));
	}
	
	/**
	 * Always returns false. Any Throwable from a branch, including a bad cast or number in args,
	 * is reported as fatal instead of propagating.
	 */
	public final boolean handleEvent(Object id, Object[] args) {
		try {
			if ("mode".equals(id)) {
				// args[0] must be a numeric string; a value other than 0 or 1 dispatches nothing
				// but still disposes the popup.
				mode = Integer.parseInt((String) args[0]);
				switch (mode) {
				case 0:
					org.kalmeo.kuix.core.f.a().dispatch("coAll", null);
					
					break;
				case 1:
					org.kalmeo.kuix.core.f.a().dispatch("joAll", null);
					
					break;
				default:
					
				}
				
				cosPopup.dispose();
				cosPopup = null;
			} else if ("online".equals(id)) {
				if (MainMidlet.OFFLINE_MODE) {
					org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("E_OFFLINE_MODE"), 8);
				} else {
					org.kalmeo.kuix.core.f.a().remove(this);
					org.kalmeo.kuix.core.f.a().push(new OnlineArenaFrame(context));
				}
				
			} else if ("exitArena".equals(id)) {
				returnToMainMenu();
			} else if ("showMM".equals(id)) {
				returnToMainMenu();
			} else if ("exitChl".equals(id)) {
				showErrorAndExit(org.kalmeo.kuix.core.f.a_14("CHL_END"));
			} else if ("coAll".equals(id)) {
				coScreen = new BluetoothServer(context, model, this, content, false);
				org.kalmeo.kuix.core.f.a().push(coScreen);
			} else if ("coFd".equals(id)) {
				// coFd and joLast close the mode popup themselves, while coAll and joAll follow
				// the mode branch, which has already disposed it.
				closeModePopup(this);
				coScreen = new BluetoothServer(context, model, this, content, true);
				org.kalmeo.kuix.core.f.a().push(coScreen);
			} else if ("joAll".equals(id)) {
				joinScreen = new BluetoothDiscovery(context, model, this, content, false, null);
				org.kalmeo.kuix.core.f.a().push(joinScreen);
			} else if ("joFd".equals(id)) {
				(new FriendsChooserThread(this)).start();
			} else if ("joLast".equals(id)) {
				closeModePopup(this);
				joinScreen = new BluetoothDiscovery(context, model, this, content, false, context.getLastOpponent());
				org.kalmeo.kuix.core.f.a().push(joinScreen);
			} else if ("cclChsFd".equals(id)) {
				// Both friend-chooser outcomes drop the cached friends map first.
				context.loadAccount().getFriendsMap().clearCache();
				returnToMainMenu();
			} else if ("chsFd".equals(id)) {
				context.loadAccount().getFriendsMap().clearCache();
				User userdata = (User) args[0];
				joinScreen = new BluetoothDiscovery(context, model, this, content, false, userdata);
				org.kalmeo.kuix.core.f.a().push(joinScreen);
				UiUtil.closePopup(chsPopup);
			}
			return false;
		} catch (Throwable t) {
			KuixMIDlet.getDefault().fatal(org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED"), t);
			return false;
		}
	}
	
	/**
	 * model must exist before the layouts are loaded, since both are bound to it; applyState
	 * does nothing until then.
	 */
	public final void onFinish() {
		model = new WaitingModel();
		
		this.content = org.kalmeo.kuix.core.f.a_8("/bt_arena_s.xml", model);
		content.cleanupWhenRemoved = true;
		sfmPanel = (MenuItem) this.content.findComponent("sfm");
		sfmText = (TextSlider) sfmPanel.findComponent("sfmt");
		cosPopup = org.kalmeo.kuix.core.f.a("/bt_arena_cos_pp.xml", model);
		cosPopup.setCleanupWhenRemoved(true);
		
		refresh();
		
		ProgressOverlay.hideLoading();
		
		if (context.isSfxOn()) {
			MidiPlayer.getInstance().open(context.getSoundVolume());
		}
		
		HelpManager.getInstance().show((byte) 5);
	}
	
	/**
	 * The connection is shut down first so closing is set before the model and screens are
	 * released; with protocolHandler null, handleChunk skips it.
	 */
	public final void onPause() {
		shutdownConnection();
		org.kalmeo.kuix.core.f.a().remove(protocolHandler);
		
		// clean up references
		protocolHandler = null;
		
		UiUtil.closePopup(cosPopup);
		UiUtil.closePopup((PopupBox) null);
		UiUtil.closePopup((PopupBox) null);
		UiUtil.closePopup(chsPopup);
		
		ProgressOverlay.hideActivity();
		ProgressOverlay.hideLoading();
		
		if (coScreen != null) {
			org.kalmeo.kuix.core.f.a().remove(coScreen);
		}
		
		if (joinScreen != null) {
			org.kalmeo.kuix.core.f.a().remove(joinScreen);
		}
		// clean up references
		model = null;
		
		super.onPause();
		
		if (context.isSfxOn()) {
			MidiPlayer.getInstance().stop(true);
		}
	}
	
	private void showErrorAndExit(String message) {
		UiUtil.postMessage(message, 66);
		returnToMainMenu();
	}
	
	public final void onComplete() {
		// Only a connection that is still suspended and not being closed counts as lost; after
		// type 9 resumed it, or after shutdownConnection ran, nothing is posted. The showMM action
		// on the message leads back to the main menu through handleEvent.
		if (!closing && connection != null && connection.isSuspended()) {
			String err = org.kalmeo.kuix.core.f.a_14("E_CONN_LOST");
			
			shutdownConnection();
			UiUtil.postMessage(err, 72, "showMM", null);
			
			ProgressOverlay.hideActivity();
		}
	}
	
	public final boolean handleChunk(byte[] data, byte type, int length) {
		if (closing) {
			// don't accept any impulses
			return true;
		}
		// The first handler that returns true consumes the chunk, so the challenge sees it before
		// coScreen.
		if (protocolHandler != null && protocolHandler.handleChunk(data, type, length)) {
			return true;
		}
		if (mode == 0 && coScreen != null && coScreen.handleChunk(data, type, length)) {
			return true;
		}
		switch (type) {
		case 9:
			// Resuming here means a later shutdownConnection closes without sending signal 1.
			if (connection != null && connection.isSuspended()) {
				connection.setSuspended(false);
			}
			showErrorAndExit(org.kalmeo.kuix.core.f.a_14("CHL_END"));
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Static accessors used by the tasks and threads this screen starts.
	 */
	static ChallengeScreen getProtocolHandler(ArenaScreen screen) {
		return screen.protocolHandler;
	}
	
	static XmlScreen getArena(ArenaScreen screen) {
		return screen.content;
	}
	
	/**
	 * Replaces the screen's content and returns the same value, so it can be used in an
	 * expression.
	 */
	static XmlScreen clearArena(ArenaScreen screen, XmlScreen arena) {
		screen.content = arena;
		return arena;
	}
	
	static PlayerState getContext(ArenaScreen screen) {
		return screen.context;
	}
	
	static PopupBox setChsPopup(ArenaScreen screen, PopupBox popup) {
		screen.chsPopup = popup;
		return popup;
	}
	
	static PopupBox getChsPopup(ArenaScreen screen) {
		return screen.chsPopup;
	}
	
	// Hands out the friend chooser popup and forgets it, so it is closed only once.
	static PopupBox emptyPopup(ArenaScreen screen) {
		PopupBox popup = screen.chsPopup;
		screen.chsPopup = null;
		return popup;
	}
	
	static void closeModePopup(ArenaScreen screen) {
		// The null check lets several handlers call this in any order; only the first call
		// disposes the popup.
		if (screen.cosPopup != null) {
			screen.cosPopup.dispose();
			screen.cosPopup = null;
		}
	}
	
}
