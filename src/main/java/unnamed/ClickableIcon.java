package unnamed;

public final class ClickableIcon extends ComponentNode {
	
	/**
	 * Address or name. To change it run setName(String).
	 */
	private String label;
	
	private User icon;

	protected Object lookup(String name) {
		if ("img".equals(name)) {
			// Without an icon a default image is shown and "clickable" reads "false".
			if (icon == null)
				return ImageCache.instance.loadImage("/client_type_java.png");
			
			return icon.getActiveHead().getCharacter().getImage();
		}
		else if ("clickable".equals(name))
			return String.valueOf(icon != null);
		
		return null;
	}
	
	public void setName(String name) {
		this.label = name;
		
		if (icon != null) icon.setBtAddress(name);
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setIcon(User icon) {
		// The previous icon is detached before the new one is attached, so at most one User child
		// is held.
		removeChild(this.icon);
		addChild(icon);
		this.icon = icon;
	}
	
	public User getIcon() {
		return icon;
	}
}
