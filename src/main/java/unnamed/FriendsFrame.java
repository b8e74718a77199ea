/*
 * Shows the player's friends list and keeps it in sync with the server. An update, once confirmed,
 * first sends any pending P2P friends through AddFriendAction on the worker queue. When there are
 * none, it fetches the friend list straight away. A successful add reply clears and saves the P2P
 * friends, then chains into the list request. The list reply replaces the account's friends map.
 * The static getHost and setFriends let other classes in the package reach the host and set the
 * friends to send. The dirty flag and the shared lock guard the request cycle.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.nordetec.MainMidlet;

public final class FriendsFrame extends SyncedScreen {
	private PlayerState host;
	/**
	 * Records sent by sendAddFriends, set through setFriends.
	 */
	private Vector friends;
	/**
	 * Users parsed from the latest list reply.
	 */
	private Vector users;
	private Object friendsRequest;
	private Object friendsListRequest;
	
	public FriendsFrame(PlayerState host) {
		this.host = host;
	}
	
	/**
	 * Posts the stored friend ids with a checksum. A fresh token object lets onResponse tell
	 * this reply apart from the list reply.
	 */
	public final void sendAddFriends() {
		// Expects a non-empty friends vector, set through setFriends.
		dirty = true;
		
		final int friendCount = friends.size();
		// Reserves 16 characters per id, plus 64 for the fixed fields. For example, 3 friends give
		// capacities 48 and 112; both buffers grow if needed.
		StringBuffer idList = new StringBuffer(friendCount << 4);
		StringBuffer requestParams = new StringBuffer((friendCount << 4) + 64);
		
		requestParams.append("count").append('=').append(friendCount);
		
		requestParams.append('&').append("user_ids").append('=');
		
		for(int i = 0; i < friends.size(); i++) {
			final StoredRecord friend = (StoredRecord) friends.elementAt(i);
			
			idList.append(friend.getUserId()).append(',');
		}
		
		// Removes the trailing comma: ids 5 and 9 build "5,9," which becomes "5,9".
		idList.delete(idList.length() - 1, idList.length());
		requestParams.append(idList.toString());
		
		// The checksum covers the id list followed by the salt
		idList.append("CHECKSUM_SALT");
		String checksum = Hashing.hashString(idList.toString()).toLowerCase();
		// The form body reads, for example, count=2&user_ids=5,9&checksum=<lowercased hash>.
		requestParams.append('&').append("checksum").append('=').append(checksum);

		HttpRequest request = HttpRequest.post(
			HttpUtil.buildUrl("/addP2PFriends.xml"), null, requestParams,
			new QueryParam[] {
				new QueryParam("authorization", host.getUserHash()),
				new QueryParam("content-type", "application/x-www-form-urlencoded")
			}, null, false, true, this, (friendsRequest = new Object())
		);
		
		TaskQueue.getInstance().enqueue(request);
	}
		
	/**
	 * A new token object replaces the old one, so a late reply to an earlier list request no
	 * longer matches either branch.
	 */
	private void requestFriends() {
		dirty = true;
		HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getFriends.xml"), null, null,
			new QueryParam[] {
				new QueryParam("authorization", host.getUserHash()),
				new QueryParam("KeepAlive", "OFF")
			}, false, true, this, (friendsListRequest = new Object())
		);

		TaskQueue.getInstance().enqueue(request);
	}
	
	public final void onResponse(Object token, HttpResponse response) throws IOException {
		synchronized(lock) {
			String errorMessage = null;
			
			try {
				// Replies are handled only while dirty is set; sendAddFriends and requestFriends
				// both set it before they enqueue.
				if(dirty) {
					Exception error = response.getError();
					if(error != null) {
						errorMessage = error.getMessage();
					} else if(token.equals(friendsRequest)) {
						XmlReader xml = new XmlReader();
						xml.setInput((InputStream) response.getBody(), "UTF-8");
						errorMessage = HttpUtil.parseResponse(xml);
						
						if(errorMessage == null) {
							// On success the stored P2P friends are cleared and saved. The list
							// fetch then starts, and requestFriends sets dirty again, so the frame
							// stays busy across both requests.
							host.clearP2pFriends();
							host.saveRecord();
							ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_GET_FRIENDS"));
							requestFriends();
						}
					} else if(token.equals(friendsListRequest)) {
						XmlReader xml = new XmlReader();
						xml.setInput((InputStream) response.getBody(), "UTF-8");
						errorMessage = HttpUtil.parseResponse(xml);
						
						if(errorMessage == null) {
							xml.nextTag();
							xml.require(2, null, "users");
							xml.nextTag();
							users = new Vector();
							
							// Reads sibling elements until the event type is 3; elements other
							// than user are skipped whole.
							while(xml.getEventType() != 3) {
								if("user".equals(xml.getName())) {
									User user = new User();
									user.parseFrom(xml);
									users.addElement(user);
								} else {
									xml.skipSubTree();
								}
								
								xml.nextTag();
							}
						}
						
						// Runs only when the reply parsed cleanly, so the friends map is never
						// replaced by a partial list.
						if(errorMessage == null) {
							User account = host.loadAccount();
							RecordStoreCache map = account.getFriendsMap();
							map.replaceAll(users, true);
							clearState();
						}
					}
				}
			} catch (Exception err) {
				errorMessage = org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED");
			} finally {
				Object body = response.getBody();
				if(body instanceof InputStream) {
					((InputStream)body).close();
				}
			}
			
			if(errorMessage != null) {
				clearState();
				org.kalmeo.kuix.core.f.a(errorMessage, 72);
			}
		}
	}

	public final boolean handleEvent(Object message, Object[] args) {
		try {
			// rpSort passes criterion 3 and nnSort passes 2. Only these two messages enter this
			// branch, so the initial -1 is always overwritten.
			if("nnSort".equals(message) || "rpSort".equals(message)) {
				byte criteria = -1;
				
				if("rpSort".equals(message)) {
					criteria = 3;
				} else if("nnSort".equals(message)) {
					criteria = 2;
				}
				
				User account = host.loadAccount();
				account.sortFriends(criteria);
			
				return false;
			} 
			
			if("update".equals(message)) {
				if(host.isAskConnection()) {
					org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_UPDATE"), 784, "upSb", null);
				} else {
					handleEvent("upSb", null);
				}
				
				return false;
			} 
			
			if("upSb".equals(message)) {
				if(!dirty) {
					/* Cleanup */
					friends = users = null;
					
					// Pending P2P friends are sent first, and their success reply then triggers
					// the list fetch. With none pending, the list is requested directly.
					if(host.getP2pFriendsCount() > 0) {
						ProgressOverlay.showLoading();
						
						AddFriendAction adder = new AddFriendAction(this); 
						
						WorkerQueue.INSTANCE.addTask(adder);
					} else {
						/*
						 * No friends to add. We retrieve our friends list directly.
						 */
						ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_GET_FRIENDS"));
						requestFriends();
					}
				}
				
				return false;
			} 
			
			if("select".equals(message)) {
				// args[0] must be the selected User; the details screen is pushed on top of this
				// one.
				User user = (User) args[0];
				org.kalmeo.kuix.core.f.a().push(new FriendDetailsFrame(host, user));
				return false;
			} 
			
			if("cancel".equals(message)) {
				clearState();
				return false;
			} 
			
			if("back".equals(message)) {
				org.kalmeo.kuix.core.f.a().remove(this);
				return false;
			}
			
			return true;
		} catch (Exception e) {
			new StringBuffer().append("FriendsFrame.onMessage(").append(message).append(")").toString();
			DebugLog.logError(e);
			return false;
		}
	}

	public final void onFinish() {
		try {
			User account = host.loadAccount();
			RecordStoreCache map = account.getFriendsMap();
			// The map is reloaded before the filter is set. A failure here is only logged, and the
			// layout below is still built.
			map.reload();
			map.setFilter("friendsMap", (Indexable) null);
		} catch (Throwable t) {
			DebugLog.logError(t);
		}
		
		content = org.kalmeo.kuix.core.f.a_8("/friends_s.xml", host);
		setState(Alignment.CENTER);
		
		// In offline mode, f.a gets the E_OFFLINE_MODE text with back as its event; otherwise the
		// help entry with id 9 is shown.
		if(MainMidlet.OFFLINE_MODE) {
			org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("E_OFFLINE_MODE"), 72, "back", null);
		} else {
			HelpManager.getInstance().show((byte) 9); 
		}
	}
	
	public final void onPause() {
		User account = host.loadAccount();
		RecordStoreCache map = account.getFriendsMap();
		// Drops the cached friends whenever the screen pauses.
		map.clearCache();
		
		super.onPause();
	}
	
	/**
	 * Lets another class in the package read the host and set the friends to send.
	 */
	static PlayerState getHost(FriendsFrame frame) {
		return frame.host;
	}
	
	static void setFriends(FriendsFrame frame, Vector friends) {
		frame.friends = friends;
	}
}
