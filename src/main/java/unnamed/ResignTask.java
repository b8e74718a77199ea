package unnamed;

import org.kalmeo.kuix.core.f;

final class ResignTask implements Action {
	private final ChallengeChatScreen owner;
	ResignTask(ChallengeChatScreen owner) {
		this.owner = owner;
	}

	public final boolean execute() {
		// Shows the opponent's friendship request; its buttons answer with accRF or rejRF.
		PopupBox panel = ChallengeChatScreen.setCachedPanel(owner, f.a("/request_friendship_pp.xml", ChallengeChatScreen.getOpponent(owner)));
		panel.setCleanupWhenRemoved(true);
		return true;
	}
}
