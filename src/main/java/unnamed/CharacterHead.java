/*
 * Models one owned character head whose condition stage rises with elapsed time, and derives its
 * level, stats and display values from that stage and from the shared character definition found
 * by characterId. The stage is stored as a base value plus conditionLastUpdate, and
 * getConditionAdjusted walks the elapsed time through getStageDuration on each call to get the
 * current stage. The tier, the stat penalties, the level spread and the sort orders all read that
 * adjusted value. The head is persisted through getData/setData and save, exchanged as a byte
 * layout through readBytes/writeBytes, filled from XML by readFields and exposed to the UI through
 * lookup keys, while setters fire notifyChanged.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Head of a character with level, RP and a condition that rises with time from
 * conditionLastUpdate. The value 127 is a marker: getConditionTier maps it to yellow, and
 * mergeFrom takes over the other head's condition only while it is 127.
 */
public class CharacterHead extends ComponentNode implements NestedElement {

	/**
	 * Record store name; kept in memory only, since getData does not write it.
	 */
	private String recordStoreName = null;
	/**
	 * Stays -1 until setId assigns a record ID, and save does nothing while it is -1.
	 */
	private int recordId = -1;
	private int headId = -1;
	/**
	 * Told "activeHead" changed by mergeFrom and decrementCondition, but only while this head is
	 * active.
	 */
	private User owner = null;
	private int userId = -1;
	/**
	 * Index passed to Character.getCharacter by nearly every getter; readBytes accepts only 0 to
	 * 42 and stores 0 otherwise.
	 */
	private int characterId = 1;
	/**
	 * While the head is inactive, a code starting with "1" makes lookup report canBeFreed as
	 * false.
	 */
	private String dogTagCode = "";
	/**
	 * Base stage that elapsed time counts up from. While conditionLastUpdate is -1,
	 * getConditionAdjusted returns it unchanged, so the default 127 survives as the marker.
	 */
	private byte condition = 127;
	/**
	 * Time in milliseconds from which stage progress is counted; touchConditionTime only ever
	 * moves it forward.
	 */
	private long conditionLastUpdate = -1;
	/**
	 * Raw level; getLevel caps it at the character's total stats when read.
	 */
	private byte level = -1;
	private byte levelProgress = -1;
	private int headRp = -1;
	private boolean active = false;
	/**
	 * Private lock, so save calls made on this object run updateRecord one at a time.
	 */
	private final Object syncLock = new Object();

	public CharacterHead() {
	}

	/**
	 * Stores the values as given, without the bounds that setLevel and setLevelProgress apply; the
	 * head starts inactive with record ID -1.
	 */
	public CharacterHead(int headID, User owner, int userID, int characterID, String dogTagCode, byte condition, long conditionLastUpdate, byte level, byte level_progress, int headRP) {
		this.headId = headID;
		this.owner = owner;
		this.userId = userID;
		this.characterId = characterID;
		this.dogTagCode = dogTagCode;
		this.condition = condition;
		this.conditionLastUpdate = conditionLastUpdate;
		this.level = level;
		this.levelProgress = level_progress;
		this.headRp = headRP;
	}

	/**
	 * Copies level, progress and RP through the setters, so the values are bounded and change
	 * notifications fire. The condition is copied only while this head's adjusted condition is
	 * 127, which happens only while conditionLastUpdate is -1 and the stored value is 127. Through
	 * setCondition, that copy also stamps the current time.
	 */
	public final void mergeFrom(NestedElement other) {
		// Throws ClassCastException if other is not a CharacterHead.
		CharacterHead otherHead = (CharacterHead) other;
		// Take over level, level progress and RP from the given head
		this.setLevel(otherHead.getLevel());
		this.setLevelProgress(otherHead.getLevelProgress());
		this.setHeadRP(otherHead.getHeadRP());
		if (getConditionAdjusted() == 127) {
			this.setCondition(otherHead.getConditionAdjusted());
		}
		if (this.active && this.owner != null) {
			this.owner.notifyChanged("activeHead");
		}
	}

	public final int getId() {
		return this.recordId;
	}

	public final void setId(int id) {
		this.recordId = id;
	}

