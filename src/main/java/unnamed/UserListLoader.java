/*
 * Parses a user-list reply held in data. userCount user records are read from startOffset and
 * added to the frame's data model. A team section follows, and its counts, summed and doubled,
 * become the active count.
 */
package unnamed;

final class UserListLoader implements Action {
	private final int startOffset;
	private final int userCount;
	private final byte[] data;
	private final OnlineArenaFrame reader;

	UserListLoader(OnlineArenaFrame reader, int startOffset, int userCount, byte[] data) {
		this.reader = reader;
		this.startOffset = startOffset;
		this.userCount = userCount;
		this.data = data;
	}

	public final boolean execute() {
		OnlineArenaFrame.refreshUserList(reader);
		int offset;
		OnlineUser user;
		int totalTeams = 0;
		offset = this.startOffset;
		if(this.userCount > 0) {
			OnlineArenaFrame.refreshWaitingWidgets(reader);
			for(int index = 0; index < this.userCount; ++index) {
				user = new OnlineUser();
				// readUserFrom returns the offset just past the record, so records must be read
				// strictly in order.
				offset = OnlineArenaFrame.readUserFrom(reader, user, data, offset, false, false);
				// Every loaded user is compared with the account of the frame's current context.
				user.setCompareUser(OnlineArenaFrame.getContext(reader).loadAccount());
				OnlineArenaFrame.getDataModel(reader).addProperty("userList", user); //$NON-NLS-1$
				OnlineArenaFrame.getDataModel(reader).notifyChanged("userCount"); //$NON-NLS-1$
			}
		} else {
			OnlineArenaFrame.refreshUserWidgets(reader);
		}
		// The team count is one signed byte, so a negative value reads no entries.
		int teams = this.data[offset++];
		for(int index = 0; index < teams; ++index) {
			++offset; // skip the byte before each count
			totalTeams += ByteUtil.readShort(this.data, offset);
			offset += ByteUtil.shortSize;
		}
		// For example, counts 3 and 4 sum to 7, which is stored as 14.
		OnlineArenaFrame.getDataModel(reader).setActiveCount(totalTeams << 1);
		return true;
	}
}
