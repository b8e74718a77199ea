/*
 * Holds one player's profile and links it to the UI tree. It can be filled from an XML element
 * (parseFrom), from its stored byte record (setData), or from a compact network message
 * (readFrom); getData, save and writeTo send it back out. lookup maps string keys to display
 * values, and each setter that calls notifyChanged uses the same key, so observers can re-read
 * that value. The active head, the rank and three lazily built RecordStoreCache stores hang under
 * this node as children. One private lock guards cache creation and save. setName must run before
 * any cache getter, because each store name is built from storeName.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.kalmeo.kuix.core.f;

/**
 * A head, a rank or a cache becomes a child only through the methods that call addChild:
 * setActiveHead, setUserRank and the three cache getters.
 */
public class User extends ComponentNode implements NestedElement {

	/**
	 * storeName is returned by getName and prefixes each cache's store name; while it is null,
	 * string concatenation yields names such as "nullHds".
	 */
	private String storeName = null;
	/**
	 * recordId is returned by getId and is separate from userId, which getEntityId returns.
	 */
	private int recordId = -1;

	/**
	 * userId stays -1 until set; lookup hashes it into the user image path.
	 */
	private int userId = -1;
	/**
	 * activeHeadId is kept apart from activeHead, so parseFrom and setData can carry an id without
	 * a head object; -1 means no head.
	 */
	private int activeHeadId = -1;
	private CharacterHead activeHead = null;
	/**
	 * String fields start as "" rather than null because getData writes each one with writeUTF,
	 * which throws on null.
	 */
	private String email = "";
	private String password = "";
	private String nickname = "";
	private String mobileNumber = "";
	private String location = "";
	private String locale = "";
	private boolean locationPublic = false;
	private boolean authenticated = false;
	private int respectPoints = 0;
	/**
	 * userRank is null until a rank is set; getData then writes -1 instead of a length.
	 */
	private UserRank userRank;
	private boolean fullAccount = true;
	private boolean facebookEnabled = false;
	private boolean pendingFlag = false;
	private long timestamp = 0;
	private String status = "";
	private String btAddress = "";
	
	/**
	 * mapX and mapY stay -1 until map_position or the setters give them values; they feed ordering
	 * type 1 and the mapLeft and mapTop lookups.
	 */
	private int mapX = -1;
	private int mapY = -1;
	
	private RecordStoreCache headsMap;
	private RecordStoreCache achievementsMap;
	private RecordStoreCache friendsMap;
	/**
	 * These flags are read only when a cache is built, so changing one after its getter has run
	 * does not affect the existing cache.
	 */
	private boolean headsMapFlag = false;
	private boolean achievementsMapFlag = true;
	private boolean friendsMapFlag = false;
	
	{
		// Runs for each new User, before either constructor body; the created object is kept in no
		// field.
		new EarnedAchievementCounter();
	}
	
	
	/**
	 * The three markers are set together by setMarkers; getData and writeTo do not include them.
	 */
	private byte markerA;
	private byte markerB;
	private byte markerC;
	/**
	 * gameIds is compared with compareUser's array for the cmpPrGmCnt lookup; setGameIds stores
	 * the given array itself.
	 */
	private byte[] gameIds;
	
	private byte[] relayGameIds;
	
	/**
	 * compareUser supplies the other side of both game-count comparisons; while it is null, both
	 * counts are 0.
	 */
	private User compareUser;
	
	/**
	 * Every field keeps its default until parseFrom, setData or readFrom fills it.
	 */
	public User() {
		super();
	}
	
	/**
	 * Fields are assigned directly: nothing is announced, the rank is not added as a child, and
	 * activeHead stays null even though activeHeadId is set.
	 */
	public User(int userId, int headId, String email, String password, String nickname, String mobileNumber, String location, String locale, boolean isLocationPublic, boolean isAuthenticated, int respectPoints, UserRank userRank, boolean fullAccount, String status, String btAddress) {
		super();
		this.userId = userId;
		this.activeHeadId = headId;
		this.email = email;
		this.password = password;
		this.nickname = nickname;
		this.mobileNumber = mobileNumber;
		this.location = location;
		this.locale = locale;
		this.locationPublic = isLocationPublic;
		this.authenticated = isAuthenticated;
		this.respectPoints = respectPoints;
		this.userRank = userRank;
		this.fullAccount = fullAccount;
		this.status = status;
		this.btAddress = btAddress;
	}
	
