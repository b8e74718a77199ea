package unnamed;

public final class ClickableIcon extends ComponentNode {
	
	/**
	 * Address or name. To change it run setName(String).
	 */
	private String label;
	
	private User user;

	protected Object lookup(String name) {
		if ("img".equals(name)) {
			// Without a user a default image is shown and "clickable" reads "false".
			if (user == null)
				return ImageCache.instance.loadImage("/client_type_java.png");
			
			return user.getActiveHead().getCharacter().getImage();
		}
		else if ("clickable".equals(name))
			return String.valueOf(user != null);
		
		return null;
	}
	
	public void setName(String name) {
		this.label = name;
		
		if (user != null) user.setBtAddress(name);
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setUser(User user) {
		// The previous user is detached before the new one is attached, so at most one User child
		// is held.
		removeChild(this.user);
		addChild(user);
		this.user = user;
	}
	
	public User getUser() {
		return user;
	}
}
