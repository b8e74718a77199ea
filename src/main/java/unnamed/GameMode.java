/*
 * Describes one game mode: its code, localized name, description and help text, and whether it is
 * available and shown. fromCode builds modes from signed byte codes, where a negative code marks a
 * locked mode. lookup exposes the fields to the UI by property name. Equality and hashing depend
 * only on the code.
 */
package unnamed;

public final class GameMode extends ComponentNode {

	/**
	 * The valid codes, in the index order used by fromCode's switch.
	 */
	private static byte[] modeCodes = { 1, 101, 102, 103, 104, 105, 106, 107, 108 };

	private byte id;

	private String name;
	private String description;
	private String help;

	private boolean available;
	private boolean shown;

	private GameMode(byte id, String name, String description, String help, boolean available, boolean shown) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.help = help;
		this.available = available;
		this.shown = shown;
	}

	public final byte getId() {
		return id;
	}

	public final String getDescription() {
		return description;
	}

	public final String getHelp() {
		return help;
	}

	public final void setAvailable(boolean available) {
		this.available = available;
	}

	public final void setShown(boolean shown) {
		this.shown = shown;
	}

	/**
	 * Returns each property as a String; unknown names give null.
	 */
	public final Object lookup(String name) {
		if ("gtId".equals(name)) {
			return String.valueOf(id);
		} else if ("gtName".equals(name)) {
			// A locked mode's name gets the rank text looked up through GameConfig by this mode's
			// code. An unlocked mode that is not shown gets a not-supported suffix instead.
			if (!available) {
				final int requiredRank = GameConfig.instance.getGameVariable(id);
				String display = org.kalmeo.kuix.core.f.a_14("USERRANK_" + requiredRank);
				return this.name + " (" + org.kalmeo.kuix.core.f.a("G_LOCKED", new String[] { display }) + ")";
			} else if (!shown) {
				return this.name + " (" + org.kalmeo.kuix.core.f.a_14("G_N_SUPPORTED_OPP") + ")";
			}
			return this.name;
		} else if ("gtAvailable".equals(name)) {
			// True only when the mode is both available and shown.
			return String.valueOf(available && shown);
		} else if ("gtShow".equals(name)) {
			return String.valueOf(shown);
		} else if ("gtDesc".equals(name)) {
			return description;
		} else if ("gtHelp".equals(name)) {
			return help;
		}
		return null;
	}

	/**
	 * The sign of the code carries the lock flag. For -101, available becomes false and the code
	 * becomes 101, which maps to index 1 and the keys "GMN_101", "GMD_101" and "GMI_101". Codes
	 * outside the table, including -128, which stays -128 when negated as a byte, return null.
	 */
	public static GameMode fromCode(byte code) {
		boolean available = true;
		if (code < 0) {
			available = false;
			code = (byte) -code;
		}
		int index = -1;
		switch (code) {
			case 1 :
				index = 0;
				break;
			case 101 :
				index = 1;
				break;
			case 102 :
				index = 2;
				break;
			case 103 :
				index = 3;
				break;
			case 104 :
				index = 4;
				break;
			case 105 :
				index = 5;
				break;
			case 106 :
				index = 6;
				break;
			case 107 :
				index = 7;
				break;
			case 108 :
				index = 8;
				break;
		}
		if (index != -1) {
			final byte modeCode = modeCodes[index];
			String name = "GMN_" + modeCode;
			String description = "GMD_" + modeCode;
			String help = "GMI_" + modeCode;
			// The same flag is used for both available and shown.
			return new GameMode(modeCode, org.kalmeo.kuix.core.f.a_14(name), org.kalmeo.kuix.core.f.a_14(description), org.kalmeo.kuix.core.f.a_14(help), available, available);
		}
		return null;
	}

	/**
	 * Derived only from id, matching equals; for id 101 this gives 780.
	 */
	public final int hashCode() {
		int h = 679;
		h += id;
		return h;
	}

	/**
	 * Requires the exact same class and the same id, and ignores the text and the flags.
	 */
	public final boolean equals(Object obj) {
		if (obj != null && this.getClass() == obj.getClass()) {
			return ((GameMode) obj).id == id;
		}
		return false;
	}
}