	/**
	 * Copies only location, respect points, rank and status from another User, through the setters
	 * so that each change is announced; a User without a rank (one read from a relay message)
	 * leaves the rank as it is. The argument must be a User.
	 */
	public final void mergeFrom(NestedElement other) {
		// A non-User argument fails here with ClassCastException before any field changes.
		final User u = (User)other;
		setLocation(u.location);
		setRespectPoints(u.respectPoints);
		if (u.userRank != null)
			setUserRank(u.userRank);
		setStatus(u.status);
	}
	
	/**
	 * getName returns the store name, not the nickname.
	 */
	public final String getName() {
		return storeName;
	}
	
	public final void setName(String name) {
		this.storeName = name;
	}
	
	public final int getId() {
		return recordId;
	}
	
	public final void setId(int id) {
		this.recordId = id;
	}
	
	public final int getActiveHeadId() {
		return activeHeadId;
	}
	
	public final CharacterHead getActiveHead() {
		return activeHead;
	}
	
	/**
	 * Assigning the same instance again does nothing. Otherwise the old head is deactivated before
	 * the new one is activated and owned, and the child link is swapped so only one head hangs
	 * under this node. activeHeadId follows the head's id, or -1 for none. Failures are logged,
	 * not thrown.
	 */
	public final void setActiveHead(CharacterHead chr){
		try {
			// This identity check stops a repeated assignment from deactivating and then
			// reactivating the same head.
			if (this.activeHead == chr) return;
			final CharacterHead oldChr = this.activeHead;
			
			if (oldChr != null) {
				oldChr.setActive(false);
			}
			
			if (chr != null) {
				chr.setActive(true);
				chr.setOwner(this);
				// activeHeadId is taken from the new head, so the two fields agree after the call.
				activeHeadId = chr.getEntityId();
			} else {
				activeHead = null;
				activeHeadId = -1;
			}

			// The child swap comes after the active flags are set. The field is assigned next and
			// "activeHead" is announced last, so observers see the new head.
			removeChild(oldChr);
			addChild(chr);
			activeHead = chr;
			super.notifyChanged("activeHead");
		} catch (Exception e) {
			DebugLog.logError(e);
		}
	}

	public final String getPassword() {
		return password;
	}
	
	public final void setPassword(String password) {
		this.password = password;
	}
	
	public final int getEntityId() {
		return userId;
	}
	
	public final String getLocale() {
		return locale;
	}

	public final void setLocale(String locale) {
		this.locale = locale;
	}
	
	/**
	 * Both keys are announced because lookup derives two values, enabled and disabled, from this
	 * one flag.
	 */
	public final void setFacebookEnabled(boolean enabled) {
		this.facebookEnabled = enabled;
		super.notifyChanged("isfacebookEnabled");
		super.notifyChanged("isfacebookDisabled");
	}
	
	public final String getLocation() {
		return location;
	}
	
	public final void setLocation(String location) {
		this.location = location;
		super.notifyChanged("location");
	}
	
	public final String getNickname() {
		return nickname;
	}
	
	/**
	 * Unlike setStatus and setLocation, this setter announces no change.
	 */
	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	/**
	 * This method is private; mergeFrom and readFrom reach it, and its key "userRp" matches the
	 * lookup key.
	 */
	private void setRespectPoints(int rp) {
		this.respectPoints = rp;
		super.notifyChanged("userRp");
	}
	public final int getRespectPoints() {
		return respectPoints;
	}
	
	public final UserRank getUserRank() {
		return userRank;
	}
	
	/**
	 * The old rank child is removed before the new one is added; passing null leaves no rank.
	 */
	void setUserRank(UserRank rank) {
		UserRank old = this.userRank;
		removeChild(old);
		addChild(rank);
		this.userRank = rank;
		super.notifyChanged("userrank");
	}
	
