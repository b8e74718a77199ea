/*
 * Shows one friend's heads and lets the player remove that friend. onFinish builds the layout and
 * then either asks first or starts the heads download at once. handleEvent sends the GET requests,
 * tagging each with a fresh token object. onResponse runs under the shared lock and matches that
 * token to decide the outcome. A heads reply refills the user's heads map. A removal reply deletes
 * the user from the host account's friends map. The dirty flag blocks a second request while one
 * is outstanding.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class FriendDetailsFrame extends SyncedScreen {
	private User user;
	private Vector heads;
	private PlayerState host;
	
	/**
	 * Compared with equals against the token handed back to onResponse; each new request replaces
	 * the token.
	 */
	private Object headsRequest;
	private Object removeRequest;
	
	public FriendDetailsFrame(PlayerState host, User user) {
		this.host = host;
		this.user = user;
		this.user.setHeadsMapFlag(false);
		user.getHeadsMap();
	}
	
	public final void onResponse(Object token, HttpResponse response) throws IOException {
		synchronized(lock) {
			String errorMessage = null;
			
			try {
				// Replies are processed only while dirty is set, which handleEvent does before it
				// enqueues a request.
				if(dirty) {
					Exception error = response.getError();
					if(error != null) {
						errorMessage = error.getMessage();
					} else if(token.equals(headsRequest)) {
						// Dropped first, so a failed parse cannot leave the previous list in
						// place.
						heads = null;
						
						XmlReader r = new XmlReader();
						r.setInput((InputStream) response.getBody(), "UTF-8");
						
						errorMessage = HttpUtil.parseResponse(r);
						
						if(errorMessage == null) {
							r.nextTag();
							r.require(2, null, "heads");
							r.nextTag();
							heads = new Vector();
							
							// Reads sibling elements until the event type is 3. An element other
							// than head is skipped whole, so nextTag always starts from the end of
							// the element just handled.
							while(r.getEventType() != 3) {
								if("head".equals(r.getName())) {
									CharacterHead head = new CharacterHead();
									head.readFields(r);
									heads.addElement(head);
								} else {
									r.skipSubTree();
								}
								
								r.nextTag();
							}
							
							// An empty list counts as an error, so the stored map is never
							// replaced with nothing.
							if(heads.isEmpty()) {
								errorMessage = org.kalmeo.kuix.core.f.a_14("E_NO_HEADS");
							}
						}
						
						if(errorMessage == null) {
							// The cache is cleared before replaceAll, so the map holds only the
							// heads just parsed.
							RecordStoreCache map = user.getHeadsMap();
							map.clearCache();
							map.replaceAll(heads, true);
							map.get(user.getId());
							clearState();
						}
					} else if(token.equals(removeRequest)) {
						XmlReader r = new XmlReader();
						r.setInput((InputStream) response.getBody(), "UTF-8");
						errorMessage = HttpUtil.parseResponse(r);
						
						if(errorMessage == null) {
							host.loadAccount().getFriendsMap().remove(user);
							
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
			
			// Server errors, parse errors and the empty-heads case all end here: state is cleared
			// before the message goes to f.a with 72.
			if(errorMessage != null) {
				clearState();
				org.kalmeo.kuix.core.f.a(errorMessage, 72);
			}
		}
	}

	/**
	 * Each sort message passes its own criterion to sortHeads. Returns true for messages this
	 * screen does not handle.
	 */
	public final boolean handleEvent(Object message, Object[] args) {
		if("nameSort".equals(message)) {
			user.sortHeads(0);
			return false;
		}
				
		if("groupSort".equals(message)) {
			user.sortHeads(1);
			return false;
		}
		
		if("levelSort".equals(message)) {
			user.sortHeads(2);
			return false;
		}
		
		if("toughSort".equals(message)) {
			user.sortHeads(4);
			return false;
		}
		
		if("swiftSort".equals(message)) {
			user.sortHeads(5);
			return false;
		}
		
		if("cleverSort".equals(message)) {
			user.sortHeads(6);
			return false;
		}
		
		if("statTotalSort".equals(message)) {
			user.sortHeads(7);
			return false;
		}
		
		if("conditionSort".equals(message)) {
			user.sortHeads(8);
			return false;
		}
		
		// Ignored while a request is pending, so repeated triggers do not queue duplicate
		// downloads.
		if("dlHds".equals(message)) {
			if(!dirty) {
				/* Cleanup */
				heads = null;
				
				ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_GET_USER_HEADS"));
				
				dirty = true;
				QueryParam[] params = new QueryParam[] {
					new QueryParam("user_id", String.valueOf(user.getEntityId()))
				};

				QueryParam[] headers = new QueryParam[] {
					new QueryParam("authorization", host.getUserHash())
				};
				
				// Sends user_id as a query parameter and the host's user hash as the authorization
				// header. The new token is stored in headsRequest before the enqueue, so the reply
				// can be matched.
				HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getUserHeads.xml"), params, null, headers, false, true, this, (headsRequest = new Object()));
				TaskQueue.getInstance().enqueue(request);
			}
			
			return false;
		} 
		
		if("btn1Action".equals(message)) {
			// Passes rmFdSb, the event below that sends the removal request, to f.a along with the
			// ASK_RF text.
			org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_RF"), 784, "rmFdSb", null);
			return false;
		}

		if("rmFdSb".equals(message)) {
			if(!dirty) {
				ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("LOADING"));

				dirty = true;
				QueryParam[] params = new QueryParam[] {
					new QueryParam("user_id", String.valueOf(user.getEntityId()))
				};

				QueryParam[] headers = new QueryParam[] {
					new QueryParam("authorization", host.getUserHash())
				};

				// Uses the same parameters and header as the heads download, but a separate token,
				// so onResponse takes the removal branch.
				HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/removeFriend.xml"), params, null, headers, false, true, this, (removeRequest = new Object()));
				TaskQueue.getInstance().enqueue(request);
			}
			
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
	}

	public final void onFinish() {
		// Resets the filter to null before the layout is bound to the user.
		user.getHeadsMap().setFilter("headsMap", (Indexable) null);
		content = org.kalmeo.kuix.core.f.a_8("/headz_s.xml", user);
		
		String removeLabel = org.kalmeo.kuix.core.f.a_14("REMOVE");
		
		// The component with id btn1Text gets the remove label; btn1Action is the event that
		// starts removal.
		TextSlider btn = (TextSlider) content.findComponent("btn1Text");
		btn.setText(removeLabel);
		
		show();
		// When the host asks before connecting, f.a gets dlHds and back as event names. Otherwise
		// the download starts at once through a direct handleEvent call.
		if(host.isAskConnection()) {
			org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_UPDATE"), 784, "dlHds", "back");
		} else {
			handleEvent("dlHds", null);
		}
	}
	
	public final void onPause() {
		RecordStoreCache map = user.getHeadsMap();
		// Drops the cached heads whenever the screen pauses.
		map.clearCache();
		
		super.onPause();
	}
}