	public final int getEntityId() {
		return this.headId;
	}

	public final String getName() {
		return this.recordStoreName;
	}

	public final void setName(String recordStoreName) {
		this.recordStoreName = recordStoreName;
	}

	public final void setOwner(User owner) {
		this.owner = owner;
	}

	public final Character getCharacter() {
		return Character.getCharacter(this.characterId);
	}

	public final int getCharacterId() {
		return this.characterId;
	}

	public final String getCharacterName() {
		return Character.getCharacter(this.characterId).getName();
	}

	/**
	 * Caps the stored level at the character's total stats: a stored 9 with total stats 7 reads as
	 * 7.
	 */
	public final byte getLevel() {
		byte ret;

		if (this.level < Character.getCharacter(this.characterId).getTotalStats()) {
			ret = this.level;
		} else {
			ret = Character.getCharacter(this.characterId).getTotalStats();
		}

		return ret;
	}

	public final byte getMaxLevel() {
		return Character.getCharacter(this.characterId).getTotalStats();
	}

	private void setLevel(byte level) {
		// Bounded by MathUtils.clamp to 0 through getMaxLevel, so it depends on characterId
		// already being set.
		this.level = (byte) MathUtils.clamp(level, 0, (int) getMaxLevel());
		this.notifyChanged("level");
		this.notifyChanged(HEAD_KEY);
	}

	/**
	 * Reports 0 progress once the head is at its maximum level, whatever value is stored.
	 */
	public final byte getLevelProgress() {
		byte ret = 0;

		if (this.getLevel() < this.getMaxLevel()) {
			ret = this.levelProgress;
		}

		return ret;
	}

	private void setLevelProgress(byte levelProgress) {
		this.levelProgress = (byte) MathUtils.clamp(levelProgress, 0, 100);
		this.notifyChanged("levelProgress");
		this.notifyChanged(HEAD_KEY);
	}

	/**
	 * Restamps the time first, so progress counts from now on top of the new base stage and
	 * earlier elapsed time is dropped.
	 */
	public final void setCondition(byte condition) {
		this.touchConditionTime(System.currentTimeMillis());
		this.condition = condition;
	}

	/**
	 * Base stats come straight from the character definition, with no condition penalty and no
	 * level bonus.
	 */
	public final byte getBaseTough() {
		return Character.getCharacter(this.characterId).getTough();
	}

	public final byte getBaseSwift() {
		return Character.getCharacter(this.characterId).getSwift();
	}

	public final byte getBaseClever() {
		return Character.getCharacter(this.characterId).getClever();
	}

	private byte getAdjustedTough() {
		return adjustForCondition(Character.getCharacter(this.characterId).getTough());
	}

	private byte getAdjustedSwift() {
		return adjustForCondition(Character.getCharacter(this.characterId).getSwift());
	}

	private byte getAdjustedClever() {
		return adjustForCondition(Character.getCharacter(this.characterId).getClever());
	}

	/**
	 * Green and yellow keep the stat. Orange takes one off but never goes below 1, so 3 becomes 2
	 * and 1 stays 1. Red forces 1.
	 */
	private byte adjustForCondition(byte stat) {
		byte ret = 0;

		switch (this.getConditionTier()) {
			case 0: // Green Condition
			case 1: // Yellow Condition
				ret = stat;
				break;
			case 2: // Orange Condition
				ret = (byte) Math.max(stat - 1, 1);
				break;
			default: // Red Condition
				ret = 1;
				break;
		}

		return ret;
	}

	public final byte getTough() {
		// The index matches the order of the limits array in distributeStat: swift 0, clever 1,
		// tough 2.
		return distributeStat(getAdjustedTough(), (byte) 2);
	}

	public final byte getSwift() {
		return distributeStat(getAdjustedSwift(), (byte) 0);
	}

	public final byte getClever() {
		return distributeStat(getAdjustedClever(), (byte) 1);
	}