	public final String getStatus() {
		return status;
	}
	
	public final void setStatus(String status) {
		this.status = status;
		super.notifyChanged("status");
	}
	
	public final boolean isFacebookEnabled() {
		return facebookEnabled;
	}
	
	public final String getBtAddress() {
		return btAddress;
	}
	
	public final void setBtAddress(String btAddress) {
		this.btAddress = btAddress;
	}
	
	public final void setMapX(int x) {
		this.mapX = x;
	}
	
	public final void setMapY(int y) {
		this.mapY = y;
	}
	
	public final void setHeadsMapFlag(boolean f) {
		this.headsMapFlag = f;
	}
	
	public final void setAchievementsMapFlag(boolean f) {
		this.achievementsMapFlag = f;
	}
	
	public final void setFriendsMapFlag(boolean f) {
		this.friendsMapFlag = f;
	}
	
	public final void setMarkers(byte a, byte b, byte c) {
		this.markerA = a;
		this.markerB = b;
		this.markerC = c;
	}
	
	public final byte getMarkerA() {
		return this.markerA;
	}
	
	public final byte getMarkerB() {
		return this.markerB;
	}
	
	public final byte getMarkerC() {
		return this.markerC;
	}
	
	public final byte[] getGameIds() {
		return this.gameIds;
	}
	
	public final void setGameIds(final byte[] ids) {
		this.gameIds = ids;
	}
	
	public final byte[] getRelayGameIds() {
		return this.relayGameIds;
	}
	
	public final void setRelayGameIds(final byte[] ri) {
		this.relayGameIds = ri;
	}
	
