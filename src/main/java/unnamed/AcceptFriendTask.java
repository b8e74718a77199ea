package unnamed;

import org.kalmeo.kuix.core.f;

final class AcceptFriendTask implements Action {
	private final ChallengeChatScreen owner;
	AcceptFriendTask(ChallengeChatScreen owner) {
		this.owner = owner;
	}

	public final boolean execute() {
		// The opponent is stored as a P2P friend and saved, then the pending P2P friends are sent
		// to the server. Any failure becomes a generic alert.
		try {
			ChallengeChatScreen.getGame(owner).addP2pFriend(ChallengeChatScreen.getOpponent(owner));
			ChallengeChatScreen.getGame(owner).saveRecord();
			ChallengeChatScreen.getChatLog(owner).notifyNotFd();
			ChallengeChatScreen.setFriendList(owner, ChallengeChatScreen.getGame(owner).listP2pFriends());
			ProgressOverlay.showActivity(f.a_14("ACT_ADD_P2PFS"));
			owner.sendAddFriends();
		} catch (Exception e) {
			f.a(f.a_14("E_UNEXPECTED"), 72);
		}
		return true;
	}
}