	/**
	 * In orange or red only the penalised stat is returned. Otherwise the level is handed out one
	 * point at a time to swift, clever and tough in turn, each capped at its adjusted value. With
	 * swift 2, clever 1, tough 3 and level 5, the shares are 2, 1 and 2, so getTough returns
	 * 3+2=5. The loop stops only when every point is placed, so the level must not exceed the sum
	 * of the three limits.
	 */
	private byte distributeStat(byte ret, byte stat) {
		int condition = getConditionTier();
		if (CharacterHead.RED == condition || CharacterHead.ORNG == condition) {
			return ret;
		}

		// Spread the level over swift, clever and tough in turn, each up to its adjusted value
		byte[] bias = new byte[3];
		byte[] limits = new byte[]{ this.getAdjustedSwift(), this.getAdjustedClever(), this.getAdjustedTough()};
		int left = this.getLevel();

		// i wraps from 2 back to 0, and a stat already at its limit is passed over without using a
		// point.
		for (byte i = 0; left > 0; i = (byte) ((i + 1) % 3)) {
			if (bias[i] < limits[i]) {
				bias[i]++;
				left--;
			}
		}

		return (byte) (ret + bias[stat]);
	}

	public final int getStatTotal() {
		return getTough() + getSwift() + getClever();
	}

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * Acts only on a real change. The progress made under the old state is stored as the new base
	 * stage and the clock restarts. Activating stores the result of computeInactiveCondition, and
	 * deactivating stores the result of computeActiveCondition.
	 */
	public final void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;

			if (this.active) {
				this.setCondition(computeInactiveCondition());
			} else {
				this.setCondition(computeActiveCondition());
				this.touchConditionTime(System.currentTimeMillis());
			}

			try {
				save();
			} catch (Exception e) {
				new StringBuffer().append("Could not save active Head: ").append(this).toString();
				// A failed save is only logged: the state change and the notifications below still
				// happen.
				DebugLog.logException(e);
			}