	public final void setCompareUser(final User u) {
		this.compareUser = u;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The cache is built on the first call under lock, named storeName plus "Hds", and added as a
	 * child. If construction throws, the error is logged and null is returned, so the next call
	 * tries again.
	 */
	public final RecordStoreCache getHeadsMap() {
		if (headsMap == null) {
			synchronized (lock) {
				try {
					String name = storeName + "Hds";
					headsMap = new RecordStoreCache(name, "headsMap", CharacterHead.class, headsMapFlag, true);
					addChild(headsMap);
				} catch (Exception e) {
					DebugLog.logError(e);
				}
			}
		}
		return headsMap;
	}
	
	public final RecordStoreCache getAchievementsMap() {
		if (achievementsMap == null) {
			synchronized (lock) {
				try {
					String name = storeName + "Ach";
					achievementsMap = new RecordStoreCache(name, "achievementsMap", Achievement.class, achievementsMapFlag, true);
					addChild(achievementsMap);
				} catch (Exception e) {
					DebugLog.logError(e);
				}
			}
		}
		return achievementsMap;
	}
	
	public final RecordStoreCache getFriendsMap() {
		if (friendsMap == null) {
			synchronized (lock) {
				try {
					String name = storeName + "Fds";
					// The friends cache holds User elements and, unlike the heads and achievements
					// caches, gets false as its last argument.
					friendsMap = new RecordStoreCache(name, "friendsMap", User.class, friendsMapFlag, false);
					addChild(friendsMap);
				} catch (Exception e) {
					DebugLog.logError(e);
				}
			}
		}
		return friendsMap;
	}
	
	/**
	 * Expects the reader on this user's start tag and reads child elements until the end tag. A
	 * known tag sets its field, an unknown one is skipped whole, and nextTag moves to the next
	 * element. Most fields are assigned without notification; userrank, is_facebook_enabled and
	 * active_head go through setters. For example, rp "12.7" becomes 12, an empty active_head_id
	 * becomes -1, and a boolean tag is true only for the text "1".
	 */
	public final void parseFrom(XmlReader r) throws IOException, PositionedException {
		r.nextTag();
		// tag type 3 ends the element
		while (r.getEventType() != 3) {
			String tagName = r.getName();
			boolean handled = false;
			if ("id".equals(tagName)) {
				userId = Integer.parseInt(r.nextText());
				handled = true;
			} else if ("email".equals(tagName)) {
				email = r.nextText();
				handled = true;
			} else if ("nickname".equals(tagName)) {
				nickname = r.nextText();
				handled = true;
			} else if ("mobile_number".equals(tagName)) {
				mobileNumber = r.nextText();
				handled = true;
			} else if ("active_head_id".equals(tagName)) {
				String s = r.nextText();
				activeHeadId = ((s != null) && (s.length() > 0))?Integer.parseInt(s):-1;
				handled = true;
			} else if ("is_location_public".equals(tagName)) {
				locationPublic = "1".equals(r.nextText());
				handled = true;
			} else if ("is_authenticated".equals(tagName)) {
				authenticated = "1".equals(r.nextText());
				handled = true;
			} else if ("language_code".equals(tagName)) {
				locale = r.nextText();
				handled = true;
			} else if ("rp".equals(tagName)) {
				respectPoints = (int)Float.parseFloat(r.nextText());
				handled = true;
			} else if ("userrank".equals(tagName)) {
				UserRank userRank = new UserRank();
				// Each userrank tag replaces the current rank with a new one holding just the
				// parsed id.
				userRank.setRankId(Integer.parseInt(r.nextText()));
				this.setUserRank(userRank);
				handled = true;
			} else if ("full_account".equals(tagName)) {
				fullAccount = "1".equals(r.nextText());
				handled = true;
			} else if ("is_facebook_enabled".equals(tagName)) {
				setFacebookEnabled("1".equals(r.nextText()));
				handled = true;
			} else if ("status".equals(tagName)) {
				status = r.nextText();
				handled = true;
			} else if ("bt_address".equals(tagName)) {
				btAddress = r.nextText();
				handled = true;
			} else if ("map_position".equals(tagName)) {
				final String mapPosition = r.nextText();
				// "120 45" sets mapX 120 and mapY 45; text without a space leaves both unchanged.
				final int spaceIdx = mapPosition.indexOf(' ');
				if (spaceIdx != -1) {
					mapX = Integer.parseInt(mapPosition.substring(0, spaceIdx));
					mapY = Integer.parseInt(mapPosition.substring(spaceIdx + 1));
				}
				handled = true;
			} else if ("active_head".equals(tagName)) {
				CharacterHead chr = new CharacterHead();
				chr.readFields(r);
				// An existing head object is kept and given the parsed head through mergeFrom.
				// Only when none exists does the parsed head become active.
				if (activeHead != null) {
					activeHead.mergeFrom(chr);
				} else {
					this.setActiveHead(chr);
				}
				handled = true;
			}
			// Skipping keeps the reader aligned, so an unknown tag's nested content is not read as
			// user fields.
			if (!handled) {
				r.skipSubTree();
			}
			r.nextTag();
		}
	}
	
	/**
	 * Returns the value for a resource key, or null for an unknown key. Numbers and flags are
	 * returned as strings, and most keys match the ids passed to notifyChanged.
	 */
	public Object lookup(final String resourcePath) {
		Object resource = null;
		if ("user".equals(resourcePath)) {
			resource = this; 
		} else if ("userId".equals(resourcePath)) {
			resource = String.valueOf(userId);
		} else if ("activeHeadId".equals(resourcePath)) {
			resource = String.valueOf(activeHeadId);
		} else if ("activeHead".equals(resourcePath)) {
			resource = activeHead;
		} else if ("email".equals(resourcePath)) {
			resource = email;
		} else if ("password".equals(resourcePath)) {
			resource = password;
		} else if ("nickname".equals(resourcePath)) {
			resource = nickname;
		} else if ("mobileNumber".equals(resourcePath)) {
			resource = mobileNumber;
		} else if ("location".equals(resourcePath)) {
			resource = location;
		} else if ("locale".equals(resourcePath)) {
			resource = locale;
		} else if ("isLocPub".equals(resourcePath)) {
			resource = Edge.booleanToString(locationPublic);
		} else if ("isAuth".equals(resourcePath)) {
			resource = Edge.booleanToString(authenticated);
		} else if ("isNotAuth".equals(resourcePath)) {
			resource = Edge.booleanToString(!authenticated);
		} else if ("userRp".equals(resourcePath)) {
			resource = String.valueOf(respectPoints);
		} else if ("userrank".equals(resourcePath)) {
			// A user read without a rank has none to name.
			resource = userRank == null ? null : f.a_14("USERRANK_" + userRank.getEntityId());
		} else if ("status".equals(resourcePath)) {
			// A null or empty status is not returned as is; the result for NO_STATUS2 is returned
			// instead.
			String status = this.status;
			if (status == null || status.equals("")) {
				status = f.a_14("NO_STATUS2");
			}
			resource = status;
		} else if ("achEarned".equals(resourcePath)) {
			// Goes through the getter, so the achievements cache is built if needed; for example,
			// five entries with two earned give "2".
			int earned = 0;
			final FilteredIterator it = getAchievementsMap().resolveValue("achievementsMap", false);
			while (it.hasNext()) {
				if (((Achievement) it.next()).isEarned()) {
					earned++;
				}
			}
			resource = String.valueOf(earned);
		} else if ("mapX".equals(resourcePath)) {
			resource = String.valueOf(mapX);
		} else if ("mapY".equals(resourcePath)) {
			resource = String.valueOf(mapY);
		} else if ("mapLeft".equals(resourcePath)) {
			// This offset centers the head image on the map point, with 4 more to the left: mapX
			// 100 and width 32 give 100 - 16 - 4 = 80.
			final int headWidth = activeHead.getCharacter().getImage().getWidth();
			resource = String.valueOf(mapX - headWidth / 2 - 4);
		} else if ("mapTop".equals(resourcePath)) {
			final int headHeight = activeHead.getCharacter().getImage().getHeight();
			resource = String.valueOf(mapY - headHeight / 2 - 4);
		} else if ("cmpPrGmCnt".equals(resourcePath)) {
			// The count stays 0 without a compareUser or without its gameIds; a result of -1 is
			// shown as "?".
			byte count = 0;
			if (compareUser != null) {
				final byte[] otherPrimaryIds = compareUser.gameIds;
				if (otherPrimaryIds != null)
					count = MathUtils.countShared(gameIds, otherPrimaryIds);
			}
			if (count == -1)
				resource = "?";
			else
				resource = String.valueOf(count);
		} else if ("cmpRlGmCnt".equals(resourcePath)) {
			byte count = compareGameCount();
			if (count == -1)
				resource = "?";
			else 
				resource = String.valueOf(count);
		} else if ("isfacebookEnabled".equals(resourcePath)) {
			resource = String.valueOf(facebookEnabled);
		} else if ("isfacebookDisabled".equals(resourcePath)) {
			resource = String.valueOf(!facebookEnabled);
		} else if ("numFriends".equals(resourcePath)) {
			resource = friendsMap.lookup("friendsMapCount");
		} else if ("userImage".equals(resourcePath)) {
			try {
				// The tiny image path is built from the lowercased hash of the user id; any
				// failure is printed and yields null.
				final String hashedUserId = Hashing.hashString(String.valueOf(userId)).toLowerCase();
				resource = ImageLoader.load("/img/userImages/" + hashedUserId + "_tiny.png", true);
			} catch (Exception e) {
				e.printStackTrace();
				resource = null;
			}
		} 
		return resource;
	}
	
	/**
	 * Counts the relay game ids shared with compareUser, and returns 0 when compareUser or either
	 * relay array is missing.
	 */
	public final byte compareGameCount() {
		if (compareUser != null) {
			final byte[] otherRelayIds = compareUser.relayGameIds;
			if ((relayGameIds != null) && (otherRelayIds != null))
				return MathUtils.countSharedPositive(relayGameIds, otherRelayIds);
		}
		return 0;
	}
	
	/**
	 * The record layout is userId, head length and bytes (or -1), rank length and bytes (or -1),
	 * then the remaining fields in this fixed order. setData reads the same order, so any change
	 * must be made in both. The store name, record id, map position, markers and game ids are not
	 * written.
	 */
	public final byte[] getData() {
		try {
			final ByteArrayOutputStream bais = new ByteArrayOutputStream();
			final DataOutputStream dais = new DataOutputStream(bais);
			try {
				dais.writeInt(userId);
				if (activeHead != null) {
					final byte[] data = activeHead.getData();
					dais.writeInt(data.length);
					dais.write(data);
				} else {
					dais.writeInt(-1);
				}
				
				if (userRank != null) {
					final byte[] data = userRank.getData();
					dais.writeInt(data.length);
					dais.write(data);
				} else {
					dais.writeInt(-1);
				}
				
				dais.writeInt(activeHeadId);
				dais.writeUTF(nickname);
				dais.writeInt(respectPoints);
				dais.writeBoolean(fullAccount);
				dais.writeBoolean(facebookEnabled);
				dais.writeUTF(email);
				dais.writeUTF(password);
				dais.writeUTF(mobileNumber);
				dais.writeUTF(location);
				dais.writeUTF(locale);
				dais.writeUTF(status);
				dais.writeUTF(btAddress);
				dais.writeBoolean(locationPublic);
				dais.writeBoolean(authenticated);
				dais.writeLong(timestamp);
				return bais.toByteArray();
			} finally {
				dais.close();
				bais.close();
			}
		} catch (IOException e) {
			// passed on unchecked, this method declares no exceptions
			throw User.<RuntimeException>rethrow(e);
		}
	}
	
	/**
	 * Reverses getData field by field. An existing head or rank is kept, and the stored one is
	 * ignored. Fields are assigned directly, so nothing but the head and rank setters announces a
	 * change.
	 */
	public final void setData(final byte[] data) throws IOException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
		final DataInputStream in = new DataInputStream(bais);
		
		try {
			userId = in.readInt();
			final int activeHeadSize = in.readInt();
			if (activeHeadSize != -1) {
				final byte[] headData = new byte[activeHeadSize];
				// The bytes are read even when a head already exists, so the stream stays at the
				// start of the rank length.
				in.readFully(headData);
				if (activeHead == null) {
					CharacterHead chr = new CharacterHead();
					chr.setData(headData);
					this.setActiveHead(chr);
				} 
			}
			
			final int userRankSize = in.readInt();
			if (userRankSize != -1) {
				final byte[] userRankData = new byte[userRankSize];
				in.readFully(userRankData);
				if (userRank == null) {
					UserRank userRank = new UserRank();
					userRank.setData(userRankData);
					this.setUserRank(userRank);
				}
			} else {
				// A record without a rank replaces any current rank with an empty UserRank.
				this.setUserRank(new UserRank());
			}
			
			activeHeadId = in.readInt();
			nickname = in.readUTF();
			respectPoints = in.readInt();
			fullAccount = in.readBoolean();
			facebookEnabled = in.readBoolean();
			
			email = in.readUTF();
			password = in.readUTF();
			mobileNumber = in.readUTF();
			location = in.readUTF();
			locale = in.readUTF();
			status = in.readUTF();
			btAddress = in.readUTF();
			locationPublic = in.readBoolean();
			authenticated = in.readBoolean();
			timestamp = in.readLong();
		} finally {
			in.close();
			bais.close();
		}
	}
	
