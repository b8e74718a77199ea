package unnamed;

/**
 * Data node holding a popup's kind, title and text.
 */
public final class PopupMessage extends ComponentNode {
	private byte kind;
	private String title;
	private String text;

	public PopupMessage(byte kind, String title, String text) {
		this.kind = kind;
		this.title = title;
		this.text = text;
	}

	/** Returns the title or text for the given variable name. */
	protected final Object lookup(String variable) {
		if ("title".equals(variable)) {
			return title;
		} else if ("text".equals(variable)) {
			return text;
		}

		return super.lookup(variable);
	}

	public final byte getKind() {
		return kind;
	}
}