			this.notifyChanged(ACTIVE_KEY);
			this.notifyChanged(INACTIVE_KEY);
			this.notifyChanged(HEAD_KEY);
		}
	}

	public final void save() {
		if (this.recordId != -1) {
			synchronized (this.syncLock) {
				RecordStoreHelper.updateRecord(this);
			}
		}
	}

	/**
	 * Includes computed values, so the printed condition and stats reflect the clock at the moment
	 * of the call.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("record store name:").append(this.recordStoreName);
		sb.append(", record ID:").append(this.recordId);
		sb.append(", ID:").append(this.headId);
		sb.append(", user ID:").append(this.userId);
		sb.append(", character ID:").append(this.characterId);
		sb.append(", dog tag code:").append(this.dogTagCode);
		sb.append(", condition:").append(this.condition);
		sb.append(", condition last update:").append(this.conditionLastUpdate);
		sb.append(", condition (adjusted):").append(this.getConditionAdjusted());
		sb.append(", level:").append(this.getLevel());
		sb.append(", level progress:").append(this.getLevelProgress());
		sb.append(", game tough:").append(this.getTough());
		sb.append(", game swift:").append(this.getSwift());
		sb.append(", game clever:").append(this.getClever());
		sb.append(", is active:").append(this.active);
		return sb.toString();
	}

	/**
	 * Field order must match setData exactly. The condition is written raw, not adjusted, while
	 * recordStoreName, recordId and headRp are not written at all.
	 */
	public final byte[] getData() {
		try {
			DataOutputStream out = null;
			ByteArrayOutputStream byteOutStream = null;
			try {
				byteOutStream = new ByteArrayOutputStream();
				out = new DataOutputStream(byteOutStream);
				out.writeInt(this.headId);
				out.writeInt(this.userId);
				out.writeInt(this.characterId);
				out.writeByte(this.condition);
				out.writeByte(this.level);
				out.writeByte(this.levelProgress);
				out.writeUTF(this.dogTagCode);
				out.writeLong(this.conditionLastUpdate);
				out.writeBoolean(this.active);
				return byteOutStream.toByteArray();
			} finally {
				if (out != null) {
					out.close();
				}
				if (byteOutStream != null) {
					byteOutStream.close();
				}
			}
		} catch (Throwable thrown) {
			// Any failure, including IOException, passes out unchanged through rethrow, so the
			// method declares no checked exception.
			throw rethrow(thrown);
		}
	}

	// Throws the given throwable unchanged, even if it is checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so a checked throwable leaves without
		// being declared. The RuntimeException return type only lets callers write throw
		// rethrow(...).
		throw (T) thrown;
	}

	/**
	 * Reads the fields in the order getData writes them, assigning them directly: there are no
	 * bounds and no notifications. Data that is too short ends in an EOFException from
	 * DataInputStream.
	 */
	public final void setData(byte[] data) throws IOException {
		ByteArrayInputStream byteInStream = null;
		DataInputStream in = null;
		try {
			byteInStream = new ByteArrayInputStream(data, 0, data.length);
			in = new DataInputStream(byteInStream);
			this.headId = in.readInt();
			this.userId = in.readInt();
			this.characterId = in.readInt();
			this.condition = in.readByte();
			this.level = in.readByte();
			this.levelProgress = in.readByte();
			this.dogTagCode = in.readUTF();
			this.conditionLastUpdate = in.readLong();
			this.active = in.readBoolean();
		} finally {
			if (in != null) {
				in.close();
			}
			if (byteInStream != null) {
				byteInStream.close();
			}
		}
	}

	/**
	 * Ignores times that are not later than the stored one, so the timestamp never goes backwards.
	 */
	private void touchConditionTime(long time) {
		if (this.conditionLastUpdate < time) {
			this.conditionLastUpdate = time;
		}
	}

	/**
	 * Below stage 6, the elapsed time moves the stage up one step per full stage duration. For
	 * example, stage 2 with 70 minutes elapsed moves through two 30-minute stages to stage 4. A
	 * base stage of 6 or more is not advanced at all, only bounded to 0 through 11.
	 */
	private byte computeActiveCondition() {
		byte ret;

		if (this.condition < 6) {
			int condIdx = this.condition;
			long elapsed = System.currentTimeMillis() - this.conditionLastUpdate;
			long duration = getStageDuration(condIdx);

			// The loop can reach 7, which the clamp below brings back to 6.
			while (condIdx <= 6 && elapsed - duration >= 0L) {
				elapsed -= duration;
				condIdx++;
				duration = getStageDuration(condIdx);
			}

			ret = (byte) MathUtils.clamp(condIdx, 0, 6);
		} else {
			ret = (byte) MathUtils.clamp(this.condition, 0, 11);
		}

		return ret;
	}

	/**
	 * Uses the same walk as the active case but continues up to 11. Stage 6 with 100 minutes
	 * elapsed passes two 45-minute stages and gives 8. Any result above 11, including the 127
	 * marker, ends as 11.
	 */
	private byte computeInactiveCondition() {
		byte ret;
		int condIdx = this.condition;
		long elapsed = System.currentTimeMillis() - this.conditionLastUpdate;
		long duration = getStageDuration(condIdx);

		while (condIdx <= 11 && elapsed - duration >= 0L) {
			elapsed -= duration;
			condIdx++;
			duration = getStageDuration(condIdx);
		}

		ret = (byte) MathUtils.clamp(condIdx, 0, 11);
		return ret;
	}

	// a percentage belonging to the tier we are currently in
	public final byte getConditionPercent() {

		// Without a timestamp the raw condition is returned. Once the cap checked in the branch
		// has been reached the result is 0. Otherwise it repeats the stage walk and returns the
		// share of the current stage already used. For example, 10 minutes into a 30-minute stage
		// gives 33.
		byte ret = 0;
		if (conditionLastUpdate == -1) {
			ret = this.condition;
		} else if (this.active) {
			if ((ret = this.computeInactiveCondition()) < 6) {
				int condIdx = this.condition;

				long elapsed = System.currentTimeMillis() - this.conditionLastUpdate;
				long duration = getStageDuration(condIdx);

				// How far into the current tier are we?
				while (condIdx <= 6 && elapsed - duration >= 0L) {
					elapsed -= duration;
					condIdx++;
					duration = getStageDuration(condIdx);
				}

				// how much of the current tier have we used
				ret = (byte) ((elapsed % getStageDuration(condIdx) / (float) getStageDuration(condIdx)) * 100f);
			} else {
				ret = 0;
			}

		} else {
			if ((ret = this.computeInactiveCondition()) < 11) {
				int condIdx = this.condition;

				long elapsed = System.currentTimeMillis() - this.conditionLastUpdate;
				long duration = getStageDuration(condIdx);

				// How far into the current tier are we?
				while (condIdx <= 11 && elapsed - duration >= 0L) {
					elapsed -= duration;
					condIdx++;
					duration = getStageDuration(condIdx);
				}

				// how much of the current tier have we used
				ret = (byte) ((elapsed % getStageDuration(condIdx) / (float) getStageDuration(condIdx)) * 100f);
			} else {
				ret = 0;
			}
		}

		return ret;
	}

	// Duration in milliseconds of the condition stage i
	private static long getStageDuration(int i) {
		// Stages of 10 and above, which include the 127 marker, use the longest step; stage 0 and
		// any negative stage use the last branch.
		if (i >= 10) {
			return 8100000L; // 2 hours 15 minutes
		} else if (i >= 5) {
			return 2700000L; // 45 minutes
		} else if (i > 0) {
			return 1800000L; // 30 minutes
		} else {
			return 3600000L; // 1 hour
		}
	}

	/**
	 * Recomputed from the clock on every call, so two calls can differ. Tier, stats, sorting,
	 * lookup and writeBytes all use this value.
	 */
	public final byte getConditionAdjusted() {
		byte ret;

		if (this.conditionLastUpdate == -1) {
			ret = this.condition;
		} else if (this.active) {
			ret = this.computeActiveCondition();
		} else {
			ret = this.computeInactiveCondition();
		}

		return ret;
	}

	/**
	 * A stored 0 is first rebased to the current adjusted stage, so the step down starts from the
	 * progressed value: stored 0 with an adjusted value of 3 ends at 2. Any other stored value is
	 * lowered directly.
	 */
	public final void decrementCondition() {
		if (this.condition == 0) {
			this.setCondition(this.getConditionAdjusted());
		}

		this.condition--;
		// Restamps so the lowered stage starts counting from now.
		this.touchConditionTime(System.currentTimeMillis());
		this.notifyChanged(CONDITION_SIMPLE_KEY);
		this.notifyChanged(HEAD_KEY);

		if (this.active && this.owner != null) {
			this.owner.notifyChanged("activeHead");
		}
	}

	private int getHeadRP() {
		return this.headRp;
	}

	private void setHeadRP(int headRP) {
		this.headRp = headRP;
		this.notifyChanged(RP_KEY);
		this.notifyChanged(HEAD_KEY);
	}

	/**
	 * 127 maps to yellow, 11 and up to green, 6 to 10 to yellow, 1 to 5 to orange, and 0 or below
	 * to red.
	 */
	public final byte getConditionTier() {
		byte ret;
		byte cond = this.getConditionAdjusted();

		if (cond == 127) {
			ret = CharacterHead.YELW;
		} else if (cond >= 11) { // Green
			ret = CharacterHead.GRN;
		} else if (cond >= 6) { // Yellow
			ret = CharacterHead.YELW;
		} else if (cond > 0) { // Orange
			ret = CharacterHead.ORNG;
		} else { // Red
			ret = CharacterHead.RED;
		}

		return ret;
	}

	/**
	 * Maps the tier to a resource key and upper-cases the text returned for it.
	 */
	public final String getConditionName() {
		String resource = null;

		switch (this.getConditionTier()) {
			case CharacterHead.GRN:
				resource = "CND_1";
				break;
			case CharacterHead.YELW:
				resource = "CND_2";
				break;
			case CharacterHead.ORNG:
				resource = "CND_3";
				break;
			case CharacterHead.RED:
				resource = "CND_4";
				break;
		}

		return org.kalmeo.kuix.core.f.a_14(resource).toUpperCase();
	}

	/**
	 * Name and character ID sort ascending, while level, stats, total and condition are negated so
	 * that higher values sort first. Levels 5 and 3 give -2, which puts this head first. Tough,
	 * swift and clever compare penalised values without the level bonus, and an unknown group
	 * returns 0.
	 */
	public final int compareTo(TreeNode node, int group) {
		int ret = 0;
		CharacterHead otherHead = (CharacterHead) node;

		switch (group) {
			case HEAD_NAME_GROUP: // name
				ret = Character.getCharacter(this.characterId).getName().compareTo(Character.getCharacter(otherHead.characterId).getName());
				break;
			case HEAD_CHARACTER_GROUP: // id
				ret = this.characterId - otherHead.characterId;
				break;
			case HEAD_LEVEL_GROUP: // level
				ret = -(this.getLevel() - otherHead.getLevel());
				break;
			case HEAD_TOUGH_GROUP: // tough
				ret = -(this.getAdjustedTough() - otherHead.getAdjustedTough());
				break;
			case HEAD_SWIFT_GROUP: // swift
				ret = -(this.getAdjustedSwift() - otherHead.getAdjustedSwift());
				break;
			case HEAD_CLEVER_GROUP: // Clever
				ret = -(this.getAdjustedClever() - otherHead.getAdjustedClever());
				break;
			case HEAD_TOTALS_GROUP: // stat total
				ret = -(this.getStatTotal() - otherHead.getStatTotal());
				break;
			case HEAD_CONDITION_GROUP: // not exactly a stat buth it does effect the stats we want
				ret = -(this.getConditionAdjusted() - otherHead.getConditionAdjusted());
				break;
		}

		return ret;
	}

	/**
	 * Reads an optional int ID, then one byte each for character, condition and level, then skips
	 * the three stat bytes that writeBytes emits. It returns the offset after the record. The
	 * character is read before the level because setLevel bounds by that character's maximum, and
	 * setCondition stamps the current time.
	 */
	public final int readBytes(byte[] bytes, int offset, boolean readId) {

		if (readId) {
			this.headId = ByteUtil.readIntLE(bytes, offset);
			offset += ByteUtil.intSize;
		}

		byte value = bytes[offset++];
		// Any byte outside 0 to 42 falls back to character 0.
		if (value >= 0 && value <= 42) {
			this.characterId = value;
		} else {
			// ERROR
			this.characterId = 0;
		}

		value = bytes[offset++];
		this.setCondition(value);

		value = bytes[offset++];
		this.setLevel(value);

		// skip the swift, clever and tough bytes
		offset += 3;

		return offset;
	}

	/**
	 * Writes the adjusted condition, the capped level and the final stats, not the raw fields.
	 * Read back through readBytes, the stage is then rebased at the moment of reading.
	 */
	public final int writeBytes(byte[] bytes, int offset) {
		offset = ByteUtil.writeInt(bytes, offset, this.headId);
		bytes[offset++] = (byte) this.characterId;
		bytes[offset++] = this.getConditionAdjusted();
		bytes[offset++] = this.getLevel();

		bytes[offset++] = this.getSwift();
		bytes[offset++] = this.getClever();
		bytes[offset++] = this.getTough();

		return offset;
	}

	/**
	 * Reads child elements until the end tag. Unknown names skip their whole subtree, and number
	 * parsing errors propagate. The condition goes through setCondition and stamps now, while
	 * level and progress are stored raw without bounds. RP is parsed as a float and truncated, so
	 * "12.9" gives 12.
	 */
	public final void readFields(XmlReader reader) throws IOException, PositionedException {
		reader.nextTag();
		// 3 is the end tag event
		while (reader.getEventType() != 3) {
			String name = reader.getName();
			boolean handled = true;
			if ("id".equals(name)) {
				this.headId = Integer.parseInt(reader.nextText());
			} else if ("user_id".equals(name)) {
				this.userId = Integer.parseInt(reader.nextText());
			} else if ("character_id".equals(name)) {
				this.characterId = Integer.parseInt(reader.nextText());
			} else if ("dog_tag_code".equals(name)) {
				this.dogTagCode = reader.nextText();
			} else if ("condition".equals(name)) {
				setCondition(Byte.parseByte(reader.nextText()));
			} else if ("level".equals(name)) {
				this.level = Byte.parseByte(reader.nextText());
			} else if ("level_progress".equals(name)) {
				this.levelProgress = Byte.parseByte(reader.nextText());
			} else if ("rp".equals(name)) {
				this.headRp = (int) Float.parseFloat(reader.nextText());
			} else {
				handled = false;
			}
			if (!handled) {
				reader.skipSubTree();
			}
			reader.nextTag();
		}
	}

	public final Object lookup(String key) {
		Object ret = null;
		if (HEAD_KEY.equals(key)) {
			ret = this;
		} else if (HEAD_ID_KEY.equals(key)) {
			ret = String.valueOf(this.headId);
		} else if (CHAR_ID_KEY.equals(key)) {
			ret = String.valueOf(this.characterId);
		} else if (DOG_TAG_KEY.equals(key)) {
			ret = this.dogTagCode;
		} else if (CONDITION_SIMPLE_KEY.equals(key)) {
			ret = String.valueOf(this.getConditionAdjusted());
		} else if ("level".equals(key)) {
			ret = String.valueOf(this.getLevel());
		} else if ("tough".equals(key)) {
			ret = String.valueOf(this.getAdjustedTough());
		} else if ("swift".equals(key)) {
			ret = String.valueOf(this.getAdjustedSwift());
		} else if ("clever".equals(key)) {
			ret = String.valueOf(this.getAdjustedClever());
		} else if (STAT_TOTAL_KEY.equals(key)) {
			ret = String.valueOf(this.getStatTotal());
		} else if (STAT_MAX_KEY.equals(key)) {
			// Twice the sum of the base stats: base values 3, 2 and 4 give 18.
			ret = String.valueOf(((getBaseClever() + getBaseSwift() + getBaseTough()) << 1));
		} else if (RP_KEY.equals(key)) {
			ret = String.valueOf(this.headRp);
		} else if (ACTIVE_KEY.equals(key)) {
			// tough, swift and clever above show penalised values without the level bonus, while
			// statTotal includes it.
			ret = Edge.booleanToString(this.active);
		} else if (INACTIVE_KEY.equals(key)) {
			ret = Edge.booleanToString(!this.active);
		} else if (CAN_BE_FREED_KEY.equals(key)) {
			boolean ret1 = false;
			if (!this.active) {
				boolean ret2 = true;
				if (this.dogTagCode.startsWith("1")) {
					ret2 = false;
				}
				ret1 = ret2;
			}
			ret = Edge.booleanToString(ret1);
		} else {
			// Keys not handled here are answered by the character definition.
			ret = Character.getCharacter(this.characterId).lookup(key);
		}
		return ret;
	}
	public static final String HEAD_ID_KEY = "headId";
	public static final String HEAD_KEY = "head";
	public static final String CHAR_ID_KEY = "characterId";
	public static final String DOG_TAG_KEY = "dogTagCode";
	/**
	 * Tier values 0 to 3, shared by getConditionTier, getConditionName and the cases in
	 * adjustForCondition.
	 */
	public static final byte YELW = 1;
	public static final byte RED = 3;
	public static final byte ORNG = 2;
	public static final byte GRN = 0;
	private static final String STAT_TOTAL_KEY = "statTotal";
	private static final String STAT_MAX_KEY = "statMax";
	private static final String CONDITION_SIMPLE_KEY = "condition";
	public static final String ACTIVE_KEY = "isActive";
	public static final String INACTIVE_KEY = "isInactive";
	public static final String CAN_BE_FREED_KEY = "canBeFreed";
	public static final String RP_KEY = "headRp";
	/**
	 * Group numbers select the ordering in compareTo; no group uses 3.
	 */
	public static final byte HEAD_NAME_GROUP = 0;
	public static final byte HEAD_CHARACTER_GROUP = 1;
	public static final byte HEAD_LEVEL_GROUP = 2;
	public static final byte HEAD_TOUGH_GROUP = 4;
	public static final byte HEAD_SWIFT_GROUP = 5;
	public static final byte HEAD_CLEVER_GROUP = 6;
	public static final byte HEAD_TOTALS_GROUP = 7;
	public static final byte HEAD_CONDITION_GROUP = 8;
}