	/**
	 * Holds the same lock as cache creation while the record is written.
	 */
	public final void save() {
		synchronized (lock) {
			RecordStoreHelper.updateRecord(this);
		}
	}
	
	/**
	 * Public so that other code can raise a change for any lookup key.
	 */
	public final void notifyChanged(final String id) {
		super.notifyChanged(id);
	}
	
	/**
	 * Type 1 sorts by mapY descending, 2 by nickname ascending, and 3 by respect points
	 * descending; any other type ranks all users equal. For example, 50 against 30 points gives
	 * -(20) = -20, so 50 comes first.
	 */
	public final int compareTo(TreeNode node, final int orderingType) {
		User user = (User)node;
		switch (orderingType) {
			case 1: return -(this.mapY - user.mapY);
			case 2: return nickname.compareTo(user.nickname);
			case 3: return -(this.respectPoints - user.respectPoints);
			default: return 0;
		}
	}
	
	/**
	 * These sort methods use the cache fields directly, so the matching getter must have run
	 * first.
	 */
	public final void sortHeads(final int order) {
		headsMap.sortProperty("headsMap", order);
	}
	
	public final void sortFriends(final int order) {
		friendsMap.sortProperty("friendsMap", order);
	}
	
	public final void sortAchievements(final int order) {
		achievementsMap.sortProperty("achievementsMap", order);
	}
	
