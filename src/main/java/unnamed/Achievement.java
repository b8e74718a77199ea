/*
 * Holds one achievement's data and moves it between three forms: XML read by parse, a fixed-order
 * binary record written by getData and read back by setData, and values handed out by key through
 * lookup for display. The store name and record id behind getName/getId are kept apart from the
 * achievement's own name and id. The achi_img key sets a placeholder image and queues an
 * AchievementImageLoader on WorkerQueue. Static helpers let other classes in the package reach the
 * image, the internal name and change notification.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.core.f;

public class Achievement extends ComponentNode implements NestedElement {
	private int id;
	private String name;
	private String internalName;
	private String type;
	private String description;
	private int rewardPoints;
	private boolean secret;
	private boolean earned;
	private boolean doesCount;
	private long awardDate;
	private Image achiImage;

	private String storeName = null;
	private int recordId = -1;

	public Achievement() {
		new Object();
	}

	public final boolean isEarned() {
		return earned;
	}

	/**
	 * Maps a binding key to a value, or null for an unknown key; all values are strings except
	 * achi_img, which returns an Image.
	 */
	protected final Object lookup(String elementId) {
		if ("id".equals(elementId)) return String.valueOf(id);
		else if ("name".equals(elementId)) {
			// An unearned secret achievement shows the value f.a_14 returns for SECRET_ACHI
			// instead of its name, while type and desc are still returned unchanged.
			if (secret && !earned) return f.a_14("SECRET_ACHI");
			else return name;
		} else if ("type".equals(elementId)) return type;
		else if ("desc".equals(elementId)) return description;
		else if ("rp".equals(elementId)) return String.valueOf(rewardPoints);
		else if ("does_count".equals(elementId)) return String.valueOf(doesCount);
		else if ("img".equals(elementId)) return earned ? "/y.png" : "/n.png";
		else if ("earnedDate".equals(elementId)) {
			// awardDate is in milliseconds, and Calendar.MONTH counts from zero, hence the +1. Day
			// 5 in MONTH 2 gives "05.03." followed by the year.
			if (earned) {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(awardDate));
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				return String.valueOf((day < 10 ? "0" : "") + day + "." + (month < 10 ? "0" : "") + month + "." + (year < 10 ? "0" : "") + year);
			} else return "";
		} else if ("isEarned".equals(elementId)) return String.valueOf(earned);
		else if ("isNotEarned".equals(elementId)) return String.valueOf(!earned);
		else if ("isSecret".equals(elementId)) return String.valueOf(secret);
		else if ("achi_img".equals(elementId)) {
			// Runs only while no image is cached. A placeholder matching the earned state is set
			// at once and a loader is queued. If the placeholder fails to load, the error is
			// ignored and null is returned.
			if (achiImage == null) {
				try {
					this.achiImage = Image.createImage(earned ? "/y.png" : "/n.png");
				} catch (Exception e) {
				}
				final AchievementImageLoader loader = new AchievementImageLoader(this);
				WorkerQueue.INSTANCE.addTask(loader);
			}
			return achiImage;
		}
		return null;
	}

	/**
	 * Reads child elements until the enclosing end tag. Integer fields throw NumberFormatException
	 * on non-numeric text. award_dt is read as seconds and stored as milliseconds, so 1500 becomes
	 * 1500000.
	 */
	public final void parse(XmlReader xmlReader) throws IOException, PositionedException {
		boolean foundTag;
		xmlReader.nextTag();
		// 3 marks the end tag of the enclosing element
		while (xmlReader.getEventType() != 3) {
			foundTag = true;
			final String tagName = xmlReader.getName();
			if ("id".equals(tagName)) this.id = Integer.parseInt(xmlReader.nextText());
			else if ("name".equals(tagName)) this.name = xmlReader.nextText();
			else if ("internal_name".equals(tagName)) this.internalName = xmlReader.nextText();
			else if ("type".equals(tagName)) this.type = xmlReader.nextText();
			else if ("desc".equals(tagName)) this.description = xmlReader.nextText();
			else if ("rp".equals(tagName)) this.rewardPoints = Integer.parseInt(xmlReader.nextText());
			else if ("is_secret".equals(tagName)) this.secret = Edge.parseBoolean(xmlReader.nextText());
			else if ("is_earned".equals(tagName)) this.earned = Edge.parseBoolean(xmlReader.nextText());
			else if ("does_count".equals(tagName)) this.doesCount = Edge.parseBoolean(xmlReader.nextText());
			else if ("award_dt".equals(tagName)) this.awardDate = Long.parseLong(xmlReader.nextText()) * 1000L;
			else foundTag = false;
			// Unrecognised elements are skipped whole, so content nested inside them is never read
			// as achievement fields.
			if (!foundTag) xmlReader.skipSubTree();
			xmlReader.nextTag();
		}
	}

	/**
	 * Type 0 orders by name, 1 by reward points ascending (10 against 25 gives -15), and 2 puts
	 * earned before unearned. Other types rank everything equal. The argument must be an
	 * Achievement or the cast fails.
	 */
	public final int compareTo(TreeNode cnx, int compareType) {
		Achievement other = (Achievement) cnx;

		switch (compareType) {
			case 0:
				return name.compareTo(other.name);

			case 1:
				return rewardPoints - other.rewardPoints;

			case 2:
				if (!earned && other.earned) return 1;
				if (earned && !other.earned) return -1;
				return 0;

			default:
				return 0;
		}
	}

	public final int getEntityId() {
		return id;
	}

	/**
	 * Copies every data field except id; the store name, record id and cached image stay as they were.
	 */
	public final void mergeFrom(NestedElement other) {
		final Achievement achi = (Achievement) other;
		this.name = achi.name;
		this.internalName = achi.internalName;
		this.type = achi.type;
		this.description = achi.description;
		this.rewardPoints = achi.rewardPoints;
		this.secret = achi.secret;
		this.earned = achi.earned;
		this.doesCount = achi.doesCount;
		this.awardDate = achi.awardDate;
	}

	/**
	 * Returns the record store name set by setName, not the achievement name.
	 */
	public final String getName() {
		return storeName;
	}

	public final void setName(String value) {
		this.storeName = value;
	}

	/**
	 * Returns the record id set by setId, not the achievement id.
	 */
	public final int getId() {
		return recordId;
	}

	public final void setId(int value) {
		this.recordId = value;
	}

	/**
	 * Field order and types must match setData exactly, or stored records read back shifted.
	 */
	public final byte[] getData() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeInt(id);
				dos.writeUTF(name);
				dos.writeUTF(internalName);
				dos.writeUTF(type);
				dos.writeUTF(description);
				dos.writeInt(rewardPoints);
				dos.writeBoolean(secret);
				dos.writeBoolean(earned);
				dos.writeBoolean(doesCount);
				dos.writeLong(awardDate);
				return baos.toByteArray();
			} finally {
				dos.close();
				baos.close();
			}
		} catch (Throwable thrown) {
			// rethrow never returns; the throw only tells the compiler that this branch ends.
			throw rethrow(thrown);
		}
	}

	/**
	 * Overwrites id and every data field, but keeps the store name, record id and cached image. A
	 * short record throws EOFException with the fields read so far already changed.
	 */
	public final void setData(byte[] data) throws IOException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
		final DataInputStream dis = new DataInputStream(bais);
		try {
			this.id = dis.readInt();
			this.name = dis.readUTF();
			this.internalName = dis.readUTF();
			this.type = dis.readUTF();
			this.description = dis.readUTF();
			this.rewardPoints = dis.readInt();
			this.secret = dis.readBoolean();
			this.earned = dis.readBoolean();
			this.doesCount = dis.readBoolean();
			this.awardDate = dis.readLong();
		} finally {
			dis.close();
			bais.close();
		}
	}

	/**
	 * setAchiImage returns the image it stores, so a caller can use the result inline.
	 */
	static Image setAchiImage(Achievement achi, Image image) {
		achi.achiImage = image;
		return image;
	}

	static String getInternalName(Achievement achi) {
		return achi.internalName;
	}

	static Image getAchiImage(Achievement achi) {
		return achi.achiImage;
	}

	static void notifyKeyChanged(Achievement achi, String key) {
		achi.notifyChanged(key);
	}

	// passes a checked exception on without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