	/**
	 * Calls the cache getters, so printing a User can create and attach all three caches.
	 */
	public String toString() {	
		final StringBuffer sb = new StringBuffer();
		
		sb.append("record store name:").append(storeName);
		sb.append(", record ID:").append(recordId);
		sb.append(", id:").append(userId);
		sb.append(", active head ID:").append(activeHeadId);
		sb.append(", active head:").append(activeHead);
		sb.append(", email:").append(email);
		sb.append(", password:").append(password);
		sb.append(", nickname:").append(nickname);
		sb.append(", mobile number:").append(mobileNumber);
		sb.append(", location:").append(location);	
		sb.append(", locale:").append(locale);
		sb.append(", is location public:").append(locationPublic);
		sb.append(", is authenticated:").append(authenticated);
		sb.append(", respect points:").append(respectPoints);
		sb.append(", userrank:").append(userRank);
		sb.append(", fullAccount:").append(fullAccount);
		sb.append(", status:").append(status);
		sb.append(", BT address: ").append(btAddress);

		sb.append(", heads map:").append(getHeadsMap());
		sb.append(", friends map:").append(getFriendsMap());
		sb.append(", achievements map:").append(getAchievementsMap());
		sb.append(", relayGameIds:").append(relayGameIds);
		return sb.toString();
    }
	
	/**
	 * Writes userId, respect points as a double, the nickname, a shortened status and the head
	 * bytes, then returns the position after them. A 40-character status becomes its first 28
	 * characters plus "..", which is 30. An active head must be set.
	 */
	public final int writeTo(final byte[] message, int position, final boolean clusteredHeadsEnabled, final boolean includeRestPhrases) {
		position = ByteUtil.writeInt(message, position, userId);
		position = ByteUtil.writeDouble(message, position, respectPoints);
		position = ByteUtil.writeString(message, position, nickname, 1);
		String status = this.status;
		final int maxStatusLength = 30;
		if (status.length() > maxStatusLength) 
			status = status.substring(0, maxStatusLength - "..".length()) + "..";
		position = ByteUtil.writeString(message, position, status, 1);
		position = activeHead.writeBytes(message, position);
		return position;
	}
	
	/**
	 * Reads the layout that writeTo writes and returns the offset just past the head. The points
	 * are cut to an int, and the head is always replaced by a new one, unlike parseFrom. The rank
	 * is left untouched, which is why mergeFrom skips a null rank.
	 */
	public final int readFrom(final byte[] data, int offset, final boolean readHeadId) {
		this.userId = ByteUtil.readIntLE(data, offset);
		offset += ByteUtil.intSize;
		setRespectPoints((int)ByteUtil.readDouble(data, offset));
		offset += ByteUtil.doubleSize;
		final StringBuffer nickname = new StringBuffer();
		offset = ByteUtil.readString(data, offset, 1, nickname);
		this.nickname = nickname.toString();
		final StringBuffer status = new StringBuffer();
		offset = ByteUtil.readString(data, offset, 1, status);
		setStatus(status.toString());
		final CharacterHead head = new CharacterHead();
		offset = head.readBytes(data, offset, readHeadId);
		this.setActiveHead(head);
		return offset;
	}

	/**
	 * Set by field initialization before either constructor body runs, so it exists before any
	 * method can lock on it.
	 */
	private final Object lock = new Object();

	/**
	 * T is inferred as RuntimeException at the call site and the cast is erased, so the original
	 * checked exception propagates unwrapped. The return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
